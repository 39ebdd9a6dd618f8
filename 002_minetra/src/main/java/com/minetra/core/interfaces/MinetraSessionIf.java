package com.minetra.core.interfaces;

import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraDOMImplementationIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;

import java.io.Serializable;

import javax.security.auth.callback.CallbackHandler;

public interface MinetraSessionIf {

    /**
     * Wait option meaning wait, for setWaitOption and checkpoint(boolean, int). It is negative, so
     * it never equals NO_WAIT.
     */
    public static final int WAIT = -1;

    /**
     * Wait option meaning do not wait. Its value 0 equals COMMIT_NOWRITE_NOSYNC, so it must not be
     * passed to commit(int).
     */
    public static final int NO_WAIT = 0;

    /**
     * Do not write the log file to disk and do not synchronize on commit.
     */
    public static final int COMMIT_NOWRITE_NOSYNC = 0;

    /**
     * Write the log file to disk, but do not synchronize on commit.
     */
    public static final int COMMIT_WRITE_NOSYNC = 1;

    /**
     * Write the log file to disk and synchronize on commit.
     */
    public static final int COMMIT_WRITE_SYNC = 2;

    /**
     * Start a transaction.
     *
     * @see #commit()
     * @see #rollback()
     */
    public void begin();

    /**
     * Write a checkpoint.
     *
     * @see #checkpoint(boolean)
     */
    public void checkpoint();
    
    /**
     * Write a checkpoint.
     *
     * @param deleteLogs should superfluous log files be deleted by the driver
     */
    public void checkpoint(boolean deleteLogs);
    
	
	/**
     * Write a checkpoint.
     *
     * @param deleteLogs should superfluous log files be deleted by the driver?
     * @param waitOption MinetraSessionIf.WAIT or MinetraSessionIf.NO_WAIT
     *
     * @see MinetraSessionIf#WAIT WAIT
     * @see MinetraSessionIf#NO_WAIT NO_WAIT
     */
    public void checkpoint(boolean deleteLogs, int waitOption);
    
    
    /**
     * Commit a transaction started with a previous call to begin(). 
     * @see #begin()
     */
    public void commit();

    /**
     * Commit a transaction, with the given commit mode.
     *
     * @param flags the commit mode
     * @see #COMMIT_NOWRITE_NOSYNC
     * @see #COMMIT_WRITE_NOSYNC
     * @see #COMMIT_WRITE_SYNC
     */
    public void commit(int flags);
    
	
	/**
     * Connect this session.
     * @param database
     * @param authorization
     * @param authenticationProviderInfo
     */
    public void connect(String database, String authorization, String authenticationProviderInfo);
    
    /**
     * Connect this session, using a callback handler.
     * @param user The name of the user
     * @param callbackHandler The callback handler
     */
    public void connect(String user, CallbackHandler callbackHandler);

    /**
     * Returns an XQuery compiler.
     * @return An XQuery compiler.
     */
    public MinetraXQueryCompilerIf getXQueryCompiler();

    /**
     * Disconnects the session.
    */
    public void disconnect();

    /**
     * Returns the current DatabaseIf instance to work with.
     * @return The current DatabaseIf instance to work with.
     */
    public MinetraDatabaseIf getDatabase();

    /**
     * Returns the maximum number of cache pages allowed.
     * @return The maximum number of cache pages allowed.
     */
    public int getCacheMaximumPages();

    /**
     * Returns the federation.
     * @return The federation.
     */
    public MinetraFederationIf getFederation();

    /**
     * Returns the current user of the session.
     * @return The current user of the session.
     */
    public MinetraUserIf getUser();
    
    /**
     * Returns the wait option.
     * @return The wait option.
     */
    public int getWaitOption();

    /**
     * Tests if this session is connected.
     * @return test result.
     */
    public boolean isConnected();

    /**
     * Tests if this session is open.
     * @return test result.
     */
    public boolean isOpen();

    /**
     * Tests if this session is joined.
     * @return test result.
     */
    public boolean isJoined();
    
    /**
     * Returns the thread that this session is joined to.
     * @return joined thread.
     */
    public Thread getJoinedThread();

    /**
     * Join the calling thread to this session.
     * @see #waitedJoin()
     */
    public void join();

    /**
     * Join calling thread to this session using the WaitOption (which is set using setWaitOption(..)).
     *
     *  @see MinetraSessionIf#setWaitOption(int)
     */
    public void waitedJoin();

    /**
     * Detach this session from the current thread. See join() for explanation.
     */
    public void leave();

    /**
     * Roll-back the changes in a transaction.
     */
    public void rollback();

    /**
     * Set the wait option for this session.
     * @param waitOption Wait or no-wait.
     *
     */
    public void setWaitOption(int waitOption);

    /**
     * Returns whether this session is in read only mode.
     *
     * @return True if read only; False otherwise.
     */
    public boolean getReadOnlyMode();

    /**
     * Toggle this session's read only mode.
     *
     * @param readOnly If true sets the session as read only.
     */
    public void setReadOnlyMode(boolean readOnly);

    /**
     * Returns true if terminate was called on this session.
     * @return True if terminate was called on this session; False otherwise.
     */
    public boolean isTerminated();

    /**
     * Terminates this session.
     */
    public void terminate();

    /**
     * Set an external classloader to use while instantiating resolver classes.
     * @param loader External classloader to use while instantiating resolver classes.
     */
    public void setUserClassLoader(ClassLoader loader);

    /**
     * Create a temporary document.
     * @return The temporary document.
     */
    public MinetraDocumentIf createTemporaryDocument();

    /**
     * Create a temporary blob.
     * @return the temporary blob
     */
    public MinetraBlobNodeIf createTemporaryBlob();

    /**
     * Return the temporary DOM implementation.
     * @return the temporary DOM implementation.
     */
    public MinetraDOMImplementationIf getTemporaryDOMImplementation();

    /**
     * Returns true if the transaction may not be committed anymore.
     * @return true if the transaction is marked rollback only.
     */
    public boolean isRollbackOnly();

    /**
     * Marks the current transaction so that it can not be committed anymore.
     */
    public void setRollbackOnly();

    /**
     * Interrupts this session.
     *
     * @see MinetraSessionIf#interrupted()
     * @see MinetraSessionIf#isInterrupted()
     */
    public void interrupt();

    /**
     * Checks and clears the interrupted status of this session.
     */
    public boolean interrupted();

    /**
     * Checks the interrupted status of this session.
     *
     * @return true if this session has been interrupted.
     */
    public boolean isInterrupted();

    /**
     * Returns a reference to the MinetraDriverIf this session is running on.
     * @return Driver.
     */
    public MinetraDriverIf getDriver();

    /*
    * Returns the timestamp of the last update.
    */
    public TimeStamp getUpdateTimeStamp();

    /**
     * Wait until the given timestamp is reached.
     */
    public void waitForTimeStamp(TimeStamp expected);

    /**
     * Wait until the given timestamp is reached, at most for the given time.
     */
    public boolean waitForTimeStamp(TimeStamp expected, long millis);

    /**
     * Get the name of this session.
     * @return the name of this session.
     */
    public String getSessionName();

    /**
     * Set the name of this session.
     * @param sessionName the name of this session.
     */
    public void setSessionName(String sessionName);

    /**
     * A point in the update history.
     */
    public interface TimeStamp extends Serializable {
    }
}
