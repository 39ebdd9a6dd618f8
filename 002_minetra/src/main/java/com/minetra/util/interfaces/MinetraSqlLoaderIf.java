package com.minetra.util.interfaces;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

/**
 * Loads XML documents from JDBC or CSV data sources. Each call creates a new document with the
 * given DOMImplementation, with one row element per record.
 *
 * @deprecated use {@link MinetraSQLDataLoaderIf} or {@link MinetraCSVFileLoaderIf}.
 */
@Deprecated
public interface MinetraSqlLoaderIf {

    /**
     * The first five overloads run a select over JDBC. Each one adds trailing parameters to the
     * one before it, ending with per-column names, ignore flags and attribute flags.
     */
    public Document loadSqlData(DOMImplementation docCreator, String jdbcdriver, String user, String password, String url, String select);

    public Document loadSqlData(DOMImplementation docCreator, String jdbcdriver, String user, String password, String url, String select, String documentName, int mode);

    public Document loadSqlData(DOMImplementation docCreator, String jdbcdriver, String user, String password, String url, String select, String documentName, int mode, String rowElementName);

    /**
     * colElementNames, colIgnore and col2Attr are per-column arrays, like the per-column setters
     * of MinetraExternalDataLoaderIf.
     */
    public Document loadSqlData(DOMImplementation docCreator, String jdbcdriver, String user, String password, String url, String select, String documentName, int mode, String rowElementName, String[] colElementNames, boolean[] colIgnore);

    public Document loadSqlData(DOMImplementation docCreator, String jdbcdriver, String user, String password, String url, String select, String documentName, int mode, String rowElementName, String[] colElementNames, boolean[] colIgnore, boolean[] col2Attr);

    /**
     * The last five overloads read the named CSV file instead, with separator, escape and enclose
     * characters and a headersIncl flag. They take the same trailing parameters as the JDBC
     * overloads.
     */
    public Document loadSqlData(DOMImplementation docCreator, String filename, char separator, char escape, char enclose, boolean headersIncl, String documentName);

    public Document loadSqlData(DOMImplementation docCreator, String filename, char separator, char escape, char enclose, boolean headersIncl, String documentName, int mode);

    public Document loadSqlData(DOMImplementation docCreator, String filename, char separator, char escape, char enclose, boolean headersIncl, String documentName, int mode, String rowElementName);

    public Document loadSqlData(DOMImplementation docCreator, String filename, char separator, char escape, char enclose, boolean headersIncl, String documentName, int mode, String rowElementName, String[] colElementNames, boolean[] colIgnore);

    public Document loadSqlData(DOMImplementation docCreator, String filename, char separator, char escape, char enclose, boolean headersIncl, String documentName, int mode, String rowElementName, String[] colElementNames, boolean[] colIgnore, boolean[] col2Attr);
}
