package com.minetra.error.xquery;

import minetra.engine.SourceInfo;

/**
 * An MinetraXQueryParseException represents a syntactical error of a query.
 */
public class MinetraXQueryParseException extends MinetraXQueryException {

    /**
     * Create the exception.
     * @param info The position of the error in the query.
     * @param w3cCode The error code from the w3c specs.
     * @param parameter The message parameter.
     */
    public MinetraXQueryParseException(SourceInfo info, String w3cCode, String parameter) {
        // Code 3901 shows the parameter alone. info supplies the file:line:col prefix, and w3cCode
        // supplies the code line below it.
        super(3901, info, w3cCode, parameter);
    }

    public MinetraXQueryParseException(SourceInfo info, String w3cCode, Throwable wrappedException, String parameter) {
        super(3901, info, w3cCode, wrappedException, parameter);
    }
}
