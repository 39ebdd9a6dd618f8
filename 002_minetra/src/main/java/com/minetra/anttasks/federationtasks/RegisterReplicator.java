package com.minetra.anttasks.federationtasks;

import com.minetra.anttasks.types.Database;
import com.minetra.core.interfaces.MinetraSessionIf;

/**
* 
* Ant tool to register a replication node in a federation.
* 
*/
public class RegisterReplicator extends FederationTask {
	
    /**
     * {@inheritDoc}
     */
    @Override
    public void minetraFederationExecute(Database database) {
        MinetraSessionIf session = getSession();
        // The task name is used as the replicator name, both to register it and in the log.
        session.getFederation().registerReplicator(getName());
        logWithParam(20154, getName());
    }
}
