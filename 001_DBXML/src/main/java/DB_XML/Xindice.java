package DB_XML;

import java.io.File;
import java.io.FileInputStream;

import org.apache.xindice.client.xmldb.services.CollectionManager;
import org.apache.xindice.xml.dom.DOMParser;
import org.xmldb.api.DatabaseManager;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Database;
import org.xmldb.api.base.ResourceIterator;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;
import org.xmldb.api.modules.XPathQueryService;

/**
 * Classe permettant d'accéder au SGBD Xindice pour l'interrogation et le stockage des fichiers XML
 *
 */
public class Xindice extends DataBase {

	/**
	 * Nom du pilote (driver) Xindice
	 */
	private String driver = "org.apache.xindice.client.xmldb.DatabaseImpl";
	/**
	 * Base de données Xindice utilisée
	 */
	private Database db;
	/**
	 * <p>Crée, à la racine de la base Xindice, la collection dont le nom est passé en paramètre.</p>
	 * @throws Exception
	 */
	public void creerCollection(String collection) throws Exception {
		// The collection is created at the root of the local embedded database, not under host and
		// dbName; col stays null if anything fails before it is opened, so the finally block only
		// closes a collection that was actually opened.
		Collection   col         = null;
		try {
			driver = "org.apache.xindice.client.xmldb.DatabaseImpl";
			// The driver is re-registered on every call; DatabaseManager resolves the
			// "xmldb:xindice" prefix in the URI through the registered Database.
			Class c = Class.forName(driver);
			org.xmldb.api.base.Database database = (org.xmldb.api.base.Database)c.newInstance();
			org.xmldb.api.DatabaseManager.registerDatabase(database);
			String uri = "xmldb:xindice:///db/";
			col = org.xmldb.api.DatabaseManager.getCollection(uri);
			String collectionName = collection;
			CollectionManager service = (CollectionManager) col.getService("CollectionManager", "1.0");
			StringBuilder collectionConfig = new StringBuilder();
			// Configuration document given to createCollection: a compressed collection stored in
			// a B-tree filer, named after the argument.
			collectionConfig.append("<collection compressed=\"true\" ");
			collectionConfig.append("            name=\"").append(collectionName).append("\">");
			collectionConfig.append("   <filer class=\"org.apache.xindice.core.filer.BTreeFiler\"/>");
			collectionConfig.append("</collection>");
			service.createCollection(collectionName, DOMParser.toDocument(collectionConfig.toString()));
			System.out.println("Collection " + collectionName + " created.");
		}
		catch(org.xmldb.api.base.XMLDBException e) {
			// Only XMLDB errors are caught and printed; any other exception (driver class missing,
			// instantiation failure) reaches the caller through the throws clause.
			System.out.println(e.getMessage());
		}
		finally {
			if(col!=null) { col.close(); }
		}
	}

	/** 
	 * Initialise la connexion au SGBD Xindice.
	 * Cette méthode vérifie si la collection existe ou pas.
	 * {@inheritDoc}
	 */
	@Override
	public boolean connection() {
		driver = "org.apache.xindice.client.xmldb.DatabaseImpl";
		boolean res = false;
		try {
			Class c = Class.forName(driver);
			db = (Database)c.newInstance();
			DatabaseManager.registerDatabase(db);
			String uri = host + "/" + dbName;
			Collection col = DatabaseManager.getCollection(uri);
			System.out.println(col);
			// A missing collection gives null rather than an exception, which is the only case
			// reported as false without a stack trace.
			if(col == null)
				res = false;
			else
				res = true;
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
			// Only the Database registered by connection() is removed; those registered by addFile
			// and executeReq stay with DatabaseManager.
			DatabaseManager.deregisterDatabase(db);
			res=true;
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return res;
	}

	/** 
	 * Ajoute le fichier 'path' à la collection Xindice sous le nom 'filename'
	 */
	@Override
	public long addFile(String path, String filename) {
		Collection col = null;
		try {
			// The time returned covers driver loading, opening the collection, reading the file
			// and storing it, in milliseconds; -1 means failure.
			long t1 = System.currentTimeMillis();
			Class c = Class.forName(driver);
			Database database = (Database)c.newInstance();
			DatabaseManager.registerDatabase(database);
			col = DatabaseManager.getCollection(host + "/" + dbName,user,pass);
			// A resource with the same name in the collection is replaced when stored.
			XMLResource document = (XMLResource)col.createResource(filename, "XMLResource");

			String f = readFileFromDisk(path);
			document.setContent(f);
			col.storeResource(document);

			System.out.println("Load succeeded");
			System.out.println("=====================================\n");
			long t2 = System.currentTimeMillis();
			return (t2 - t1);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return -1;
		}
	}

	/**
	 * Lit le fichier passé en paramètre et retourne son contenu sous forme de String
	 * @param fileName nom du fichier
	 * @return le contenu du fichier
	 * @throws Exception
	 */
	private static String readFileFromDisk(String fileName) throws Exception {
		File               file        = new File(fileName);
		FileInputStream     insr        = new FileInputStream(file);
		// The buffer is sized from the file length, so files of 2 GB or more do not fit in an int.
		byte[]              fileBuffer  = new byte[((Long)file.length()).intValue()];

		insr.read(fileBuffer);
		insr.close();

		// Bytes are decoded with the platform default charset.
		return (new String(fileBuffer));
	}

	/** 
	 * Exécute la requête Xindice dont le texte est passé en paramètre
	 */
	@Override
	public long executeReq(String Req) {
		Collection col = null;
		try {
			Class c = Class.forName(driver);
			Database database = (Database)c.newInstance();
			DatabaseManager.registerDatabase(database);

			col = DatabaseManager.getCollection(host + "/" + dbName,user,pass);
			if (col == null) {
				return -1;
			}
			col.setProperty("indent", "no");
			XPathQueryService service = 
				(XPathQueryService) col.getService("XPathQueryService", "1.0");
			service.setProperty("indent", "yes");
			// Timing starts after the collection is opened, so it measures the query plus reading
			// every result, not connection setup.
			long t1 = System.currentTimeMillis();
			ResourceSet resultSet = service.query(Req);
			ResourceIterator results = resultSet.getIterator();
			// Results are pulled but discarded so that lazily fetched resources are included in
			// the measured time.
			while (results.hasMoreResources()) {
				results.nextResource();
			}
			long t2 = System.currentTimeMillis();
			return (t2-t1);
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
