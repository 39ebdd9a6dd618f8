package DB_XML;

import static org.junit.Assert.assertTrue;

import Interface_XWeb.Xwebapp;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Xindice backend and the window on it, run from 001_DBXML; the Xindice stand-in keeps its
 * collections in a temporary folder.
 */
public class XindiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void noData() {
		System.clearProperty("xindice.home");
	}

	@Test
	public void windowLoadsTheGeneratedDocumentsAndRunsTheWorkload() throws Exception {
		System.setProperty("xindice.home", tmp.getRoot().getPath());
		new Xindice().creerCollection("warehouse");
		Xwebapp.generateDimensions(Xwebapp.WAREHOUSE);
		Xwebapp.generateFacts(Xwebapp.WAREHOUSE + "/" + Xwebapp.FACT_FILE, 1.0).join();
		Xwebapp.dbAddress.setText("xmldb:xindice://localhost/db");
		Xwebapp.dbname.setText("warehouse");
		Xwebapp.runWorkload("xindice", "workload.xml");
		String report = Xwebapp.informations.getText();
		assertTrue(report, report.contains("f_sale.xml loaded in"));
		assertTrue(report, report.contains("4 requêtes éxécutées"));
		assertTrue(report, report.contains("0 requêtes échouées"));
		assertTrue(new File(tmp.getRoot(), "db/warehouse/f_sale.xml").isFile());
	}
}
