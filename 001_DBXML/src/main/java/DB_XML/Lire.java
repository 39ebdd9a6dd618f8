package DB_XML;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Lire { //Fonction qui permet de lire des entiers ou des réels dans la console.

private static final BufferedReader LECTEUR = new BufferedReader(new InputStreamReader(System.in));

/**
 * Each call reads one line from a single reader shared over System.in.
 */
public static int entier()
        {
                BufferedReader IN=LECTEUR;
                String ligne=null;
                int entier=0;

                try
                {
                        ligne=IN.readLine();
                        // Only IOException is caught. Non-numeric input, or null at end of input,
                        // throws NumberFormatException to the caller.
                        entier=Integer.parseInt(ligne);
                }
                catch (IOException e)
                {
                        e.printStackTrace();
                }

                return entier;
        }

public static double reel()
        {
                BufferedReader IN=LECTEUR;
                String ligne=null;
                double reel=0;

                try
                {
                        ligne=IN.readLine();
                        // The line is parsed twice, and the parseDouble result is the one kept.
                        reel=Double.valueOf(ligne);
                        reel=Double.parseDouble(ligne);
                }
                catch (IOException e)
                {
                        e.printStackTrace();
                }

                return reel;
        }
}
