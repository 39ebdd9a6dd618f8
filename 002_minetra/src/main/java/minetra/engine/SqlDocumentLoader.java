/*
 * Builds a fresh DOM document from a JDBC query or a CSV file. Each public overload creates a
 * loader (SqlDataLoader from driver, credentials and URL, or CsvLoader over an opened file),
 * applies the options its parameters cover, then hands it to loadFromJdbc or loadFromCsv. Those
 * create an empty document, point the loader at its root element and run the load. Longer
 * overloads repeat the shorter ones' setup and add row names, column names, ignored columns and
 * column-to-attribute flags; options an overload does not take stay at the loader's defaults.
 */
package minetra.engine;

import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.MinetraSqlLoaderIf;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

/**
 * This class is a dedicated utility class to load XML Documents from
 * JDBC or CSV data sources.
 *
 * @see com.minetra.util.interfaces.MinetraSqlLoaderIf
 */
@Deprecated
public class SqlDocumentLoader implements MinetraSqlLoaderIf {

  /**
   * A null or empty name gives a root element called "document"; the root gets an empty namespace
   * string and no doctype.
   */
  private Document newDocument(DOMImplementation impl, String documentName) {
    String docElem = documentName != null && !documentName.equals("") ? documentName
        : "document";
    return impl.createDocument("", docElem, null);
  }

  private SqlDataLoader createJdbcLoader(String jdbcdriver, String user,
                                         String password, String url) {
    SqlDataLoader loader = new SqlDataLoader(user, password, url);
    // The driver is set right after construction, so it is in place before any query runs.
    loader.setDriver(jdbcdriver);

    return loader;
  }

  /**
   * A missing file becomes MinetraException 902 carrying the file name. The opened stream is passed
   * to CsvLoader, and this method does not close it.
   */
  private CsvLoader openCsvFile(String file) {
    FileInputStream input = null;
    try {
      input = new FileInputStream(file);
    }
    catch (FileNotFoundException e) {
      // The FileNotFoundException itself is dropped; only the path travels in the new exception.
      throw new MinetraException(MinetraException.FILE_NOT_FOUND, file);
    }

    CsvLoader loader = new CsvLoader(input);
    return loader;
  }

  /**
   * The target document and its root element are set before loadSQLData so the load has a document
   * to write into; the same document is returned afterwards.
   */
  private Document loadFromJdbc(SqlDataLoader loader,
                                DOMImplementation domImpl, String documentName,
                                String select) {
    Document doc = newDocument(domImpl, documentName);
    loader.setTargetDocument(doc, doc.getDocumentElement());
    loader.loadSQLData(select);
    return doc;
  }

  /**
   * Same order as loadFromJdbc: create the document, set it and its root as target, then run
   * loadCSVData.
   */
  private Document loadFromCsv(CsvLoader loader, DOMImplementation domImpl,
                               String documentName) {
    Document doc = newDocument(domImpl, documentName);
    loader.setTargetDocument(doc, doc.getDocumentElement());
    loader.loadCSVData();
    return doc;
  }

  /**
   * Passes null as the document name, so the root element is named "document"; the header setting
   * stays at the loader's default.
   */
  public Document loadSqlData(DOMImplementation docCreator, String jdbcdriver, String user, String password, String url, String select) {
    SqlDataLoader loader = createJdbcLoader(jdbcdriver, user, password, url);
    return(loadFromJdbc(loader, docCreator, null, select));
  }

  public Document loadSqlData(DOMImplementation docCreator, String jdbcdriver, String user, String password, String url, String select, String documentName, int mode) {
    SqlDataLoader loader = createJdbcLoader(jdbcdriver, user, password, url);
    // Mode 0 keeps the header and 1 ignores it; any other value matches neither case and leaves
    // the loader's default in place.
    switch (mode) {
      case 0:
        loader.setIgnoreHeader(false);
        break;
      case 1:
        loader.setIgnoreHeader(true);
        break;
    }
    return(loadFromJdbc(loader, docCreator, documentName, select));
  }

  public Document loadSqlData(DOMImplementation docCreator, String jdbcdriver, String user, String password, String url, String select, String documentName, int mode, String rowElementName) {
    SqlDataLoader loader = createJdbcLoader(jdbcdriver, user, password, url);
    switch (mode) {
      case 0:
        loader.setIgnoreHeader(false);
        break;
      case 1:
        loader.setIgnoreHeader(true);
        break;
    }
    // The row element name is passed as given, null included; how a null is treated is decided by
    // SqlDataLoader.
    loader.setRowName(rowElementName);
    return(loadFromJdbc(loader, docCreator, documentName, select));
  }

  public Document loadSqlData(DOMImplementation docCreator, String jdbcdriver, String user, String password, String url, String select, String documentName, int mode, String rowElementName, String[] colElementNames, boolean[] colIgnore) {
    SqlDataLoader loader = createJdbcLoader(jdbcdriver, user, password, url);
    switch (mode) {
      case 0:
        loader.setIgnoreHeader(false);
        break;
      case 1:
        loader.setIgnoreHeader(true);
        break;
    }
    loader.setRowName(rowElementName);
    // Both arrays are handed over unchanged, with no length check against each other or against
    // the result columns.
    loader.setColumnNames(colElementNames);
    loader.setIgnoreColumns(colIgnore);
    return(loadFromJdbc(loader, docCreator, documentName, select));
  }

  public Document loadSqlData(DOMImplementation docCreator, String jdbcdriver, String user, String password, String url, String select, String documentName, int mode, String rowElementName, String[] colElementNames, boolean[] colIgnore, boolean[] col2Attr) {
    SqlDataLoader loader = createJdbcLoader(jdbcdriver, user, password, url);
    switch (mode) {
      case 0:
        loader.setIgnoreHeader(false);
        break;
      case 1:
        loader.setIgnoreHeader(true);
        break;
    }
    loader.setRowName(rowElementName);
    loader.setColumnNames(colElementNames);
    loader.setIgnoreColumns(colIgnore);
    // col2Attr is the only option this overload adds over the previous one.
    loader.setColumn2Attribute(col2Attr);
    return(loadFromJdbc(loader, docCreator, documentName, select));
  }

  /**
   * The file is opened first, so a missing file fails before any option is set or any document is
   * created.
   */
  public Document loadSqlData(DOMImplementation docCreator, String filename, char separator, char escape, char enclose, boolean headersIncl, String documentName) {
    CsvLoader loader = openCsvFile(filename);
    loader.setSeparator(separator);
    loader.setEscape(escape);
    loader.setEnclose(enclose);
    loader.setHeadersIncl(headersIncl);
    return(loadFromCsv(loader, docCreator, documentName));
  }

  public Document loadSqlData(DOMImplementation docCreator, String filename, char separator, char escape, char enclose, boolean headersIncl, String documentName, int mode) {
    CsvLoader loader = openCsvFile(filename);
    loader.setSeparator(separator);
    loader.setEscape(escape);
    loader.setEnclose(enclose);
    loader.setHeadersIncl(headersIncl);
    // Same mode rule as the JDBC overloads: 0 keeps the header, 1 ignores it, other values leave
    // the default.
    switch (mode) {
      case 0:
        loader.setIgnoreHeader(false);
        break;
      case 1:
        loader.setIgnoreHeader(true);
        break;
    }
    return(loadFromCsv(loader, docCreator, documentName));
  }

  public Document loadSqlData(DOMImplementation docCreator, String filename, char separator, char escape, char enclose, boolean headersIncl, String documentName, int mode, String rowElementName) {
    CsvLoader loader = openCsvFile(filename);
    loader.setSeparator(separator);
    loader.setEscape(escape);
    loader.setEnclose(enclose);
    loader.setHeadersIncl(headersIncl);
    switch (mode) {
      case 0:
        loader.setIgnoreHeader(false);
        break;
      case 1:
        loader.setIgnoreHeader(true);
        break;
    }
    // As with JDBC, the row element name is passed through unchanged.
    loader.setRowName(rowElementName);
    return(loadFromCsv(loader, docCreator, documentName));
  }

  public Document loadSqlData(DOMImplementation docCreator, String filename, char separator, char escape, char enclose, boolean headersIncl, String documentName, int mode, String rowElementName, String[] colElementNames, boolean[] colIgnore) {
    CsvLoader loader = openCsvFile(filename);
    loader.setSeparator(separator);
    loader.setEscape(escape);
    loader.setEnclose(enclose);
    loader.setHeadersIncl(headersIncl);
    switch (mode) {
      case 0:
        loader.setIgnoreHeader(false);
        break;
      case 1:
        loader.setIgnoreHeader(true);
        break;
    }
    loader.setRowName(rowElementName);
    // Column names and ignore flags are passed unchanged, as in the JDBC overload with the same
    // options.
    loader.setColumnNames(colElementNames);
    loader.setIgnoreColumns(colIgnore);
    return(loadFromCsv(loader, docCreator, documentName));
  }

  public Document loadSqlData(DOMImplementation docCreator, String filename, char separator, char escape, char enclose, boolean headersIncl, String documentName, int mode, String rowElementName, String[] colElementNames, boolean[] colIgnore, boolean[] col2Attr) {
    CsvLoader loader = openCsvFile(filename);
    loader.setSeparator(separator);
    loader.setEscape(escape);
    loader.setEnclose(enclose);
    loader.setHeadersIncl(headersIncl);
    switch (mode) {
      case 0:
        loader.setIgnoreHeader(false);
        break;
      case 1:
        loader.setIgnoreHeader(true);
        break;
    }
    loader.setRowName(rowElementName);
    loader.setColumnNames(colElementNames);
    loader.setIgnoreColumns(colIgnore);
    // Every setter runs before loadFromCsv, since the loading happens inside that call.
    loader.setColumn2Attribute(col2Attr);
    return(loadFromCsv(loader, docCreator, documentName));
  }
}
