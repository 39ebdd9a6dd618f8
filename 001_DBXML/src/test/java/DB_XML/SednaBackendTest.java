package DB_XML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Interface_XWeb.Xwebapp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.jdom.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Sedna backend, its samples and the window on it, run from 001_DBXML; the Sedna stand-in
 * keeps its databases in a temporary folder.
 */
public class SednaBackendTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void data() throws Exception {
		System.setProperty("sedna.data", tmp.newFolder("sedna").getPath());
	}

	@After
	public void noData() {
		System.clearProperty("sedna.data");
	}

	static String output(Runnable run) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			run.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

	@Test
	public void windowLoadsTheGeneratedDocumentsAndRunsTheWorkload() throws Exception {
		Xwebapp.generateDimensions(Xwebapp.WAREHOUSE);
		Xwebapp.generateFacts(Xwebapp.WAREHOUSE + "/" + Xwebapp.FACT_FILE, 1.0).join();
		Xwebapp.dbname.setText("testdb");
		Xwebapp.runWorkload("sedna", "workload.xml");
		String report = Xwebapp.informations.getText();
		assertTrue(report, report.contains("f_sale.xml loaded in"));
		assertTrue(report, report.contains("dimension_Part.xml loaded in"));
		assertTrue(report, report.contains("4 requêtes éxécutées"));
		assertTrue(report, report.contains("0 requêtes échouées"));
	}

	@Test
	public void mainQueriesTheLoadedDocuments() {
		Sedna sedna = new Sedna();
		assertTrue(sedna.connection("localhost", "testdb", "SYSTEM", "MANAGER"));
		assertTrue(sedna.addFile("warehouse/d_part.xml", "d_part.xml") >= 0);
		// The document is in the database now: loading it again fails like on the server.
		assertEquals(-1, sedna.addFile("warehouse/d_part.xml", "d_part.xml"));
		String out = output(() -> Sedna.main(new String[0]));
		assertTrue(out, out.contains("Result:"));
	}

	@Test
	public void queryWithASyntaxErrorFails() {
		Sedna sedna = new Sedna();
		sedna.connection("localhost", "testdb", "SYSTEM", "MANAGER");
		Element ok = new Element("query").setText("count(//part)");
		Element bad = new Element("query").setText("for $p in //part retrun $p");
		assertEquals(-1, sedna.executeReq(bad.getText()));
		String report = sedna.execCharge(Arrays.asList(ok, bad)).get(1);
		assertTrue(report, report.contains("2 requêtes éxécutées"));
		assertTrue(report, report.contains("1 requêtes échouées"));
	}

	@Test
	public void sednatestJoinsFactsWithCustomers() throws Exception {
		File facts = tmp.newFile("facts.xml");
		Files.write(facts.toPath(), ("<FactDoc><Fact><dimension dim-id='Customers' value='1'/></Fact>"
				+ "<Fact><dimension dim-id='Part' value='2'/></Fact></FactDoc>").getBytes());
		File customers = tmp.newFile("customers.xml");
		Files.write(customers.toPath(), ("<dimensions dim_id='Customers'><Level id='Customers'>"
				+ "<instance id='1'/><instance id='2'/></Level></dimensions>").getBytes());
		Sedna sedna = new Sedna();
		sedna.connection("localhost", "testdb", "SYSTEM", "MANAGER");
		sedna.addFile(facts.getPath(), "Facts-500.xml");
		sedna.addFile(customers.getPath(), "dimension_Customers.xml");
		String out = output(() -> Sednatest.main(new String[0]));
		// The one fact on Customers, once for each of the two customers.
		assertEquals(out, 3, out.split("dim-id=\"Customers\"").length);
		assertTrue(out, out.contains("Query Ok"));
	}
}
