package com.minetra.error.xquery;

import minetra.engine.SourceInfo;

/**
 * An MinetraXQueryUnsupportedException is thrown to indicate that a construct has
 * been used which is not supported by X-Hive/DB.
 */
public class MinetraXQueryUnsupportedException extends MinetraXQueryException {

	public MinetraXQueryUnsupportedException(SourceInfo info, String parameter) {
		// Code 3904 with no W3C code. The second constructor lets a caller attach one.
		super(3904, info, null, parameter);
	}

	public MinetraXQueryUnsupportedException(SourceInfo info, String w3cCode, String parameter) {
		super(3904, info, w3cCode, parameter);
	}

}
