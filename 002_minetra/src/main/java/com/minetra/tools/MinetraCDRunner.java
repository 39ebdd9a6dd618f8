/*
 * Command-line tool that prepares database files on read-only media for use and then runs an
 * application class in the same JVM. performAction resolves the temp, data and tools directories.
 * init then copies the writable files from [datadir]/local to the temp directory, installs a
 * bootstrap file there with the bin/ooinstallfd command, and registers the .db files through
 * bin/oochangedb so that they point at this host. Finally it sets the minetra.bootstrap system
 * property and calls the named class's static main with the temp directory as its only argument.
 */
package com.minetra.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Locale;

import minetra.engine.StreamCopier;

/**
 * The <tt>MinetraCDRunner</tt> class can be used from the command-line to run X-Hive applications
 * from cdrom (or other read-only media). 
 * 
 *
 */
public class MinetraCDRunner extends MinetraCommandLineTool
{
	/**
	 * Passed to the base class, which prints it in the version banner at the start of every run.
	 */
	public static final String TOOL_NAME = "Minetra cdrom runner utility";

	public MinetraCDRunner()
	{
        super(TOOL_NAME);
	}

    /**
     * Main function
     * @param args command-line arguments
     */	
	public static void main(String[] args)
	{
		new MinetraCDRunner().run(args);
	}
	
    /**
     * Declares the options and arguments of the MineTraCDRunner. 
     * This method is called before parseArguments parses the input parameters. 
     */
	@Override
	public void initArgumentDeclarations()
	{
        super.initArgumentDeclarations();
        // All three directory options are optional; getArgumentOrDefault fills in the defaults
        // named in these descriptions.
        addValueOption("tmpdir", "Path for temporary data, defaults to java.io.tmpdir", String.class);
        addValueOption("xhivedir", "Path to X-Hive tools, defaults to ./minetra", String.class);
        addValueOption("datadir", "Path to data, defaults to ./data", String.class);
        // This is the only positional argument, so exactly one bare word must be given besides
        // option values.
        addArgument("className", "Name of the class to run", String.class);
	}
	
	public static void copyFile(File sourceFile, File destFile, boolean overwrite) throws IOException
	{
		// File.lastModified returns 0 for a missing file, so a destination that does not exist is
		// always copied; otherwise it is copied only when it is older than the source or overwrite
		// is set.
		if (overwrite || destFile.lastModified() < sourceFile.lastModified())
		{
			// The parent directories are created first because FileOutputStream does not create
			// missing directories.
			File parent = new File(destFile.getParent());
			if (!parent.exists())
				parent.mkdirs();
			FileInputStream in = new FileInputStream(sourceFile);
			FileOutputStream out = new FileOutputStream(destFile);
            byte[] buffer = new byte[8192];
            int count = 0;
            do
            {
                // The first pass writes zero bytes because count starts at 0, and each later pass
                // writes the block read just before it. For a 10000-byte file the loop writes 0,
                // reads 8192, writes 8192, reads 1808, writes 1808, then reads -1 and stops, so -1
                // is never used as a length.
                out.write(buffer, 0, count);
                count = in.read(buffer, 0, 8192);
            }
            while (count != -1);
            in.close();
            out.close();
		}
	}
	
	public void exec(String commandLine) throws Exception
	{
        verboseMessage("commandLine = " + commandLine);
        Runtime runtime = Runtime.getRuntime();
        // Runtime.exec(String) splits the command line at whitespace into the program and its
        // arguments.
        Process proc = runtime.exec(commandLine);
        // The child's output and error streams are both handed to copier threads writing to
        // System.out, so its output is consumed while waitFor blocks.
        StreamCopier inputPumper = new StreamCopier(proc.getInputStream(), System.out);
        StreamCopier errorPumper = new StreamCopier(proc.getErrorStream(), System.out);
        
        (new Thread(errorPumper)).start();
        (new Thread(inputPumper)).start();
        proc.waitFor();
        proc.destroy();
	}
	
	public void init(String localDir, String srcDir, String minetraDir) throws Exception
	{
		verboseMessage("localDir = " + localDir);
		verboseMessage("srcDir = " + srcDir);
		verboseMessage("minetraDir = " + minetraDir);
		
		// [datadir]/local must exist as a directory, because listFiles returns null otherwise and
		// the loop throws NullPointerException. Entries are copied with overwrite set, so copies
		// left from an earlier run are replaced.
		File[] srcDirFiles = (new File(srcDir + "/local")).listFiles();
		for (File sourceFile : srcDirFiles)
		{
			File destFile = new File(localDir + "/" + sourceFile.getName());
			copyFile(sourceFile, destFile, true);
		}
		
		// The local host name is used as both the file host and the journal host, which ties the
		// installed files to the machine running the tool.
		String hostName = InetAddress.getLocalHost().getHostName();
		
		// localDir is joined to file names with a path separator.
		String ooInstallFDCommand = minetraDir + "/bin/ooinstallfd "
		                            + " -fdfilehost " + hostName
		                            + " -fdfilepath " + localDir+"/xhivedatabase.fdb"
		                            + " -jnldirhost " + hostName
		                            + " -jnldirpath " + localDir
		                            + " -standalone "
		                            + " -nocatalog " + localDir+"/minetraDatabase.bootstrap";
		
		// The bootstrap file has to exist before the oochangedb calls below, which name it with
		// -catalogonly.
		exec(ooInstallFDCommand);
	    
		// Databases directly under datadir keep their paths on the media, because targetDir is
		// srcDir, while those under datadir/local are registered at their copies in localDir.
		changeDatabaseHosts(hostName, srcDir, srcDir, localDir, minetraDir);
		changeDatabaseHosts(hostName, srcDir+"/local", localDir, localDir, minetraDir);
	}
	
	private void changeDatabaseHosts(String hostName, String dir, String targetDir, String localDir, String minetraDir) throws Exception
	{
		File[] files = (new File(dir)).listFiles();
		for (File sourceFile : files)
		{
			// Only regular files whose names end in .db, in any letter case, are registered;
			// Locale.ENGLISH keeps the lowercasing independent of the default locale.
			if (!sourceFile.isDirectory() && sourceFile.getName().toLowerCase(Locale.ENGLISH).endsWith(".db"))
			{
				String ooChangeDBCommand = minetraDir + "/bin/oochangedb "
				                              + " -db " + stripExtension(sourceFile.getName())
				                              + " -host " + hostName
				                              + " -filepath " + targetDir+"/"+sourceFile.getName()
				                              + " -standalone"
				                              + " -catalogonly " + localDir+"/minetraDatabase.bootstrap";
				exec(ooChangeDBCommand);
			}
		}
	}
	
	/**
	 * Cuts at the first dot, not the last: orders.db gives orders, and a.b.db gives a. Callers
	 * pass only names ending in .db, so a dot is always present.
	 */
	private static String stripExtension(String fileName)
	{
		return fileName.substring(0, fileName.indexOf('.'));
	}
	
	/** 
	 * Print a message to the output when the verbose command-line flag is used
	 * @param message the message to print
	 */
	@Override
	public void verboseMessage(String message)
	{
	    // Overrides the base version to print without the tab and brackets; an unset verbose
	    // option reads as false.
	    if (getBooleanArgument("verbose"))    
		    System.out.println(message);
	}
	
	/**
	 * Returns defaultValue when the option was not given, since getStringArgument then returns
	 * null.
	 */
	private String getArgumentOrDefault(String option, String defaultValue)
	{
		String tmpDir = getStringArgument(option);
		if (tmpDir == null) 
			tmpDir = defaultValue;
		return tmpDir;
	}
	
    /**
     * Performs the action given the current arguments.
     */
	@Override
	public void performAction() throws Exception
	{
		// For example, with no -tmpdir the temp directory is the java.io.tmpdir property, and
		// datadir and xhivedir fall back to ./data and ./minetra.
		String tmpDir = getArgumentOrDefault("tmpdir", System.getProperty("java.io.tmpdir"));
		
		init(tmpDir, getArgumentOrDefault("datadir", "./data"), getArgumentOrDefault("xhivedir", "./minetra"));
		
	    verboseMessage("Using temp dir : " + tmpDir);
        // Set before the application class runs so that it uses the bootstrap file under ./minetra.
        System.setProperty("minetra.bootstrap", "./minetra/minetra.properties");

		String className = getStringArgument("className");
		verboseMessage("Executing class : " + className);
		// The class must have a public static main(String[]) for getMethod and a null-target
		// invoke to work; the application runs on this thread, so performAction returns only when
		// its main does.
		Class<?> c = Class.forName(className);
        Method m = c.getMethod("main",
                               new Class[]
                               { String[].class });
        // The application receives the temp directory as args[0], the same directory that init
        // filled.
        m.invoke(null,
                 new Object[]
                 { new String[]
                 { tmpDir } });
	}
	
    /**
     * Prints the summary of the action.
     * @param ps the print stream to write to
     */
	@Override
	public void printHelp(PrintStream ps)
	{
		ps.println("The MinetraDCRunner utility can be used to run X-Hive applications from");
		ps.println("cdrom (or other read-only media).\n");
		ps.println("Files located in the directory [datadir]/local are copied to tmpdir. This directory");
		ps.println("should contain all the files that need to be writable.\n");
		ps.println("The application is ran in the same JVM as the MineTraCDRunner utility.\n");
		ps.println("");
	}
}
