package DB_XML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Interface_XWeb.Xwebapp;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import minetra.engine.DatabaseUserSession;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.ispras.sedna.driver.DatabaseManager;
import ru.ispras.sedna.driver.SednaConnection;
import ru.ispras.sedna.driver.SednaSerializedResult;
import ru.ispras.sedna.driver.SednaStatement;

/**
 * The client's workload on the minetra backend behind the licence check: the documents of
 * warehouse/ loaded as minetra.addFile loads them after connection(), each query of workload.xml run
 * as minetra.executeReq runs it after connecting, and its item count compared with the Sedna
 * stand-in's on the same documents.
 */
public class MinetraWorkloadTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void workloadQueriesReturnAsManyItemsAsOnSedna() throws Exception {
		Xwebapp.generateDimensions(Xwebapp.WAREHOUSE);
		Xwebapp.generateFacts(Xwebapp.WAREHOUSE + "/" + Xwebapp.FACT_FILE, 1.0).join();
		File[] files = new File(Xwebapp.WAREHOUSE).listFiles((dir, name) -> name.endsWith(".xml"));
		Arrays.sort(files);
		List<?> queries = new SAXBuilder().build(new File("workload.xml")).getRootElement().getChildren("query");

		MinetraDriverIf driver = DatabaseUserSession.federation(tmp.newFolder("minetra"));
		String boot = driver.getFederationBootFileName();
		System.setProperty("sedna.data", tmp.newFolder("sedna").getPath());
		try {
			DatabaseUserSession.join(driver, "united"); // as connection() leaves it
			SednaConnection sedna = DatabaseManager.getConnection("localhost", "workload", "SYSTEM", "MANAGER");
			for (File f : files) {
				MinetraBackendTest.addFile(driver, f.getPath(), f.getName());
				sedna.begin();
				sedna.createStatement().execute("LOAD \"" + f.getPath() + "\" \"" + f.getName() + "\"");
				sedna.commit();
			}
			List<Integer> minetraCounts = new ArrayList<Integer>(), sednaCounts = new ArrayList<Integer>();
			for (Object q : queries) {
				String query = ((Element) q).getText();
				// minetra.executeReq after connect
				driver = DatabaseUserSession.open(boot);
				MinetraSessionIf session = DatabaseUserSession.join(driver, "united");
				int n = 0;
				try {
					session.begin();
					for (Iterator<?> result = session.getDatabase().getRoot().executeXQuery(query); result.hasNext(); result.next())
						n++;
					session.commit();
				} finally {
					if (session.isOpen()) session.rollback();
					if (session.isConnected()) session.disconnect();
					driver.close();
				}
				minetraCounts.add(n);
				SednaStatement st = sedna.createStatement();
				n = 0;
				if (st.execute(query))
					for (SednaSerializedResult r = st.getSerializedResult(); r.next() != null;)
						n++;
				sednaCounts.add(n);
			}
			sedna.close();
			assertEquals(sednaCounts, minetraCounts);
			assertTrue(minetraCounts.toString(), minetraCounts.stream().allMatch(c -> c > 0));
			System.out.println("Workload item counts, minetra and sedna: " + minetraCounts + " " + sednaCounts);
		} finally {
			System.clearProperty("sedna.data");
			driver.close();
		}
	}
}
