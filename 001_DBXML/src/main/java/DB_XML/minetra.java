package DB_XML;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeIf;

import java.io.File;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.ls.LSParser;

/**
 * Classe contenant les implémentations des méthodes utilisées pour une
 * base de données XML native X-Hive
 *
 */
public class minetra extends DataBase {

	/**
	 * Session active lors de l'utilisation de X-Hive
	 */
	MinetraSessionIf session;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean connection() {
		boolean res = false;
		try {
			MinetraDriverIf driver = MinetraDriverFactory.getDriver(host);
			// A refused connection leaves the driver open, so a new attempt uses it as it is.
			if(!driver.isInitialized()) driver.init(1024); // database cache size
			session = driver.createSession();
			session.connect(user, pass,dbName);
			session.begin();
			if(session.isConnected())
				res = true;
			// The transaction only checks the connection: executeReq closes the driver, which refuses while it is open.
			session.rollback();
		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			res = false;
		}
		return res;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public boolean deconnection() { 
		boolean res = false;
		try {
			// The session from connection() is ended without committing it, then the driver is closed.
			if (session.isOpen()) session.rollback();
			session.getDriver().close();
			res = true;
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return res;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public long addFile(String path, String filename) {
		long t1 = System.currentTimeMillis();
		MinetraDriverIf driver = MinetraDriverFactory.getDriver(host);
		// The driver returned for host may already be initialized; init runs only once per driver.
		if(!driver.isInitialized()) driver.init(1024); // database cache size
		MinetraSessionIf session = driver.createSession();
		try {
			session.connect(user, pass, dbName);
			if(!session.isConnected()) return -1;
			session.begin();
			MinetraDatabaseIf database = session.getDatabase();
			System.out.println("******************" + database.getName() + "******************");
			MinetraLibraryIf lib = database.getRoot();
			LSParser builder = lib.createLSParser();
			Document fdoc = builder.parseURI(new File(path).toURL().toString());
			System.out.println("******************" + fdoc.getNamespaceURI() + "******************");
			// When a document with this name exists, that document is removed from the root
			// library before the new one is added.
			if(lib.nameExists(filename)) {
				Iterator iter = lib.getChildren();
				while (iter.hasNext()) {
					MinetraNodeIf node = (MinetraNodeIf) iter.next();
					if( node instanceof MinetraDocumentIf && filename.equals(((MinetraDocumentIf) node).getName())) {
						MinetraDocumentIf doc = (MinetraDocumentIf) node;
						System.out.println("Suppression de " + doc.getName());
						lib.removeChild(node);
					}
				}
			}
			
			lib.appendChild(fdoc);
			((MinetraDocumentIf)fdoc).setName(filename);			
			session.commit();
			System.out.println("Load succeeded");
			System.out.println("=====================================\n");
			long t2 = System.currentTimeMillis();
			return (t2-t1);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			// The session is disconnected and the driver is closed on either path.
			if (session.isOpen()) session.rollback();
			return -1;
		} finally {
			if (session.isConnected()) session.disconnect();
			driver.close();
		} 
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public long executeReq(String Req) {

		MinetraDriverIf driver = MinetraDriverFactory.getDriver(host);
		if(!driver.isInitialized()) driver.init(1024); // database cache size
		MinetraSessionIf session = driver.createSession();
		try {
			session.connect(user, pass, dbName);
			if(!session.isConnected()) return -1;
			session.begin();
			MinetraDatabaseIf database = session.getDatabase();
			MinetraLibraryIf lib = database.getRoot();
			long t1 = System.currentTimeMillis();
			// Timing covers evaluation and iterating over every result, but not connection or
			// commit.
			Iterator result = lib.executeXQuery(Req);
			// iterate over the query result
			while (result.hasNext()) {
				result.next();
			}
			long t2 = System.currentTimeMillis();
			session.commit();	
			return (t2-t1);
		} catch (Exception ex) {
			System.out.println("ConnectDatabase sample failed: ");
			System.out.println(ex.getMessage());
			return -1;
		} finally {
			// After a successful commit the session is closed, so rollback only runs after a
			// failure.
			if (session.isOpen()) session.rollback();
			if (session.isConnected()) session.disconnect();
			driver.close();
		}
	}
}
