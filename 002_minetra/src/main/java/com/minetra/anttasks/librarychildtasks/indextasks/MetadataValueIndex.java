/*
 * Task defining a metadata value index on a metadata key, with a value type folded into its
 * options. setValueType maps a type word to a numeric code, and getOptions ORs that code onto the
 * concurrent and unique flags. Both add paths require the key before passing name, key and options
 * on.
 */
package com.minetra.anttasks.librarychildtasks.indextasks;

import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

import org.apache.tools.ant.BuildException;

public class MetadataValueIndex  extends AddIndexTask{
	
	private String key;
	/**
	 * Metadata key. The key of the metadata to index. for example for <b>&lt;library xlink:title="title"&gt;</b>the key is "xlink:title"
	 * @param key For example "xlink:title"
	 */
	public void setKey(String key){
		this.key = key;
	}
	public String getKey() {
		return key;
	}
	/**
	 * Stays 0, the string type, unless setValueType is called.
	 */
	private int valueType; // default string
	
	public int getValueType() {
		return valueType;
	}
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
			// Any other word, including null, fails the build with message 20010.
			throw new BuildException(formatMessage(20010, new String[] { "valuetype",pValueType }));
		}
	}
	@Override
	public int getOptions() {
		// add the required options
		int lOptions = super.getOptions();
		// For example, concurrent with "double" gives 0x10 | 1024 = 1040.
		lOptions |= getValueType();
		return lOptions;
	}	
	@Override
	public void addToIndexList(MinetraIndexListIf pIndexList) {
		// The name is not checked here because indexListExecute has already used it for the
		// existing-index lookup.
		require(getKey(), "key");
        MinetraIndexIf lIndex = pIndexList.addMetadataValueIndex(getName(), getKey(), getOptions());
		logIndexAddition("Metadata value index",lIndex);
	}
	@Override
	public void addToAdder(MinetraIndexAdderIf pIndexAdder) {
		require(getKey(), "key");
		require(getName(), "name");
		pIndexAdder.addMetadataValueIndex(getName(), getKey(), getOptions());
	}
}
