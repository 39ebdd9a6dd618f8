package DB_XML;

import java.io.File;

import org.xmldb.api.DatabaseManager;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Database;
import org.xmldb.api.base.ResourceIterator;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;
import org.xmldb.api.modules.XPathQueryService;

/**
 * Classe permettant d'accéder au SGBD eXist pour l'interrogation et le stockage des fichiers XML
 *
 */
public class eXist extends DataBase {

	/**
	 * Nom du pilote (driver) eXist
	 */
	private String driver = "org.exist.xmldb.DatabaseImpl";
	/**
	 * Base de données eXist utilisée
	 */
	private Database db;
	/** 
	 * Initialise la connexion au SGBD eXist.
	 * Cette méthode vérifie si la collection existe ou pas.
	 * {@inheritDoc}
	 */
	@Override
	public boolean connection() {
		boolean res = false;
		try {
			// Same connection check as Xindice: true only when the collection at host + "/" +
			// dbName exists.
			Class cl = Class.forName(driver);
			db = (Database)cl.newInstance();
			DatabaseManager.registerDatabase(db);
			Collection col = DatabaseManager.getCollection(host + "/" + dbName);
			if(col == null) {
				res = false;
			} else {
				res = true;
			}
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
			// Deregisters only the instance from connection(); per-call instances stay registered.
			DatabaseManager.deregisterDatabase(db);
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
	public long addFile(String path, String resName) {

		try {
			long t1 = System.currentTimeMillis();
			Class cl = Class.forName(driver);
			org.xmldb.api.base.Database database =
				(org.xmldb.api.base.Database)cl.newInstance();
			DatabaseManager.registerDatabase(database);
			// Like executeReq, this opens the collection with user and pass; the collection is
			// never closed.
			Collection col = DatabaseManager.getCollection(host + "/" + dbName,user,pass);

			if(col == null) {
				return -1;
			}

			XMLResource document = (XMLResource)col.createResource(resName, "XMLResource");

			File f = new File(path);
			// Checking readability first turns an unreadable path into -1 with a message instead
			// of a failure inside setContent.
			if(!f.canRead()) {
				System.out.println("cannot read file " + f.getName());
				return -1;
			}
			// The File is passed directly, so eXist reads it itself rather than taking a String in
			// memory.
			document.setContent(f);
			System.out.println("Load succeeded for file "+f.getName());
			System.out.println("=====================================\n");
			col.storeResource(document);
			long t2 = System.currentTimeMillis();

			return t2 - t1;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return -1;
		}
	}

	/** 
	 * Exécute la requête eXist dont le texte est passé en paramètre
	 */
	@Override
	public long executeReq(String Req) {
		Collection col = null;
		try {
			Class cl = Class.forName(driver);
			org.xmldb.api.base.Database database = (org.xmldb.api.base.Database)cl.newInstance();
			DatabaseManager.registerDatabase(database);
			col = DatabaseManager.getCollection(host + "/" + dbName,user,pass);
			if(col == null) {
				return -1;
			}
			col.setProperty("indent", "no");

			XPathQueryService service = 
				(XPathQueryService) col.getService("XPathQueryService", "1.0");
			service.setProperty("indent", "yes");
			long t1 = System.currentTimeMillis();
			ResourceSet result = service.query(Req); 
			// t2 is taken before iteration, so here only query evaluation is timed; the Xindice
			// and X-Hive versions also time reading the results.
			long t2 = System.currentTimeMillis(); 
			ResourceIterator it=result.getIterator(); 
			while (it.hasMoreResources()) { 
				it.nextResource(); 
			}
			return (t2 - t1);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return -1;
		}
		finally {
			if(col != null) {
				try { col.close(); } catch(XMLDBException e) { System.out.println(e.getMessage()); }
			}
		}
	}
}
