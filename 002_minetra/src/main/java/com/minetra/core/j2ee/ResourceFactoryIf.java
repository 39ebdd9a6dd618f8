package com.minetra.core.j2ee;

/**
 * Simple J2EE Connector resource factory. Retrieves TransactionalResource.
 */
public interface ResourceFactoryIf {
    
    /**
     * Retrieves an instance of TransactionalResource.
     * 
     * @param dbUri
     *            URI to the database
     * @param userName
     *            user name to use
     * @param password
     *            password to use
     * 
     * @return instance of TransactionalResourceIf
     */
    TransactionalResourceIf getTransactionalResource(String dbUri, String userName, String password);
}
