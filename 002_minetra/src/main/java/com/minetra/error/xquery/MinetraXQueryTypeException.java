package com.minetra.error.xquery;

import minetra.engine.SourceInfo;

/**
 * An MinetraXQueryTypeException is an exception thrown through a type error
 * at runtime. 
 */
public class MinetraXQueryTypeException extends MinetraXQueryErrorException {

    
    public MinetraXQueryTypeException(String message) {
        // Without a position, the W3C code is fixed to FORG0001, the same string as the constant
        // of that name.
        super(null, "FORG0001", message);
    }

    public MinetraXQueryTypeException(SourceInfo info, String w3cCode, String message) {
        super(info, w3cCode, message);
    }

    public MinetraXQueryTypeException(SourceInfo info, String w3cCode, Throwable t, String message) {
        super(info, w3cCode, t, message);
    }
}
