/*
 * Reports XQuery security failures under code 3905, with the W3C code either null or supplied by
 * the caller.
 */
package com.minetra.error.xquery;

import minetra.engine.SourceInfo;

public class MinetraXQuerySecurityException extends MinetraXQueryException {

    public MinetraXQuerySecurityException(SourceInfo info, String message) {
        super(3905, info, null, message);
    }

    public MinetraXQuerySecurityException(SourceInfo info, String w3cCode, String message) {
        super(3905, info, w3cCode, message);
    }
}
