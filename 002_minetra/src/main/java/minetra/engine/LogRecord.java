/*
 * Dispatches log records, stored as byte arrays, to the handler for their type and defines the
 * shared header layout. A registry built at class load holds one instance per record class, placed
 * at the index its getType returns. The static undo, redo, extract and apply entry points read the
 * type byte and delegate to that instance. Subclasses supply undo and redoPage and override
 * extractInto or applyRecord where their type supports it; the base versions throw.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.util.ArrayList;
import java.util.List;

/**
 * Log record holding a transaction id, the previous log sequence number and a page id, with methods to redo or undo itself.
 * It knows how to encode and decode itself to/from a byte buffer.
 *
 */
public abstract class LogRecord
{
    /**
     * Adding a record type means adding its class here; each class needs an accessible no-argument
     * constructor and a getType value distinct from all others.
     */
    private final static Class[] recordClasses = new Class[] {
        NewPageLogRecord.class,
        PageUpdateLogRecord.class,
        PageRedoRecord.class,
        CommitRecord.class,
        CheckpointLogRecord.class,
        FileExtendRecord.class,
        AllocLog.class,
        SuperLog.class,
        FreeEntryUndoLog.class,
        NewAllocLog.class,
        FreeEntryLogRecord.class,
        AllocPageLogRecord.class,
        FileResetRecord.class,
        PageLogRecord.class,
        PageValueLogRecord.class,
        XidRecord.class,
        IndexCreateRecord.class,
        IndexDropRecord.class,
        BTreeInsertLogRecord.class,
        IndexDeleteLogRecord.class,
        BTreeDeleteRecord.class,
        IndexInsertLogRecord.class,
        PageCreateLogRecord.class,
        IndexSplitRecord.class,
        LeafPurgeRecord.class,
        IndexMergeRecord.class,
        RootPageLogRecord.class,
        DropTreeRecord.class,
        InsertLog.class,
        PageWriteRecord.class,
        PageSplitRecord.class,
        RecolorLog.class,
        RotateRecord.class,
        NextIdRecord.class,
        ChainUnlinkRecord.class,
        StackPopRecord.class,
        NextPageRecord.class,
        SegmentTailLogRecord.class,
        TailLogRecord.class,
        TailChangeRecord.class,
        HeadPointerLogRecord.class,
        ListHeadLogRecord.class,
        HeadPageRecord.class,
        HeadRecord.class,
        SegmentChangeRecord.class,
        LeafInsertUndoLog.class,
        PageAllocationRecord.class,
        LeafDeleteUndoLog.class,
        NewRootLogRecord.class,
        SplitLogRecord.class,
        ShrinkRootLogRecord.class,
        ParentDeleteLog.class,
    };

    // indexed by record type
    private final static LogRecord[] registry = createRegistry();

    private static LogRecord[] createRegistry()
    {
        List<LogRecord> result = new ArrayList<LogRecord>();
        for (Class<?> clazz : recordClasses) {
            final Object instance;
            try {
                instance = clazz.newInstance();
            }
            catch (Exception e) {
                // A failure here aborts static initialization of LogRecord itself, so no record
                // can be dispatched.
                throw new MinetraException(MinetraException.INTERNAL_ERROR, e, "Cannot instantiate log record class " + clazz.getName());
            }
            final LogRecord lr = (LogRecord) instance;
            int type = lr.getType();
            // The list is padded with nulls up to the type, so gaps between type numbers stay
            // null; PageCreateLogRecord, type 24, lands at index 24.
            while (result.size() <= type)
                result.add(null);
            // Catches two classes sharing a type only when assertions are enabled; otherwise the
            // later class replaces the earlier one.
            assert result.get(type) == null;
            result.set(type, lr);
        }
        return result.toArray(new LogRecord[result.size()]);
    }

    public static int bufferSizeFor(int pageSize)
    {
        // Page size times 1.5 plus 32 in integer arithmetic: a 4096-byte page gives 6144 + 32 =
        // 6176, and an odd size such as 4097 truncates 12291/2 to 6145.
        return pageSize * 3/2 + 32;
    }

    public static void undoRecord(DbSession session, byte[] record, long prevLSN)
    {
        // One shared instance serves every record of its type, so handlers get all per-record data
        // through their arguments.
        final int type = typeOf(record);
        LogRecord lr = recordFor(type);
        lr.undo(session, record, prevLSN);
    }

    public static boolean redoRecord(DbSession session, byte[] record, long lsn)
    {
        final int type = typeOf(record);
        LogRecord lr = recordFor(type);
        return lr.redo(session, record, lsn);
    }

    public static long extract(byte[] record, byte[] data)
    {
        final int type = typeOf(record);
        LogRecord lr = recordFor(type);
        return lr.extractInto(record, data);
    }

    public static void applyLogical(long lsn, byte[] record, byte[] data)
    {
        final int type = typeOf(record);
        LogRecord lr = recordFor(type);
        lr.applyRecord(lsn, record, data);
    }

    private static LogRecord recordFor(int type)
    {
        // Types with no registered class, including gaps padded with null, end in an internal
        // error rather than a null dereference.
        if (type >= 0 && type < registry.length) {
            final LogRecord lr = registry[type];
            if (lr != null)
                return lr;
        }
        throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unexpected log record type " + type);
    }

    public abstract int getType();

    public static int typeOf(byte[] record)
    {
        // Header layout: byte 0 is the type read unsigned (0 to 255), bytes 1 to 8 the transaction
        // id, bytes 9 to 16 the previous LSN, and the page id starts at byte 17.
        return Page.readUnsignedByte(record, 0);
    }

    public static void setType(byte[] record, int type)
    {
        Page.writeByte(record, 0, type);
    }

    public static long getTransactionId(byte[] record)
    {
        return Page.readLong(record, 1);
    }

    public static void setTransactionId(byte[] record, long transactionId)
    {
        Page.writeLong(record, 1, transactionId);
    }

    public static long getPrevLSN(byte[] record)
    {
        return Page.readLong(record, 9);
    }

    public static void setPrevLSN(byte[] record, long prevLSN)
    {
        Page.writeLong(record, 9, prevLSN);
    }

    public static long getPageId(byte[] record)
    {
        return Page.readLong48(record, 17);
    }

    public static void setPageId(byte[] record, long pageId)
    {
        Page.writeLong48(record, 17, pageId);
    }

    public abstract void undo(DbSession session, byte[] record, long prevLSN);

    public abstract void redoPage(DbSession session, byte[] record, long lsn, long pageid);

    public boolean redo(DbSession session, byte[] record, long lsn)
    {
        // Replays a record only when its page maps to a data file and the record's LSN is not
        // below that file's last LSN.
        final long pageid = getPageId(record);
        final SegmentFile datafile = session.getKernel().getFileForPage(pageid);
        if (datafile != null) {
            final long creationLSN = datafile.getLastLsn();
            if(lsn >= creationLSN)
            {
                redoPage(session, record, lsn, pageid);
            }
            // Else: the page belongs to a datafile that was created *after* this log record was written.
        }
        return false;
    }
    
    public long extractInto(byte[] record, byte[] data)
	{
    	// Only record types that override this support extraction; reaching the base version means
    	// the type is wrong for the caller.
    	throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unexpected log type " + typeOf(record));
	}

	public void applyRecord(long lsn, byte[] record, byte[] data)
	{
		// The LSN is printed in hexadecimal, so 255 appears as ff.
		throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unexpected log type " + typeOf(record) + " at lsn " + Long.toHexString(lsn));
	}

}
