/*
 * Connects to a Sedna database on localhost, opens a transaction, runs one XQuery over the loaded
 * fact and dimension documents and prints each serialized result item.
 */
package DB_XML;

import ru.ispras.sedna.driver.DatabaseManager;
import ru.ispras.sedna.driver.DriverException;
import ru.ispras.sedna.driver.SednaConnection;
import ru.ispras.sedna.driver.SednaSerializedResult;
import ru.ispras.sedna.driver.SednaStatement;

public class Sednatest {
	public static void main(String[] args) {
		System.out.println("Sadna Query Test");
		SednaConnection con;
		
		try {
			con = DatabaseManager.getConnection("localhost", "testdb" ,"SYSTEM", "MANAGER");
		
		
			con.begin();
			System.out.println("Connexion Ok");
			SednaStatement st = con.createStatement();
	
			String req = "for $x in document('Facts-500.xml')//Fact return $x";
			req = "for $y in document('dimension_Part.xml')//dimensions[@dim_id='Part']/Level/instance where $y/attribute[@id='p_type']/@value='LARGE BRUSHED BRASS' return $y";
			String req1="for $x in document('Facts-500.xml')//FactDoc/Fact, " +
						"$y in document('dimension_Customers.xml')//dimensions[@dim_id='Customers']/Level/instance " +
						"where $x/dimension/@dim-id='Customers' " +
						"return $x";
				
			// Only req1 is executed; since $y is never constrained, each Customers fact is
			// returned once for every Customers instance.
			st.execute(req1);
			SednaSerializedResult pr1 = st.getSerializedResult();
		
			String item;
			// next() yields null once the result is exhausted, which ends the printing loop.
			while ((item = pr1.next())!=(null)){
				System.out.println(item);
			}
			System.out.println("Query Ok");
		
		} catch (DriverException e) {
			e.printStackTrace();
		} 
	}

}
