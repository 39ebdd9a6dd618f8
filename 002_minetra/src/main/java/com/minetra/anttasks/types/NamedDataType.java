package com.minetra.anttasks.types;

/**
 * The base class for all X-Hive specific named Ant types.
 *
 *
 */
public class NamedDataType extends BasicDataType {

	
/**
 * Should contain a name for the resource, such as a user name.
 */
private String name;

/** 
 * Get the name of the object. 
 */
public String getName() {
	// An unset name fails the build with message 20000 instead of returning null.
	require(name, "name");
	return name;
}

/** 
 * Set the name. 
 */
public void setName(String name) {
	this.name = name;
}



}
