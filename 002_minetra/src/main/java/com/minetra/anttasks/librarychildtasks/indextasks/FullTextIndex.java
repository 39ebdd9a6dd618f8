package com.minetra.anttasks.librarychildtasks.indextasks;

import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

/**
 * Inherits the element and attribute targets and the value type from ValueIndex, then adds the
 * fulltext option bits.
 */
public class FullTextIndex extends ValueIndex {
	/**
	 * Name of the analyzer class to be used.
	 * effects {@link MinetraIndexListIf#addFullTextIndex(String, String, String, String, String, String, int)}
	 */
	private String analyzer;
	/**
	 * Each flag maps to one bit in getOptions(). Phrases, lowercase and stop words default to on.
	 */
	private boolean alltext; 				// effects MinetraIndexIf.FTI_GET_ALL_TEXT
	private boolean supportPhrases = true; 	// effects MinetraIndexIf.FTI_SUPPORT_PHRASES
	private boolean supportPrefixWildcard; 	// effects MinetraIndexIf.FTI_LEADING_WILDCARD_SEARCH
	private boolean lowercase = true; 		// effects MinetraIndexIf.FTI_SA_ADJUST_TO_LOWERCASE
	private boolean stopwords = true;		// effects MinetraIndexIf.FTI_SA_FILTER_ENGLISH_STOP_WORDS

	/**
	 * @return the name of the analyzer class, or null when it is not set or empty
	 */
	public String getAnalyzer() {
		// An empty analyzer name counts as unset, so null is passed on and no analyzer is named.
		if (analyzer == null || (analyzer.equalsIgnoreCase(""))){
			return null;
		}else{
			return analyzer;
		}
	}

	/**
	 * Sets the name of the analyzer class to be used.
	 * @param pAnalyzer Name of the analyzer class. default null.
	 */
	public void setAnalyzer(String pAnalyzer) {
		this.analyzer = pAnalyzer;
	}

	public boolean isAlltext() {
		return alltext;
	}

	public void setAlltext(boolean pAlltext) {
		this.alltext = pAlltext;
	}

	public boolean isSupportphrases() {
		return supportPhrases;
	}

	/**
	 * If true the fulltext index will support phrases. The equivalent of using double quotes (like  "DOM/DML" Mozilla)
	 * If false it can only return the results of single search terms (just like google)
	 * @param pSupportphrases whether this index must support phrases.
	 */
	public void setSupportphrases(boolean pSupportphrases) {
		this.supportPhrases = pSupportphrases;
	}

	public boolean isSupportprefixwildcard() {
		return supportPrefixWildcard;
	}

	/**
	 * If true the Fulltext index will support the *-wildcard
	 * @param prefixwildcard whether this index must support leading wildcards
	 */
	public void setSupportprefixwildcard(boolean prefixwildcard) {
		this.supportPrefixWildcard  = prefixwildcard;
	}

	public boolean isLowercase() {
		return lowercase;
	}

	/**
	 * Will convert all values to lower case and search phrases adheres to this rule as well.
	 * @param lowercase whether values are converted to lower case
	 */
	public void setLowercase(boolean lowercase) {
		this.lowercase = lowercase;
	}

	public boolean isStopwords() {
		return stopwords;
	}

	/**
	 * Will except stopwords from the index 
	 * @param stopwords whether english stop words are filtered
	 */
	public void setStopwords(boolean stopwords) {
		this.stopwords = stopwords;
	}

	@Override 
	public void addToIndexList(MinetraIndexListIf pIndexList) {
        MinetraIndexIf lIndex;
        
        lIndex = pIndexList.addFullTextIndex(getName(), getElementURI(), getElementName(), getAttributeURI(), getAttributeName(), getAnalyzer(), getOptions());
        logIndexAddition("fulltext index", lIndex);
	}

	@Override
	public void addToAdder(MinetraIndexAdderIf pIndexAdder) {
		require(getName(),"name");
		
		pIndexAdder.addFullTextIndex(getName(), getElementURI(), getElementName(), getAttributeURI(), getAttributeName(), getAnalyzer(), getOptions());
	}

	/**
	 * Keeps the unique, concurrent and value type bits from the superclass. With the defaults,
	 * 0x400000|0x20000000|0x40000000 = 0x60400000 is added.
	 */
	@Override
	public int getOptions() {
		int lOptions = super.getOptions();
		
		// Each bit matches the name printed by getOptionsString, for example 0x100000 is
		// FTI_GET_ALL_TEXT.
		if(isAlltext())
			lOptions |= 0x100000;
		if(isSupportphrases())
			lOptions |= 0x400000;
		if(isSupportprefixwildcard())
			lOptions |= 0x1000000;		
		if(isLowercase())
			lOptions |= 0x20000000;
		if(isStopwords())
			lOptions |= 0x40000000;		
		
		return lOptions;
	}
}
