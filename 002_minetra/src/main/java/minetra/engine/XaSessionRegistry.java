package minetra.engine;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.j2ee.TransactionalResourceIf;

import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.Adler32;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

public class XaSessionRegistry {
    private final MinetraDriverIf driver;
    private final HashMap<XidCopy,  BaseSession> sessions = new HashMap<XidCopy, BaseSession>();

    public XaSessionRegistry(MinetraDriverIf driver) {
        this.driver = driver;
    }

    public TransactionalResourceIf getTransactionalResource(String userName, String password, String databaseName) {
        return new XaSessionResource(this, userName, password, databaseName);
    }
    
    public BaseSession createSession() {
        BaseSession session = (BaseSession)driver.createSession();
        return session;
    }
    
    /**
     * Beginning a branch that is already registered fails with XAER_DUPID and leaves the existing
     * session in place.
     */
    public synchronized BaseSession beginSession(Xid xid) throws XAException {
        XidCopy xidCopy = new XidCopy(xid);
        if (sessions.containsKey(xidCopy)) {
            throw new XAException(XAException.XAER_DUPID);
        }
        BaseSession session = createSession();
        sessions.put(xidCopy, session);
        return session;
    }

    public synchronized BaseSession endSession(Xid xid, boolean remove) throws XAException {
        XidCopy xidCopy = new XidCopy(xid);
        // With remove false the session stays registered for later calls; an unknown id fails with
        // XAER_NOTA.
        BaseSession session = remove ? sessions.remove(xidCopy) : sessions.get(xidCopy);
        if (session == null) {
            throw new XAException(XAException.XAER_NOTA);
        }
        return session;
    }

    /**
     * Map key built from an Xid's global transaction id and branch qualifier. The arrays are
     * cloned so that later changes to the caller's Xid cannot alter a stored key.
     */
    private static class XidCopy {
        private final byte[] globalTxId;
        private final byte[] branchQualifier;
        private final int checksum;

        public XidCopy(Xid xid) {
            globalTxId = xid.getGlobalTransactionId().clone();
            branchQualifier = xid.getBranchQualifier().clone();
            // The Adler32 checksum over both arrays in sequence serves only as the hash. Ids whose
            // bytes are split differently between the two arrays can share a checksum, so equals
            // still compares each array.
            Adler32 hash = new Adler32();
            hash.update(globalTxId);
            hash.update(branchQualifier);
            checksum = (int)hash.getValue();
        }

        public int hashCode() {
            return checksum;
        }

        public boolean equals(Object o) {
            if (o instanceof XidCopy) {
                XidCopy xid = (XidCopy) o;
                // Comparing the checksum first skips the array comparisons for keys whose
                // checksums differ.
                return (checksum == xid.checksum)                    
                    && Arrays.equals(globalTxId, xid.globalTxId) 
                    && Arrays.equals(branchQualifier, xid.branchQualifier);
            }
            return false;
        }
    }
}
