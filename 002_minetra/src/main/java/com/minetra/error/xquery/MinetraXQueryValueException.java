/*
 * Exception that hands the fixed error code 2306 and the caller's parameter array to
 * MinetraException.
 */
package com.minetra.error.xquery;

import com.minetra.error.MinetraException;

public class MinetraXQueryValueException
    extends MinetraException {
	public MinetraXQueryValueException( Object[] parameters ) {

		super( 2306, parameters );
	}
}
