package com.minetra.util.interfaces;

/**
 * Loads the rows of a JDBC query as row elements. Obtained from
 * {@link com.minetra.core.interfaces.MinetraDriverIf#getSQLDataLoader(String, String, String)}.
 */
public interface MinetraSQLDataLoaderIf extends MinetraExternalDataLoaderIf {

    /**
     * Set the class name of the JDBC driver to load before connecting.
     */
    public void setDriver(String driver);

    /**
     * Runs the select statement and loads its rows below the root element set with
     * setTargetDocument.
     */
    public void loadSQLData(String select);
}
