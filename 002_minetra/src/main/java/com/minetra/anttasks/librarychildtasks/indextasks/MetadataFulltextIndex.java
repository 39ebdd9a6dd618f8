package com.minetra.anttasks.librarychildtasks.indextasks;

import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

/**
 * Metadata fulltext index, a fulltext indexing metadata values.
 */
public class MetadataFulltextIndex extends MetadataValueIndex {
	/**
	 * Unlike FullTextIndex, there are no flags for all text or leading wildcards here. The three
	 * flags shown default to on.
	 */
	private String analyzer;
	private boolean supportPhrases = true; 	// effects MinetraIndexIf.FTI_SUPPORT_PHRASES
	private boolean lowercase = true; 		// effects MinetraIndexIf.FTI_SA_ADJUST_TO_LOWERCASE
	private boolean stopwords = true;		// effects MinetraIndexIf.FTI_SA_FILTER_ENGLISH_STOP_WORDS
	/**
	 * @return the analyzer
	 */
	public String getAnalyzer() {
		// A blank or whitespace-only analyzer name is treated as unset and passed on as null.
		if (analyzer == null || ("".equals(analyzer.trim()))){
			return null;
		}else{
			return analyzer;
		}
	}
	/**
	 * @param pAnalyzer the analyzer to set
	 */
	public void setAnalyzer(String pAnalyzer) {
		this.analyzer = pAnalyzer;
	}

	@Override
	public void addToIndexList(MinetraIndexListIf pIndexList) {
        MinetraIndexIf lIndex = pIndexList.addMetadataFullTextIndex(getName(), getKey(), getAnalyzer(), getOptions());
		logIndexAddition("Metadata value index",lIndex);

	}

	@Override
	public void addToAdder(MinetraIndexAdderIf pIndexAdder) {
		require(getName(),"name");
		pIndexAdder.addMetadataFullTextIndex(getName(), getKey(), getAnalyzer(), getOptions());
	}

	@Override
	public int getOptions() {
		// Starts from the value type, unique and concurrent bits, then ORs in the fulltext bits.
		// With the defaults this adds 0x60400000.
		int returnoption= super.getOptions();
		if(isSupportphrases()) {
			returnoption= returnoption| 0x400000;
		}
		if(isLowercase()) {
			returnoption= returnoption| 0x20000000;
		}
		if(isStopwords()) {
			returnoption= returnoption| 0x40000000;
		}
		return returnoption;
	}
	public boolean isLowercase() {
		return lowercase;
	}
	public void setLowercase(boolean pLowercase) {
		this.lowercase = pLowercase;
	}
	public boolean isStopwords() {
		return stopwords;
	}
	public void setStopwords(boolean pStopwords) {
		this.stopwords = pStopwords;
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
}
