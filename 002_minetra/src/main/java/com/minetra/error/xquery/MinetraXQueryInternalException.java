/*
 * Raises internal query engine failures under code 3900, never with a W3C code, optionally with
 * the query position and a wrapped cause.
 */
package com.minetra.error.xquery;

import minetra.engine.SourceInfo;

/**
 * An MinetraXQueryInternalException represents an internal error of the query engine.
 */
public class MinetraXQueryInternalException extends MinetraXQueryException {

    
    /**
     * With no SourceInfo, the message has no location prefix and the line and column getters
     * return 0.
     */
    public MinetraXQueryInternalException(String message) {
        super(3900, null,null, message);
    }

    public MinetraXQueryInternalException(SourceInfo info, String message) {
        super(3900, info, null, message);
    }

    public MinetraXQueryInternalException(SourceInfo info, Throwable wrappedException, String message) {
        super(3900, info, null, wrappedException, message);
    }
}
