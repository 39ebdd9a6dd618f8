package com.minetra.anttasks;

import com.minetra.MinetraDriverFactory;
import com.minetra.anttasks.types.Database;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.TaskContainer;
import org.apache.tools.ant.UnknownElement;
import org.apache.tools.ant.types.Reference;

/**
 * <p>
 * Opens a session on a database and runs the nested Minetra tasks in it.
 * </p>
 *
 * <pre>
 *   &lt;target name=&quot;editRoles&quot;&gt;
 *       &lt;session databaseref=&quot;editor&quot;&gt;
 *           ... nested Minetra tasks ...
 *       &lt;/session&gt;
 *   &lt;/target&gt;
 * </pre>
 */

public class Session extends MinetraBaseTask implements TaskContainer
{
    private MinetraSessionIf session;

    private Database database;

    /**
     * Holds the nested elements in document order. They run in that order within one transaction.
     */
    private Vector tasks = new Vector();

    public Session()
    {
        super();
    }

    /**
     * Ant calls this for each nested element. They stay unconfigured until execute runs.
     */
    public void addTask(Task task)
    {
        tasks.addElement(task);
    }

    /**
     * @param reference the reference to a {@link Database} object
     */
    public void setDatabaseRef(Reference reference)
    {
        // The cast throws ClassCastException when the reference is not a Database.
        this.database = (Database)reference.getReferencedObject(this.getProject());
    }

    /**
     * @param database the database to open the session on
     */
    public void addDatabase(Database database)
    {
        this.database = database;
    }

    /*
     * Opens the database and runs MinetraTasks in the given sequence.
     *
     */
    public void execute()
    {
        // Fails with message 20000 when neither databaseref nor a nested database was given.
        this.require(this.database, "databaseref");

        final MinetraDriverIf driver = MinetraDriverFactory.getDriver(this.database.getBootstrap());
        Task t;

        try
        {
            if(!driver.isInitialized()) driver.init(1000);
            this.session = driver.createSession();
            this.session.join();
            this.session.connect(this.database.getUser(), this.database.getPassword(), this.database.getName());
            this.session.begin();
            for(Enumeration e = this.tasks.elements(); e.hasMoreElements();)
            {
                t = (Task)e.nextElement();
                // Only UnknownElement wrappers are run. They are configured here, at execution
                // time. Elements that are already concrete tasks are skipped.
                if(t instanceof UnknownElement)
                {
                    ((UnknownElement)t).maybeConfigure();
                    t = ((UnknownElement)t).getTask();
                }
                else 
                {
                    continue;
                }
                // Elements that do not yield a Task are skipped.
                if(t == null) continue;                    
                // A nested task that is not an MinetraTask causes a ClassCastException.
                final MinetraTask task = (MinetraTask)t;
                // Nested tasks share this session and transaction, and their own execute is
                // bypassed. Their databaseref is not used, because this.database is passed
                // instead.
                task.setMinetraSession(this.session);
                task.minetraExecute(this.database);
            }
            // There is one commit for all nested tasks. If any of them fails, the finally block
            // rolls back the whole transaction.
            this.session.commit();
        }
        catch (MinetraException e)
        {
            throw new BuildException(e.getMessage(), e);
        }
        finally
        {
            // Cleanup order is rollback of a still-open transaction, then disconnect, then
            // terminate.
            if(this.session != null)
            {
                if(this.session.isOpen()) this.session.rollback();
                if(this.session.isConnected()) this.session.disconnect();
                this.session.terminate();
                logResource(20500);
            }
        }
    }
}
