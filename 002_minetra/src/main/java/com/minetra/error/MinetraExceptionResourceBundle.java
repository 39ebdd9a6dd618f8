package com.minetra.error;

import java.util.ListResourceBundle;

/** Base class for exception resource bundles. */
public abstract class MinetraExceptionResourceBundle extends ListResourceBundle {

    /** Convert the integer error code to a string. */
    public static String asString( int code ) {
        // This produces the bundle key form, e.g. 100 becomes "100", as used by getSimpleMessage.
        return String.valueOf( code );
    } //public static String asString( int code )

} //public abstract class MinetraExceptionResourceBundle extends ListResourceBundle
