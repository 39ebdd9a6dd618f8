package com.minetra.anttasks.federationtasks;

import com.minetra.anttasks.types.Database;
import com.minetra.core.interfaces.MinetraFederationIf;

/**
 * Ant task to unregister a replication node in a federation.
 * 
 */
public class UnregisterReplicator extends FederationTask {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void minetraFederationExecute(Database database) {
		MinetraFederationIf federation = getSession().getFederation();
		federation.unregisterReplicator(getName());
		// The message takes both the replicator name and the bootstrap of database, so database
		// must not be null.
		logWithParams(20155, new String[] { getName(), database.getBootstrap() });
	}
}
