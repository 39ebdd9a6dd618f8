/*
 * Base class for the command-line tools. Subclasses declare options and positional arguments in
 * initArgumentDeclarations, parseArguments fills a name-to-string map from the command line, and
 * performAction reads typed values back through the get*Argument methods. run drives the whole
 * sequence: it prints the version banner, calls runUnprotected, turns any Throwable into an error
 * report and ends the JVM with status 0 or 1. Options are matched by name after a leading '-',
 * positional arguments by the order in which they were declared, and -D entries set system
 * properties instead.
 */
package com.minetra.tools;

import com.minetra.anttasks.MinetraCommonUserActions;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import minetra.engine.CliOption;

/**
 * Base class for X-Hive/DB command line tools. A command-line tool generally accepts 
 * named options and unnamed arguments. Options are recognized by the prefix '-', e.g.
 * -verbose. Each option has a name and a description. Each argument has a name and a value.
 * 
 *
 */
public abstract class MinetraCommandLineTool
{
    /**
     * The base declarations use the same names as literal strings; FEDERATION_OPTION is not
     * declared here, only by subclasses that add it.
     */
    public static final String DEBUG_OPTION = "debug";
    public static final String VERBOSE_OPTION = "verbose";
    public static final String HELP_OPTION = "help";
    public static final String VERSION_OPTION = "version";
    public static final String FEDERATION_OPTION = "federation";

	private String toolName;
    /**
     * Options are looked up by name and positional arguments by index; both lists also fix the
     * order in which printUsage lists them.
     */
    private List<CliOption> optionDeclarations = new ArrayList<CliOption>();
    private List<CliOption> argumentDeclarations = new ArrayList<CliOption>();
    /**
     * Holds the raw parsed strings; flag options are stored as "true", and an option that was
     * never given has no entry.
     */
    private Map<String, String> argumentValues = new HashMap<String, String>();

    public MinetraCommonUserActions userAction = new MinetraCommonUserActions(2);

    public MinetraCommandLineTool(String toolName)
    {
        this.toolName = toolName;
    }

    /**
     * help and version are declared as exiting, so either one stops parsing and skips
     * performAction. An override must call this method to keep these four options.
     */
    public void initArgumentDeclarations()
    {
        addBooleanOption("help", true, "Print this message");
        addBooleanOption("verbose", false, "Be extra verbose");
        addBooleanOption("debug", false, "Print stacktraces");
        addBooleanOption("version", true, "Print the version information and exit");
    }

    public void addValueOption(String name, String description, Class clazz)
    {
        optionDeclarations.add(new CliOption(true, true, name, description, false, clazz));
    }

    public void addBooleanOption(String name, boolean exit, String description)
    {
        optionDeclarations.add(new CliOption(true, false, name, description, exit, Boolean.class));
    }

    /**
     * The call order fixes the position: the first addArgument call binds the first bare word on
     * the command line, the second call the second word, and so on.
     */
    public void addArgument(String name, String description, Class clazz)
    {
        argumentDeclarations.add(new CliOption(false, true, name, description, false, clazz));
    }

    public CliOption getArgument(int position)
    {
        // Returns null past the last declared argument, which parseArguments reports as an
        // unexpected argument.
        return position < argumentDeclarations.size() ? argumentDeclarations.get(position) : null;
    }

    public CliOption getArgument(String name)
    {
        // Only options are searched, by exact, case-sensitive name, so positional arguments cannot
        // be set with -name.
        for (int i = 0; i < optionDeclarations.size(); i++)
        {
            CliOption argument = optionDeclarations.get(i);
            if (argument.getName().equals(name))
                return argument;
        }
        return null;
    }

    /**
     * Parse the input arguments 
     * @return false if no action has to be performed
     */
    public boolean parseArguments(String[] arguments) throws Exception
    {
        int unnamedArgumentNo = 0;
        CliOption argument = null;
        for (int i = 0; i < arguments.length; i++)
        {
            String element = arguments[i];
            // Any element starting with '-' is read as an option, so a value that itself begins
            // with '-' cannot be passed.
            if (element.startsWith("-"))
            {
                String argumentName = element.substring(1);
                // A value option is still waiting for its value; for example, "-file -overwrite"
                // fails here.
                if (argument != null)
                    throw new MinetraToolException("Expected a value for " + argument.getName() + " instead of new option "
                            + argumentName);
                // Any name starting with a capital D is a property and is checked before the
                // option lookup; -debug starts with a lowercase d and is unaffected.
                if (argumentName.startsWith("D"))
                {
                    // java style -Dpropertyname=value command-line property
                    int equals = argumentName.indexOf('=');
                    // For example, -Dlog.dir=/tmp sets log.dir to /tmp, and -Dquiet with no '='
                    // sets quiet to the empty string.
                    String propertyName = (equals == -1) ? argumentName.substring(1) : argumentName.substring(1, equals);
                    String propertyValue = (equals == -1) ? "" : argumentName.substring(equals + 1);
                    System.setProperty(propertyName, propertyValue);
                }
                else
                {
                    argument = getArgument(argumentName);
                    if (argument == null)
                        throw new MinetraToolException("Invalid option: -" + argumentName);
                    if (!argument.hasValue())
                    {
                        argumentValues.put(argument.getName(), "true");
                        // An exiting flag ends parsing at once, so later elements are neither read
                        // nor validated, and missing positional arguments are not reported.
                        if (argument.exits())
                            return false;
                        argument = null;
                    }
                    // else the next argument is the value
                }
            }
            else
            {
                // A bare word is the value of a pending value option if there is one, and
                // otherwise the next positional argument.
                if (argument == null)
                {
                    argument = getArgument(unnamedArgumentNo);
                    if (argument == null)
                        throw new MinetraToolException("Unexpected argument: " + element);
                    ++unnamedArgumentNo;
                }
                // validateValue runs before the value is stored, so a rejected value never reaches
                // argumentValues; a repeated option overwrites the earlier value.
                argument.validateValue(element);
                argumentValues.put(argument.getName(), element);
                argument = null;
            }
        }
        // The command line ended right after a value option, for example with a trailing -file.
        if (argument != null)
            throw new MinetraToolException("Expected a value for " + argument.getName());
        // For example, if adminPwd and dbName are declared and only one bare word is given, the
        // message is "Missing argument(s) : dbName".
        if (unnamedArgumentNo < argumentDeclarations.size())
        { // there are missing arguments
            String message = "Missing argument(s) : ";
            for (int i = unnamedArgumentNo; i < argumentDeclarations.size(); i++)
            {
                message += argumentDeclarations.get(i).getName();
                if (i < argumentDeclarations.size() - 1)
                    message += ", ";
            }
            throw new MinetraToolException(message);
        }
        return true;

    }

    public String getStringArgument(String argumentName)
    {
        return argumentValues.get(argumentName);
    }

    public boolean getBooleanArgument(String argumentName)
    {
        // Boolean.valueOf gives false for null or for anything other than "true" in any case, so
        // an option that was never given reads as false.
        return Boolean.valueOf(getStringArgument(argumentName)).booleanValue();
    }

    public int getIntegerArgument(String argumentName)
    {
        // The value must be present and numeric, because Integer.valueOf throws
        // NumberFormatException for null or non-numeric text.
        return Integer.valueOf(getStringArgument(argumentName)).intValue();
    }

    /**
     * Print the X-Hive version and the name of the tool
     */
    public void printVersion(PrintStream ps)
    {
        ps.println("X-Hive/DB 8.1.2 (c) 1999-2007 X-Hive Corporation");
        ps.println(toolName);
        ps.println("");
    }

    private void printArguments(PrintStream ps, List<CliOption> arguments)
    {
        for (Iterator<CliOption> i = arguments.iterator(); i.hasNext();)
        {
            CliOption argument = i.next();
            argument.print(ps);
        }
    }

    /**
     * prints a short explanation of the functionality of the tool
     */
    public void printHelp(PrintStream ps)
    {
    }

    /**
     * prints out the usage
     */
    public void printUsage(PrintStream ps)
    {
        ps.println("Usage:");
        String className = getClass().getName();
        // Prints the simple class name, which is the part after the last dot.
        ps.print(className.substring(className.lastIndexOf('.') + 1));
        if (optionDeclarations.size() > 0)
            ps.print(" [options] ");
        for (Iterator<CliOption> i = argumentDeclarations.iterator(); i.hasNext();)
        {
            CliOption argument = i.next();
            System.out.print(argument.getName());
            if (i.hasNext())
                ps.print(" ");
        }
        ps.print("\n");
        printArguments(ps, optionDeclarations);
        printArguments(ps, argumentDeclarations);
    }

    public void checkOptionPresent(String optionName) throws MinetraToolException
    {
        // Lets performAction require options that the parser treats as optional; the exception
        // type makes reportError print usage as well.
        if (getStringArgument(optionName) == null)
            throw new MinetraToolException("Expected option: -" + optionName);
    }

    /**
     * Reports an error
     */
    public void reportError(Throwable t)
    {
        // A full stack trace is printed only with -debug. Usage is printed only for
        // MinetraToolException, which covers command-line errors.
        if (getBooleanArgument("debug"))
            t.printStackTrace();
        else
            System.err.println("** ERROR : " + t.getMessage() + " **");
        System.err.println("");
        if (t instanceof MinetraToolException)
            printUsage(System.out);
    }

    /**
     * Prints the message only in verbose mode
     */
    public void verboseMessage(String message)
    {
        if (getBooleanArgument("verbose"))
            System.out.println("\t[" + message + "]");
    }

    /**
     * Runs only after parsing has succeeded, with all values available from the get*Argument
     * methods.
     */
    public abstract void performAction() throws Exception;

    public void runUnprotected(String[] args) throws Exception
    {
        // Declarations must come before parsing because parseArguments looks up every name in
        // them.
        initArgumentDeclarations();
        if (!parseArguments(args))
        {
            // A false result means an exiting flag was given; only help prints more, while
            // -version has nothing left to do because run already printed the banner.
            if (getBooleanArgument("help"))
            {
                printHelp(System.out);
                printUsage(System.out);
            }
        }
        else
            performAction();
    }

    public void run(String[] args)
    {
        // The banner is printed before parsing, so it appears even for -help, -version and errors.
        printVersion(System.out);
        int exitstatus = 0;
        try
        {
            runUnprotected(args);
        }
        catch (Throwable t)
        {
            // Because Throwable is caught, errors as well as exceptions reach reportError, which
            // chooses between a stack trace and a one-line message.
            exitstatus = 1;
            reportError(t);
        }
        // The JVM always ends here, with 0 on success or an exit flag and 1 after any failure, so
        // run never returns to its caller.
        System.exit(exitstatus);
    }
}
