/*
 * One XQuery frame as read by getFormattedStackTrace, which prints its module URI, line, column,
 * function name and variables.
 */
package com.minetra.error.xquery;

import javax.xml.namespace.QName;

public interface XQueryStackTraceElement {
    
    QName getFunctionQName();
    
    int getLineNumber();
    
    int getColumn();

    String getModuleURI();
    
    XQueryStackTraceVariable[] getVariables();
    
    int getPosition();
}
