package DB_XML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Interface_XWeb.Xwebapp;

import com.minetra.MinetraDriverFactory;
import com.minetra.tools.MinetraCreateDatabase;
import com.minetra.tools.MinetraCreateFederation;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeIf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import minetra.engine.DatabaseUserSession;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import java.io.PrintStream;

import org.jdom.input.SAXBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The minetra backend, run from 001_DBXML on a federation made in a temporary folder. Only the
 * superuser logs in without a licence, so every database login ends at the licence refusal.
 */
public class MinetraBackendTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static String boot;

	@BeforeClass
	public static void federation() throws Exception {
		boot = tmp.getRoot().getPath() + "/fed.xml";
		new MinetraCreateFederation().runUnprotected(new String[] {"-federation", boot, "-passwd", "secret"});
		new MinetraCreateDatabase().runUnprotected(new String[] {"-federation", boot, "secret", "adminpw", "united"});
	}

	@AfterClass
	public static void close() {
		System.clearProperty("minetra.url");
		MinetraDriverFactory.getDriver(boot).close();
	}

	static String output(Runnable run) {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream both = new PrintStream(bytes, true);
		System.setOut(both);
		System.setErr(both);
		try {
			run.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return bytes.toString();
	}

	@Test
	public void windowPicksMinetraByNameAndStopsAtTheLicence() {
		Xwebapp.dbAddress.setText(boot);
		Xwebapp.dbname.setText("united");
		Xwebapp.username.setText("Administrator");
		Xwebapp.pwd.setText("adminpw");
		String out = output(() -> Xwebapp.runWorkload("minetra", "workload.xml"));
		assertTrue(out, out.contains("INVALID_LICENSE"));
		assertEquals("Connection to minetra failed", Xwebapp.connection.getText());
	}

	/** The backend as the window sets it up for the federation's Administrator. */
	static minetra backend() {
		minetra db = new minetra();
		db.setHost(boot);
		db.setDbName("united");
		db.setUser("Administrator");
		db.setPass("adminpw");
		return db;
	}

	@Test
	public void loadAndQueryFailAtTheLicence() {
		minetra db = backend();
		assertFalse(db.connection());
		// A second attempt reaches the login again on the driver left open.
		String out = output(() -> assertFalse(db.connection()));
		assertTrue(out, out.contains("INVALID_LICENSE"));
		assertEquals(-1, db.addFile("warehouse/d_part.xml", "d_part.xml"));
		assertEquals(-1, db.executeReq("count(//part)"));
	}

	/**
	 * addFile's steps after its login, then deconnection, on sessions begun behind the licence
	 * check: every warehouse document is loaded, and loading one again takes the replace path.
	 */
	@Test
	public void warehouseLoadsAndDisconnectsBehindTheCheck() throws Exception {
		MinetraDriverIf driver = DatabaseUserSession.open(boot);
		minetra db = new minetra();
		db.setHost(boot);
		db.session = DatabaseUserSession.join(driver, "united"); // as connection() leaves it
		File[] files = new File("warehouse").listFiles((dir, name) -> name.endsWith(".xml"));
		for (File f : files)
			addFile(driver, f.getPath(), f.getName());
		assertEquals(files.length, names(driver).size());
		addFile(driver, files[0].getPath(), files[0].getName());
		assertEquals(files.length, names(driver).size());
		assertTrue(names(driver).contains(files[0].getName()));
		assertTrue(db.deconnection());
		assertFalse(driver.isInitialized());
	}

	/**
	 * execCharge with the session that connection() leaves: each executeReq logs in by itself, is
	 * refused at the licence and closes the driver, and every query is reported.
	 */
	@Test
	public void workloadReportsEveryQueryBehindTheCheck() throws Exception {
		minetra db = backend();
		db.session = DatabaseUserSession.join(DatabaseUserSession.open(boot), "united");
		List<?> queries = new SAXBuilder().build(new File("workload.xml")).getRootElement().getChildren("query");
		List<String> report = new ArrayList<String>();
		String out = output(() -> report.addAll(db.execCharge(queries)));
		assertEquals(4, out.split("INVALID_LICENSE", -1).length - 1);
		assertTrue(report.toString(), report.get(1).contains("4 requêtes éxécutées") && report.get(1).contains("4 requêtes échouées"));
	}

	/** The lines of minetra.addFile that follow session.connect. */
	static void addFile(MinetraDriverIf driver, String path, String filename) throws Exception {
		MinetraSessionIf session = DatabaseUserSession.join(driver, "united");
		session.begin();
		MinetraLibraryIf lib = session.getDatabase().getRoot();
		Document fdoc = lib.createLSParser().parseURI(new File(path).toURI().toString());
		if (lib.nameExists(filename)) {
			Iterator iter = lib.getChildren();
			while (iter.hasNext()) {
				MinetraNodeIf node = (MinetraNodeIf) iter.next();
				if (node instanceof MinetraDocumentIf && filename.equals(((MinetraDocumentIf) node).getName()))
					lib.removeChild(node);
			}
		}
		lib.appendChild(fdoc);
		((MinetraDocumentIf) fdoc).setName(filename);
		session.commit();
	}

	static List<String> names(MinetraDriverIf driver) {
		MinetraSessionIf session = DatabaseUserSession.join(driver, "united");
		session.begin();
		List<String> names = new ArrayList<String>();
		for (Node n = session.getDatabase().getRoot().getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof MinetraDocumentIf)
				names.add(((MinetraDocumentIf) n).getName());
		session.rollback();
		return names;
	}

	@Test
	public void sampleReadsItsAddressFromTheSetting() {
		System.setProperty("minetra.url", boot);
		String out = output(() -> test.main(new String[0]));
		assertTrue(out, out.contains("XQuery sample failed"));
		assertTrue(out, out.contains("INVALID_LICENSE"));
	}
}
