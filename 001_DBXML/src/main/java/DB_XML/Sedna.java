package DB_XML;

import ru.ispras.sedna.driver.DatabaseManager;
import ru.ispras.sedna.driver.DriverException;
import ru.ispras.sedna.driver.SednaConnection;
import ru.ispras.sedna.driver.SednaSerializedResult;
import ru.ispras.sedna.driver.SednaStatement;

/**
 * Example of driver usage.
 */
public class Sedna extends DataBase
{

    /**
     * This connection is shared by connection, addFile and deconnection. executeReq opens its own.
     */
    SednaConnection con=null;

    /** 
     * Creates Sedna connection. 
     */
    private SednaConnection connect()
    {
    	try {
			// On a driver error the message is printed and con is returned unchanged, which may be
			// null.
			con = DatabaseManager.getConnection(this.host, this.dbName, this.user, this.pass);
		} catch (DriverException e) {
			System.out.println(e.toString());
		}
		return con;
    }

    /**  
     * Crée une connection à une base de données d'un Sedna Server defini par defaut
     */
    @Override
    public boolean connection(){
    	boolean b=true;
    	con=connect();
    	try{
			// Creating a statement tests the connection. Any exception here, including a null con,
			// makes the result false.
			con.createStatement();		
		}
		catch (Exception e) {
		    System.out.println(e.getMessage());
		    e.printStackTrace();
		    b=false;
		}
    	return b;
    }
    
    /**  
     * Crée une connection à une base de données du serveur identifiées par les paramètres
     *@param _host adress du server
     *@param _dbName nom de la base de données
     *@param _user nom d'utilisateur
     *@param _pass mot de passe de l'utilisateur
     *retourn s'il s'est connecté ou pas
     */
    public boolean connection(String _host,String _dbName,String _user,String _pass){
    	this.host=_host;
    	this.dbName=_dbName;
    	this.user=_user;
    	this.pass=_pass;
    	return this.connection();
    }
    
    /**
     * Déconnecte la base de données
     */
    @Override
    public boolean deconnection(){
    	try {  	
        	con.close();
        	return true;
    	} catch (DriverException de) { de.printStackTrace(); return false;}
    }
    
    /**
     * insère un fichier xml dans une base de données
     * @param file le chemin vers le fichier
     * @param doc_name le nom du document
     */
    @Override
    public long addFile(String file, String doc_name){
    	try {
    	long t1 = System.currentTimeMillis();
    	// The load runs in its own transaction, committed below.
    	con.begin();           		
		SednaStatement st1 = con.createStatement();
		System.out.println("Loading data");
		// File and document names are wrapped in double quotes inside the LOAD statement. A false
		// return means there is no result set, which is what a load gives.
		boolean call_res = st1.execute("LOAD \"" + file + "\" \"" + doc_name + "\"");
		if (!call_res) {
		    System.out.println("Load succeeded");
		    System.out.println("=====================================\n");	
		}
		con.commit();
    
    	long t2 = System.currentTimeMillis();
    	// Elapsed milliseconds for begin, load and commit. -1 means a DriverException occurred.
    	return t2-t1;
    	} catch (DriverException e) {
    		System.out.println(e.toString());
    	}
		return -1;
    }
    
    /**
     * Execute une requete XQUERY et retourne le temps pour son exécution
     * @param req est la requete
     */
    @Override
    public long executeReq(String req){
    	//L - Lancement du timer
		long l1 = System.currentTimeMillis();
		System.out.println("Executing query");
		try{
			// A local connection that hides the con field. It is closed at the end of this method.
			SednaConnection con=connect();
			con.begin();  
			SednaStatement st1 = con.createStatement();      
			
    		boolean call_res = st1.execute(req);
    		if (call_res) {
    		    System.out.println("Result:");
    		    SednaSerializedResult pr1 = st1.getSerializedResult();
    			String item = null;
    			item = pr1.next();
    			int count = 1;
    			// Items are read and discarded. count ends one above the number of items.
    			while (item != null) {
    			    item = pr1.next();
    			    count++;
    			}
    		}
		//L - Arret du timer
		long l2 = System.currentTimeMillis();
		
		// Commit and close happen after the timer stops, so they are not included in the returned
		// time.
		con.commit();
		con.close();
    	return l2-l1;
		} catch (DriverException e) {
			e.printStackTrace();
			System.out.println(e.toString());
		}
		return -1;
    }
    
    /**
     * Exemple
     */
    public static void main(String[] args)
    {
    	
    	Sedna sedna = new Sedna();
    	
    	
    	sedna.connection("localhost", "testdb", "SYSTEM", "MANAGER");
    	
    	sedna.executeReq("//Level");
    }
    
}
