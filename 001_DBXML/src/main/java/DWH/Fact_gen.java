/*
 * Builds a fact document for a data warehouse. parse reads the FactsDoc element of a model file
 * into shared static lists and counts the lines of each dimension's .tbl file under data/. fact
 * then walks every combination of those counts and writes each one as a fact with a given
 * probability. parse must run before fact, and the two writers and the density must be set before
 * run.
 */
package DWH;

import Interface_XWeb.Xwebapp;

import Outils.PrintWriterXWeb;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class Fact_gen implements Runnable {

	/**
	 * Static, so these lists are shared by every instance; each call to parse replaces them.
	 */
	public static ArrayList dimensions_name;
	public static ArrayList measures_name;
	public static ArrayList dimension_paths;
	public static String facts_name;
	public static ArrayList ligne_count;
	PrintWriterXWeb pw_d;
	PrintWriterXWeb pw_m;
	FileWriter fw;
	double density;
	int compt;
	
	public static ArrayList test = new ArrayList();

	public void parse(String path) { // Fonction pour le parsage

		dimensions_name = new ArrayList();
		measures_name = new ArrayList();
		dimension_paths = new ArrayList();
		ligne_count=new ArrayList();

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
		
		Element fact_def = racine.getChild("FactsDoc");// on descend dans l'élément "FactsDoc"
		facts_name=fact_def.getAttributeValue("id");
		System.out.println(facts_name);
		
		// On considére les éléments fils(children) de l'élément "FactsDoc"
		List dimensions = fact_def.getChildren("dimension");// On sélectionne tous les éléments "dimension"
		// Création d'un générateur(iterator)
		Iterator i = dimensions.iterator();
		// Tant que l'on peut trouver un prochain
		while (i.hasNext()) {
			Element courant = (Element) i.next();
			dimensions_name.add(courant.getAttributeValue("idref"));
			dimension_paths.add(courant.getAttributeValue("path"));
			
		}
		List measure = fact_def.getChildren("measure");// On sélectionne tous les éléments "measure"
		// Création d'un générateur(iterator)
		i=measure.iterator();
		// Tant que l'on peut trouver un prochain
		while (i.hasNext()) {
			Element courant = (Element) i.next();
			measures_name.add(courant.getAttributeValue("id"));
		}
		// ligne_count holds the line count as a string, one entry per dimension path and in the
		// same order, and fact parses each entry back to an int.
		for(int j=0;j<dimension_paths.size();j++)
		{
			String p=Integer.toString(number((String) dimension_paths.get(j)));
			System.out.println(p);
			ligne_count.add(p);
		}
	}
	

	public void setFw(FileWriter fw) {
		this.fw = fw;
	}

	
	public void setDensite(double densite) {
		this.density=densite;
	}
	public void setPw_d(PrintWriterXWeb pw_d) {
		this.pw_d = pw_d;
	}

	public void setPw_m(PrintWriterXWeb pw_m) {
		this.pw_m = pw_m;
	}

	public void fact() { // fonction pour la génération des fichiers facts
		compt=0;
		String old_msg=Xwebapp.informations.getText();
		
		pw_d.println("<?xml version='1.0' encoding='UTF-8'?>");
		pw_d.println("<factdoc id='"+facts_name+"'>");
		
		// Reads exactly four dimension counts and two measure names. The first three counts bound
		// ids numbered from 1, and the fourth gives the number of days. With counts 2, 3, 1 and 5
		// there are 30 candidate facts.
		for(int i=1;i<Integer.parseInt((String) ligne_count.get(0))+1;i++) 
		{
			for(int j=1;j<Integer.parseInt((String) ligne_count.get(1))+1;j++) {
				for(int k=1;k<Integer.parseInt((String) ligne_count.get(2))+1;k++) {
					// Day 0 of January rolls back to 31 December 1997, so the first add below
					// gives 1 January 1998. The date is reset for each (i, j, k), so every
					// combination gets the same run of days.
					GregorianCalendar date=new GregorianCalendar(1998,0,0);
					for(int index=0;index<Integer.parseInt((String) ligne_count.get(3));index++ ) {
						SimpleDateFormat format_fr=new SimpleDateFormat("dd/MM/yyyy");
						date.add(Calendar.DAY_OF_MONTH, 1);
						
							// rand_dens is uniform in [0,1), so a density of 0.3 keeps about 30%
							// of the candidates. A density of 1 or more keeps all of them, and 0
							// or less keeps none.
							if(rand_dens()<density) {
						pw_d.println("<fact>");
						pw_d.set(0,(String) dimensions_name.get(0),Integer.toString(i));
						pw_d.set(1,(String) dimensions_name.get(1),Integer.toString(j));
						pw_d.set(2,(String) dimensions_name.get(2),Integer.toString(k));
						pw_d.set(3,(String) dimensions_name.get(3),format_fr.format(date.getTime()));
						pw_d.printXWeb();
						// Each measure value is a random integer from 0 to 9999.
						pw_m.set(0,"<measure mes-id='"+measures_name.get(0)+"' value='"+rand()+"'/>");
						pw_m.set(1,"<measure mes-id='"+measures_name.get(1)+"' value='"+rand()+"'/>");
						pw_m.printXWeb();
						pw_d.println("</fact>");
						pw_d.flush();
						compt++;
						System.out.println(" **** Fact ****** "+compt+" Ok");
						// The status text is rebuilt from the message saved at the start, so only
						// the latest count is shown.
						Xwebapp.informations.setText(old_msg+'\n'+compt+" fact generated.");
							}
						}
					}
				}
			}
		  pw_d.println("</factdoc>");
		  pw_d.flush();
		  // Closing pw_d here means fact can write only once per writer.
		  pw_d.close();
		  }
	
	/**
	 * Counts every line, blank ones included. It returns 0 if the file cannot be opened, and the
	 * count so far if a read fails.
	 */
	public int number(String path) // Fonction pour le comptage des lignes dans les fichiers .tbl 
	{
		BufferedReader in = null;
		String ligne = null;
		String field[] = null;
		int count=0;
		try {
			in = new BufferedReader(new FileReader("data/" + path));
		} catch (Exception e) {
			System.out.println("Erreur fichier data/" + path + " : " + e);
			return count;
		}

		try {
			while ((ligne = in.readLine()) != null) {
					count++;
			}
			return count;
		} catch (Exception e) {

		}
		return count;
	}

	/**
	 * Recursion to depth 4 with three branches at each level. Inserting at index k keeps earlier
	 * entries in place, and 3+9+27+81 = 120 values are added in all.
	 */
	public void generate(int k) {
		if(k<4) {
			for (int i=0;i<3;i++) {
				test.add(k,Integer.toString(i));
				generate(k+1);
				System.out.println(test);
				}
		}
	}
	
	public int rand() // Fonction retournant un nombre entier aleatoire
	{
		Random rand = new Random();
		int i = rand.nextInt(10000);
		return i;
	}

	public double rand_dens() // Fonction retournant un nombre réel aleatoire
	{
		Random rand = new Random();
		double i = rand.nextDouble();
		return i;
	}

	public  void generate_fact() {
		parse("dw-model.xml");
		fact();
		number("customer.tbl");
	}

	@Override
	public void run() {

		// Running on a thread does the whole parse and write, so the setters must be called before
		// the thread starts.
		generate_fact();
			
	}
}
