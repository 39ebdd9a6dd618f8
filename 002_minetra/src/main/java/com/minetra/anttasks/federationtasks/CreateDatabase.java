/*
 * Creates a database in a federation by handing the task's session, the database name, the
 * required DBA password, the optional configuration and the error flag to
 * userAction.createDatabase.
 */
package com.minetra.anttasks.federationtasks;

import com.minetra.anttasks.types.Database;

/**
 * 
 * Ant task to create a database in a federation.
 * 
 */
public class CreateDatabase extends FederationTask {
	
    private String dbaPassword;

    public String getDbaPassword() {
        return dbaPassword;
    }

    public void setDbaPassword(String dbaPassword) {
        this.dbaPassword = dbaPassword;
    }

	private String configuration;

    public String getConfiguration() {
        return configuration;
    }

    public void setConfiguration(String configuration) {
        this.configuration = configuration;
    }

	/**
	 * Defaults to true and is passed to createDatabase unchanged.
	 */
	private boolean failonerror = true;
	
    public boolean isFailonerror() {
		return failonerror;
	}
    
    public void setFailonerror(boolean failonerror) {
		this.failonerror = failonerror;
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public void minetraFederationExecute(Database database) {
        require(getDbaPassword(), "dbapassword");
        
        // The configuration may be null if it was never set; the last argument is always null.
        userAction.createDatabase(getSession(), getName(), getDbaPassword(), getConfiguration(),failonerror,null);
    }  
}
