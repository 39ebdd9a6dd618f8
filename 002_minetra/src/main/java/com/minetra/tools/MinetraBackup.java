package com.minetra.tools;

import com.minetra.core.interfaces.MinetraSessionIf;

/**
 * The <tt>MinetraBackup</tt> class can be used from the command-line to backup a X-Hive/DB database.
 * 
 *
 */
public class MinetraBackup extends MinetraDBTool
{
    public MinetraBackup()
    {
        super("Backup utility", true);
    }

    /**
     * Declares the options of the backup utility. This method is called before parseArguments
     * parses the input parameters.
     */
    @Override
    public void initArgumentDeclarations()
    {
        super.initArgumentDeclarations();
        addValueOption("file", "Output file", String.class);
        addBooleanOption("incremental", false, "Incremental backup");
        addBooleanOption("keeplogfiles", false, "Keep log files");
        addBooleanOption("standalone", false, "Standalone backup");
        addBooleanOption("overwrite", false, "Overwrite output file if it exists");
    }

    /**
     * Performs the action given the current arguments.
     */
    @Override
    public void performAction(MinetraSessionIf session)
    {
        String filename = getStringArgument("file");
        // Bit flags for backup: 1 is incremental, 2 keeps log files and 4 is standalone. For
        // example, -incremental -standalone gives 5.
        int options = 0;
        if (getBooleanArgument("incremental"))
            options |= 1;
        if (getBooleanArgument("keeplogfiles"))
            options |= 2;
        if (getBooleanArgument("standalone"))
            options |= 4;
        // Overwrite is passed as its own argument rather than as a bit of options.
        userAction.backup(session, filename, options, "", getBooleanArgument("overwrite"));
    }

    /**
     * Main function
     * @param args command-line arguments
     */
    public static void main(String[] args)
    {
        new MinetraBackup().run(args);
    }
}
