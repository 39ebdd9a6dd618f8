package com.minetra.anttasks.federationtasks;

import com.minetra.anttasks.MinetraTask;
import com.minetra.anttasks.types.Database;

/**
 * Base for the tasks that work on a federation through the session of the nested federation, on
 * a database or replicator given by name.
 */
public abstract class FederationTask extends MinetraTask {

    /**
     * Null until the name attribute of the task is set.
     */
    private String name;

    public String getName() {
        return name;
    }

    /**
     * @param name the name of the database or replicator the task works on
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Requires the name, then does the work in minetraFederationExecute.
     */
    @Override
    public void minetraExecute(Database database) {
        // An unset name fails the build before minetraFederationExecute, so subclasses can rely on
        // getName being set.
        require(getName(), "name");
        minetraFederationExecute(database);
    }

    /**
     * Does the work of the task.
     * @param database the federation or database element the session was opened for
     */
    public abstract void minetraFederationExecute(Database database);
}
