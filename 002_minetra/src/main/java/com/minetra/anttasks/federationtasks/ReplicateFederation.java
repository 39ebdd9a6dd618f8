package com.minetra.anttasks.federationtasks;

import com.minetra.anttasks.types.Database;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraFederationIf;

import minetra.engine.RelativePathMapper;

/**
 * Ant task to copy a federation from an master booted from a bootstrap file to
 * the current replicator.
 * 
 */
public class ReplicateFederation extends FederationTask {
	
	private boolean relativePath;
	private String bootstrap;
	
	public void setRelativepath(boolean relativepath) {
		this.relativePath = relativepath;
	}
	
	public boolean getRelativepath() {
		return this.relativePath;
	}
	
    public void setBootstrap(String bootstrap) {
        this.bootstrap = bootstrap;
    }

    public String getBootstrap() {
        return bootstrap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void minetraExecute(Database database) {
    	// Overriding this sends the work straight to minetraFederationExecute.
    	minetraFederationExecute(database);
    }

    /**
     * Calls the method 'replicateFully()' to fill the replicator session with
     * data from the master.
     * 
     * {@inheritDoc}
     */
    @Override
    public void minetraFederationExecute(Database database) {
        MinetraFederationIf federation = getSession().getFederation();
        MinetraFederationFactoryIf.PathMapper pathmapper;
        
        // relativepath defaults to false, and then replicateFully gets a null path mapper.
        if (getRelativepath()) {
        	pathmapper = new RelativePathMapper();
        } else {
        	pathmapper = null;
        }
        
        // bootstrap is not checked and is passed on unchanged even when unset.
        federation.replicateFully(getBootstrap(),pathmapper);
        
        logWithParam(20503, getBootstrap());
    }
}
