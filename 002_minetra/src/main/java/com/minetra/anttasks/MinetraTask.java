package com.minetra.anttasks;

import com.minetra.MinetraDriverFactory;
import com.minetra.anttasks.types.Database;
import com.minetra.anttasks.types.Federation;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.messages.HandleException;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Reference;

/**
 * Basic superclass of all the tasks taking databases as input. This MinetraTask
 * class handles the opening and closing of database connections. Subclasses
 * can use the opened session to perform the actual work. The steps to create
 * such a subclass are
 * 
 * <li>extend the superclass
 * <li>override shouldFailOnError() to change the failure behaviour
 * <li>override the minetraExecute method to perform the actual work
 */
public abstract class MinetraTask extends MinetraBaseTask
{
    private HandleException errorHandler = new HandleException();
    /**
     * Created per task with the Ant interface. execute sets its failonerror and task instance
     * before any subclass work.
     */
    public MinetraCommonUserActions userAction = new MinetraCommonUserActions(MinetraCommonUserActions.INTERFACE_ANT);
    /**
     * This is the session in use. execute replaces it for each database, and Session sets it
     * through setMinetraSession.
     */
    private MinetraSessionIf session;
    /**
     * Databases are processed in the order they were added, each with its own session.
     */
    private Vector<Database> databases = new Vector<Database>();

    /** Creates the task. */
    public MinetraTask()
    {
    }

    /**
     * Handles an exception. Common exceptions are
     * <ul>
     * <li> SAXException
     * <li> IOException
     * </ul>
     * @param e The exception that occurred
     */
    public void handleException(Exception e)
    {
        errorHandler.ant(e, null);
    }

    /**
     * Handles an exception. Common exceptions are
     * <ul>
     * <li> SAXException
     * <li> IOException
     * </ul>
     * @param e The exception that occurred
     * @param filename The file that corresponds to the exception
     */
    public void handleException(Exception e, String filename)
    {
        errorHandler.ant(e, filename);
    }

    /**
     * Handles an MinetraException. If {@link #shouldFailOnError()} is true it throws a BuildException
     * with the message from the MinetraException, otherwise it logs a short message.
     *
     * @param e the exception that occurred
     * @throws BuildException when <code>shouldFailOnError() == true</code>
     */
    public void handleMinetraException(MinetraException e)
    {
        // With failonerror off, only the short message is logged and execution continues.
        if(shouldFailOnError()) throw new BuildException(e.getMessage(), e);  
        log(e.getSimpleMessage());
    }

    /**
     * Returns whether the task should fail when an error occurs. Override this method to
     * change the behaviour. The default is to fail.
     *
     * @return <code>true</code> by default
     */
    public boolean shouldFailOnError()
    {
        return true;
    }

    /**
     * Fail with the message specified by the resource with code <code>code</code> and arguments
     * <code>arguments</code>.
     *
     * @param code the resource code to use.
     * @param arguments the array of arguments to use in the message.
     * @throws BuildException when <code>{@link #shouldFailOnError()} == true</code>
     */
    public void failWithCode(int code, Object[] arguments)
    {
        failWithMessage(formatMessage(code, arguments));
    }

    /**
     * Throws a BuildException with a specified message if <code>shouldFailOnError()</code> is true,
     * otherwise logs the message.
     *  
     * @param message the message to include in the BuildException
     * @param t the Throwable that is the source of the error.
     * 
     * @throws BuildException when <code>{@link #shouldFailOnError()} == true</code>
     */
    public void handleError(String message, Throwable t)
    {
        // t may be null, as it is from failWithMessage. The exception then has no cause.
        if(shouldFailOnError()) throw new BuildException(message, t);
        else log(message);
    }

    /**
     * Throws a BuildException with a specified message if <code>shouldFailOnError()</code> is true,
     * otherwise logs the message.
     *  
     * @param message the message to include in the BuildException
     * @throws BuildException when <code>shouldFailOnError()</code> is true
     */
    public void failWithMessage(String message)
    {
        handleError(message,null);
    }

    /**
     * Throws a BuildException with message taken from a resource table with one argument.
     * 
     * @param code the code to use when a resource string must be fetched
     * @param argument the argument used in the message.
     * @throws BuildException when <code>shouldFailOnError()</code> is true
     */
    public void handleError(int code, String argument)
    {
        failWithCode(code, new String[]
        { argument });
    }

    /**
     * Adds a Database reference to the task
     * @param database The new database to use in the task
     */
    public void addDatabase(Database database)
    {
        databases.add(database);
    }

    /**
     * Sets a reference to a database. Calls {@link #addDatabase} to add the database.
     * @param reference A reference to a Database object
     */
    public void setDatabaseRef(Reference reference)
    {
        // The cast throws ClassCastException when the reference is not a Database.
        addDatabase((Database) reference.getReferencedObject(getProject()));
    }

    /**
     * Checks that either all added databases are federations or none are.
     */
    private void checkDatabaseTypes()
    {
        // The caller guarantees the list is not empty. The first element decides the kind. For
        // example, [federation, database] fails with message 20150.
        Database database = databases.get(0);
        boolean isFederation = database instanceof Federation;
        Database e;
        // The first element is checked again and always matches itself.
        for(Enumeration<Database> enumeration = databases.elements(); enumeration.hasMoreElements();)
        {
            e = enumeration.nextElement();
            if(isFederation)
            {
                if(!(e instanceof Federation))
                {
                    throw new BuildException(getResourceString(20150));
                }
            }
            else
            {
                if(e instanceof Federation)
                {
                    throw new BuildException(getResourceString(20150));
                }
            }
        }
    }

    /**
     * Opens the {@link Database} or {@link Federation} and invokes {@link #minetraExecute(com.minetra.anttasks.types.Database)}
     * to perform the actual work. Each database has its own session.
     */
    public void execute()
    {
        MinetraDriverIf driver;
        String bootstrap;

        // userAction copies the failure behaviour here so that its errors follow
        // shouldFailOnError.
        userAction.setFailOnError(shouldFailOnError());
        userAction.setAntTaskInstance(this);
        // With no database added, the task fails with message 20151 before any driver is touched.
        if(databases.size() > 0)
        {
            checkDatabaseTypes();

            Database database;
            for(Enumeration<Database> enumeration = databases.elements(); enumeration.hasMoreElements();)
            {
                database = enumeration.nextElement();
                bootstrap = database.getBootstrap();
                driver = MinetraDriverFactory.getDriver(bootstrap);
                try
                {
                    // init runs only on a driver that is not yet initialized, so a driver shared
                    // through the same bootstrap is reused.
                    if(!driver.isInitialized()) driver.init(1024);
                    session = driver.createSession();
                    session.connect(database.getUser(), database.getPassword(), database.getName());
                    session.begin();
                    minetraExecute(database);
                    // Commits only when the subclass left the transaction open.
                    if(session.isOpen()) session.commit();
                }
                catch (MinetraException xe)
                {
                    // MinetraExceptions go to HandleException without a file name.
                    errorHandler.ant(xe, null);
                }
                finally
                {
                    // Per-database cleanup: a still-open transaction is rolled back, then the
                    // session is disconnected and terminated, in that order.
                    if(session != null)
                    {
                        if(session.isOpen()) session.rollback();
                        if(session.isConnected()) session.disconnect();
                        session.terminate();
                    }
                }
            }
        }
        else throw new BuildException(getResourceString(20151));
    }

    /**
     * Gets a reference to the database associated with the current session. The session can be obtained
     * with a call to {@link #getSession()}.
     * 
     * @return the database associated with the session
     */
    public MinetraDatabaseIf getDatabase()
    {
        // Valid only while a session is set, that is inside minetraExecute.
        return session.getDatabase();
    }

    /**
     * Gets the child of the root library of the session's database at the given path.
     *
     * @param path The path to the document/collection.
     * @return the library child at the path, or null when there is none.
     */
    public MinetraLibraryChildIf getByPath(String path)
    {
        return (session.getDatabase().getRoot().getByPath(path));
    }

    /**
     * Performs the actual work that must be done on the database opened by the task.
     * @param db the Database object associated with the session.
     */
    public abstract void minetraExecute(Database db);

    /**
     * Session uses this to hand its shared session to nested tasks, whose own execute is then not
     * called.
     */
    public void setMinetraSession(MinetraSessionIf session)
    {
        this.session = session;
    }

    /**
     * Gets the current session. A Database must be added in the addDatabase method before a session can
     * by obtained.
     * @return an MinetraSessionIf object that is used in the current task
     */
    public MinetraSessionIf getSession()
    {
        return session;
    }

    /**
     * Gets a library in the session's database based on its path. When a library could not
     * be found a BuildException is thrown.
     *
     * @param libraryName path of the library to get
     *
     * @return the library at the specified path
     *
     * @throws BuildException thrown when the library could not be found.
     */
    public MinetraLibraryIf getLibrary(String libraryName)
    {
        MinetraLibraryChildIf library = getByPath(libraryName);
        // node type 201 identifies a library
        if(library == null || library.getNodeType() != MinetraNodeIf.LIBRARY_NODE)
            throw new BuildException(formatMessage(20255, new String[]{ libraryName }));
        // The node type was checked above, so this cast does not fail.
        return (MinetraLibraryIf) library;
    }
}
