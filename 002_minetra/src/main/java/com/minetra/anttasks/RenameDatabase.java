package com.minetra.anttasks;

import com.minetra.anttasks.types.Database;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.error.MinetraException;

/**
 * Renames a database within a federation
 *
 * <P>
 * To rename a database with ID "database" to "dbname":
 *
 * <PRE>
 * &lt;renamedatabase databaseref=&quot;database&quot; destination=&quot;dbname&quot; /&gt;
 * </PRE>
 *
 */
public class RenameDatabase extends MinetraTask
{

    /*
     * new name
     */
    private String destination;

    /**
     * Sets the new name of the database
     *
     * @param destination
     *                 the new name
     */
    public void setDestination(String destination)
    {
        this.destination = destination;
    }

    /**
     * returns the new name of the database
     *
     * @return the new name
     */
    public String getDestination()
    {
        return this.destination;
    }

    /**
     * The database parameter is not read here. The database renamed is the one bound to the
     * current session.
     */
    @Override
    public void minetraExecute(Database database)
    {
        // check attributes
        require(this.getDestination(), "destination");

        try
        {
            final MinetraDatabaseIf db = this.getDatabase();
            db.renameDatabase(this.getDestination());
        }
        catch (MinetraException e)
        {
            // With the default shouldFailOnError this throws a BuildException. A subclass that
            // returns false only logs the message.
            handleError(e.getMessage(), e);
        }
    }
}
