package com.minetra.anttasks.librarychildtasks.indextasks;

import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

import java.util.StringTokenizer;

/**
 * Without elements this indexes all element names; with them it indexes only the listed names.
 */
public class ElementIndex extends AddIndexTask{
// ----------------------------------------------------------------- Properties ----------------------------

	private String elements;

	public String getElements() {
		return elements;
	}
	
	/**
	 * Elements to index. When added to an index list the names are separated with a comma,
	 * when added in a batch they are separated with a space.
	 * @param elements Indicates which elementnames to add the index too. Example: html p div h1
	 */
	public void setElements(String elements) {
		this.elements = elements;
	}

// ---------------------------------------------------------------- Methods --------------------------------
	@Override
	public void addToIndexList(MinetraIndexListIf pIndexList) {
        MinetraIndexIf lIndex;
        
        if(getElements() == null){
	        lIndex = pIndexList.addElementNameIndex(getName(), getOptions());
	        logIndexAddition("element name index", lIndex);
        }else{
        	// Splits on commas and trims each name, so "html, p" gives {"html","p"}. Empty pieces
        	// between commas are skipped by StringTokenizer.
        	StringTokenizer st = new StringTokenizer(getElements(),",");
        	String[] names = new String[st.countTokens()];
        	int lcounter=0;
        	while (st.hasMoreTokens()) {
        		names[lcounter] =  st.nextToken().trim();
        		lcounter++;
        	}
	        lIndex = pIndexList.addElementNameIndex(getName(),names, getOptions());
	        logIndexAddition("selected element name index (" + getElements() + ")", lIndex);
        }
	}

	@Override
	public void addToAdder(MinetraIndexAdderIf pIndexAdder) {
		require(getName(),"name");
		// The batched form splits on single spaces instead, so "html p" gives {"html","p"}; commas
		// here stay inside the names.
		if(getElements() == null){
			pIndexAdder.addElementNameIndex(getName(), getOptions());
			return;
		}
		String[] names = getElements().split(" ");
		
		pIndexAdder.addElementNameIndex(getName(),names, getOptions());
	}
}
