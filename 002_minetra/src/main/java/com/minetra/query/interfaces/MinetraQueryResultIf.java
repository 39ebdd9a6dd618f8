package com.minetra.query.interfaces;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;

/**
 * Values of the XPath Data Model, typically a set of results corresponding to an XPath xpression.
 */
public interface MinetraQueryResultIf {

	/**
	 * getType returns one of these five codes. Each value accessor below is valid only for its
	 * matching code, and UNKNOWN has no accessor.
	 */
	public static final short LOCATIONSET = 1;
	public static final short BOOLEAN = 2;
	public static final short STRING = 3;
	public static final short NUMBER = 4;
	public static final short UNKNOWN = 5;

	/**
	 * Valid only for types LOCATIONSET
	 * @return an MinetraLocationIteratorIf
	 *
	 */
	public MinetraLocationIteratorIf getLocationSetValue();
	/**
	 * Valid only for types STRING
	 * @return a String
	 */
	public String getStringValue();
	/**
	 * Valid only for types BOOLEAN
	 * @return a boolean
	 */
	public boolean getBooleanValue();
	/**
	 * Valid only for types NUMBER
	 * @return a double
	 */
	public double getNumberValue();
	/**
	 * @return the type of this result
	 */
	public short getType();

}
