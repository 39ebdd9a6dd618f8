package minetra.engine;

import com.minetra.util.interfaces.MinetraExternalDataLoaderIf;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * An implementation of MinetraExternalDataLoaderIf.
 * This can be used by other code to load data from external relational data-bases.
 */
public class XmlDataLoader implements MinetraExternalDataLoaderIf {
    // inside state
    public Document document;
    public Element rootElement;
    /**
     * Row numbering starts at 1, matching the 1-based column indexes used below.
     */
    public int rowIndex = 1;

    // document settings
    private String rowName;
    public String[] columnNames;
    private boolean[] ignoredColumns;
    private boolean[] attributeColumns;
    public boolean ignoreHeader;

    public boolean isValidXmlName( String name ) {
        return XmlNameChecks.isValidName(name, true);
    }

    public String getRowName() {
        if (rowName == null)
            return "row";
        return isValidXmlName(rowName) ? rowName : "row";
    }

    private String defaultColumnName( int index ) {
        return "column" + String.valueOf(index);
    }

    private String columnNameOrDefault(String name, int index) {
        return isValidXmlName(name) ? name : defaultColumnName(index);
    }

    public String getColumnName( int index ) {
        String colName;

        // Indexes are 1-based; an index past the supplied names gets a default such as "column5"
        // for index 5.
        if (columnNames == null || index > columnNames.length)
            colName = defaultColumnName(index);
        else
            colName = columnNames[index - 1];

        return columnNameOrDefault(colName, index);
    }

    public String lookupColumnName( int index, ResultSetMetaData metadata ) {
        String colName;

        // As in getColumnName, an index beyond columnNames falls back to a default
        // or result-set name.
        if (ignoreHeader)
            return getColumnName(index);
        else {
            try {
                colName = (columnNames == null || index > columnNames.length? metadata.getColumnName(index): columnNames[index - 1]);
            } catch (SQLException sqlex) {
                return defaultColumnName(index);
            }
        }
        return columnNameOrDefault(colName, index);
    }

    public boolean isIgnoredColumn( int index ) {
        index = index - 1;
        // Columns past the end of the flag array, or with no array, count as not ignored.
        int length = (ignoredColumns == null? 0: ignoredColumns.length);
        if (length == 0 || index >= length)
            return false;
        return ignoredColumns[index];
    }

    public boolean isAttributeColumn( int index ) {
        index = index - 1;
        int length = (attributeColumns == null? 0: attributeColumns.length);
        if (length == 0 || index >= length)
            return false;
        return attributeColumns[index];
    }

    public Element appendElement( Element parent, String name ) {
        Element elem = document.createElement(name);
        parent.appendChild(elem);
        return elem;
    }

    public void appendText( Element parent, String text ) {
        Text textelem = document.createTextNode(text);
        parent.appendChild(textelem);
    }

    public String[] getColumnNames() {
        return columnNames;
    }

    /**
     * Set the target document and the root element. This method must be invoked first.
     * @param aDocument the target document to create the row element.
     * @param element the root element
     */
    public void setTargetDocument( Document aDocument, Element element ) {
        if (aDocument == null || element == null)
            throw new IllegalArgumentException("Param 'document' or 'element' is null");

        document = aDocument;
        rootElement = element;
    }

    /**
     * Set the document row name, or null if the name is the default 'row'.
     * @param rowName the document row name; an invalid XML element name gives 'row'
     **/
    public void setRowName( String rowName ) {
        this.rowName = rowName;
    }

    /**
     * Set document (column) names, or null to create column names like 'column1' etc
     * @param columnNames the document (column) names; invalid XML element names give 'column1' etc
     */
    public void setColumnNames( String[] columnNames ) {
        this.columnNames = columnNames;
    }

    /**
     * Set ignored status for the columns.
     * @param ignoreColumns ignored status
     */
    public void setIgnoreColumns( boolean[] ignoreColumns ) {
        ignoredColumns = ignoreColumns;
    }

    /**
     * Set, per column, whether it maps to an attribute.
     * @param column2Attribute column to attribute mappings
     */
    public void setColumn2Attribute( boolean[] column2Attribute ) {
        attributeColumns = column2Attribute;
    }

    /**
     * Save settings: ignore header from the result set (generate element name) or not.
     * @param ignoreHeader ignore header of result set for generating fields
     */
    public void setIgnoreHeader( boolean ignoreHeader ) {
        this.ignoreHeader = ignoreHeader;
    }
}
