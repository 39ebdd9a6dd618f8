package DB_XML;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Classe qui parse le modèle XML de départ pour générer des fichier XML 
 * pour chaque dimension.
 *
 */
public class Dimension_gen {

	// Structures pour connaître les Dimension,Level,attributs
	
	public static  ArrayList dimensions_name=new ArrayList(); //Dimensions
	/**
	 * Level_name, file_path and attrib are refilled by get_Level_name for each dimension and read
	 * by create_dimension by the same index, so entry i of each list describes the same level.
	 */
	public static  ArrayList Level_name; //Niveaux
	public static  ArrayList file_path; //Chemin du fichier qui contient les instances de chaque niveau
	public static  ArrayList attribute_name;
	/**
	 * One list of attribute names per level, in the same order as Level_name.
	 */
	public static  ArrayList attrib;
	/**
	 * The order of this list is the size order used by rolluplistetype and drilllistetype_bis,
	 * which compare positions in it. main fills it before any file is generated.
	 */
	public static  ArrayList types=new ArrayList(); //Les types de la Dimension type
	public static  ArrayList typesroll=new ArrayList(); // Les types de la Dimension type pour le roll
	
	
	//parse le document XML et retourne la racine
	public static Element parse(String path)
	{
		// création d'un builder
		Document document = new Document();
		SAXBuilder sxb = new SAXBuilder(); //construction d'un Document
		
		// construction de l'arbre
		try {
			// If parsing fails, only a message is printed and the empty Document created above is
			// kept.
			document = sxb.build((new File(path)));
			}catch(Exception e){System.out.println("Erreur XML Document");}
		
		Element racine = document.getRootElement();
		return racine;
	}
	
// Affiche les dimensions dans le modèle conceptuel puis génère chaque niveau pour chaque dimension dans un nouveau
// fichier XML en appelant différenets méthodes de la classe	
	public static void get_dimension_name(Element racine)
	{
	
		// Each "dimensions" child of the root is one dimension, named by its id attribute.
		List dimensions = racine.getChildren("dimensions");
		Iterator i = dimensions.iterator();
	
		while(i.hasNext())
		{
			Element courant = (Element)i.next();
			dimensions_name.add(courant.getAttributeValue("id"));
			// This has to run before create_dimension, because it refills the static lists that
			// create_dimension reads.
			get_Level_name(courant);
			System.out.println(Level_name);
			create_dimension(courant.getAttributeValue("id"),Level_name);
			System.out.println("** Dimension ***** "+courant.getAttributeValue("id")+" ************** Ok");
		}
	
	}

//Parcourir les niveau qui constitue une dimension
	public static void get_Level_name(Element racine)
	{
		// New lists for each dimension, so levels of the previous dimension are not carried over.
		attrib=new ArrayList();
		file_path=new ArrayList();
		Level_name=new ArrayList();

		List Level = racine.getChildren("Level");
		Iterator i = Level.iterator();
	
		while(i.hasNext())
		{
			Element courant = (Element)i.next();
			Level_name.add(courant.getAttributeValue("id"));
			file_path.add(get_Level_file(courant)); //On collecte le nom de chaque fichier dans la balise level
			
			List attribute = courant.getChildren("attribute");
			Iterator j = attribute.iterator();
			// A new list for each level, because attrib keeps a reference to every list added to
			// it.
			attribute_name=new ArrayList();
			
			while(j.hasNext())
			{
				Element courant_attr = (Element)j.next();
				attribute_name.add(courant_attr.getAttributeValue("name")) ;
			}
			attrib.add(attribute_name);
		}
	
	}
	
	/**
	 * This overwrites the shared attribute_name with the attributes of the given element only.
	 */
	public static void get_attribute_name(Element racine)
	{
		 attribute_name=new ArrayList();

		List attribute = racine.getChildren("attribute");
		Iterator i = attribute.iterator();
	
		while(i.hasNext())
		{	
			Element courant = (Element)i.next();
			attribute_name.add(courant.getAttributeValue("name"));
			
		}
	}

//Donne le chemin du fichier qui contient les instances d'un niveau
	public static String get_Level_file(Element racine)
	{
		return racine.getAttributeValue("file");
	}
	

	//Ecriture des dimensions 
	public static void create_dimension(String name, ArrayList Level){
		
			boolean Drill = false;
			PrintWriter pw = null;
			// The file name comes from the dimension id: "Part" gives
			// warehouse/dimension_Part.xml, which Part.main reads. If the writer cannot be opened,
			// pw stays null and the first print throws.
			try{pw=new PrintWriter(new FileWriter("warehouse/dimension_"+ name +".xml"));}
			catch(Exception e){}
			pw.print("<?xml version='1.0' encoding='UTF-8'?>");
			pw.print("<dimensions dim_id='"+ name +"'>");
			
			for (int i=0;i<Level.size();i++)
			{
				
				pw.print("<Level id='"+Level.get(i)+"'>");
				System.out.println(i);
				// The first level gets no drilldown attribute. Once i > 0, Drill stays true for
				// every later level.
				if (i>0)
				{	
					Drill = true;
				}
				// file_path.get(i) and attrib.get(i) must belong to the level written just above.
				parcours((String)file_path.get(i),pw,(ArrayList)attrib.get(i),Drill);
				pw.print("</Level>");
			}
			pw.print("</dimensions>");
			pw.close();
		}

	
	/**
	 * Reads data/<path>, one instance per line with pipe-separated columns. The first attribute
	 * name of the level decides which rollup and drilldown lists are computed. Any exception
	 * silently stops the remaining lines of this level.
	 */
	public static void parcours(String path, PrintWriter pw, ArrayList name_l, boolean drill){
		// on commence la lecture du fichier
		BufferedReader in = null;
		String ligne = null;
		String[] field = null;
		String roll="";
		String drilldown="";
		String drilldown_bis="";

		try {in = new BufferedReader(new FileReader("data/"+path));}
		catch (Exception e){}
	
		try {
			// Lecture ligne à ligne
			while ((ligne = in.readLine()) != null) 
			{
				// split takes a regular expression, so the pipe is escaped: "1|a|b" gives [1, a,
				// b].
				field = ligne.split("\\|");
			// Rollup pour tout les cas 	
				if (((String)name_l.get(0)).equalsIgnoreCase("p_partkey"))
				{	
					ArrayList test=rolluplistepart(field[4]);
					for (int i=0;i<test.size();i++){
						roll=roll+" "+test.get(i);
					}
				}
				if (((String)name_l.get(0)).equalsIgnoreCase("t_typekey"))
				{	
					ArrayList test_bis=rolluplistetype(field[1]);
					for (int i=0;i<test_bis.size();i++){
					roll=roll+" "+test_bis.get(i);
				}

				// Still inside the t_typekey case: drilldown_type lists the smaller sizes.
				ArrayList d=drilllistetype_bis(field[1]);
				for (int i=0;i<d.size();i++){
					drilldown_bis=drilldown_bis+" "+d.get(i);
				}
			}
										
			// Only types drill down to parts, matched on the part type column.
			if (((String)name_l.get(0)).equalsIgnoreCase("t_typekey")){
				ArrayList test_bis1=drilllistepart(field[1]);
				for (int i=0;i<test_bis1.size();i++){
					drilldown=drilldown+" "+test_bis1.get(i);
				}
			
			}
			
	
			// Three output forms: a type level with both drilldown lists, another level with
			// drilldown, and the first level with rollup only.
			if (drill && ((String)name_l.get(0)).equalsIgnoreCase("t_typekey"))
			{
				pw.print("<instance id='"+field[0]+"' rollup='"+roll+"' drilldown_part='"+drilldown+"' drilldown_type='"+drilldown_bis+"'>");
			}
			else
				if (drill){
					pw.print("<instance id='"+field[0]+"' rollup='"+roll+"' drilldown='"+drilldown+"'>");
					}
				else{
					pw.print("<instance id='"+field[0]+"' rollup='"+roll+"'>");
				}		
		

			attrib(pw,name_l,field);
			pw.print("</instance>");
			// Reset for each line, so one instance's lists do not add up into the next one.
			roll="";
			drilldown="";
			drilldown_bis="";	
		}
	}catch(Exception e){}

}

	public static void attrib(PrintWriter pw, ArrayList name_l,String[] field){
		for (int j=0;j<name_l.size();j++)
		{

			// Values are matched to names by column position. A line with fewer columns than names
			// throws and ends the level.
			pw.print("<attribute id='"+name_l.get(j)+"' value='"+field[j]+"'>");
			pw.print("</attribute>");
		}
	}

public Dimension_gen() {
	Element racine = parse("dw-model.xml"); // fichier XML de départ

	get_dimension_name(racine); //Mettre les noms des dimensions dans la structure
																						
}

//Methode pour le rollup de la dimension Part
public static ArrayList rolluplistepart(String t)
{
	// on commence la lecture du fichier
	BufferedReader in = null;
	String ligne = null;
	String[] field = null;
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
			
			// Type names are three words, and c keeps the last two. For example, "SMALL BURNISHED
			// COPPER" gives "BURNISHED COPPER".
			String[] sub=field[1].split(" ");
			String c=sub[1]+" "+sub[2];
			String[] a=t.split(" ");
			String b=a[1]+" "+a[2];
			// The last two words are compared here, so "MEDIUM BURNISHED COPPER" rolls up to every
			// BURNISHED COPPER type.
			if (c.equalsIgnoreCase(b))
			{
				rollup.add(field[0]);
				System.out.println("ok");	
			}
								
		}
		
	}catch(Exception e){}
		return rollup;
}

//Methode pour le rollup de la dimension type
public static ArrayList rolluplistetype(String t)
{
	// on commence la lecture du fichier
	BufferedReader in = null;
	String ligne = null;
	String[] field = null;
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
			// Matches types with the same last two words and a strictly later size in types. For
			// example, "SMALL BURNISHED COPPER" yields the MEDIUM, STANDARD and LARGE variants. A
			// size missing from types (PROMO, ECONOMY) is not ranked and rolls up to none.
			if (c.equalsIgnoreCase(b) && types.contains(a[0]) && types.indexOf(a[0])<types.indexOf(sub[0]))
			{
				rollup.add(field[0]);	
			}
								
		}
		
	}catch(Exception e){}
		return rollup;
}

//Methode pour le drilldown de la dimension type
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
			// The whole part type column is compared with t, ignoring case.
			if (field[4].equalsIgnoreCase(t) )
			{
				drill.add(field[0]);
			}
								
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
			// The mirror of rolluplistetype: strictly earlier sizes.
			if (c.equalsIgnoreCase(b) && types.contains(sub[0]) && types.indexOf(a[0])>types.indexOf(sub[0]))
			{
				rollup.add(field[0]);
			}
								
		}
		
	}catch(Exception e){}
		// Prints the key of the last line read.
		System.out.println(field[0]);
		return rollup;
}

//Méthode main
public static void main(String[] args)
{
	// The list order defines the ranking SMALL < MEDIUM < STANDARD < LARGE. The rollup and
	// drilldown comparisons depend on it.
	types.add("SMALL");
	types.add("MEDIUM");
	types.add("STANDARD");
	types.add("LARGE");
	
	typesroll.add("PROMO");
	typesroll.add("ECONOMY");
	
	new Dimension_gen(); //On instancie la classe pour générer les fichiers XML pour chaque Dimension
}

}
