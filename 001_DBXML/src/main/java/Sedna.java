/*
 * Runs XQuery statements and document loads against a local Sedna server. connect returns a
 * connection or null. load and query each open their own connection, begin a transaction, execute
 * one statement, then commit and close. main issues one fixed query.
 */
import ru.ispras.sedna.driver.DatabaseManager;
import ru.ispras.sedna.driver.DriverException;
import ru.ispras.sedna.driver.SednaConnection;
import ru.ispras.sedna.driver.SednaSerializedResult;
import ru.ispras.sedna.driver.SednaStatement;

class Sedna {
	
	public static SednaConnection connect() {
		System.out.println("Client started\n");// Démarrage

		// Every connection uses these fixed values. Changing the server means editing this line.
		String url = "localhost", dbname = "database", user = "SYSTEM", password = "MANAGER";// intialisation
		
		SednaConnection con = null;// connexion
		try // Connexion
		{
			con = DatabaseManager.getConnection(url, dbname, user, password);
			System.out.println("Connexion Ok");
		}
		catch (DriverException e) {System.out.println(e.toString());}
		// Returns null when the driver throws, after printing its message; load and query then stop.
		return con;
	}
	
	public static void load(String file) { // ajout d'un fichier dans une bd
		try{
			
			SednaConnection con = connect();
			if (con == null) return;
			con.begin();

			SednaStatement st1 = con.createStatement();	
			System.out.println("Loading data");		
			
			// The same string serves as file path and document name. For example, file "a.xml"
			// gives LOAD "a.xml" "a.xml".
			boolean call_res =st1.execute(new StringBuffer("LOAD \"").append(file).append("\" \"").append(file).append("\"").toString());
			// execute returns true only when the statement yields a result to read, so false is
			// taken as the load having run.
			if(!call_res) {
				System.out.println("Load succeeded");
				System.out.println("=====================================\n");
			}

			con.commit();// commit changes
			con.close();
		}
		catch(DriverException e)
		{
			System.out.println(e.toString());
		}
	}

	public static void query (String req) {//execution d'une requete
		System.out.println("Executing query");// message

		try	{// xquery
			SednaConnection con = connect();
			if (con == null) return;
			con.begin();
			SednaStatement st1 = con.createStatement(); 
			boolean call_res = st1.execute(req);
		

			// Results are read one serialized item at a time until next returns null. count
			// numbers the items from 1.
			if(call_res) {
				System.out.println("Result:");
				SednaSerializedResult pr1 = st1.getSerializedResult();
				String item = null;
				item = pr1.next();
				int count =1;
				while(item != null) {
					System.out.println(new StringBuffer(String.valueOf(count)).append(" item: ").append(item).toString());// affichage xml
					item = pr1.next();
					System.out.println("=====================================\n");
					count++;
				}
			}

			// The commit also ends the read-only transaction begun above.
			con.commit();// commit changes
			con.close();
		} catch(DriverException e) {
			System.out.println(e.toString());
		}
	}
	public static void main (String[] arg) {
	 query("for $x in document(\"students.xml\")//etudiant return $x");
	 	
	}	
}
