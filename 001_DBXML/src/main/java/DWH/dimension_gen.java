package DWH;

import Interface_XWeb.Xwebapp;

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
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

public class dimension_gen {

	public static ArrayList dimensions_name = new ArrayList();
	public static ArrayList Level_name;
	public static ArrayList file_path;
	public static ArrayList attribute_name;
	public static ArrayList attrib;
	public static String repertoire;
	

	/**
	 * Writes one dimension_<id>.xml per dimensions element in the model, into repertoire.
	 */
	public void generate_dimension() {
		Element racine =parse("dw-model.xml") ;
		get_dimension_name(racine);
	}

	public Element parse(String path) { // Fonction pour le parsage 
		// Création du document
		Document document = new Document();
		// Création du constructeur SAX
		SAXBuilder sxb = new SAXBuilder();
		try {
			// transformation du flux XML en stream
			document = sxb.build(new File(path));
		} catch (Exception e) {
			System.out.println("Erreur XML Document");
		}
		// Accession à l'élément racine
		Element racine = document.getRootElement();
		
		return racine; 
		
	}

	public void get_dimension_name(Element racine) { // Fonction pour la récuperation du nom de dimension depuis le fichier .xml
		// On considére tous les éléments fils(children) de l'élement racine
		List dimensions = racine.getChildren("dimensions");
		// Création d'un générateur(iterator)
		Iterator i = dimensions.iterator();
		// Tant que l'on peut trouver un prochain
		String msg="";
		// msg accumulates so the status text lists every dimension done so far.
		while (i.hasNext()) {
			Element courant = (Element) i.next();
			dimensions_name.add(courant.getAttributeValue("id"));
			get_Level_name(courant);
			create_dimension(courant.getAttributeValue("id"),Level_name);
			System.out.println("****** Dimension ****** " + courant.getAttributeValue("id") + " ****** Ok");
			msg = msg+"****** Dimension ****** " + courant.getAttributeValue("id") + " ****** Ok\n";
			Xwebapp.informations.setText(msg);
		}
	}

	public void get_Level_name(Element racine) { // Fonction pour la récuperation des Levels dans les dimensions
		// These lists are replaced for each dimension; create_dimension relies on them still
		// holding this dimension's levels, with Level_name, file_path and attrib aligned by index.
		attrib = new ArrayList();
		file_path = new ArrayList();
		Level_name = new ArrayList();
		List Level = racine.getChildren("Level");
		Iterator i = Level.iterator();
		while (i.hasNext()) {
			Element courant = (Element) i.next();
			Level_name.add(courant.getAttributeValue("id"));
			file_path.add(get_Level_file(courant));
			List attribute=courant.getChildren("attribute");
			Iterator j=attribute.iterator();
			// A fresh list per level, so each entry of attrib keeps its own attribute names.
			attribute_name = new ArrayList();
			while(j.hasNext()) {
				Element courant_attr = (Element) j.next();
				attribute_name.add(courant_attr.getAttributeValue("name"));
			}
			attrib.add(attribute_name);
		}
	}

	public void get_attribute_name(Element racine) { // Fonction pour la récuperation du nom de l'attribut
		attribute_name = new ArrayList();
		List attribute = racine.getChildren("attribute");
		Iterator i = attribute.iterator();
		while (i.hasNext()) {
			Element courant = (Element) i.next();
			attribute_name.add(courant.getAttributeValue("name"));
		}
	}

	public String get_Level_file(Element racine) // Fonction pour la récuperation de nom de fichier .tbl
	{
		return racine.getAttributeValue("file");
	}

	public void create_dimension(String name,ArrayList Level) { // Fonction création du fichier .xml de la dimension
		PrintWriter pw = null;
		try {
			System.out.println(repertoire);
			// repertoire must be set before this call, since the path is built from it.
			pw = new PrintWriter(new FileWriter(repertoire+"/"+"dimension_"+name+".xml"));
		} catch (Exception e) {

		}
		pw.println("<?xml version='1.0' encoding='UTF-8'?>");
		pw.println("<dimensions dim_id='"+name+"'>");
		for (int i = 0; i < Level.size(); i++) {
			pw.println("<Level id='"+Level.get(i)+"'>");
			// The level index selects the matching file and attribute list, which holds only while
			// the three lists stay parallel.
			parcours((String) file_path.get(i),pw,(ArrayList) attrib.get(i),(String)Level.get(i));
			pw.println("</Level>");
		}
		pw.println("</dimensions>");
		pw.close();
	}

	public void parcours(String path,PrintWriter pw,ArrayList name_l,String level_id) { // Fonction pour le parcours du fichier .tbl et l'écriture des instances
		BufferedReader in = null;
		String ligne = null;
		String field[] = null;
		// Looked up once per level, not per line; this parses the model file again on each call.
		String rollup=getRollup(level_id);
		try {
			in = new BufferedReader(new FileReader("data/" + path));
		} catch (Exception e) {

		}

		try {
			while ((ligne = in.readLine()) != null) {
				// Fields are pipe separated; the first field is the instance id and also the first
				// attribute value.
				field = ligne.split("\\|");
				pw.println("<instance id='"+escape(field[0])+"' rollup='"+rollup+"'>");
				// Attribute names are paired with fields by position, so name j takes field j; a
				// name with no matching field gets an empty value.
				attrib(pw,name_l,field);
				pw.println("</instance>");
			}
		} catch (Exception e) {

		}
		

	}
	
	// Retourne l'attribut RollUp du Level portant l'identifiant donné
	public String getRollup(String level_id) {
		String res="";
		Element racine =parse("dw-model.xml") ;
		
		try {
			XPath xpa=XPath.newInstance("//Level");
			List levels=xpa.selectNodes(racine);
			Iterator it=levels.iterator();
			
			while(it.hasNext()) {
				Element level_courant=(Element) it.next();
				// When several levels share an id, the last match wins; an unmatched id returns
				// the empty string.
				if(level_courant.getAttributeValue("id").equals(level_id))
				{
					res=level_courant.getAttributeValue("RollUp");
				}
			}
		}catch(JDOMException e) {
			System.out.println("Erreur JDOM "+e.getMessage());
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Each value is escaped but names are written as read from the model.
	 */
	public void attrib(PrintWriter pw,ArrayList name_l,String field[]) {
		for(int j=0;j<name_l.size();j++) {
			pw.println("<attribute id='"+name_l.get(j)+"' value='"+escape(j<field.length ? field[j] : "")+"'>");
			pw.println("</attribute>");
		}
	}

	// Échappement des caractères spéciaux XML dans une valeur d'attribut
	private static String escape(String valeur) {
		if(valeur==null) {
			return null;
		}
		// Ampersand goes first so the entities added by later replacements are not escaped again;
		// "a<b" becomes "a&lt;b".
		return valeur.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;")
				.replace("'","&apos;").replace("\"","&quot;");
	}

}
