/*
 * Holds one variable name and its value as text; getFormattedStackTrace prints each as
 * $name=value, comma-separated, inside a frame's parentheses.
 */
package com.minetra.error.xquery;

import javax.xml.namespace.QName;

public class XQueryStackTraceVariable {
    
    private QName qName;
    private String value;
    
    
    public XQueryStackTraceVariable(QName qname, String value) {
        this.qName = qname;
        this.value = value;
    }
    
    public QName getQName() {
        return qName;
    }
    
    public String getValue() {
        return value;
    }
}
