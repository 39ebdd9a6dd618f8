package com.minetra.anttasks;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;
import com.minetra.messages.HandleException;
import com.minetra.messages.MinetraAntResourceBundle;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.tools.ant.BuildException;
import org.xml.sax.SAXException;

/**
 * The handler for the user commands defined in the interface.
 *
 * It delivers the command leaving the success or failure to the command decide
 * what to do.
 */
public class MinetraCommonUserActions
{
    /*
     * flag to indicate that the actual method called generates output to report
     * back to the user. True indicates regular mode of operation, false gags
     * any log operations.
     */
    private boolean       verbose = true;

    /**
     * Set once in the constructor and always either INTERFACE_ANT or INTERFACE_CMDLINE.
     */
    private int           interfaceType;

    /*
     * flag to indicate if several commands that are aborted due to errors should
     * result in throwing an exception. True indicates exception is thrown, false
     * means it is not.
     */
    private boolean       failonerror = true;

    /*
     * utility class to handle errors.
     */
    private HandleException errorHandler = new HandleException();
    /*
     * ANT task object that instantiated the use of this class.
     */
    private MinetraTask    antTask;

    /**
     * interface type definition to indicate the use across the ANT interface.
     */
    public static final int INTERFACE_ANT     = 1;

    /**
     * type definition to indicate the use across the commandline interface.
     */
    public static final int INTERFACE_CMDLINE = 2;

    /*
     * the resourcebundle used for text retrievals.
     */
    private ResourceBundle bundle;

    /**
     * Constructor. The type of the interface to the framework must be specified.
     *
     * @param type the id of the interface to initialise.
     */
    public MinetraCommonUserActions(int type)
    {
        bundle = MinetraAntResourceBundle.getBundle(MinetraAntResourceBundle.class.getName());

        // Any other type is rejected, so exactly one of isAntInterface and isCommandLineInterface
        // is always true.
        switch(type)
        {
            case INTERFACE_ANT:
            case INTERFACE_CMDLINE:
                interfaceType = type;
                break;
            default:
                throw new MinetraException(MinetraException.INVALID_PARAMETER, "There is no valid interface identified with type " + type);
        }
    }

    /**
     * Sets an instance of the using ANT task for logging purposes.
     *
     * @param ant a {@link MinetraTask} instance that uses this class.
     */
    public void setAntTaskInstance(MinetraTask ant)
    {
        this.antTask = ant;
    }

    /**
     * sets the log level for the processing of the API methods.
     *
     * true results in log lines being generated for any operation that actually
     * performs any action.
     *
     * @param verbose true for log output, otherwise false.
     */
    public void setLogLevel(boolean verbose)
    {
        this.verbose = verbose;
    }

    /**
     * log a message in the 'INFO' output channel. If the interface is ANT and
     * a task instance is set, it will use the ANT logging, otherwise it will
     * default to System.out.
     *
     * When verbose output is switched off no message will be written.
     *
     * @param message the message to log.
     */
    public void log(String message)
    {
        if(this.verbose)
        {
            // On the Ant interface without a task instance, output falls back to System.out.
            if(this.isAntInterface() && this.antTask != null)
            {
                this.antTask.log(message);
            } else
            {
                System.out.println(message);
            }
        }
    }

    /**
     * Switches failure behaviour of several commands. When true, an error
     * results in an exception. When false, it results in a warning message
     * and processing is resumed.
     *
     * @param failOnError
     *                 true: throw exceptions on error, otherwise false
     */
    public void setFailOnError(boolean failOnError)
    {
        this.failonerror = failOnError;
    }

    /**
     * @return true when the API should throw an exception on error, otherwise
     *         false.
     */
    private boolean isFailOnError()
    {
        return this.failonerror;
    }

    /**
     * returns true when the interface that is in use is the ANT interface.
     *
     * @return true when interface == ant, otherwise false.
     */
    private boolean isAntInterface()
    {
        return (this.interfaceType == INTERFACE_ANT);
    }

    /**
     * Returns true if the current interface is a commandline interface.
     *
     * @return true when interface == cmdline .
     */
    private boolean isCommandLineInterface()
    {
        return (this.interfaceType == INTERFACE_CMDLINE);
    }

    /**
     * Common handler for errors. It uses the resource based scheme, and
     * formats the given message using the resource and parameters.
     *
     * @param messageNr the error number, will be used as the key in the resource bundle.
     * @param arguments the arguments to the template text
     */
    private void reportError(int messageNr, Object[] arguments)
    {
        // With failonerror true, the Ant interface throws a BuildException. The command line
        // prints to System.err and ends the JVM with status 1.
        if(this.isFailOnError())
        {
            final String buffer = this.formatMessage(messageNr, arguments);
            if(this.isAntInterface())
            {
                throw new BuildException(buffer);
            } else
                if(this.isCommandLineInterface())
                {
                    System.err.println("** ERROR : " + buffer + " **");
                    System.exit(1);
                }
        }
        // Reached only when failonerror is false, because both failing branches above leave the
        // method.
        this.logFormatted(messageNr, arguments);
    }

    /**
     * Common handler for errors. It uses the resource based scheme, and
     * formats the given message using the resource and parameters.
     *
     * @param messageNr the error number, will be used as the key in the resource bundle.
     * @param argument the one and only argument of the template text
     */
    private void handleError(int messageNr, String argument)
    {
        this.reportError(messageNr, new String[]
        { argument });
    }

    /**
     * Return the text with resource <tag>
     *
     * @param tag the name of the resourcetext
     * @return the resource text
     */
    private String getText(String tag)
    {
        return this.bundle.getString(tag);
    }

    /**
     * Return the text with resource identified with 'messagenumber'.
     *
     * @param messageNr the number of the resource text
     * @return the resource text
     */
    private String getResourceString(int messageNr)
    {
        String key = MinetraAntResourceBundle.asString(messageNr);
        return this.bundle.getString(key);
    }

    /**
     * Gets the text of the resource identified with parameter 'messageNr' and
     * format this with the parameter list 'arguments'.
     *
     * @param messageNr the message index/number as defined in the
     *                 MinetraAntResourceBundle.
     * @param arguments the list of arguments to use when formatting the message text.
     * @return String: the formatted message from the resource bundle.
     */
    private String formatMessage(int messageNr, Object[] arguments)
    {
        // Get the String output from the resource bundle
        String myMsg = this.getResourceString(messageNr);
        // Fill in the parameters
        return MessageFormat.format(myMsg, arguments);
    }

    /**
     * log a resourcestring with the given message number
     *
     * @param messageNr the number of the message text identifier in the
     *                 MinetraAntResourceBundle.*
     * @param arguments the arguments to introduce into the message. 
     */
    private void logFormatted(int messageNr, Object[] arguments)
    {
        this.log(this.formatMessage(messageNr, arguments));
    }

    /**
     * Creates a new database in the database federation.
     *
     * @param session The session context in which the operation will be performed.
     * @param dbname the name of the database to create.
     * @param password the password to use for the database.
     * @param bootstrap the database configuration file.
     * @param failonerror flag to indicate if an error should result in an exception.
     * @param out the stream to write output of the creation to.
     *
     * @throws BuildException Will be thrown when the database cannot be created.
     */
    public void createDatabase(MinetraSessionIf session, String dbname, String password, String bootstrap, boolean failonerror, PrintStream out)
    {
        String[] logArray =
        { this.getText("DATABASE"), dbname };

        // An empty bootstrap is turned into null, so the federation call sees only one form of "no
        // bootstrap".
        if(bootstrap == null || bootstrap.equals("")) bootstrap = null;
        try
        {
            session.getFederation().createDatabase(dbname, password, bootstrap, out);
            this.logFormatted(20001, logArray);
        }
        catch (SAXException e)
        {
            // SAX and IO errors go to HandleException with the bootstrap name as the file.
            this.errorHandler.ant(e,bootstrap);
        }
        catch (IOException e)
        {
            this.errorHandler.ant(e,bootstrap);
        }
        catch (MinetraException e)
        {
            final int errorcode = e.getErrorCode();
            // Only error code 450 is reported through reportError with message 20007. Every other
            // code always throws a BuildException, whatever failonerror is.
            if(errorcode != 450)
            {
                throw new BuildException(e.getMessage(), e);
            } else
            {
                this.setFailOnError(failonerror);
                this.reportError(20007, logArray);
            }
        }
    }

    /**
     * Deletes a database from the federation.
     *
     * @param session The session context in which the operation will be performed. 
     * @param databaseId Id of the database to delete.
     */
    public void deleteDatabase(MinetraSessionIf session, String databaseId)
    {
        String[] logArray =
        { this.getText("DATABASE"), databaseId };

        try
        {
            session.getFederation().deleteDatabase(databaseId);
            this.logFormatted(20003, logArray);
        }
        catch (MinetraException e)
        {
            final int errorcode = e.getErrorCode();
            // Only error code 451 is reported through reportError. Other codes always throw a
            // BuildException that carries only the message.
            if(errorcode != 451) throw new BuildException(e.getMessage());
            this.reportError(20005, logArray);
        }
    }

    /**
     * Creates a federation backup file through an active database session.
     *
     * @param session the database session.
     * @param backup the name of the backup file to use.
     * @param flags the backup options.
     * @param bootstrap the bootstrap file name, used for the logging message.
     * @param overwrite flag to indicate an existing backup file may be overwritten.
     */
    public void backup(MinetraSessionIf session, String backup, int flags, String bootstrap, boolean overwrite)
    {
        FileOutputStream out = null;

        try
        {
            // A null backup name means standard output, but only on the command line.
            if(backup == null && isCommandLineInterface())
            {
                out = new FileOutputStream(FileDescriptor.out);
            } else
            {
                // With failonerror false, handleError only logs. The backup is then skipped so
                // the existing file is kept.
                if(!overwrite && new File(backup).exists())
                {
                    this.handleError(20400, backup);
                    return;
                }
                out = new FileOutputStream(backup);
            }
        }
        catch (FileNotFoundException e)
        {
            this.errorHandler.ant(e, backup);
        }

        // Logged before the backup runs, with the bootstrap as {0} and the backup name as {1}.
        this.logFormatted(20502, new String[]
                                           { bootstrap, backup });
        // flags is passed through unchanged. Backup builds it from bits 1, 2 and 4.
        session.getFederation().backup(out.getChannel(), flags);
    }

    /**
     * Creates a federation using the federation factory.
     *
     * @param bootstrap the bootstrap file name.
     * @param logDir the directory for the transaction logs.
     * @param pageSize the page size.
     * @param password the superuser password.
     */
    public void createFederation(String bootstrap,String logDir, int pageSize, String password)
    {
        // Unlike the CreateFederation task, this path does not check whether the bootstrap file
        // already exists.
        MinetraFederationFactoryIf factory = MinetraDriverFactory.getFederationFactory();
        factory.createFederation(bootstrap, logDir, pageSize, password);
    }
}
