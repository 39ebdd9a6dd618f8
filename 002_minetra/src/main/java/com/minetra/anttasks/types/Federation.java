package com.minetra.anttasks.types;

import org.apache.tools.ant.types.Reference;

import minetra.engine.DatabaseConfig;

/**
 * The Federation data type for Ant.
 *
 */
public class Federation extends Database {
    
    /** the license key of the federation */
    private String licenseKey;

    /** The name of the federation should be null. */
    @Override
    public String getName() {
        // Always null, so require is never applied to a federation name.
        return null;
    }

    /** The user name of the federation should always be the super user name */
    @Override
    public String getUser() {
       // Read from the engine configuration, so a user given in the build file has no effect.
       return DatabaseConfig.getString("com.minetra.core.superusername"); 
    }

    /** The user name of the federation should always be the super user name */
    @Override
    public void setUser(String userName) {
    
    }

    @Override
    public void setRefid(Reference reference) {
        // Uses its own copyFrom, which skips the user because that value is fixed.
        copyFrom((Federation) reference.getReferencedObject(getProject()));
        super.setRefid(reference);
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public String getLicenseKey() {
        return licenseKey;
    }
    
    private void copyFrom(Federation other) {
        setBootstrap(other.getBootstrap());
        // getName on the source returns null, so the name is set to null.
        setName(other.getName());
        setPassword(other.getPassword());
        setLicenseKey(other.getLicenseKey());
    }
}
