/*
 * Registers the eXist XML:DB driver and stores one file as a resource in the root collection of a
 * local server reached over XML-RPC. connexion must run before store, since store looks up the
 * collection through DatabaseManager.
 */
import java.io.File;

import org.xmldb.api.DatabaseManager;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Database;
import org.xmldb.api.modules.XMLResource;

public class eXist {

	
	/**
	 * store appends /db/ to reach the root collection.
	 */
	static String URI = "xmldb:exist://localhost:8088/exist/xmlrpc";
	public void connexion() throws Exception {
		
		// initialize driver
		Class cl = Class.forName("org.exist.xmldb.DatabaseImpl");
		Database database=(Database) cl.newInstance();
		database.setProperty("create-database", "true");  
		DatabaseManager.registerDatabase(database);
		
	}
	public void store(String path,String name) throws Exception {
		
		// get the root collection
		Collection col=DatabaseManager.getCollection(URI+"/db/");
		
		// create new XMLResource
		XMLResource document=( XMLResource ) col.createResource(name, "XMLResource" ); 
		
		File f=new File(path);
		
		// The content is set from the File, so path is resolved against the working directory.
		document.setContent(f);
		System.out.println(document.getDocumentId( ));
		col.storeResource(document);
	}
	public static void main(String []args) throws Exception {
		eXist t= new eXist();
		t.connexion();
		t.store("students.xml", "students");
		
		
	}
}
