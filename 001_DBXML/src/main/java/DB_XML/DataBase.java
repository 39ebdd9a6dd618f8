package DB_XML;

import Interface_XWeb.Xwebapp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public abstract class DataBase {
	
	/**
	 * Adresse du serveur hébergeant la base de données xml et la base de donnée XML.
	 */
	protected String host ;

	/**
	 * Nom d'utilisateur d'acces a la base de données XML.
	 */
	protected String user ;

	/**
	 * Mot de passe d'acces a la base de données XML.
	 */
	protected String pass ;

	/**
	 * Nom de la base de données XML.
	 */
	protected String dbName ;
	
	/**
	 * Nom du fichier à envoyer dans la base de données.
	 */
	protected String fileName ;

	// CONSTRUCTEUR
	public DataBase(){
	// The fields are read from the shared Xwebapp form, so the form must exist before any subclass
	// is built.
	try{
		
		
		this.host = Xwebapp.dbAddress.getText(); //Test les lignes 
		System.out.println(host);
		this.dbName =Xwebapp.dbname.getText(); 
		System.out.println(dbName);
		this.user = Xwebapp.username.getText() ;
		System.out.println(user);
		// When a form field throws, the fields from that one onward stay null, and the connection
		// label shows "Champ vide!".
		this.pass = Xwebapp.pwd.getText() ;
	}
	catch(Exception e) {Xwebapp.connection.setText("Champ vide!");}
		

	}

	public void setHost(String _host) {
		this.host = _host;
	}
	
	
	public void setUser(String _user) {
		this.user = _user;
	}

	public void setPass(String _pass) {
		this.pass = _pass;
	}
	
	public void setDbName(String _dbName) {
		this.dbName = _dbName;
	}

	

	/**
	 * Etabli une connexion avec le serveur hébergeant la base de données xml et la base de donnée XML.
	 * @return -- true si la connexion réussie et false sinon.
	 */
	public abstract boolean connection();

	/**
	 *	Ferme, s'il existe, le canal de communication entre le client et le serveur. 
	 * @return -- true si la deconnexion réussie et false sinon.
	 */
	public abstract boolean deconnection();

	/**
	 * Permet d'envoyer le fichier xml, de nom 'name', et se trouvant a l'adresse 'path' dans la base de donnée XML.
	 * @return -- le temps d'envoie de fichier et -1 sinon.
	 */
	public abstract long addFile(String path, String name);

	/**
	 * Permet d'executer une requete xml.
	 * @param req -- la requete a executer
	 * @return -- le temps que mets le Serveur a la traiter.
	 */
	public abstract long executeReq(String req);

	/**
	 * Liste des bases de données XML disponibles.
	 */
	public static ArrayList<String> getDbList(){
		// A new list is built on each call, so callers can change it freely.
		ArrayList<String> l = new ArrayList<String>();
		l.add("exist");
		l.add("sedna");
		l.add("xindice");
		l.add("minetra");
		return l;
	}

	/**
	 * Execution du fichier de charge envoyé en paramétres.
	 */
	public List<String> execCharge(List charge){

		// Index 0 holds the total time as a string and index 1 holds the report text. Both are
		// filled in first, so set() works even after an error.
		List<String> l =new ArrayList<String>();

		try{			
			String str_tps = "0"; //Chaine de caractere representant le temps total de traitement de requêtes.
			String str_txt = ""; //chaine de caractere representant le file-resultat.
			l.add(str_tps);
			l.add(str_txt);

	
			long t;
			Iterator i =  charge.iterator(); //recupération des éléments du fichier de charge.
			int cpt=0; //Compteur de requêtes
			int cpt_echec =0; //Compteur de requêtes ayant échouées.
			long tps_total = 0; //Temps de traitement total
			Element courant;

	
			while (i.hasNext()) { //execution de toutes les requêtes et calcul du temps total mis.
				// Every element of charge must be a JDOM Element, because anything else throws
				// ClassCastException and is caught below.
				courant = (Element) i.next();

				t= executeReq(courant.getText());
				// Executions that return -1 are counted as failures and add nothing to the total
				// time.
				if(t!=-1){
					tps_total=tps_total+t;
				}
				else{
					cpt_echec++;
				}
				System.out.println("Req "+ cpt +" : "+t+" ms");
				cpt++;
			}
			System.out.println("Temps total : "+tps_total);
			
			// A total of 0, because every request failed or charge was empty, is reported as "-1".
			if(tps_total != 0){
				str_tps	= String.valueOf(tps_total	);
			}
			else{
				str_tps = "-1";
			}

			str_txt = str_txt + ("Temps d'éxécution total : "+str_tps+" ms \n");
			str_txt = str_txt + (cpt+" requêtes éxécutées \n");
			str_txt = str_txt + (cpt_echec+" requêtes échouées\n");
			l.set(0, str_tps);
			l.set(1, str_txt);

			return l;

		}
		catch(Exception e){
			System.out.println("Une erreur est survenue lors de la lecture ou l'exécution du fichier de charge");
			System.out.println(e.getMessage());
			// On error, only the time is set to "-1", and index 1 keeps an empty string.
			l.set(0, "-1");
			return l;
		}
	}
}
