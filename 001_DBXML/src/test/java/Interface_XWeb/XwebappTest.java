package Interface_XWeb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import DB_XML.DataBase;

import java.io.File;
import java.util.List;

import javax.swing.SwingUtilities;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The window's jobs, run from 001_DBXML on the shipped dw-model.xml, data/ and workload.xml.
 */
public class XwebappTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Backend that answers every query in 2 ms except those on the Date dimension, which fail. */
	public static class FakeBase extends DataBase {
		public boolean connection() { return true; }
		public boolean deconnection() { return true; }
		public long addFile(String path, String name) { return 1; }
		public long executeReq(String req) { return req.contains("'Date'") ? -1 : 2; }
	}

	@Test
	public void dimensionDocumentsAreWrittenIntoTheFolder() throws Exception {
		Xwebapp.generateDimensions(tmp.getRoot().getPath());
		Element part = new SAXBuilder().build(new File(tmp.getRoot(), "dimension_Part.xml")).getRootElement();
		assertEquals(4, tmp.getRoot().list().length);
		assertEquals("Part", part.getAttributeValue("dim_id"));
		// data/part.tbl has 4 lines; the Part level rolls up to the Type level.
		Element level = (Element) part.getChildren("Level").get(0);
		assertEquals(4, level.getChildren("instance").size());
		assertEquals("Type", ((Element) level.getChildren("instance").get(0)).getAttributeValue("rollup"));
	}

	@Test
	public void factDocumentIsWellFormedWithEveryFact() throws Exception {
		File f = new File(tmp.getRoot(), "f_sale.xml");
		Xwebapp.generateFacts(f.getPath(), 1.0).join();
		Element doc = new SAXBuilder().build(f).getRootElement();
		List facts = doc.getChildren("fact");
		// Density 1 keeps all 3 customers x 2 suppliers x 4 parts x 3 days.
		assertEquals(72, facts.size());
		Element last = (Element) facts.get(71);
		assertEquals(4, last.getChildren("dimension").size());
		assertEquals(2, last.getChildren("measure").size());
		assertEquals("03/01/1998", ((Element) last.getChildren("dimension").get(3)).getAttributeValue("value"));
	}

	@Test
	public void windowStarts() throws Exception {
		final Xwebapp[] w = new Xwebapp[1];
		SwingUtilities.invokeAndWait(() -> { w[0] = new Xwebapp(); w[0].setVisible(true); });
		assertTrue(w[0].isShowing());
		SwingUtilities.invokeAndWait(() -> w[0].dispose());
	}

	@Test
	public void missingBackendSaysWhyInTheWindow() {
		Xwebapp.BACKENDS.put("absent", "DB_XML.NoSuchBase");
		Xwebapp.runWorkload("absent", "workload.xml");
		assertTrue(Xwebapp.connection.getText(), Xwebapp.connection.getText().contains("DB_XML.NoSuchBase"));
	}

	@Test
	public void workloadReportCountsFailedQueries() {
		Xwebapp.BACKENDS.put("fake", FakeBase.class.getName());
		Xwebapp.runWorkload("fake", "workload.xml");
		String report = Xwebapp.informations.getText();
		// workload.xml has 4 queries, one of them on the Date dimension.
		assertTrue(report, report.contains("Temps d'éxécution total : 6 ms"));
		assertTrue(report, report.contains("4 requêtes éxécutées"));
		assertTrue(report, report.contains("1 requêtes échouées"));
	}
}
