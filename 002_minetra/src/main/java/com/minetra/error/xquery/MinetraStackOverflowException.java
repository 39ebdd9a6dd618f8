package com.minetra.error.xquery;

import minetra.engine.SourceInfo;

public class MinetraStackOverflowException extends MinetraXQueryErrorException {

    /**
     * This is a subclass of MinetraXQueryErrorException, so it carries code 3902, and handlers for
     * that class also catch it.
     */
    public MinetraStackOverflowException(SourceInfo info, String w3cCode, String message) {
        super(info, w3cCode, message);
    }

    public MinetraStackOverflowException(SourceInfo info, Throwable wrappedException, String w3cCode, String parameter) {
        super(info, w3cCode, wrappedException, parameter);
    }
}
