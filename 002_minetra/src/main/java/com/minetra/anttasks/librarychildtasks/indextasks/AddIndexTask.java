package com.minetra.anttasks.librarychildtasks.indextasks;

import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

import java.util.ArrayList;

/**
 * Base for tasks that add one index; subclasses build their option bits on top of getOptions() and
 * supply both a direct and a batched way of adding.
 */
public abstract class AddIndexTask extends IndexTask {
// ------------------------------------------------------------ Properties ----------------------------------------
	/**
	 * sets the sorted variable
	 * @param keysorted deprecated, has no effect
	 */
	@Deprecated
	public void setKeysorted(boolean keysorted){
		
	}	
	
	
	
	private boolean concurrent;
	public boolean isConcurrent() {
		return concurrent;
	}

	/**
	 * Sets whether the index is created with the CONCURRENT option. For more information refer to the <b>MinetraIndexIf</b> interface.
	 * 
	 * @param concurrent Indicates how the index deals with updates. True will set the CONCURRENT option, false will leave this out. (Default false)
	 */
	public void setConcurrent(boolean concurrent) {
		this.concurrent = concurrent;
	}

	private boolean unique;
	public boolean isUnique() {
		return unique;
	}

	/**
	 * Sets whether index contains unique keys only.
	 * 
	 * @param unique true to set the UNIQUE_KEYS option on the index.
	 */
	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	/**
	 * Adds the index only when no index of this name exists yet; otherwise it only logs, so
	 * rerunning a build does not fail on an existing index.
	 */
	@Override
	public void indexListExecute(MinetraIndexListIf pIndexList){
		if (pIndexList.getIndex(getName()) == null){
			addToIndexList(pIndexList);
		}else{
			logWithParams(20007, new String[] { getText("INDEX"), getName()});
		}
	}

// ------------------------------------------------------- Abstract Methods ---------------------------------------
	abstract public void addToIndexList(MinetraIndexListIf pIndexList);
	abstract public void addToAdder(MinetraIndexAdderIf pIndexAdder);
	
// ----------------------------------------------------------- Public Methods -------------------------------------

	/**
	 * extracts the value options from the class properties and returns these
	 * @return the class property values in correct Minetra options format
	 */
	public int getOptions(){
		// add the options to add the index with
		int option = 0;
        // 0x10 is the bit that getOptionsString reports as CONCURRENT.
        if(isConcurrent())
        	option |= 0x10;
        
        // 4 is the bit that getOptionsString reports as UNIQUE_KEYS.
        if(isUnique())
        	option |= 4;
        
        return(option);
	}
	
	/**
	 * True only when every bit of option is set in options, so multi-bit values are not matched by
	 * a partial overlap.
	 */
	private boolean hasOption(int options, int option){
		return (options & option) == option;
	}
	
	/**
	 * Converts the options of the <b>MinetraIndexIf</b> Index object into a string format compatible to the AddIndexTask parameters
	 * @param index the index to retrieve the options from
	 * @return the string form of a list in which each entry is an option
	 */
	final public String getOptionsString(MinetraIndexIf index){
		// Lists option names in a fixed order; the result looks like "[CONCURRENT, UNIQUE_KEYS]",
		// or "[]" when nothing matches.
		ArrayList<String> optionsList = new ArrayList<String>();
		int options = index.getOptions();

		if(hasOption(options,16))
			optionsList.add("CONCURRENT");

		if(hasOption(options,4))
			optionsList.add("UNIQUE_KEYS");

		if(hasOption(options,1048576))
			optionsList.add("FTI_GET_ALL_TEXT");

		if(hasOption(options,4194304))
			optionsList.add("FTI_SUPPORT_PHRASES");

		if(hasOption(options,16777216))
			optionsList.add("FTI_LEADING_WILDCARD_SEARCH");

		if(hasOption(options,536870912))
			optionsList.add("FTI_SA_ADJUST_TO_LOWERCASE");

		if(hasOption(options,1073741824))
			optionsList.add("FTI_SA_FILTER_ENGLISH_STOP_WORDS");
		
		// The value type sits in bits 0xFF00 and is reported only for index types 4 and 8. For
		// example, options 0x104 give UNIQUE_KEYS and TYPE_INT.
		if(index.getType() == 4 || index.getType() == 8){
			int indexvalueType = options & 0xFF00;
			
			if(indexvalueType == 0x0)
				optionsList.add("TYPE_STRING");
			if(indexvalueType == 0x100)
				optionsList.add("TYPE_INT");
			if(indexvalueType == 0x200)
				optionsList.add("TYPE_LONG");
			if(indexvalueType == 0x300)
				optionsList.add("TYPE_FLOAT");
			if(indexvalueType == 0x400)
				optionsList.add("TYPE_DOUBLE");
			if(indexvalueType == 0x500)
				optionsList.add("TYPE_DATE_TIME");
			if(indexvalueType == 0x600)
				optionsList.add("TYPE_DATE");
			if(indexvalueType == 0xe00)
				optionsList.add("TYPE_DAY_TIME_DURATION");
		}
			
		return(optionsList.toString());
	}

	public void logIndexAddition(String indexType, MinetraIndexIf index){
		
		String options = getOptionsString(index);
		
		// Compares against the empty list form produced by ArrayList.toString, so it must stay in
		// step with getOptionsString.
		if (options.equals("[]")){ 
			logWithParams(20201, new String[] { indexType, index.getName() }); // no options set
		}else{
			// add to the log
			logWithParams(20202, new String[] { indexType, index.getName(), options }); // log with the options set
		}
	}
}
