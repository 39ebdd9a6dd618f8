/*
 * Builds five BaseX databases from warehouse XML files through one shared Context and prints the
 * total creation time in milliseconds. It then closes and drops all five by name. Output goes
 * through a PrintOutput wrapping System.out.
 */
package DB_XML;

import org.basex.core.Context;
import org.basex.core.proc.Close;
import org.basex.core.proc.CreateDB;
import org.basex.core.proc.DropDB;
import org.basex.core.proc.Set;
import org.basex.io.PrintOutput;

public final class DBExample {
	private DBExample() {}

	/**
	 * Main method.
	 * @param args command-line arguments
	 * @throws Exception exception
	 */

	public static void main(final String[] args) throws Exception {
		
		final Context context = new Context();
		final PrintOutput out = new PrintOutput(System.out);
		out.println("\n=== Create a database from a file:");

		// Both options are set before any CreateDB so they apply to every database built below.
		new Set("info", false).execute(context, out); 
		new Set("chop", true).execute(context, out); 
		long start = System.currentTimeMillis();
		new CreateDB("./warehouse/f_sale.xml", "Exemple").execute(context, out);
		new CreateDB("./warehouse/d_supplier.xml", "Exemple1").execute(context, out);
		new CreateDB("./warehouse/d_customer.xml", "Exemple2").execute(context, out);
		new CreateDB("./warehouse/d_date.xml", "Exemple3").execute(context, out);
		new CreateDB("./warehouse/d_part.xml", "Exemple4").execute(context, out);
		// Only the five creations are timed, not the closing or dropping.
		long qtime = System.currentTimeMillis() - start;
		System.out.println(qtime);
		// Each CreateDB opens its database in the context, so this closes the last one before the
		// drops.
		new Close().execute(context, out);
		

		// --DropDB command------------------------------------------------------

		out.println("=== Drop databases:");
		new DropDB("Exemple").execute(context, out);
		new DropDB("Exemple1").execute(context, out);
		new DropDB("Exemple2").execute(context, out);
		new DropDB("Exemple3").execute(context, out);
		new DropDB("Exemple4").execute(context, out);
			
		// The output stream is closed before the context.
		out.close();
		context.close();
	}
}
