package DB_XML;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;

import org.basex.core.Context;
import org.basex.data.XMLSerializer;
import org.basex.io.PrintOutput;
import org.basex.query.QueryException;
import org.basex.query.QueryProcessor;
import org.basex.query.item.Item;
import org.basex.query.iter.Iter;

public class workload {
	/**
	 * Liste contenant les requêtes à évaluer
	 */
   public static ArrayList queries = new ArrayList();
   public static PrintWriter pw;

   public static void connect() throws QueryException, IOException {
      //The Database.
      Context context = new Context();
      // Executing and printing the query
      for (int i=0;i<queries.size();i++){
         // Queries are numbered from 0 in the order they were read from the file.
         System.out.println("query"+i);
         PrintOutput out = new PrintOutput(System.out);
         // start comes from Date.getTime(), which is the same clock as System.currentTimeMillis(),
         // so qtime is the elapsed milliseconds including serialization to the console.
         Date date = new Date();
         long start = date.getTime();
         QueryProcessor processor =new QueryProcessor((String)queries.get(i), context);
         Iter iter = processor.iter();
         XMLSerializer xml = new XMLSerializer(out);      
         // next() returns null at the end of the result sequence.
         for(Item item; (item = iter.next()) != null;)
            item.serialize(xml);
         System.out.println();      
         // closing the result
         xml.close();
         processor.close();
         long qtime = System.currentTimeMillis() - start;
         System.out.println(qtime);

      }
   }

   /**
    * <p>Lit toutes les requêtes du fichier 'xweb-workload-reporting.txt'
    * et les placent dans l'attribut 'queries' (cf <code>public static ArrayList queries</code>)</p>
    */
   public static void workload_read(){
      BufferedReader in=null;
      String ligne=null;    
      String query="";
      try {
         in = new BufferedReader(new FileReader("xweb-workload-reporting.txt"));   
      } catch (IOException e) {}  
      try {
         // A line containing ";" ends a query and is itself discarded, even text before the
         // semicolon; lines after the last ";" are never added. Each kept line is prefixed with a
         // space, so "a" then "b;" yields " a".
         while((ligne = in.readLine())!=null) {
            if(ligne.indexOf(";")<0){
               query+=" "+ligne ;
            }
            else{
               queries.add(query);
               query="";
            }
         }           
      } catch (IOException e) {}
      try {
         // If the file could not be opened, in is null and the read loop throws a
         // NullPointerException.
         in.close();
      } catch (IOException e) {}          
   }
   
   /**
    * Lit les requêtes puis les exécute en affichant leurs résultats et leurs temps d'exécution
    * @param args
    * @throws QueryException
    * @throws IOException
    */
   public static void main(String[] args) throws QueryException, IOException {
      workload_read();
      connect();
   }
  
}
