package com.minetra.tools;

import com.minetra.core.interfaces.MinetraSessionIf;

/**
 * The <tt>MinetraCreateDatabase</tt> class can be used from the command-line to create a database. 
 * 
 *
 */
public class MinetraCreateDatabase extends MinetraDBTool
{

    public MinetraCreateDatabase()
    {
        super("Create database utility", true);
    }

    /**
     * Declares the options and arguments of the create database utility. This method is called
     * before parseArguments parses the input parameters. 
     */
    @Override
    public void initArgumentDeclarations()
	{
        super.initArgumentDeclarations();
        addValueOption("config", "Clustering configuration file", String.class);
        // Positional order: the admin password comes before the database name.
        addArgument("adminPwd", "Administrator password for the newly created database", String.class);
        addArgument("dbName", "Name of database to create", String.class);
	}

    /**
     * Performs the action given the current arguments.
     */
    @Override
    public void performAction(MinetraSessionIf session) throws Exception
	{
		String databaseName = getStringArgument("dbName");
		String adminPwd = getStringArgument("adminPwd");
        String configFile = getStringArgument("config");
		// Creation runs in one transaction on the given session. configFile is null when -config
		// is absent.
		session.begin();
        userAction.createDatabase(session, databaseName, adminPwd, configFile, false, System.out);
		session.commit();
	}

    /**
     * Main function
     * @param args command-line arguments
     */	
    public static void main(String[] args)
	{
        new MinetraCreateDatabase().run(args);
	}
}
