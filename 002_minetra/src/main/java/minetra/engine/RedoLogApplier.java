/*
 * Applies replicated log records on its own thread. run reads records from a log reader in a loop
 * and redoes each one: ordinary records are grouped into per-transaction sessions, while
 * checkpoint and bootstrap records are replayed directly, and the local log is flushed at each
 * transaction end. After every record, currentLsn advances under the object's monitor and waiters
 * are woken, so other threads can block in waitForLsn until replication passes a position. The
 * state moves from running to paused or stopped, terminate ends both the loop and the reader, and
 * getTransactions is meant for use after that.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Replication slave thread
 *
 */
public final class RedoLogApplier implements Runnable
{
	
	private static final Logger LOGGER = Logger.getLogger(RedoLogApplier.class.getName());
	
    private final ReplicationClient slave;
    
    /** Session state (transactions in progress). */
    private final HashMap<Long, DbSession>      transactions;
    
    private final LogManager.ReplicatedLogReader logReader;
    
    /**
     * Position of the next record to read. It is read and written only while holding this object's
     * monitor, which waitForLsn also waits on.
     */
    private long currentLsn;

    /** 0 = running, 1 = paused, 2 = stopped */
    private volatile int state;

    public RedoLogApplier(ReplicationClient slave, HashMap<Long, DbSession> transactions,
        long startAt) {
        this.slave = slave;
        this.transactions = transactions;
        // Replicator now owns these sessions. So make them ready for use by another thread
        for (DbSession transaction: transactions.values()) {
            transaction.leave();
        }
        this.logReader = getServer().getLogManager().new ReplicatedLogReader(startAt);
        this.currentLsn = startAt;
    }
    
    private DatabaseServer getServer() {
        return this.slave.getServer();
    }
    
    public void run() {
    	try {
    		// Re-initialize sessions on our own thread
    		for (DbSession transaction: this.transactions.values()) {
    			// This must happen before the first record, so that redoRecord can use these
    			// sessions on this thread.
    			transaction.join();
    		}
    		// state is volatile, so a stop set by terminate from another thread ends the loop
    		// after the current record.
    		while ( state != 2 )
    			readNextRecord();
    	} catch(MinetraException xe) {
    		// This is a normal way to terminate the redo loop 
    		if(xe.getErrorCode() == MinetraException.SERVER_TERMINATED)
    			return;
    		else
    			throw xe;
    	} catch(RuntimeException rte) {
    		LOGGER.log(Level.SEVERE, "RuntimeException in redo",rte);
    		throw rte;
    	} catch(Error err) {
    		LOGGER.log(Level.SEVERE, "Error in redo",err);
    		throw err;
    	}
    }
    
    private void readNextRecord() 
    {
        byte[] buf = logReader.readRecord();

        // A null record also stops the applier, and it is an error only if the applier was running
        // rather than paused or already stopped.
        if (buf == null) {
            // End of log
        	int oldThreadState = this.state;
            terminate();
            if (oldThreadState == 0)
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "Blocking read of log record for replication returned null");
        }
        // This check also covers the null case above, since terminate has just set the state to
        // stopped.
        if (this.state == 2)
            return;
        
        redoRecord(logReader.getRecordLsn(), buf);
    }
    
    private void redoRecord(long lsn, byte[] buffer)
    {
        // Type 1 records are handled as checkpoints and type 17 records are replayed through
        // BootstrapLog; every other type belongs to a transaction keyed by its id.
        switch (LogRecord.typeOf(buffer))
        {
	        case 1:
	            redoCheckpoint(lsn, buffer);
	            // After a checkpoint, the client is sent a request naming the checkpoint LSN.
	            LogFileRequest request = LogFileRequest.lsnRecord(lsn);
	            this.slave.enqueue(request);
	            break;
	        case 17:
	            try {
		            BootstrapLog.replayRecord(getServer(), buffer, this.slave.getPathMapper());
	            } catch(IOException ioe) {
	                // Wrapped in MinetraException so it leaves run by rethrow, not through the 8001
	                // return.
	                throw new MinetraException(MinetraException.IO_ERROR, ioe);
	            }
	          updateLogPositions(lsn);
	            break;
	        default:
	            long xid = LogRecord.getTransactionId(buffer);
	            Long xidKey = Long.valueOf(xid); 
	            DbSession transaction = transactions.get(xidKey);
	            
	            if (transaction == null) {
	                // The first record seen for an unknown transaction id opens a new session that
	                // starts at this LSN.
	                transaction = new DbSession(getServer(), xid, lsn, lsn);
	                transactions.put(xidKey, transaction);
	            }
	            boolean end = transaction.redoRecord(lsn, buffer);
	            // The log is flushed only at a transaction end or a type 17 record, never
	            // inside an open transaction.
	            if (end) {
	                transactions.remove(xidKey);
                    updateLogPositions(lsn);
	            }
	            break;
        }
        // This runs for every record type, including checkpoint and bootstrap records, so waiters
        // see progress even without a transaction end.
        synchronized(this) {
	        this.currentLsn = logReader.getNextLsn();
	        notifyAll();
        }
    }
    
    private void updateLogPositions(long lsn){
        LogManager logManager = getServer().getLogManager();
        logManager.flushTo(lsn);
    }
    
    private void redoCheckpoint(long checkpointLSN, byte[] record)
    {
        // The checkpoint record stores the system redo LSN as a long starting at byte offset 1.
        // Pages are flushed up to that LSN before the checkpoint is recorded in the log manager.
        long systemRedoLSN = Page.readLong(record, 1);
        
        DatabaseServer server = getServer();
        server.getPageManager().flushUntil(systemRedoLSN);
        
        server.getLogManager().recordCheckpoint(checkpointLSN, systemRedoLSN);
    }

    /**
     * Synchronized so that the value read matches the monitor-guarded updates in redoRecord.
     */
    public synchronized long getCurrentLsn() {
        return this.currentLsn;
	}
    
    public void startReader() {
        this.logReader.start();
    }
    
    /**
     * The state is set before the reader is stopped, so a record read in between is dropped by the
     * state check in readNextRecord.
     */
    public void terminate() {
        this.state = 2;
        this.logReader.terminate();
        // Make sure threads waiting for an LSN wake up
        synchronized(this) {
            notifyAll();
        }
    }
    
    /**
     * Wait up to timeout milliseconds (0 waits without limit) until the current
     * LSN has passed lsn.
     * @return True if current LSN is beyond lsn
     */
    public synchronized boolean waitForLsn(long lsn, long timeout) {
        // Returns at once when stopped, when already past lsn, or when given a negative timeout;
        // the result is then just the current comparison.
        if (state != 2 && currentLsn <= lsn && timeout >= 0) {
            boolean interrupted = false;
            long lastTime = (timeout == 0) ? 0 : System.currentTimeMillis();
            while (true) {
                try {
                    wait(timeout);
                } catch (InterruptedException ie) {
                    interrupted = true;
                }
                if (state != 2 && currentLsn <= lsn) {
                    // A timeout of 0 means no limit, so every wake-up without progress waits
                    // again.
                    if (timeout <= 0)
                        continue;
                    long now = System.currentTimeMillis();
                    // Example: with a timeout of 500, a wake-up after 200 ms without progress
                    // leaves 300, and the next wait uses that remainder. Once the remainder
                    // reaches 0 or below, the loop ends.
                    timeout -= now - lastTime;
                    if (timeout > 0) {
                        lastTime = now;
                        continue;
                    }
                }
                // An interrupt is absorbed during the wait and restored on exit, so the caller can
                // still see it.
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                break;
            }
        }
        
        return currentLsn > lsn;
    }
    
    /**
     * Pause reading replicated log records.
     */
    public void pauseReader()
    {
        // Unlike stopping, pausing does not end the run loop, and a null record read while paused
        // stops the applier without an error.
        this.state = 1;
        this.logReader.pause();
    }

    public HashMap<Long, DbSession> getTransactions() {
        // This check runs only with assertions enabled. The field itself is returned and holds the
        // transactions still open when the applier stopped.
        assert this.state == 2   ;
        return transactions;
    }

}
