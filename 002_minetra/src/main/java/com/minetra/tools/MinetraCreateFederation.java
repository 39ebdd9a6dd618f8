package com.minetra.tools;

/**
 * The <tt>MinetraCreateFederation</tt> class can be used from the command-line to create a federation.
 * 
 *
 */
public class MinetraCreateFederation extends MinetraCommandLineTool
{
    public MinetraCreateFederation()
    {
        super("Create federation utility");
    }

    /**
     * Declares the options of the create federation utility. This method is called before
     * parseArguments parses the input parameters.
     */
    @Override
    public void initArgumentDeclarations()
    {
        super.initArgumentDeclarations();
        addValueOption(FEDERATION_OPTION, "Bootstrap file path", String.class);
        addValueOption("log", "Log directory path", String.class);
        addValueOption("pagesize", "Federation pagesize", Integer.class);
        addValueOption("passwd", "Initial superuser password", String.class);
    }

    /**
     * Performs the action given the current arguments. The federation is created
     */
    @Override
    public void performAction() throws Exception
    {
        // Both are declared as options but are required here. A missing one raises
        // MinetraToolException, which also prints usage.
        checkOptionPresent(FEDERATION_OPTION);
        checkOptionPresent("passwd");

        String bootstrapFile = getStringArgument(FEDERATION_OPTION);
        String directory = getStringArgument("log");
        int pagesize;

        // Defaults to 4096 when -pagesize is omitted. The log directory, by contrast, may stay
        // null.
        if (getStringArgument("pagesize") != null)
        {
            pagesize = getIntegerArgument("pagesize");
        }
        else
        {
            pagesize = 4096;
        }

        String passwd = getStringArgument("passwd");

        userAction.createFederation(bootstrapFile, directory, pagesize, passwd);
    }

    /**
     * Main function
     * @param args command-line arguments
     */
    public static void main(String[] args)
    {
        new MinetraCreateFederation().run(args);
    }
}
