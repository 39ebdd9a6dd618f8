package com.minetra.anttasks.federationtasks;

import com.minetra.anttasks.MinetraTask;
import com.minetra.anttasks.types.Database;

import java.util.Iterator;

/**
 * 
 * Ant task to store the names of the databases in a federation in a property.
 * 
 */
public class GetDatabases extends MinetraTask {
	
    private String propertyName;

    public void setProperty(String property) {
        propertyName = property;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void minetraExecute(Database database) {

		// Names are joined with ", ", as in "a, b". An empty federation sets the property to an
		// empty string.
		String databases = "";

    	Iterator i = getSession().getFederation().getDatabaseNames();
    	
    	while (i.hasNext()) {
    		databases += i.next();
    		if (i.hasNext()) databases += ", ";
    	}
		this.getProject().setProperty(propertyName, databases);
    }

}
