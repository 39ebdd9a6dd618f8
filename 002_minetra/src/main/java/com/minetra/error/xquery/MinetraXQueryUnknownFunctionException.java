package com.minetra.error.xquery;

import minetra.engine.SourceInfo;

/**
 * An MinetraXQueryUnknownFunctionException is thrown to indicate that a call is made to a function which neither is 
 * externally defined nor a default function.
 */
public class MinetraXQueryUnknownFunctionException extends MinetraXQueryException {


    public MinetraXQueryUnknownFunctionException(SourceInfo info, String parameter) {
        // Always reports XPST0017 under code 3903; callers cannot pick another W3C code.
        super(3903, info, XPST0017, parameter);
    }
}
