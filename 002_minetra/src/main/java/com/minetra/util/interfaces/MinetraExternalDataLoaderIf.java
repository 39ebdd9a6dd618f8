package com.minetra.util.interfaces;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Loads rows of external data (a relational query or a CSV file) as elements below a root element
 * of a target document. Each row becomes a row element, each column a child element or an
 * attribute.
 */
public interface MinetraExternalDataLoaderIf {

    /**
     * Set the target document and the root element. This method must be invoked first.
     * @param document the target document to create the row elements in.
     * @param element the root element
     */
    public void setTargetDocument(Document document, Element element);

    /**
     * Set the document row name, or null for the default 'row'.
     * @param rowName the document row name; an invalid XML element name gives 'row'
     */
    public void setRowName(String rowName);

    /**
     * Set document (column) names, or null to create column names like 'column1' etc.
     * @param columnNames the column names; invalid XML element names give 'column1' etc
     */
    public void setColumnNames(String[] columnNames);

    /**
     * Set ignored status for the columns.
     * @param ignoreColumns ignored status, per column
     */
    public void setIgnoreColumns(boolean[] ignoreColumns);

    /**
     * Set, per column, whether it maps to an attribute.
     * @param column2Attribute column to attribute mappings
     */
    public void setColumn2Attribute(boolean[] column2Attribute);

    /**
     * Ignore the header of the data (generate element names) or not.
     * @param ignoreHeader ignore the header for generating the element names
     */
    public void setIgnoreHeader(boolean ignoreHeader);
}
