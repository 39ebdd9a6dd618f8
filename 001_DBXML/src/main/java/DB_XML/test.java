package DB_XML;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.interfaces.IterableIterator;

/**
 * This sample shows how to use the X-Hive/DB XQuery API.
 * 
 */
public final class test {
	private test() { }

	public static void main(String[] args) {
		// Address of the server (or a federation boot file), from the setting minetra.url.
		String url = System.getProperty("minetra.url", "minetra://localhost:1235");

		// Create a driver and a session
		MinetraDriverIf driver = MinetraDriverFactory.getDriver(url);
		// Cache size passed to the driver, the same value used by the minetra class.
		driver.init(1024); // database cache size
		MinetraSessionIf session = driver.createSession();
		try {
			String databaseName = "testdb";
			String user = "Administrator";
			String password = "PASSWORD";
			// Connects with fixed credentials to a fixed database name; any failure lands in the
			// catch block.
			session.connect(user, password, databaseName);

			session.begin();
			// get a handle to the database
			MinetraDatabaseIf unitedNationsDb = session.getDatabase();
			// get the root library of the database
			MinetraLibraryIf rootLibrary = unitedNationsDb.getRoot();
			String theQuery = "//Fact";
			// run the query
			System.out.println("#running query:\n" + theQuery);
			IterableIterator<? extends MinetraXQueryValueIf> result = rootLibrary.executeXQuery(theQuery);
			// print out the result
			while (result.hasNext()) {
				MinetraXQueryValueIf value = result.next();
				System.out.println(value.toString());
			}
			// After a commit the session is no longer open, so the rollback in finally only runs
			// when something failed before this line.
			session.commit();

		} catch (Exception ex) {
			System.err.println("XQuery sample failed: ");
			ex.printStackTrace();
		} finally {
			if (session.isOpen()) {
				session.rollback();
			}
			if (session.isConnected()) {
				session.disconnect();
			}
			// The driver is closed last, after the session is disconnected.
			driver.close();
		}

	}

}
