/*
 * Reads pipe-separated lines from data/type.tbl and splits the second field into three words
 * forming a three-level hierarchy. The last word is level 1, the middle word is level 2, and the
 * first word is level 3. It records which two- and three-word paths occur. It then enumerates
 * every sorted combination, keeping existing paths by random draw. Finally it stores the levels in
 * `all` and makes one random walk down them with test.
 */
package DB_XML;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.TreeSet;

public class Category {
	static TreeSet level_1= new TreeSet();
	static TreeSet level_2= new TreeSet();
	static TreeSet level_3= new TreeSet();
	static TreeSet paths_lelvel_0= new TreeSet();
	static TreeSet paths_lelvel_1= new TreeSet();
	static TreeSet paths_lelvel_2= new TreeSet();
	static ArrayList all =new ArrayList();
	/**
	 * nextDouble is always below 1, so density 1 keeps every existing two-word path. density_bis
	 * 0.1 keeps about one three-word path in ten.
	 */
	static double density =1;
	static double density_bis =0.1;
	public static void main(String[] args) throws IOException {
		BufferedReader in = null;
		String ligne=null;
		TreeSet paths_l1 =new TreeSet();
		TreeSet paths_l2 =new TreeSet();
		try{ in = new BufferedReader(new FileReader("data/type.tbl"));}
		catch (Exception e) {}
		
		while ((ligne = in.readLine()) != null) {
			
			String[] field =ligne.split("\\|");
			// For a field "A B C", C goes to level_1, B to level_2 and A to level_3. The paths
			// recorded are "C B" and "C B A".
			String []levels=field[1].split(" ");
			 level_1.add(levels[2]);
			 level_2.add(levels[1]);
			 level_3.add(levels[0]);
			 String s = levels[2]+" "+levels[1];
			 String s1 = levels[2]+" "+levels[1]+" "+levels[0];
			 paths_l1.add(s);
			 paths_l2.add(s1);
			}
		System.out.println("Level 1: "+level_1);
		System.out.println("Level 2: "+level_2);
		System.out.println("Level 3: "+level_3);
		
		System.out.println("Tree paths: ");
		int cont=0;
			for(Iterator i= level_1.iterator(); i.hasNext();){
				String l=(String)i.next();
				System.out.println("- "+l);
				for (Iterator j=level_2.iterator();j.hasNext();){
					String l2=(String)j.next();
					String r=l+" "+l2;
					if (paths_l1.contains(r) & rand_dens()<density){
						System.out.println("- "+l+" ---> "+l2);
						paths_lelvel_1.add(l+" "+l2);
						}
					for (Iterator k=level_3.iterator();k.hasNext();){
							String l3=(String)k.next();
							String r1=l+" "+l2+" "+l3;
							if (paths_l2.contains(r1) & rand_dens()<density_bis){
								System.out.println("- "+l+" ---> "+l2+" ---> "+l3);
								paths_lelvel_2.add(l+" "+l2+" "+l3);
						}

					}
				}
			}
			
		// The order matters: index 0 holds single words and index i holds paths of i+1 words,
		// since sublist(w, i) reads all.get(i).
		all.add(level_1);
		all.add(paths_lelvel_1);
		all.add(paths_lelvel_2);
		
		System.out.println("Random Algorithm");
		int x=rand(3);
		test (x);
	 
	}
	
	/**
	 * Starts from a random level-1 word, then for each level up to `level` picks a random kept
	 * path containing the current string. If none exists, the current string stays. With main
	 * passing rand(3), level 0 prints only the starting word.
	 */
	public static  ArrayList test(int level){
		System.out.println("C'est ici"+level);
		ArrayList paths=null;
		TreeSet r=(TreeSet)all.get(0);
		int x=rand(r.size());
		System.out.println("Level 0 ");
		String aff=get_ele(r,x);
		System.out.println(aff);
		for(int i=1;i<=level;i++){
			System.out.println("Level "+i);
			ArrayList p=sublist(aff,i);
			if (p.size()>0){
				x=rand(p.size());
				aff=(String)p.get(x);
				System.out.println(aff);}
			
			}
			
		
	
		return paths;
	}
	
	/**
	 * Returns 0..x-1, unlike the 1-based rand in AlgoCatCom, so it fits directly as an index.
	 */
	public static int rand(int x) {
		Random rand = new Random();
		 int i=rand.nextInt(x);		
		return i;}
	
	/**
	 * Walks the set in sorted order and returns the j-th element, or null when j is at least the
	 * set size.
	 */
	public static String get_ele(TreeSet t, int j){
		int pos=0;
		for(Iterator i= t.iterator(); i.hasNext();) {
		    String e=(String) i.next();
		    if(j==pos)
		    	return e;
		    pos++;}
		 return null;
	}
	
	/**
	 * Matching is by substring, so any path containing w is taken, even if w is not its first
	 * word.
	 */
	public static ArrayList sublist(String w,int x) {
		ArrayList sub=new ArrayList();
		TreeSet r=(TreeSet)all.get(x);
		for(Iterator i= r.iterator(); i.hasNext();) {
		    String e=(String) i.next();
		    if(e.contains(w))
		    	sub.add(e);
		}
		return sub;
	}
	public static double rand_dens() {
		Random rand = new Random();
		 double i=rand.nextDouble();		
		return i;}

}
