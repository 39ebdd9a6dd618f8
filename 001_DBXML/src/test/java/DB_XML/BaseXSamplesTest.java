package DB_XML;

import static org.junit.Assert.assertTrue;

import Interface_XWeb.Xwebapp;

import org.junit.Test;

/**
 * The BaseX samples, run from 001_DBXML on the warehouse documents (the fact and dimension
 * documents generated first, the d_*.xml ones shipped).
 */
public class BaseXSamplesTest {

	@Test
	public void dbExampleBuildsAndDropsTheWarehouseDatabases() throws Exception {
		Xwebapp.generateFacts(Xwebapp.WAREHOUSE + "/" + Xwebapp.FACT_FILE, 1.0).join();
		String out = SednaBackendTest.output(() -> {
			try {
				DBExample.main(new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertTrue(out, out.matches("(?s).*=== Create a database from a file:\\s+\\d+\\s+=== Drop databases:.*"));
	}

	@Test
	public void workloadPrintsTheResultOfEachQuery() throws Exception {
		Xwebapp.generateDimensions(Xwebapp.WAREHOUSE);
		Xwebapp.generateFacts(Xwebapp.WAREHOUSE + "/" + Xwebapp.FACT_FILE, 1.0).join();
		String out = SednaBackendTest.output(() -> {
			try {
				workload.main(new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Customer 1's facts, then the quantities' sum, then the names of the types.
		assertTrue(out, out.contains("<dimension dim-id=\"Customer\" value=\"1\"/>"));
		assertTrue(out, out.contains("query2\nSMALL BURNISHED COPPER MEDIUM BURNISHED COPPER"));
	}
}
