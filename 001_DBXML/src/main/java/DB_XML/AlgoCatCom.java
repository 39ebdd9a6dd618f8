/*
 * Builds three fixed word lists (five metals, five finishes, six sizes) and prints four rounds of
 * randomly chosen words from them. Each round draws one to three random (level, position) pairs.
 * Each pair can pull in random sub-pairs, and ArrayList equality keeps a pair from repeating
 * within the round. The round prints the matching words, then clears catset for the next round.
 */
package DB_XML;

import java.util.ArrayList;
import java.util.Random;

public class AlgoCatCom {
	static ArrayList catset = new ArrayList();
	static ArrayList cand = new ArrayList();
	static ArrayList level1 = new ArrayList();
	static ArrayList level2 = new ArrayList();
	static ArrayList level3 = new ArrayList();
	/**
	 * Level n is levels.get(n-1). Each catset entry is a two-string list, the level and a 1-based
	 * position in that level.
	 */
	static ArrayList levels = new ArrayList();
	
	public static void main(String[] args) {
		
	
		level1.add("BRASS");
		level1.add("COPPER");
		level1.add("NICKEL");
		level1.add("STEEL");
		level1.add("TIN");
		levels.add(level1);
		
		level2.add("ANODIZED");
		level2.add("BRUSHED");
		level2.add("BURNISHED");
		level2.add("PLATED");
		level2.add("POLISHED");
		levels.add(level2);
		
		level3.add("ECONOMY");
		level3.add("LARGE");
		level3.add("MEDIUM");
		level3.add("PROMO");
		level3.add("SMALL");
		level3.add("STANDARD");
		levels.add(level3);
		
		int i =0;
		
		for (i=0;i<4; i++){
			
			int ncat = rand(3);
			for(int j=0;j<ncat; j++){
				
				int lvl=rand(3);
				ArrayList cat= new ArrayList(); // categorie 
				
				ArrayList t= (ArrayList)levels.get(lvl-1);

				cat.add(lvl+"");
				// The position is 1-based because rand returns 1..size, which is why printing uses
				// y-1.
				cat.add(rand(t.size())+"");
				
				while (!catset.contains(cat)) {
					catset.add(cat);
					// Level 1 allows up to two sub-pairs and level 2 up to one. Level 3 gets none.
					int next =3-lvl;
					if (next != 0){
						int nsubcat=rand(next);
						for(int k=0;k<nsubcat;k++){
							cat=new ArrayList();
							t= (ArrayList)levels.get(nsubcat-1);
							cat.add(nsubcat+"");
							cat.add(rand(t.size())+"");
							if(!catset.contains(cat))
							catset.add(cat);
						}
					}
				}
			}
			
			System.out.println("***********");
			
			for (int j =0; j<catset.size();j++){
					ArrayList p = (ArrayList) catset.get(j);
					int x=Integer.parseInt((String)p.get(0));
					int y=Integer.parseInt((String)p.get(1));
					ArrayList level  = (ArrayList)levels.get(x-1);
					System.out.print(level.get(y-1)+" ");
					
					
					
			}
			
			// Emptying catset here means duplicates are only filtered within a single round.
			catset=new ArrayList();
			System.out.println();
			
		}
		
		

	}
	
	/**
	 * Returns a value from 1 to x inclusive, so rand(3) gives 1, 2 or 3. nextInt throws if x is
	 * not positive.
	 */
	public static int rand(int x) {
		Random rand = new Random();
		 int i=rand.nextInt(x);		
		return i+1 ;}

}
