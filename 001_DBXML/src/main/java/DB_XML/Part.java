package DB_XML;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 *Classe qui permet automatiquement de calculer tout les types disponibles pour le dimension Part
 * à partir du niveau Type du fichier de la dimension Part
 *
 */


public class Part {
	

	public static  ArrayList types=new ArrayList();
	public static  TreeSet type=new TreeSet(); //TreeSet pour avoir tout les types de part.
	public static  TreeSet type_bis=new TreeSet(); //Premier mot du nom de type
	public static  TreeSet type_bis1=new TreeSet(); //Deuxième mot du nom de type
	
	
	public static void main(String[] args)
	{
	
	//parse le document XML
	Document document = new Document();
	SAXBuilder sxb = new SAXBuilder();
	// construction de l'arbre
	try {
		// Reads the file written by Dimension_gen, so that file has to be generated first.
		document = sxb.build((new File("warehouse/dimension_Part.xml")));
		}catch(Exception e){System.out.println("Erreur XML Document");}
	
		
	Element racine = document.getRootElement();
	
	List dimensions = racine.getChildren("Level");
	Iterator i = dimensions.iterator();
	while(i.hasNext())
	{
		Element courant = (Element)i.next();
		// Only the level with id "Type" is scanned, ignoring case.
		if (courant.getAttributeValue("id").equalsIgnoreCase("Type"))
		{	
			List level = courant.getChildren("instance");
			Iterator j = level.iterator();
			while(j.hasNext())
			{
				Element courant_type = (Element)j.next();
				
					List attribute = courant_type.getChildren("attribute");
					Iterator k = attribute.iterator();
					while(k.hasNext()){
						Element att = (Element)k.next();
						if (att.getAttributeValue("id").equalsIgnoreCase("t_name"))
						{
							// t_name must have at least three words. "LARGE BRUSHED BRASS" adds
							// BRASS to type, LARGE to type_bis and BRUSHED to type_bis1. TreeSet
							// keeps each word once, sorted.
							String[] test=att.getAttributeValue("value").split(" ");
								String valeur=test[2];
								type.add(valeur);
								type_bis.add(test[0]);
								type_bis1.add(test[1]);
						}	
					}
				} 
		}
		}	
	System.out.println("Level 1 : "+type);
	System.out.println("Level 2 : "+type_bis);
	System.out.println("Level 3 : "+type_bis1);
}

}
