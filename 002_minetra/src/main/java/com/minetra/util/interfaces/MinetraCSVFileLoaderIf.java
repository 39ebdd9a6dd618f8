package com.minetra.util.interfaces;

/**
 * Loads the lines of a CSV stream as row elements. Obtained from
 * {@link com.minetra.core.interfaces.MinetraDriverIf#getCSVFileLoader(java.io.InputStream)}.
 */
public interface MinetraCSVFileLoaderIf extends MinetraExternalDataLoaderIf {

    /**
     * Loads the CSV data below the root element set with setTargetDocument.
     */
    public void loadCSVData();

    /**
     * Define the separator character for the CSV.
     */
    public void setSeparator(char separator);

    /**
     * Define the escape character for the CSV.
     */
    public void setEscape(char escape);

    /**
     * Set the enclose character for the CSV.
     */
    public void setEnclose(char enclose);

    /**
     * Indicates whether the CSV file has headers included. When set, the first line is used to
     * create the DOM element names.
     */
    public void setHeadersIncl(boolean headersIncl);
}
