/*
 * Fixes code 3902 for XQuery errors that carry a W3C code, passing the position, the W3C code, an
 * optional wrapped cause and the message on to MinetraXQueryException.
 */
package com.minetra.error.xquery;

import minetra.engine.SourceInfo;

/**
 * An MinetraXQueryErrorException represents a set of errors defined by the xquery specification.
 */
public class MinetraXQueryErrorException extends MinetraXQueryException {
    
    /**
     * There is no position and no W3C code, so getMessage adds neither a location prefix nor a
     * code line.
     */
    public MinetraXQueryErrorException(String message) {
        super(3902, null, null, message);
    }

    public MinetraXQueryErrorException(SourceInfo info, String w3cCode, String message) {
        super(3902, info, w3cCode, message);
    }

    public MinetraXQueryErrorException(SourceInfo info, String w3cCode, Throwable wrappedException, String message) {
        super(3902, info, w3cCode, wrappedException, message);
    }
}
