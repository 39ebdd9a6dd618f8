package com.minetra.anttasks.librarychildtasks.indextasks;

import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

import org.apache.tools.ant.BuildException;

/**
 * Creates a Value Index, see {@link com.minetra.index.interfaces.MinetraIndexListIf#addValueIndex(String, String, String, String, String, int)}
 * this class is the base of FullTextIndex
 */
public class ValueIndex extends AddIndexTask {
	private String elementURI;
	private String elementName;
	private String attributeURI;
	private String attributeName;

	/**
	 * @return the elementURI
	 */
	public String getElementURI() {
		return elementURI;
	}

	/**
	 * @param pElementURI the elementURI to set
	 */
	public void setElementURI(String pElementURI) {
		this.elementURI = pElementURI;
	}

	/**
	 * @return the elementName
	 */
	public String getElementName() {
		return elementName;
	}

	/**
	 * @param pElementName the elementName to set
	 */
	public void setElementName(String pElementName) {
		this.elementName = pElementName;
	}

	/**
	 * @return the attributeURI
	 */
	public String getAttributeURI() {
		return attributeURI;
	}

	/**
	 * @param pAttributeURI the attributeURI to set
	 */
	public void setAttributeURI(String pAttributeURI) {
		this.attributeURI = pAttributeURI;
	}

	/**
	 * @return the attributeName
	 */
	public String getAttributeName() {
		return attributeName;
	}

	/**
	 * @param pAttributeName the attributeName to set
	 */
	public void setAttributeName(String pAttributeName) {
		this.attributeName = pAttributeName;
	}
	/**
	 * 0 is the string type; it stays 0 unless setValueType is called.
	 */
	private int valueType = 0; // default string
	
	public int getValueType() {
		return valueType;
	}
	/**
	 * Keep this mapping in step with MetadataValueIndex and with the decoding in getOptionsString.
	 * For example, "double" gives 1024 (0x400, TYPE_DOUBLE). An unknown name, or null, throws a
	 * BuildException.
	 */
	public void setValueType(String pValueType) {
		if("double".equals(pValueType)){
			valueType = 1024;
		}else if("float".equals(pValueType)){
			valueType = 768;
		}else if("int".equals(pValueType)){
			valueType = 256;
		}else if("date".equals(pValueType)){
			valueType = 1536;
		}else if("date_time".equals(pValueType)){
			valueType = 1280;
        } else if ("time".equals(pValueType)) {
            valueType = 1792;
		}else if("long".equals(pValueType)){
			valueType = 512;
		}else if("day_time_duration".equals(pValueType)){
			valueType = 3584;
		}else if("year_month_duration".equals(pValueType)){
			valueType = 3328;
		}else if("string".equals(pValueType)){
			valueType = 0;
		}else{
			throw new BuildException(formatMessage(20010, new String[] { "valuetype",pValueType }));
		}
	}	
	/**
	 * FullTextIndex calls this through super, so its value type bits also reach the fulltext
	 * index.
	 */
	@Override
	public int getOptions() {
		// add the required options
		int lOptions = super.getOptions();
		lOptions |= getValueType();
		return lOptions;
	}
	
	@Override
	public void addToIndexList(MinetraIndexListIf pIndexList) {
        // Null element or attribute fields are passed on unchanged as null.
        MinetraIndexIf lIndex = pIndexList.addValueIndex(getName(),getElementURI(), getElementName(), getAttributeURI(), getAttributeName(), getOptions());
		logIndexAddition("value index",lIndex);				
	}
	@Override
	public void addToAdder(MinetraIndexAdderIf pIndexAdder) {
		// Only the name is checked; the element and attribute targets may stay null.
		require(getName(),"name");
		pIndexAdder.addValueIndex(getName(),getElementURI(), getElementName(), getAttributeURI(), getAttributeName(), getOptions());
		
	}
}
