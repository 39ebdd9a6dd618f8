package com.minetra.tools;

import com.minetra.core.interfaces.MinetraSessionIf;

/**
 * Utility to remove a database from an X-Hive/DB federation
 */
public class MinetraDeleteDatabase extends MinetraDBTool {

    public static final String MINETRA_DELETE_DATABASE_VERSION = "Delete database utility";

    /**
     * Run an MinetraDeleteDatabase
     * 
     * @param args
     *            The command line arguments
     */
    public static void main(String[] args) {
        new MinetraDeleteDatabase().run(args);
    }

    /**
     * Construct an MinetraDeleteDatabase
     */
    public MinetraDeleteDatabase() {
        // Connects as the superuser, so the database to delete is named by this tool's own dbName
        // argument.
        super(MINETRA_DELETE_DATABASE_VERSION, true);
    }

    /**
     * Declare the command line arguments
     */
    public void initArgumentDeclarations() {
        super.initArgumentDeclarations();
        // The superuser base declares no database name, so this tool adds it.
        addArgument("dbName", "Name of database to delete", String.class);
    }

    /**
     * Delete the database named on the command line
     */
    public void performAction(MinetraSessionIf session) {
        String databaseName = getStringArgument("dbName");
        userAction.deleteDatabase(session, databaseName);
    }
}
