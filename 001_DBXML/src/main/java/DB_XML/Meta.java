package DB_XML;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Classe qui parse le modèle XML de départ.
 *
 */
public class Meta {

	//parser le document XML
	public static Element parse(String path) {
			// création d'un Builder
		
			Document document = new Document();
			SAXBuilder sxb = new SAXBuilder(); //Construction du document
			
			// construction de l'arbre
			try {
				document = sxb.build((new File(path))); //création de l'objet XML
				}catch(Exception e){System.out.println("Document XML non valide");}
				
			// If parsing failed, the empty Document above is used here.
			Element racine = document.getRootElement();
			return racine;
		}
	
    //Code qui permet d'avoir les noms des dimensions du modèle conceptuel
		public static void get_dimension_name(Element racine)
	{
		// The list is local and dropped on return. These methods only walk the tree.
		ArrayList dimensions_name=new ArrayList(); 
		List dimensions = racine.getChildren("dimensions");
		Iterator i = dimensions.iterator();
	
		while(i.hasNext())
		{
			Element courant = (Element)i.next();
			dimensions_name.add(courant.getAttributeValue("id"));
		}
	
	}
	
	public static void get_Level_name(Element racine)
	{
		ArrayList Level_name=new ArrayList(); 
		List Level = racine.getChildren("Level");
		Iterator i = Level.iterator();
	
		while(i.hasNext())
		{
			Element courant = (Element)i.next();
			Level_name.add(courant.getAttributeValue("id")) ;
		}
	
	
	}

	public static void get_attribute_name(Element racine)
	{
		 ArrayList attribute_name=new ArrayList();

		List attribute = racine.getChildren("attribute");
		Iterator i = attribute.iterator();
	
		while(i.hasNext())
		{	
			Element courant = (Element)i.next();
			attribute_name.add(courant.getAttributeValue("name"));
			
		}
	}

	
	public static String get_Level_file(Element racine)
	{
			return racine.getAttributeValue("file");
			
	}
	
	public static void main(String[] args)
	{
		// Only parses the model. No other method is called.
		parse("dw-model.xml");
	

	}
}
