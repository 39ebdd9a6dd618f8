/*
 * Derives rollup and drilldown lists from pipe-separated tables under data/. Type names are
 * compared by their last two words, and sizes are ranked by the first word's position in a local
 * six-entry list running from SMALL to LARGE; main prints the rollup of one sample name.
 */
package DB_XML;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

public class Type {
	
	public static void main(String[] args)
	{
		
		System.out.println(rollupliste("MEDIUM BURNISHED COPPER"));
	}
	
	/**
	 * If type.tbl cannot be opened, in stays null, readLine throws and the catch returns an empty
	 * list; a row or argument with fewer than three words also ends the scan with what was found
	 * so far.
	 */
	public static ArrayList rollupliste(String t)
	{
		// on commence la lecture du fichier
		BufferedReader in = null;
		String ligne = null;
		String[] field = null;
		ArrayList t1=new ArrayList();
		t1.add("SMALL");
		t1.add("PROMO");
		t1.add("ECONOMY");
		t1.add("MEDIUM");
		t1.add("STANDARD");
		t1.add("LARGE");
		ArrayList rollup=new ArrayList();

		try {
			in = new BufferedReader(new FileReader("data/type.tbl"));
		} catch (Exception e) {
		}

		try {
			// Lecture ligne par ligne
			while ((ligne = in.readLine()) != null) 
			{	
				// The bar is escaped because split takes a regular expression; field[0] is what
				// gets collected and field[1] holds the type name.
				field = ligne.split("\\|");
				
				String[] sub=field[1].split(" ");
				String c=sub[1]+" "+sub[2];
				String[] a=t.split(" ");
				String b=a[1]+" "+a[2];
				// The <= test keeps the argument's own size: MEDIUM has index 3, so "MEDIUM
				// BURNISHED COPPER" matches the MEDIUM, STANDARD and LARGE rows. A first word
				// absent from t1 gets index -1 and so matches every size.
				if (c.equalsIgnoreCase(b) && t1.indexOf(a[0])<=t1.indexOf(sub[0]))
				{
					rollup.add(field[0]);
					
			}
									
		}
		return rollup;
	}catch(Exception e){}
			return rollup;
	}
	
	public static ArrayList rolluplistetype(String t)
	{
		// on commence la lecture du fichier
		BufferedReader in = null;
		String ligne = null;
		String[] field = null;
		ArrayList t1=new ArrayList();
		t1.add("SMALL");
		t1.add("PROMO");
		t1.add("ECONOMY");
		t1.add("MEDIUM");
		t1.add("STANDARD");
		t1.add("LARGE");
		ArrayList rollup=new ArrayList();

		try {
			in = new BufferedReader(new FileReader("data/type.tbl"));
		} catch (Exception e) {
		}

		try {
			// Lecture ligne par ligne
			while ((ligne = in.readLine()) != null) 
			{	
				field = ligne.split("\\|");
				
				String[] sub=field[1].split(" ");
				String c=sub[1]+" "+sub[2];
				String[] a=t.split(" ");
				String b=a[1]+" "+a[2];
				// The strict < test leaves out the argument's own size, unlike rollupliste.
				if (c.equalsIgnoreCase(b) && t1.indexOf(a[0])<t1.indexOf(sub[0]))
				{
					rollup.add(field[0]);
					
					
			}
								
		}
		
	}catch(Exception e){}
		System.out.println(field[0]);
		return rollup;
	}
	
	public static ArrayList drilllistepart(String t)
	{
		// on commence la lecture du fichier
		BufferedReader in = null;
		String ligne = null;
		String[] field = null;
		ArrayList drill=new ArrayList();

		try {
			in = new BufferedReader(new FileReader("data/part.tbl"));
		} catch (Exception e) {
		}

		try {
			// Lecture ligne par ligne
			while ((ligne = in.readLine()) != null) 
			{	
				field = ligne.split("\\|");
				
				String[] sub=field[1].split(" ");
				// The fifth column must equal the whole name, ignoring case.
				if (field[4].equalsIgnoreCase(t) )
				{
					drill.add(field[0]);
					
					
			}
				System.out.println(field[4]);
								
		}
		
	}catch(Exception e){}
		return drill;
	}
	
	public static ArrayList drilllistetype_bis(String t)
	{
		// on commence la lecture du fichier
		BufferedReader in = null;
		String ligne = null;
		String[] field = null;
		ArrayList t1=new ArrayList();
		t1.add("SMALL");
		t1.add("PROMO");
		t1.add("ECONOMY");
		t1.add("MEDIUM");
		t1.add("STANDARD");
		t1.add("LARGE");
		ArrayList rollup=new ArrayList();

		try {
			in = new BufferedReader(new FileReader("data/type.tbl"));
		} catch (Exception e) {
		}

		try {
			// Lecture ligne par ligne
			while ((ligne = in.readLine()) != null) 
			{	
				field = ligne.split("\\|");
				
				String[] sub=field[1].split(" ");
				String c=sub[1]+" "+sub[2];
				String[] a=t.split(" ");
				String b=a[1]+" "+a[2];
				// The strict > test keeps only smaller sizes: for MEDIUM (index 3), these are
				// SMALL, PROMO and ECONOMY.
				if (c.equalsIgnoreCase(b) && t1.indexOf(a[0])>t1.indexOf(sub[0]))
				{
					rollup.add(field[0]);
					
					
			}
								
		}
		
	}catch(Exception e){}
		System.out.println(field[0]);
		return rollup;
	}
	
}
