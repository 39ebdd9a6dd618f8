package com.minetra.error.xquery;

import minetra.engine.SourceInfo;

/**
 * An MinetraXQueryFTSParseException represents a parse error of a full text search query.
 */
public class MinetraXQueryFTSParseException extends MinetraXQueryException {

    /**
     * Create the exception.
     * @param info The position of the error in the query.
     * @param w3cCode The error code from the w3c specs.
     * @param parameter The message parameter.
     */
    public MinetraXQueryFTSParseException(SourceInfo info, String w3cCode, String parameter) {
        // Code 4001 puts the parameter into "Full text search query parse error in query: {0}",
        // and the W3C code adds its own bundle line.
        super(4001, info, w3cCode, parameter);
    }

    public MinetraXQueryFTSParseException(SourceInfo info, String w3cCode, Throwable wrappedException, String parameter) {
        super(4001, info, w3cCode, wrappedException, parameter);
    }
}
