package com.minetra.core.j2ee;

import com.minetra.core.interfaces.MinetraSessionIf;

import javax.transaction.xa.XAResource;

/**
 * X-Hive XAResource interface that has support for local transactions.
 */
public interface TransactionalResourceIf extends XAResource {
    /**
     * Wait option for connecting to the database.
     */
    int WAIT = -1;
    
    /**
     * No-wait option for connecting to the database.
     */
    int NO_WAIT = 0;
    
    /**
     * Destroys the local connection to the database
     */
    void destroy();
    
    /**
     * returns parent session that created this instance.
     * 
     * @return the parent session
     */
    MinetraSessionIf getSession();
    
    /**
     * Sets the wait option determining how connecting to the database is done.
     * 
     * @param waitOption
     *            TransactionalResourceIf.WAIT or TransactionalResourceIf.NO_WAIT
     */
    void setWaitOption(int waitOption);
    
    /**
     * Sets the mode of the parent session to read only.
     * 
     * @param mode
     *            set to read only
     */
    void setReadOnlyMode(boolean mode);
    
    /**
     * begins a local transaction.
     */
    void beginLocalTx();
    
    /**
     * commits a local transaction.
     */
    void commitLocalTx();
    
    /**
     * rolls back a local transaction.
     */
    void rollbackLocalTx();
}
