import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import Interface_XWeb.Xwebapp;

import dbxml.exist.ExistLauncher;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xmldb.api.DatabaseManager;

/**
 * The eXist backend and the eXist sample, run from 001_DBXML against the real eXist started by
 * the stubs' launcher on a free port, its data in a temporary folder.
 */
public class ExistBackendTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static ExistLauncher server;
	static String xmlrpc;

	@BeforeClass
	public static void start() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = ExistLauncher.start(port, "/db", tmp.newFolder("exist").toPath());
		xmlrpc = "xmldb:exist://localhost:" + port + "/exist/xmlrpc";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	static void form(String dbName) {
		Xwebapp.dbAddress.setText(xmlrpc);
		Xwebapp.dbname.setText(dbName);
		Xwebapp.username.setText("admin");
		Xwebapp.pwd.setText("");
	}

	@Test
	public void windowLoadsTheGeneratedDocumentsAndRunsTheWorkload() throws Exception {
		Xwebapp.generateDimensions(Xwebapp.WAREHOUSE);
		Xwebapp.generateFacts(Xwebapp.WAREHOUSE + "/" + Xwebapp.FACT_FILE, 1.0).join();
		form("db");
		Xwebapp.runWorkload("exist", "workload.xml");
		String report = Xwebapp.informations.getText();
		assertTrue(report, report.contains("f_sale.xml loaded in"));
		assertTrue(report, report.contains("dimension_Part.xml loaded in"));
		assertTrue(report, report.contains("4 requêtes éxécutées"));
		assertTrue(report, report.contains("0 requêtes échouées"));
	}

	@Test
	public void wrongCollectionFailsTheConnection() {
		form("nosuch");
		Xwebapp.runWorkload("exist", "workload.xml");
		assertEquals("Connection to exist failed", Xwebapp.connection.getText());
	}

	@Test
	public void queryWithASyntaxErrorFails() {
		form("db");
		assertEquals(-1, new DB_XML.eXist().executeReq("//fact["));
	}

	@Test
	public void sampleStoresTheStudents() throws Exception {
		eXist.URI = xmlrpc;
		eXist.main(new String[0]);
		assertNotNull(DatabaseManager.getCollection(xmlrpc + "/db").getResource("students"));
	}
}
