/*
 * Maintains a B+ tree index. Each leaf stores a byte-string key once, followed by a sorted list of
 * fixed-size values, and each value starts with a flag byte that is 0 while the value is live and
 * 1 once it is deleted. Internal pages hold separator keys between 7-byte child pointers. Writers
 * couple shared latches from the root downward and latch only the target leaf exclusively; when a
 * leaf has no room, writeHeader drives splitRootOrChild and splitChild level by level and then
 * retries from the root. Deleting a value only sets its flag, cleanPage later compacts old
 * deletions, empty leaves are queued with IndexCleaner, and purgeIndexPage with removeKeyFromTree
 * unlinks such a leaf from its parent and siblings. Each change is logged and the touched pages
 * are restamped with that record's LSN, which the redo methods compare with a page's data LSN
 * before reapplying; cursors keep a leaf id and its data LSN and search again when the leaf has
 * changed.
 */
package minetra.engine;

import com.minetra.error.MinetraException;
import com.minetra.error.MinetraLockNotGrantedException;

import java.util.ArrayList;

/**
 * This class implements a B+ tree index.
 */
public final class ConcurrentBTreeIndex extends ConcurrentIndexStore
    {
    /**
     * Session whose kernel supplies the latch table, lock manager, waiter registry and buffer
     * pool; log records are written through it as well.
     */
    private final DbSession session;
    /**
     * The root id never changes, because a root split copies the root's contents into a new child
     * rather than replacing the root; it is also written as the owner id of every page the index
     * creates.
     */
    private final long rootPage;

    /**
     * Cheap to build, which purgeIndexPage relies on when it creates a throwaway instance from a
     * page's owner id.
     */
    public ConcurrentBTreeIndex (DbSession session, long rootPage)
        {
        this.session = session;
        this.rootPage = rootPage;
        }

    private DatabaseServer getServer ()
        {
        // The kernel behind the session serves as the server for latches, locks, page lookup and
        // the waiter map.
        return session.getKernel ();
        }

    /**
     * Returns the lock manager.
     *
     * @return The lock manager.
     */
    private LockManager getLockManager ()
        {
        // The lock manager is whatever the kernel's getStackTraceSettings returns; tryLockValue
        // requests value-owner locks from it, and lockCurrentValue clears the session's abort
        // state on it after every wait.
        return getServer ().getStackTraceSettings ();
        }

    /**
     * Returns the latch manager.
     *
     * @return The latch manager.
     */
    private LockTable getLatchManager ()
        {
        // Page latches come from the kernel's resource registry, keyed by page id; freePage
        // asserts against the same registry.
        return getServer ().getResourceRegistry ();
        }

    private SessionRegistry getWaiterMap ()
        {
        // Registry of sessions waiting either on a specific index value or on the whole root;
        // lockCurrentValue, notifyWaiters, allocatePages and clearWaiters all use it.
        return getServer ().getWaiterMap ();
        }

    /**
     * Gets a shared lock (latch) on a page.
     * The caller must be prepared to wait for the page to become available.
     *
     * @param id The page to latch.
     */
    private void latch (long id)
        {
        // Blocking shared latch; descents take the child's latch before releasing the parent's, so
        // they move root to leaf and never back up.
        getLatchManager ().acquireShared (id);
        }

    /**
     * Tries to get a shared lock (latch) on a page.
     * This method is used if the page that needs to be latched is not the
     * same as the page that was latched first (thus, possibly causing a
     * deadlock).
     *
     * @param id The page to latch.
     * @return True if the page was latched, false if it was not latched.
     */
    private boolean tryLatch (long id)
        {
        // Non-blocking shared latch, used only when moving to a back (left) sibling, which runs
        // against the left-to-right order of forward scans and splits; a caller that fails
        // releases its own latch, waits, and restarts.
        return getLatchManager ().tryAcquireShared (id);
        }

    /**
     * Waits until the write latch on a page is released.
     *
     * @param id The page to wait for.
     */
    private void releaseLatch (long id)
        {
        // Takes no latch at all: it only waits through awaitWriteUnlock until the page has no
        // exclusive holder, so a caller that gave up can restart without spinning.
        getLatchManager ().awaitWriteUnlock (id);
        }

    /**
     * Gets an exclusive latch (lock) on a page.
     *
     * @param id Page id of the page to latch.
     */
    private void latchShared (long id)
        {
        // Blocking exclusive latch via acquireExclusive; inserts, splits, merges, redo and the id
        // counter take it before modifying a page.
        getLatchManager ().acquireExclusive (id);
        }

    /**
     * Tries to get an exclusive latch (lock) on a page.
     *
     * @param id Page id of the page to latch.
     * @return True if the latch was granted, false otherwise.
     */
    private boolean tryLatchShared (long id)
        {
        // Non-blocking exclusive latch, used for the back sibling in mergeOrRedistribute, where
        // waiting while holding the child would latch right to left.
        return getLatchManager ().tryAcquireExclusive (id);
        }

    /**
     * Waits until the latch on a page is released.
     *
     * @param id Page id of the page to wait for.
     */
    private void latchExclusive (long id)
        {
        // Only waits through awaitUnlock until nobody holds the page and acquires nothing; callers
        // have already dropped their latches and restart their search afterwards.
        getLatchManager ().awaitUnlock (id);
        }

    /**
     * Tries to upgrade the latch on a page to an exclusive one.
     *
     * @param id Page id of the page to latch.
     * @return True if the latch was granted, false otherwise.
     */
    private boolean tryLatchExclusive (long id)
        {
        // Attempts to upgrade the caller's shared latch to exclusive via tryUpgrade. On failure,
        // callers here release the shared latch, take the exclusive one, and recheck the root
        // level, because the tree may have changed in between.
        return getLatchManager ().tryUpgrade (id);
        }


    private void downgradeLatch (long id)
         {
        // Turns an exclusive latch back into a shared one once a recheck shows the root changed
        // level, so the descent can continue as a reader.
        getLatchManager ().downgrade (id);
        }
     /**
     * Release a latch (lock).
     *
     * @param id Page id of the page to unlatch.
     */
    private void unlatch (long id)
        {
        // Releases the latch whichever mode the caller took it in; every acquisition path in this
        // class ends here.
        getLatchManager ().release (id);
        }

    /**
     * Returns the buffer pool.
     *
     * @return The buffer pool.
     */
    private BufferPool getBufferPool ()
        {
        // The session's page manager serves as the buffer pool; initRootPage and purgeIndexPage
        // use the kernel's page manager instead.
        return session.getPageManager ();
        }

    /**
     * Returns a page with dirty data.
     *
     * @param id The id of the page to be retrieved.
     */
    private PageBuffer getPage (long id)
        {
        // Plain fetch of the page's current buffer; redo methods call this first only to compare
        // its data LSN with the record's.
        return getBufferPool ().getPage (getServer (), id);
        }

    /**
     * Returns a page with writable data.
     *
     * @param id The id of the page to be retrieved.
     */
    private byte[] getPageData (long id)
        {
        // Hands out the array through getDataForUpdate even to readers; latched lookups in this
        // class all read through it.
        return getPage (id).getDataForUpdate ();
        }

    /**
     * Returns a page for reading purposes.
     *
     * @param id The id of the page to be retrieved.
     */
    private byte[] getPageDataForRead (long id)
        {
        // Read-only sessions read through the session's Page object instead of the buffer pool and
        // never schedule cleanup.
        if (session.getReadOnlyMode ())
            {
            Page page = session.getPage (id);
            return page.readDataFrom (session);
            }
        else
            {
            byte[] data = getPageData (id);
            // Reading a leaf that is empty, or whose deletions are old enough, queues it for
            // cleanup as a side effect; freePage asserts that the caller holds the page's shared
            // latch.
            freeIfEmpty (session, data, id);
            return data;
            }
        }

    /**
     * Returns a page at a specific LSN during redo.
     *
     * @param id The id of the page to be retrieved.
     */
    private PageBuffer getPageAtLsn (long id, long lsn)
        {
        // Used by redo once a record is known to apply; fetchPageWithRedo receives the record's
        // LSN.
        return getBufferPool ().fetchPageWithRedo (getServer (), id, lsn);
        }

    /**
     * Returns a page for writing.
     *
     * @param id The id of the page to be retrieved.
     * @return The page.
     */
    private PageBuffer getPageForWrite (long id)
        {
        // Existing pages that are about to be changed and logged outside redo are fetched this
        // way.
        return getBufferPool ().fetchPage (getServer (), id);
        }

    /**
     * Returns a page for writing during redo.
     *
     * @param id The id of the page to be retrieved.
     */
    private PageBuffer getPageForWriteAtLsn (long id, long lsn)
        {
        // Redo of a page creation: obtains the page at the record's LSN so the logged image can be
        // written into it.
        return getBufferPool ().getNewPage (getServer (), id, lsn);
        }

    /**
     * Returns a free page.
     *
     * @param id The id of the page to be retrieved.
     * @return The page.
     */
    private PageBuffer getNewPage (long id)
        {
        // A freshly allocated page for a split; the caller writes its whole body before logging.
        return getBufferPool ().getFreshPage (getServer (), id);
        }

    private static int getLevel (byte[] data)
        {
        // Byte 27 holds the level: 0 for leaves, 1 for internal pages whose children are leaves,
        // and one more for each level above.
        return Page.readUnsignedByte (data, 27);
        }

    private static void setLevel (byte[] data, int level)
        {
        Page.writeByte (data, 27, level);
        }

    private static int getNumKeys (byte[] data)
        {
        // Bytes 28-29 hold the key count; on a leaf, a key counts once however many values follow
        // it.
        return Page.readUnsignedShort (data, 28);
        }

    private static void setNumKeys (byte[] data, int nkeys)
        {
        Page.writeShort (data, 28, nkeys);
        }
        
    private static int getOptions (byte[] data)
        {
        // Options are a 32-bit word at offset 30, carried into every page a split creates, because
        // splits copy the header; only the bit with value 2 is tested here.
        return Page.readInt (data, 30);
        }
        
    private static boolean hasIdCounter (byte[] data)
        {
        // Bit value 2 reserves an 8-byte id counter at offset 34 of internal pages;
        // allocateNextId, peekNextId and setNextId refuse roots without it.
        return (getOptions (data) & 2) != 0;
        }

    private static int getKeysStart (byte[] data)
        {
        assert getLevel (data) > 0;
        // Internal pages only: child pointer 0 sits right after the header, at 34, or at 42 when
        // the id counter occupies bytes 34-41.
        int n = 34;
        if (hasIdCounter (data))
            n += 8;
        return n;
        }

    private static void setOptions (byte[] data, int options)
        {
        Page.writeInt (data, 30, options);
        }

    private static int getValueSize (byte[] data)
        {        
        assertIsLeaf (data);
        // Leaf header byte 34 is the stored value size, which includes the leading flag byte, so
        // it is one more than the size given to createIndex: a value size of 8 is stored as 9.
        return Page.readUnsignedByte (data, 34);
        }

    private static void setValueSize (byte[] data, int valuesize)
        {
        assertIsLeaf (data);
        Page.writeByte (data, 34, valuesize);
        }
        
    private static boolean isDeleted (byte[] data)
        {
        assertIsLeaf (data);
        // Byte 35 is set once any value on the leaf is marked deleted and cleared by
        // purgeDeletedEntries; isReclaimable tests it first.
        return 0 != Page.readUnsignedByte (data, 35);
        }
                
    private static void setDeleted (byte[] data, boolean flag)
        {
        assertIsLeaf (data);
        Page.writeByte (data, 35, flag ? 1 : 0);
        }
        
    private static long getDeletionLsn (byte[] data)
        {
        assertIsLeaf (data);
        // Bytes 36-43 hold the LSN of the latest deletion on the leaf; isReclaimable compares it
        // with the kernel's oldest LSN.
        return Page.readLong (data, 36);
        }
    
    private static void setDeletionLsn (byte[] data, long lsn)
        {
        assertIsLeaf (data);
        Page.writeLong (data, 36, lsn);
        }

    public static long getPrevLsn (byte[] data)
        {
        assertIsLeaf (data);
        // Bytes 44-51 hold the LSN of the last logged insert, delete or revival on this leaf; it
        // is passed as prevPageLSN into the next such record and then replaced by that record's
        // LSN.
        return Page.readLong (data, 44);
        }
    
    private static void setPrevLsn (byte[] data, long lsn)
        {
        assertIsLeaf (data);
        Page.writeLong (data, 44, lsn);
        }

    private static long getBackPage (byte[] data)
        {
        assertIsLeaf (data);
        // Leaves form a doubly linked list: the back (left) sibling id is a 48-bit value at offset
        // 52, and 0 means there is none.
        return Page.readLong48 (data, 52);
        }

    private static void setBackPage (byte[] data, long back)
        {
        assertIsLeaf (data);
        Page.writeLong48 (data, 52, back);
        }

    private static long getForwPage (byte[] data)
        {
        assertIsLeaf (data);
        // Forward (right) sibling id as a 48-bit value at 59; 0 marks the rightmost leaf, which
        // split-point choice and scans test.
        return Page.readLong48 (data, 59);
        }

    private static void setForwPage (byte[] data, long forw)
        {
        assertIsLeaf (data);
        Page.writeLong48 (data, 59, forw);
        }

    private static void assertIsLeaf (byte[] data)
        {
        // Leaf accessors assert level 0 because on internal pages the same offsets hold the id
        // counter or child pointers.
        assert getLevel (data) == 0 : PageBuffer.readPageId (data);
        }

    private static int getKeyOffset (byte[] data, int n)
        {
        // The slot table grows down from the page end: slot n is the 2-byte value at data.length -
        // 2*(n+1), so in an 8192-byte array slot 0 sits at 8190 and slot 3 at 8184. Slot n gives
        // where key n starts, and slot nkeys gives the end of used data, which is where the free
        // space begins.
        return Page.readUnsignedShort (data, data.length - 2 * (n + 1));
        }

    private static void setKeyOffset (byte[] data, int n, int v)
        {
        Page.writeShort (data, data.length - 2 * (n + 1), v);
        }

    private static void initRootPage (DbSession session, long rootPage, int valuesize, int options, long lsn, long prevLSN)
        {
        // Builds the root as an empty leaf. The page type, options and value size are written into
        // a new page obtained at the given LSN.
        DatabaseServer server = session.getKernel ();
        PageBuffer page =  server.getPageManager ().getNewPage (server, rootPage, lsn);
        byte[] data = page.getDataForUpdate ();
        Page.writeOwnerId (data, rootPage);
        Page.writePageType (data, 10);
        setOptions (data, options);
        // One extra byte per value holds the live/deleted flag.
        setValueSize (data, valuesize + 1);
        // With no keys, slot 0 is also the end-of-data slot, so 66 marks the first free byte after
        // the leaf header.
        setKeyOffset (data, 0, 66);
        // An LSN of 0 means a brand-new index, which logs its own creation; replayCreate passes
        // the logged LSN instead, so replay writes no record.
        if (lsn == 0)
            {
            lsn = IndexCreateRecord.log (session, rootPage, valuesize, options, prevLSN);
            }
        page.restampLsn (lsn);
        // Released through the PageBuffer, not through the latch table used elsewhere in this
        // class.
        page.unlatch (server);
        }

    public static long createIndex (DbSession session, Segment segment, int valuesize, int options)
        {
        // The session's last LSN is read before the page allocation and passed as the creation
        // record's prevLSN; splitRoot, splitChild and mergeOrRedistribute read it at the same
        // point in their own work.
        long prevLSN = session.getLastLsn ();
        long rootPage = allocatePageFromSegment (segment, session);
        ConcurrentBTreeIndex.initRootPage (session, rootPage, valuesize, options, 0, prevLSN);
        ConcurrentBTreeIndex index = new ConcurrentBTreeIndex (session, rootPage);
        // Splitting right away leaves a level-1 root over one empty leaf. Insert, delete and
        // lookup descents start by reading a child pointer from the root, and the id counter can
        // only live on an internal page; splitRoot requires this exclusive latch and releases it.
        index.latchShared (rootPage);
        index.splitRoot ();
        return rootPage;
        }

    public void dropIndex (long prevLSN)
        {
        // All pages reachable from the root are freed before the drop is logged against the root
        // id.
        compact ();
        IndexDropRecord.createRootPageRecord (session, rootPage, prevLSN);
        }
        
    public static void replayCreate (DbSession session, long lsn, long rootPage, int valuesize, int options)
        {
        initRootPage (session, rootPage, valuesize, options, lsn, 0);
        }
    
    private static int compareKeysAt (byte[] key1, int offset1, int keylen1,
            byte[] key2, int offset2, int keylen2)
        {
        // Unsigned lexicographic comparison with a coded magnitude: ±2 when a byte differs within
        // the common length, ±1 when one key is a prefix of the other (the shorter sorts first),
        // and 0 when they are equal. For example, "ab" against "abc" gives -1 and "abd" against
        // "abc" gives 2. The limit parameter of searchKeyIndex relies on telling 1 from 2.
        int keylen = Math.min (keylen1, keylen2);
        for (int i = 0; i < keylen; ++i)
            {
            int b1 = key1[offset1 + i];
            int b2 = key2[offset2 + i];
            if (b1 != b2)
                {
                // Java bytes are signed, so both are masked to 0-255; 0x80 therefore sorts after
                // 0x7F.
                long unsignedB1 = b1 & 0x000000FF;
                long unsignedB2 = b2 & 0x000000FF;
                return unsignedB1 < unsignedB2 ? -2 : 2;
                }
            }
        if (keylen1 == keylen2)
            return 0;
        return keylen1 == keylen ? -1 : 1;
        }
        
    private static int compareSearchKey (byte[] searchKey, byte[] key, int offset, int keylen)
        {
        return compareKeysAt (searchKey, 0, searchKey.length, key, offset, keylen);
        }

    public static int compareKeys (byte[] key1, byte[] key2)
        {
        return compareKeysAt (key1, 0, key1.length, key2, 0, key2.length);
        }

    private static int searchKeyIndex (byte[] data, byte[] key, int limit)
        {
        // Binary search over an internal page that returns the first key index whose comparison
        // with the search key falls below limit, which is also the child pointer to follow. For
        // keys [b, bc, c] and search key b, the comparisons are 0, -1 and -2, so limit 0 gives 1,
        // limit 1 gives 0 and limit -1 gives 2.
        int nkeys = ConcurrentBTreeIndex.getNumKeys (data);
        int low = 0;
        int high = nkeys;
        // find slot that key belongs to
        while (high > low)
            {
            int mid = (high + low) / 2;
            int offset = getKeyOffset (data, mid);
            // Internal keys have no length prefix: key mid ends where the 7-byte pointer to child
            // mid+1 begins, 7 bytes before slot mid+1.
            int end = getKeyOffset (data, mid + 1) - 7;
            int cmp = compareSearchKey (key, data, offset, end - offset);
            if (cmp >= limit)
                {
                low = mid + 1;
                }
            else
                {
                high = mid;
                }
            }
        return low;
        }
     
    private static int findKeyPosition (byte[] data, byte[] key)
        {
        return searchKeyIndex (data, key, 0);
        }
    
    private static long getChildPage (byte[] data, int n)
        {
        // Child n's pointer occupies the 7 bytes just before key n, or before the free space when
        // n equals nkeys; child 0 therefore sits at the keys start.
        int offset = getKeyOffset (data, n) - 7;
        return Page.readLong48 (data, offset);
        }
    
    private static long findChildPage (byte[] data, byte[] searchKey, int limit)
        {
        int keynum = searchKeyIndex (data, searchKey, limit);
        return getChildPage (data, keynum);
        }

    private static long findChild (byte[] data, byte[] searchKey)
        {
        return findChildPage (data, searchKey, 0);
        }
        
    private static byte[] getKeyBytes (byte[] data, int n)
        {
        // Leaf keys begin with a 2-byte length; only the key bytes are returned, without any
        // value.
        int offset = getKeyOffset (data, n);
        int len = Page.readUnsignedShort (data, offset);
        byte[] key = new byte[len];
        System.arraycopy (data, offset + 2, key, 0, len);
        return key;
        }

    private static byte[] getValueBytes (byte[] data, int offset)
        {
        // offset points at the value's flag byte; the value proper is the following valuesize-1
        // bytes.
        int len = getValueSize (data) - 1;
        byte[] value = new byte[len];
        System.arraycopy (data, offset + 1, value, 0, len);
        return value;
        }

    private static void writeKey (byte[] key, byte[] dest, int offset, int valuesize)
        {
        // searchKey is the key bytes followed by one full value (flag plus value), so the stored
        // length excludes the value part while the copy writes the key and its first value in one
        // piece.
        int keylen = key.length - valuesize;
        Page.writeShort (dest, offset, keylen);
        System.arraycopy (key, 0, dest, offset + 2, key.length);
        }
    
    /**
     * Sets dest slot i, for each i from 'from' through 'to', to src slot i+shift plus movelen.
     * With shift it renumbers slots for keys moved to another page, and with movelen it rebases
     * offsets after bytes were inserted, moved or removed.
     */
    private static void shiftKeyOffsets (byte[] src, int from, int to, byte[] dest, int shift, int movelen)
        {
        for (int i = from; i <= to; ++i)
            setKeyOffset (dest, i, getKeyOffset (src, i + shift) + movelen);
        }

    private static int insertKeyInPage (byte[] data, byte[] searchKey)
        {
        // Returns 2 when the exact key and value already exist live, 1 after reviving a deleted
        // copy or inserting, and 0 when the page lacks room; only 0 makes the caller split. The
        // search key is the key bytes, one flag byte and valuesize-1 value bytes, and each key's
        // values stay sorted by their unsigned value bytes.
        int valuesize = getValueSize (data);
        int nkeys = getNumKeys (data);
        // Free space lies between the end of used data (the value in slot nkeys) and the start of
        // the slot table.
        int freeend = data.length - 2 * (nkeys + 1);
        int freespace = Page.readUnsignedShort (data, freeend);
        int low = 0;
        int high = nkeys - 1;
        while (high >= low) 
            {
            int mid = (high + low) / 2;
            int offset = getKeyOffset (data, mid);
            int keylen = Page.readUnsignedShort (data, offset);
            int cmp1 = compareKeysAt (searchKey, 0, searchKey.length - valuesize, data, offset + 2, keylen);
            if (cmp1 == 0)
                {
                // range found, search value range
                int nodeoffset = offset + 2 + keylen;
                int end = getKeyOffset (data, mid + 1);
                int lo = 0;
                // Index of this key's last value; values are fixed-size records between the key
                // bytes and the next key's slot.
                int hi = (end - nodeoffset) / valuesize - 1;
                do
                    {
                    int probe = (hi + lo) / 2;
                    int valueOffset = nodeoffset + valuesize * probe;
                    int cmpValue = compareKeysAt (searchKey, searchKey.length - (valuesize - 1), valuesize - 1,
                        data, valueOffset + 1, valuesize - 1);
                    if (cmpValue == 0)
                        {
                        // found a matching keyvalue in the page, check if it is undeleted
                        if (data[valueOffset] == 0)
                            return 2; // key already exists
                        // A deleted copy is revived in place and needs no space.
                        data[valueOffset] = 0;
                        return 1;
                        }
                    else if (cmpValue > 0)
                        {
                        lo = probe + 1;
                        }
                    else
                        {
                        hi = probe - 1;
                        }
                    if (hi < lo)
                        {
                        // nodes shift
                        if (freeend - freespace < valuesize)
                            return 0; // not enough space
                        // Adding a value needs only valuesize bytes, since no slot is created. The
                        // values from lo onward and all later keys shift right by one value, up to
                        // the old end of used data.
                        nodeoffset += valuesize * lo;
                        System.arraycopy (data, nodeoffset, data, nodeoffset + valuesize, freespace - nodeoffset);
                        // The copied bytes include the search key's own flag byte. Then slots
                        // mid+1 through nkeys, including the end-of-data slot, grow by one value,
                        // while slots up to mid stay unchanged.
                        System.arraycopy (searchKey, searchKey.length - valuesize, data, nodeoffset, valuesize);
                        // increase offsets after mid
                        shiftKeyOffsets (data, mid + 1, nkeys, data, 0, valuesize);
                        return 1;
                        }
                    }
                while (true);
                }
            else if (cmp1 > 0)
                {
                low = mid + 1;
                }
            else
                {
                high = mid - 1;
                }
            }
        // insert new key
        if (searchKey.length + 2 + 2 > freeend - freespace)
            return 0; // not enough space
        
        int start = getKeyOffset (data, low);
        // A new key costs its bytes plus its 2-byte length, and the check above also reserves 2
        // bytes for one more slot: a 5-byte key with value size 9 is a 14-byte search key, needing
        // 18 free bytes and moving later data by 16.
        int movelen = searchKey.length + 2;
        System.arraycopy (data, start, data, start + movelen, freespace - start);
        
        // The key goes where key low used to start. The loop after it moves slots low through
        // nkeys up by one position while adding movelen, so slot low keeps start and slot nkeys+1
        // becomes the new end of used data.
        ConcurrentBTreeIndex.writeKey (searchKey, data, start, valuesize);
        // increase offsets after low
        for (int i = nkeys + 1; i > low; i--)
            Page.writeShort (data, data.length - 2 * (i + 1), Page.readUnsignedShort (data, data.length - 2 * i) + movelen);
        ConcurrentBTreeIndex.setNumKeys (data, nkeys + 1);
        return 1;
        }
    
    private static boolean isReclaimable (DbSession session, byte[] data)
        {
        // Deleted values can be physically removed only once the leaf's latest deletion LSN is
        // older than the oldest LSN the kernel reports; until then they stay flagged.
        if (!isDeleted (data))
            return false;
        
        long deletionLsn = getDeletionLsn (data);
        assert deletionLsn != 0;
        return deletionLsn < session.getKernel ().getOldestLsn ();
        }
    
    private static boolean isEmptyPage (byte[] data)
        {
        // leaf page with no keys, but with either back or forw value, so not a root page
        return 0 == getNumKeys (data) && (0 != getForwPage (data) || 0 !=  getBackPage (data));
        }
    
    public static void freeIfEmpty (DbSession session, byte[] data, long pageid)
        {
        // Leaf key counts fall only in purgeDeletedEntries and in prepareSplit, which always keeps
        // at least one key, so empty leaves here come from purging. Nothing on the page changes in
        // this method.
        if (isEmptyPage (data) || isReclaimable (session, data))
            freePage (session, pageid);
        }
        
    private static void freePage (DbSession session, long pageid)
        {
        // schedule for delayed cleanup
        assert session.getKernel ().getResourceRegistry ().isSharedHeld (pageid);
        // Only queues the page id with IndexCleaner; neither the page nor the tree is changed
        // here.
        IndexCleaner.schedulePage (session, pageid);
        }

    private static boolean purgeDeletedEntries (byte[] data)
        {
        // Compacts a leaf in place, keeping live values and dropping any key left without one, and
        // reports whether any deleted value was seen. Data only moves left, and slot newnkeys is
        // written only after slot i+1 has been read, so no unread bytes or slots are overwritten.
        int valuesize = getValueSize (data);
        boolean found = false;
        int nkeys = getNumKeys (data);
        int newnkeys = 0;
        // Slot 0 never changes: the first kept key, if any, lands at 66.
        int start = 66; // first key
        int newstart = 66; // first key
        for (int i = 0; i < nkeys; ++i)
            {
            // whether the key itself has been copied for this key's values
            boolean keycopied = false;
            int end = getKeyOffset (data, i + 1);
            // keylen here includes the 2-byte length prefix.
            int keylen = 2 + Page.readUnsignedShort (data, start);
            for (int offset = start + keylen; offset < end; offset += valuesize)
                {
                if (data[offset] == 0)
                    {
                    // The key is copied only when its first live value is met, so a key whose
                    // values are all deleted disappears entirely.
                    if (!keycopied)
                        {
                        if (newstart != start)
                            System.arraycopy (data, start, data, newstart, keylen);
                        newstart += keylen;
                        keycopied = true;
                        }
                    if (newstart != offset)
                        System.arraycopy (data, offset, data, newstart, valuesize);
                    newstart += valuesize;
                    }
                else
                    {
                    found = true;
                    }
                }
            if (keycopied)
                {
                newnkeys ++;
                // Slot newnkeys marks where the kept key ends, which is the start of the next kept
                // key or of the free space.
                setKeyOffset (data, newnkeys, newstart);
                }
            start = end;
            }
        // Clearing the flag and LSN makes the leaf non-reclaimable until its next deletion.
        setNumKeys (data, newnkeys);
        setDeleted (data, false);
        setDeletionLsn (data, 0);
        return found;
        }

    private boolean purgeIfReclaimable (byte[] data)
        {
        if (!isReclaimable (session, data))
            return false;
        
        return purgeDeletedEntries (data);
        }

    private void cleanPage (PageBuffer pageImpl)
        {
        // Runs on an exclusively latched leaf before an insert or deletion and from
        // purgeIndexPage, so old deletions free space before the space check. Only an actual
        // removal is logged, as a LeafPurgeRecord that redoPurge replays.
        byte[] data = pageImpl.getDataForUpdate ();
        boolean found = purgeIfReclaimable (data);
        if (found)
            {
            long lsn = LeafPurgeRecord.log (session, pageImpl.getPageId (), rootPage);
            pageImpl.restampLsn (lsn);
            }
        }

    // replays the purge of deleted entries on a leaf page
    public void redoPurge (long pageid, long lsn)
        {
        // Most redo methods here follow this pattern: latch the page exclusively and compare the
        // record's LSN with the page's data LSN. Only when the record is newer and that data LSN
        // is nonzero is the page fetched at the record's LSN, the change reapplied, and the page
        // restamped; otherwise the page is left alone.
        latchShared (pageid);
        PageBuffer pageImpl = getPage (pageid);
        long pageLSN = pageImpl.getDataLsn ();
        if (lsn > pageLSN && pageLSN != 0)
            {
            pageImpl = getPageAtLsn (pageid, lsn);
            byte[] data = pageImpl.getDataForUpdate ();
            boolean result = purgeDeletedEntries (data);
            // The logged purge removed something, so replaying it on the pre-record image must
            // remove something too.
            assert result;
            pageImpl.restampLsn (lsn);
            }
        unlatch (pageid);
        }
    
    /**
     * Insert a key into a leaf page that the caller has latched.
     *
     * @param pageid The id of the leaf page.
     * @param searchKey The searchKey to be inserted.
     * @return False if the page has no room for the key, true otherwise.
     */
    private boolean insertIntoLeaf (long pageid, byte[] searchKey)
        {
        // The caller's exclusive leaf latch is released by this method on every path.
        PageBuffer pageImpl = getPageForWrite (pageid);
        // Purging first lets space held by old deleted values absorb the insert before a split is
        // considered.
        cleanPage (pageImpl);
        
        byte[] data = pageImpl.getDataForUpdate ();
        int result = insertKeyInPage (data, searchKey);
        // Result 2 (value already live) changes nothing, so it is neither logged nor treated as a
        // lack of room.
        if (result == 1)
            {
            long prevPageLSN = getPrevLsn (data);
            // The leaf's previous record LSN goes into the new record and is then replaced by that
            // record's LSN.
            long lsn = BTreeInsertLogRecord.logInsert (session, pageid, rootPage, searchKey, prevPageLSN);
            setPrevLsn (data, lsn);
            pageImpl.restampLsn (lsn);
            }
        unlatch (pageid);
        return result != 0;
        }

    /**
     * Find a slot for insertion and insert the key.
     *
     * @param searchKey The key to be inserted.
     * @return False if the leaf page has no room for the key, true otherwise.
     */
    private boolean insertIntoTree (byte[] searchKey)
        {
        // latch root and read
        latch (rootPage);
        // Latch coupling: each child is latched before its parent is released, so a split, which
        // needs the parent exclusively, cannot run between reading a pointer and reaching its
        // child. The root must be at least level 1, which createIndex ensures.
        long parent = rootPage;
        while (true)
            {
            byte[] data = getPageData (parent);
            int level =  getLevel (data);
            // find child to recurse into
            long child = findChild (data, searchKey);
            // At level 1 the child is a leaf, latched exclusively because it will be written.
            if (level == 1)
                {
                // if we reached the final level, insert the key
                latchShared (child);
                unlatch (parent);
                return insertIntoLeaf (child, searchKey);
                }
            latch (child);
            unlatch (parent);
            parent = child;
            }
        }

    private long allocatePage ()
        {
        // New pages come from the segment of the file that holds the root.
        Segment segment = session.getKernel ().getFileForPage (rootPage).getSegment ();
        return allocatePageFromSegment (segment, session);
        }
    
    private static long allocatePageFromSegment (Segment segment, DbSession session)
        {
        // A one-page extent is allocated, and its first page is the page id returned.
        Segment.Extent extent = segment.allocateExtent (session, 1, 1);
        assert extent.getNumPages () == 1;
        long pageid = extent.getFirstPage ();
        return pageid;
        }
    
    private static void makeRootInternal (byte[] data, long newpageid)
        {
        // Turns the root into an internal page one level higher, with no keys and a single child
        // pointer; its old content must already have been copied elsewhere. Promoting a leaf that
        // has the id-counter option zeroes bytes 34-41, which held leaf header fields, so the
        // counter starts at 0, while higher roots keep their counter.
        int oldLevel = getLevel (data);
        setLevel (data, oldLevel + 1); // new root one level higher
        setNumKeys (data, 0);
        if (oldLevel == 0 && hasIdCounter (data))
            Page.writeLong (data, 34, 0);
        int start = getKeysStart (data);
        Page.writeLong48 (data, start, newpageid); // first child
        // Slot 0 points past the 7-byte pointer and, with no keys, also marks the end of used
        // data.
        setKeyOffset (data, 0, start + 7);
        }

    /**
     * Split the root page by moving its contents to a new child page.
     * Assumes that root is latched.
     */
    private void splitRoot ()
        {
        // Root splits keep the root id: the whole root body, from offset 27 through the slot table
        // at the page end, is copied into a new page that becomes the only child. For example, a
        // full leaf root becomes a level-1 root over a new type-12 leaf holding all its keys, and
        // splitChild divides that leaf on the next round.
        long prevLSN = session.getLastLsn ();
        long newpageid = allocatePage ();
        PageBuffer rootImpl = getPageForWrite (rootPage);
        byte[] rootdata = rootImpl.getDataForUpdate (); 
        
        PageBuffer newImpl = getNewPage (newpageid);
        byte[] newdata = newImpl.getDataForUpdate (); 
        Page.writeOwnerId (newdata, rootPage);
        // Type 12 marks a leaf copy and 11 an internal one; the root keeps the type 10 it got at
        // creation.
        Page.writePageType (newdata, getLevel (rootdata) == 0 ? 12 : 11);
        // copy the page body from offset 27
        System.arraycopy (rootdata, 27, newdata, 27, newdata.length - 27);
        
        makeRootInternal (rootdata, newpageid);
        
        // One record carries the new page image, and both pages take its LSN, so redoNewPage can
        // decide per page whether to reapply.
        long lsn = PageCreateLogRecord.encodePageCreate (session, newpageid, rootPage, newdata, prevLSN);
        rootImpl.restampLsn (lsn);
        newImpl.restampLsn (lsn);

        unlatch (rootPage);
        unlatch (newpageid);
        }


    /**
     * Implements root split part of log redo.
     *
     * @param newpageid The id of the new page.
     * @param newpagecontents New page image.
     * @param lsn LSN of the log record.
     */
    public void redoNewPage (long newpageid, byte[] newpagecontents, long lsn)
        {
        // create new page
        PageBuffer newImpl = getPageForWriteAtLsn (newpageid, lsn);
        // The new page is rebuilt from the logged image without an LSN check, placing the image
        // from offset 19 onward.
        byte[] newdata = newImpl.getDataForUpdate ();
        System.arraycopy (newpagecontents, 0, newdata, 19, newpagecontents.length);
        newImpl.restampLsn (lsn);
        unlatch (newpageid);
        
        // update old root
        latchShared (rootPage);
        PageBuffer rootImpl = getPage (rootPage);
        long pageLSN = rootImpl.getDataLsn ();
        // The root, by contrast, is converted only if it has not already seen this record.
        if (lsn > pageLSN && pageLSN != 0)
            {
            rootImpl = getPageAtLsn (rootPage, lsn);
            byte[] rootdata = rootImpl.getDataForUpdate ();
            makeRootInternal (rootdata, newpageid);
            rootImpl.restampLsn (lsn);
            }
        unlatch (rootPage);
        }

    /**
     * Puts a new key and a pointer to a new child to the parent page.
     * Used when the child page is split.
     *
     * @param parentData Data array of the parent page.
     * @param parentkeynum Parent key number of the child page.
     * @param newchild Page id of the new child that has been created.
     * @param splitKey The key to be inserted into the parent.
     */
    private void insertSplitKey (byte[] parentData, int parentkeynum, long newchild, byte[] splitKey)
        {
        // Inserts splitKey and then a 7-byte pointer to newchild at the start of key parentkeynum,
        // so splitKey becomes key parentkeynum and newchild becomes child parentkeynum+1, right of
        // the old child. For keys [10, 30] with children p0 p1 p2, splitting p1 at 20 gives keys
        // [10, 20, 30] with children p0 p1 new p2.
        int parentnkeys = getNumKeys (parentData);
        setNumKeys (parentData, parentnkeys + 1);
        int start = getKeyOffset (parentData, parentkeynum);
        int movelen = splitKey.length + 7;
        int end = start + movelen;
        int freeend = parentData.length - 2 * (parentnkeys + 1);
        int freespace = Page.readUnsignedShort (parentData, freeend);
        int tocopy = freespace - start;
        // Requires room for the moved bytes plus one more slot; splitChild checks this before
        // changing anything.
        assert end + tocopy <= freeend - 2;

        System.arraycopy (parentData, start, parentData, end, tocopy);
        System.arraycopy (splitKey, 0, parentData, start, splitKey.length);
        Page.writeLong48 (parentData, start + splitKey.length, newchild); // pointer to the new child
        
        // Slots parentkeynum through parentnkeys move up one and shift by movelen, working from
        // the top down so that none is overwritten before it is read.
        for (int i = parentnkeys; i >= parentkeynum; i--)
            setKeyOffset (parentData, i + 1, getKeyOffset (parentData, i) + movelen);
        }

    /**
     * Finalizes the process of split by clearing the appropriate parts of the original.
     * Sets its new number of keys depending on page type, and points next to newchild.
     *
     * @param oldchildData originalData
     * @param newchild Page id of the new child.
     */
    private void prepareSplit (byte[] oldchildData, long newchild)
        {
        // Trims the old child after its upper part was copied to newchild, choosing the split
        // point by the same rules as splitChild. This lets redoInsertSplit call it on the
        // pre-split image and get the same cut, so the two methods must change together.
        int childlevel = getLevel (oldchildData);
        int childnkeys =  getNumKeys (oldchildData);

        if (childlevel == 0)
            {
            long nextchild = getForwPage (oldchildData);
            if (childnkeys == 1)
                {
                int keylen = Page.readUnsignedShort (oldchildData, 66);
                int nodestart = 68 + keylen;
                int nodeend = getKeyOffset (oldchildData, 1);
                int valuesize = getValueSize (oldchildData);
                int nodes = (nodeend - nodestart) / valuesize;
                // either split from the middle of the node, or from the last node if successor is absent
                int splitnode = nextchild == 0 ? nodes - 1 : nodes / 2;
                int splitnodestart = nodestart + splitnode * valuesize;
                // Moving slot 1 back to the split value drops that value and all values after it
                // from this page.
                setKeyOffset (oldchildData, 1, splitnodestart);
                }
            else
                {
                // Keys from splitkeynum on now live in newchild; slot splitkeynum becomes this
                // page's end of data.
                int splitkeynum = nextchild == 0 ? childnkeys - 1 : childnkeys / 2;
                setNumKeys (oldchildData, splitkeynum);
                }
            // The old leaf's forward link becomes newchild, which already links back to it and
            // forward to the old neighbour.
            setForwPage (oldchildData, newchild);
            }
        else
            {
            // Internal split: the middle key moved up to the parent and is dropped here, and child
            // pointer splitkeynum stays as this page's last pointer.
            int splitkeynum = childnkeys / 2;
            setNumKeys (oldchildData, splitkeynum);
            }
        }

    /**
     * Compute the contents of the split and splits the page.
     *
     * @param parent The id of the page where the insertion has to take place.
     * @param searchKey The key to be inserted.
     */
    private int splitChild (long parent, byte[] searchKey)
        {
        // The caller holds the parent exclusively. Returns 1 when the parent cannot take the split
        // key, so the parent must be split first, and -1 both after a completed split and when the
        // child holds too little to split. Every path releases the parent and child latches.
        byte[] parentData = getPageData (parent);
        // Uses the same routing as insertion (limit 0), so oldchild is the page the search key
        // would be inserted into.
        int parentkeynum = ConcurrentBTreeIndex.findKeyPosition (parentData, searchKey);
        long oldchild = ConcurrentBTreeIndex.getChildPage (parentData, parentkeynum);
        // The child is latched exclusively while the parent is still held; the right neighbour, if
        // needed, is taken after it, left to right.
        latchShared (oldchild);

        byte[] oldchildData = getPageData (oldchild);
        int childlevel = getLevel (oldchildData);
        int childnkeys = getNumKeys (oldchildData);
        byte[] splitKey;
        byte[] newchildData;
        long nextchild = 0;
        int splitkeynum = 0;
        int splitnodestart = 0;
        if (childlevel == 0)
            {
            nextchild = getForwPage (oldchildData);
            // A leaf holding a single key can only be split inside that key's value list; this is
            // how one key's values come to span several leaves.
            if (childnkeys == 1)
                {
                int keylen = Page.readUnsignedShort (oldchildData, 66);
                int nodestart = 68 + keylen;
                int nodeend = getKeyOffset (oldchildData, 1);
                int valuesize = getValueSize (oldchildData);
                int nodes = (nodeend - nodestart) / valuesize;
                if (nodes <= 1)
                    {
                    unlatch (parent);
                    unlatch (oldchild);
                    return -1; // not enough stuff in the single key node
                    }
                // either split from the middle of the node, or from the last node if successor is absent
                int splitnode = nextchild == 0 ? nodes - 1 : nodes / 2;
                splitnodestart = nodestart + splitnode * valuesize;
                // the split key is the key plus the shortest value prefix that differs from the previous value
                int prevnodestart = splitnodestart - valuesize;
                // diff counts from the flag byte, so it ends as the number of value bytes up to
                // and including the first byte that differs. Values 0A0B0C and 0A0D0E give diff 2
                // and the split key key, 0, 0A, 0D.
                int diff = 0;
                do
                    diff ++;
                while (oldchildData[prevnodestart + diff] == oldchildData[splitnodestart + diff]);
    
                // The byte after the key stays 0, sitting where a search key has its flag byte, so
                // searches made of key, flag 0 and value compare against the value prefix.
                splitKey = new byte[keylen + 1 + diff];
                System.arraycopy (oldchildData, 68, splitKey, 0, keylen);
                System.arraycopy (oldchildData, splitnodestart + 1, splitKey, keylen + 1, diff);
                }
            else
                {
                // sides must contain at least one key
                splitkeynum = nextchild == 0 ? childnkeys - 1 : childnkeys / 2;
                // The split key is the shortest prefix of key splitkeynum that differs from key
                // splitkeynum-1, reaching one byte past the earlier key when that key is a prefix:
                // "abc" then "abd" gives "abd", and "ab" then "abc" gives "abc".
                int splitlen = 0;
                int key1 = ConcurrentBTreeIndex.getKeyOffset (oldchildData, splitkeynum - 1);
                int len1 = Page.readUnsignedShort (oldchildData, key1);
                key1 += 2;
                int key2 = ConcurrentBTreeIndex.getKeyOffset (oldchildData, splitkeynum) + 2;
    
                while (oldchildData[key1 + splitlen] == oldchildData[key2 + splitlen] && ++splitlen != len1)
                    ;
                splitlen ++;
                
                splitKey = new byte[splitlen];
                System.arraycopy (oldchildData, key2, splitKey, 0, splitlen);
                }
            }
        else
            {
            // With fewer than two keys there is no middle key to move up, so nothing is split at
            // this level.
            if (childnkeys <= 1)
                {
                unlatch (parent);
                unlatch (oldchild);
                return -1;
                }
            splitkeynum = childnkeys / 2; // split from the center
            int start = getKeyOffset (oldchildData, splitkeynum);
            int end = getKeyOffset (oldchildData, splitkeynum + 1) - 7;
            int len1 = end - start;
            splitKey = new byte[len1];
            System.arraycopy (oldchildData, start, splitKey, 0, len1);
            }
        // The parent needs room for the key, its 7-byte pointer and a 2-byte slot, plus one byte;
        // nothing has been changed when this check fails.
        int parentnkeys = getNumKeys (parentData);
        int freeend = parentData.length - 2 * (parentnkeys + 1);
        int freespace = Page.readUnsignedShort (parentData, freeend);
        if (splitKey.length + 8 + 2 > freeend - freespace)
            {
            // the key does not fit in the parent
            unlatch (parent);
            unlatch (oldchild);
            return 1;
            }
        
        // From here on the split cannot fail: the parent, old child, new child and right neighbour
        // are all changed under one log record.
        long prevLSN = session.getLastLsn ();
        long newchild = allocatePage ();
        PageBuffer parentImpl = getPageForWrite (parent);
        parentData = parentImpl.getDataForUpdate ();
        // The parent is updated first, while the old child's content is still intact for copying.
        insertSplitKey (parentData, parentkeynum, newchild, splitKey);
        
        PageBuffer oldchildImpl = getPageForWrite (oldchild);
        oldchildData = oldchildImpl.getDataForUpdate ();
        
        PageBuffer newchildImpl = getNewPage (newchild);
        newchildData = newchildImpl.getDataForUpdate (); 
        Page.writeOwnerId (newchildData, rootPage);
        
        PageBuffer nextchildImpl = null;
        if (childlevel == 0)
            {
            // Copies leaf header bytes 19-65, so the new leaf inherits the level, key count,
            // options, value size, deletion fields, previous LSN and the old forward link.
            System.arraycopy (oldchildData, 19, newchildData, 19, 47);
            if (childnkeys == 1)
                {
                int nodeend = getKeyOffset (oldchildData, 1);
                int keylen = Page.readUnsignedShort (oldchildData, 66);
                // The new leaf holds the same single key and the values from the split point to
                // the end.
                System.arraycopy (oldchildData, 66, newchildData, 66, 2 + keylen);
                int nodestart = 68 + keylen;
                int tocopy = nodeend - splitnodestart;
                System.arraycopy (oldchildData, splitnodestart, newchildData, nodestart, tocopy);
                setKeyOffset (newchildData, 0, 66);
                setKeyOffset (newchildData, 1, nodestart + tocopy);
                }
            else
                {
                // Keys splitkeynum through childnkeys-1 move to offset 66; their slots, plus the
                // end-of-data slot, are renumbered from 0 and rebased by 66 - from.
                setNumKeys (newchildData, childnkeys - splitkeynum);
                int from = getKeyOffset (oldchildData, splitkeynum);
                int to = getKeyOffset (oldchildData, childnkeys);
                System.arraycopy (oldchildData, from, newchildData, 66, to - from);
                int diff = 66 - from;
                shiftKeyOffsets (oldchildData, 0, childnkeys - splitkeynum, newchildData, splitkeynum, diff);
                }
            // The new leaf sits to the right of the old one.
            setBackPage (newchildData, oldchild);

            if (nextchild != 0)
                {
                // The old right neighbour is latched as well, left to right, and its back link is
                // redirected to newchild.
                latchShared (nextchild);
                nextchildImpl = getPageForWrite (nextchild);
                byte[] nextchildData = nextchildImpl.getDataForUpdate ();
                setBackPage (nextchildData, newchild);
                }
            }
        else
                   {
            // insert to the new node
            int start = getKeysStart (oldchildData);
            // The internal header up to the keys start is copied, including any id-counter bytes.
            System.arraycopy (oldchildData, 19, newchildData, 19, start - 19);
            // The new page receives the keys right of the middle key, and its first pointer is the
            // old pointer splitkeynum+1.
            setNumKeys (newchildData, childnkeys - splitkeynum - 1);
            // split key is removed from the node
            int from = getKeyOffset (oldchildData, splitkeynum + 1) - 7; // include the pointer
            int to = getKeyOffset (oldchildData, childnkeys);
            System.arraycopy (oldchildData, from, newchildData, start, to - from);
            int diff = start - from;
            shiftKeyOffsets (oldchildData, 0, childnkeys - splitkeynum - 1, newchildData, splitkeynum + 1, diff);
            }
        // The old child is trimmed only after all copying from it is done.
        prepareSplit (oldchildData, newchild);
        // Every touched page is stamped with the single split record's LSN.
        long lsn = IndexSplitRecord.logPageSplit (session, rootPage, parent, oldchild, newchild, nextchild, parentkeynum, splitKey, newchildData, prevLSN);
        parentImpl.restampLsn (lsn);
        oldchildImpl.restampLsn (lsn);
        newchildImpl.restampLsn (lsn);
        if (nextchildImpl != null)
            nextchildImpl.restampLsn (lsn);
        unlatch (parent);
        unlatch (oldchild);
        unlatch (newchild);
        if (nextchild != 0)
            unlatch (nextchild);
        return -1;
        }
        
    /**
     * Find out if root is capable of holding the new key and split the root
     * if not.  Otherwise split one of the required child nodes.
     *
     * @param searchKey The key to be inserted.
     * @param level The level of the page to be split.
     * @return The number of levels to move up for the next split, or -1 when done.
     */
    private int splitRootOrChild (byte[] searchKey, int level)
        {
        // latch root and read
        latch (rootPage);
        // level is the level of the page to split. Returns 0 after a root split (same level again,
        // now as the root's child) or passes on splitChild's 1 (go up one level) or -1 (go down
        // one level); writeHeader adds the result to level until it drops below 0.
        long parent = rootPage;
        byte[] data = getPageData (parent);
        int parentlevel = getLevel (data);
        assert parentlevel >= level;
        // The page to split is the root itself.
        if (parentlevel == level)
            {
            // unchanged root
            if (tryLatchExclusive (parent))
                {
                splitRoot ();
                return 0;
                }
            else
                {
                // The upgrade failed: the root is relatched exclusively and its level rechecked,
                // because another session may have split it while it was unlatched.
                unlatch (parent);
                latchShared (parent);
                data = getPageData (parent);
                parentlevel = getLevel (data);
                if (parentlevel == level)
                    {// root level unchanged while it was unlatched
                    splitRoot ();
                    return 0;
                    }
                else
                    {
                    // root level changed meanwhile
                    downgradeLatch (parent);
                    }
                }
            }

        // The root is the parent of the page to split, again upgraded or relatched and rechecked
        // before splitChild.
        if (parentlevel == level + 1)
            {
            // one level down
            if (tryLatchExclusive (parent))
                {
                return splitChild (parent, searchKey);
                }
            else
                {
                unlatch (parent);
                latchShared (parent);
                data = getPageData (parent);
                parentlevel = getLevel (data);
                if (parentlevel == level + 1)
                    {// root level unchanged while it was unlatched
                    return splitChild (parent, searchKey);
                    }
                else
                    {
                    // root level changed meanwhile
                    downgradeLatch (parent);
                    }
                }
            }
        
        // we've got two levels below root, descend until we find the page of interest
        long child;
        // In deeper trees, shared latch coupling continues to the page two levels above the
        // target; its child, the target's parent, is latched exclusively and passed to splitChild.
        do
            {
            child = findChild (data, searchKey);
            if (parentlevel == level + 2)
                {
                // if we reached the final level, split the child
                latchShared (child);
                unlatch (parent);
                return splitChild (child, searchKey);
                }
            latch (child);
            unlatch (parent);
            parent = child;
            parentlevel --;
            data = getPageData (child);
            assert getLevel (data) == parentlevel;
            }
        while (true);
        }

    /**
     * Implements splitChild part of log redo.
     *
     * @param parent The id of the parent page.
     * @param oldchild The id of the original child page.
     * @param newchild The id of the new child page.
     * @param nextchild The id of the next child page (may be 0).
     * @param parentkeynum The position on the parent page to put the new key.
     * @param splitKey The split key.
     * @param newchildContent The content of the new child page.
     * @param lsn The LSN of the splitChild log record.
     */
    public void redoInsertSplit (long parent, long oldchild, long newchild, long nextchild, int parentkeynum, byte[] splitKey, byte[] newchildContent, long lsn)
        {
        // create new page
        PageBuffer newchildImpl = getPageForWriteAtLsn (newchild, lsn);
        // The new child is rebuilt from its logged image without an LSN check.
        byte[] newchildData = newchildImpl.getDataForUpdate ();
        System.arraycopy (newchildContent, 0, newchildData, 19, newchildContent.length);
        newchildImpl.restampLsn (lsn);
        unlatch (newchild);

        // update parent
        latchShared (parent);
        PageBuffer parentImpl = getPage (parent);
        long parentLSN = parentImpl.getDataLsn ();
        // Parent redo repeats insertSplitKey at the logged position.
        if (lsn > parentLSN && parentLSN != 0)
            {
            parentImpl = getPageAtLsn (parent, lsn);
            byte[] newParentData = parentImpl.getDataForUpdate ();
            insertSplitKey (newParentData, parentkeynum, newchild, splitKey);
            parentImpl.restampLsn (lsn);
            }
        
        // update oldchild
        latchShared (oldchild);
        PageBuffer oldchildImpl = getPage (oldchild);
        long oldchildLSN = oldchildImpl.getDataLsn ();
        // The old child is trimmed by prepareSplit, which derives the split point again from the
        // pre-split image.
        if (lsn > oldchildLSN && oldchildLSN != 0)
            {
            oldchildImpl = getPageAtLsn (oldchild, lsn);
            byte[] oldchildData = oldchildImpl.getDataForUpdate ();
            prepareSplit (oldchildData, newchild);
            oldchildImpl.restampLsn (lsn);
            }
        
        // The right neighbour's back link is redone only when the split had a neighbour.
        if (nextchild != 0)
            {
            latchShared (nextchild);
            // update nextchild
            PageBuffer nextchildImpl = getPage (nextchild);
            long nextchildLSN = nextchildImpl.getDataLsn ();
            if (lsn > nextchildLSN && nextchildLSN != 0)
                {
                nextchildImpl = getPageAtLsn (nextchild, lsn);
                setBackPage (nextchildImpl.getDataForUpdate (), newchild);
                nextchildImpl.restampLsn (lsn);
                }
            unlatch (nextchild);
            }
        unlatch (parent);
        unlatch (oldchild);
        }

    /**
     * Inserts a key into the index, splitting pages if required.
     *
     * @param searchKey The key to be inserted.
     */
    @Override
    public void writeHeader (byte[] searchKey)
       {
       // Insert loop: try the leaf, and when it lacks room split from level 0 upward as needed,
       // then retry from the root. With a full leaf and a full parent, level 0 returns 1, the
       // level-1 split returns -1, the level-0 split returns -1, and level -1 ends the inner loop.
       session.checkOpen ();

       while (!insertIntoTree (searchKey))
           {
           int level = 0;
           do 
               level += splitRootOrChild (searchKey, level);
           while  (level >= 0);
           }
       // Wakes sessions parked on this root in allocatePages, since a new value may now be
       // lockable.
       clearWaiters ();
       }

    public void logInsert (long pageid, byte[] searchKey, long prevLSN)
        {
        // Marks searchKey's value deleted directly on leaf pageid (insertKey with undo false) and
        // logs an IndexDeleteLogRecord chained to prevLSN; the leaf's deletion and previous LSNs
        // both take the new LSN.
        latchShared (pageid);
        PageBuffer pageImpl = getPageForWrite (pageid);
        byte[] data = pageImpl.getDataForUpdate ();
        boolean result = insertKey (data, searchKey, false, this);
        if (result)
            {
            long prevPageLSN = getPrevLsn (data);
            long lsn = IndexDeleteLogRecord.logInsert (session, pageid, rootPage, searchKey, prevLSN, prevPageLSN);
            setDeletionLsn (data, lsn);
            setPrevLsn (data, lsn);
            pageImpl.restampLsn (lsn);
            } 
        unlatch (pageid);
        // False covers both a value no longer on this page, for example moved by a split, and one
        // already deleted; the root search then handles it, and removeFromLeaf logs nothing if the
        // value was already deleted.
        if (!result)
            {
            // not found on this page, search the tree from the root
            removeKey (searchKey, false, prevLSN);
            }
        }

    public void redoInsert (long pageid, byte[] searchKey, long lsn)
        {
        latchShared (pageid);
        PageBuffer pageImpl = getPage (pageid);
        long pageLSN = pageImpl.getDataLsn ();
        // Redo of an insert record. No purge is done here, because a purge made before the
        // original insert was logged as its own LeafPurgeRecord with an earlier LSN and is
        // replayed by redoPurge.
        if (lsn > pageLSN && pageLSN != 0)
            {
            pageImpl = getPageAtLsn (pageid, lsn);
            byte[] data = pageImpl.getDataForUpdate ();
            int result = insertKeyInPage (data, searchKey);
            assert result == 1;
            // operation always succeeds
            setPrevLsn (data, lsn);
            pageImpl.restampLsn (lsn);
            }
        unlatch (pageid);
        }

    public void redoRemove (long pageid, byte[] searchKey, long lsn)
        {
        latchShared (pageid);
        PageBuffer pageImpl = getPage (pageid);
        long pageLSN = pageImpl.getDataLsn ();
        if (lsn > pageLSN && pageLSN != 0)
            {
            pageImpl = getPageAtLsn (pageid, lsn);
            byte[] data = pageImpl.getDataForUpdate ();
            // Flags the value deleted, sets the leaf's deleted flag, and moves both of its LSN
            // fields to this record, the same as redoDelete.
            boolean result = insertKey (data, searchKey, false, null);
            assert result;
            setDeletionLsn (data, lsn);
            setPrevLsn (data, lsn);
            pageImpl.restampLsn (lsn);
            }
        unlatch (pageid);
        }
    
    
    public static boolean insertKey (byte[] data, byte[] searchKey, boolean undo, ConcurrentBTreeIndex notifier)
        {
        // Flips the flag of an existing key/value pair without changing the layout: undo true sets
        // it live (0), false sets it deleted (1). Returns false when the pair is missing or
        // already in that state. Deleting marks the leaf as holding deletions even when the value
        // was already deleted. The key and value searches mirror insertKeyInPage.
        int valuesize = getValueSize (data);
        int nkeys = getNumKeys (data);

        int low = 0;
        int high = nkeys - 1;
        while (high >= low) 
            {
            int mid = (high + low) / 2;
            int offset = getKeyOffset (data, mid);
            int keylen = Page.readUnsignedShort (data, offset);
            int cmp1 = compareKeysAt (searchKey, 0, searchKey.length - valuesize, data, offset + 2, keylen);
            if (cmp1 == 0)
                {
                // range found, search value range
                int nodeoffset = offset + 2 + keylen;
                int end = getKeyOffset (data, mid + 1);
                int lo = 0;
                int hi = (end - nodeoffset) / valuesize - 1;
                do
                    {
                    int probe = (hi + lo) / 2;
                    int valueOffset = nodeoffset + valuesize * probe;
                    int cmpValue = compareKeysAt (searchKey, searchKey.length - (valuesize - 1), valuesize - 1,
                        data, valueOffset + 1, valuesize - 1);
                    if (cmpValue == 0)
                        {
                        byte flag = undo ? (byte) 0 : (byte) 1;
                        if (!undo)
                            setDeleted (data, true);
                        if (data[valueOffset] == flag)
                            return false; // already in the requested state
                        data[valueOffset] = flag;
                        // A notifier is passed only on the normal deletion paths, removeFromLeaf
                        // and logInsert, so that the registry entries filed for this root, key and
                        // value are released.
                        if (notifier != null)
                            {
                            notifier.notifyWaiters (searchKey, valuesize);
                            }
                        return true;
                        }
                    else if (cmpValue > 0)
                        lo = probe + 1;
                    else
                        hi = probe - 1;
                    }
                while (hi >= lo);
                return false;
                }
            else if (cmp1 > 0)
                {
                low = mid + 1;
                }
            else
                {
                high = mid - 1;
                }
            }
        return false;
        }
    
    private void notifyWaiters (byte[] searchKey, int valuesize)
        {
        // Builds the registry key from the root, search key and value size and releases the
        // waiters filed under it; lockCurrentValue registers its waits in the same registry.
        SessionRegistry.Key key = SessionRegistry.newSearchKey (rootPage, searchKey, valuesize);
        getWaiterMap ().releaseLocks (key, session);
        }

    /**
     * The caller holds pageid exclusively, and it is released here. Reclaimable deleted values are
     * purged first. prevLSN 0 selects the BTreeDeleteRecord log record; otherwise IndexDeleteLogRecord
     * carries the given prevLSN. Only deletions set the page's deletion LSN.
     */
    private void removeFromLeaf (long pageid, byte[] searchKey, boolean undo, long prevLSN)
        {
        PageBuffer pageImpl = getPageForWrite (pageid);

        // Purging first means that a leaf holding only old deleted values can end up empty, which
        // the branch below detects.
        cleanPage (pageImpl);
        byte[] data = pageImpl.getDataForUpdate ();
        // either undo delete or mark delete
        boolean result = insertKey (data, searchKey, undo, undo ? null : this);
        if (result)
            {
            long prevPageLSN = getPrevLsn (data);
            long lsn;
            if (undo)
                {
                lsn = IndexInsertLogRecord.buildRecord (session, pageid, rootPage, searchKey, prevLSN, prevPageLSN);
                }
            else
                {
                if (prevLSN == 0)
                    {
                    lsn = BTreeDeleteRecord.logInsert (session, pageid, rootPage, searchKey, prevPageLSN);
                    }
                else
                    {
                    lsn = IndexDeleteLogRecord.logInsert (session, pageid, rootPage, searchKey, prevLSN, prevPageLSN);
                    }
                setDeletionLsn (data, lsn);
                }
            setPrevLsn (data, lsn);
            pageImpl.restampLsn (lsn);
            }
        else if (isEmptyPage (data))
            {
            // schedule the empty page for cleanup
            freePage (session, pageid);
            }
        // The caller's exclusive latch ends here; an empty leaf found without a change was handed
        // to freePage just before, while it was still latched.
        unlatch (pageid);
        }


    private void removeKey (byte[] searchKey, boolean undo, long prevLSN)
        {
        // latch root and read
        latch (rootPage);
        // The same latch-coupled descent as insertIntoTree, ending in removeFromLeaf; flag changes
        // need no space, so no split loop is involved.
        long parent = rootPage;
        while (true)
            {
            byte[] data = getPageData (parent);
            int level =  getLevel (data);
            // find child to recurse into
            long child = findChild (data, searchKey);
            if (level == 1)
                {
                // if we reached the final level, delete the key
                latchShared (child);
                unlatch (parent);
                removeFromLeaf (child, searchKey, undo, prevLSN);
                return;
                }
            latch (child);
            unlatch (parent);
            parent = child;
            }
        }

    /**
     * This method removes a key from the index.
     * @param searchKey the key to be removed.
     */
    @Override
    public void writeTrailer (byte[] searchKey)
        {
        session.checkOpen ();

        // prevLSN 0 makes removeFromLeaf log a BTreeDeleteRecord rather than an
        // IndexDeleteLogRecord.
        removeKey (searchKey, false, 0);
        }

    public void undoInsert (long pageid, byte[] searchKey, long prevLSN)
        {
        // Clears the deleted flag of the value on leaf pageid (insertKey with undo true) and logs
        // an IndexInsertLogRecord chained to prevLSN. If the page does not hold the value in
        // deleted state, removeKey searches from the root with undo set.
        latchShared (pageid);
        PageBuffer pageImpl = getPageForWrite (pageid);
        byte[] data = pageImpl.getDataForUpdate ();
        boolean result = insertKey (data, searchKey, true, null);
        if (result)
            {
            long prevPageLSN = getPrevLsn (data);
            long lsn = IndexInsertLogRecord.buildRecord (session, pageid, rootPage, searchKey, prevLSN, prevPageLSN);
            setPrevLsn (data, lsn);
            pageImpl.restampLsn (lsn);
            }
        unlatch (pageid);
        if (!result)
            removeKey (searchKey, true, prevLSN);
        
        // A value made live again may satisfy sessions parked in allocatePages.
        clearWaiters ();
        }
    
    public void redoDelete (long pageid, byte[] searchKey, long lsn)
        {
        // Reapplies a logged deletion; the deletion LSN is set so isReclaimable dates the leaf's
        // purge from this record.
        latchShared (pageid);
        PageBuffer pageImpl = getPage (pageid);
        long pageLSN = pageImpl.getDataLsn ();
        if (lsn > pageLSN && pageLSN != 0)
            {
            pageImpl = getPageAtLsn (pageid, lsn);
            byte[] data = pageImpl.getDataForUpdate ();
            boolean result = insertKey (data, searchKey, false, null);
            assert result;
            setDeletionLsn (data, lsn);
            setPrevLsn (data, lsn);
            pageImpl.restampLsn (lsn);
            }
        unlatch (pageid);
        }

    public void undoDelete (long pageid, byte[] searchKey, long lsn)
        {
        // Reapplies a logged revival: when the record is newer than the page, the value is set
        // live and only the previous LSN moves, while the deletion LSN stays as it was.
        latchShared (pageid);
        PageBuffer pageImpl = getPage (pageid);
        long pageLSN = pageImpl.getDataLsn ();
        if (lsn > pageLSN && pageLSN != 0)
            {
            pageImpl = getPageAtLsn (pageid, lsn);
            byte[] data = pageImpl.getDataForUpdate ();
            boolean result = ConcurrentBTreeIndex.insertKey (data, searchKey, true, null);
            assert result;
            setPrevLsn (data, lsn);
            pageImpl.restampLsn (lsn);
            }
        unlatch (pageid);
        }

    /**
     * Remove a key from the page.
     * 
     * @param data The page.
     * @param keynum The number of the key to be removed.
     */
    private void removeKeyEntry (byte[] data, int keynum)
        {
        // Removes child pointer keynum together with one adjacent separator from an internal page:
        // for keynum 0, pointer 0 and key 0; otherwise key keynum-1 and pointer keynum. With keys
        // [10, 20] and children p0 p1 p2, keynum 2 leaves [10] with p0 p1, and keynum 0 leaves
        // [20] with p1 p2.
        int nkeys = getNumKeys (data);
        assert nkeys > 0;
        assert keynum <= nkeys;

        int start, end;
        if (keynum == 0)
            {
            // special case
            start = getKeysStart (data);
            end = getKeyOffset (data, 1) - 7;
            }
        else
            {
            start = getKeyOffset (data, keynum - 1);
            end = getKeyOffset (data, keynum);
            }
        int freespace = getKeyOffset (data, nkeys);
        System.arraycopy (data, end, data, start, freespace - end);
        // Slots keynum through nkeys-1 take the value of the next slot minus the removed length,
        // which also pulls the end-of-data slot down.
        shiftKeyOffsets (data, keynum, nkeys - 1, data, 1, start - end);
        setNumKeys (data, nkeys - 1);
        }

    private void releaseInternals (ArrayList<Long> internals)
        {
        // Accepts null for the common case of no keyless pages.
        if (internals != null)
            for (long pageid : internals)
                unlatch (pageid);
        }

    /**
     * Removes the child if it is empty and its neighbours still point to it.
     * The ancestor must already be latched exclusively.
     *
     * @param ancestor The id of the parent node page
     * @param parentdata The data array of the page one level above the leaf.
     * @param key The key to look for in this function.
     * @param internals Pages without keys between the ancestor and the leaf (may be null).
     * @return False if the caller has to retry, true otherwise.
     */
    private boolean mergeOrRedistribute (long ancestor, byte[] parentdata, byte[] key, ArrayList<Long> internals)
        {
        // Only unlinks an empty leaf; nothing is moved between pages. parentdata may belong to a
        // keyless internal page below ancestor, in which case that chain of pages is freed along
        // with the leaf.
        long child = findChild (parentdata, key);
        latch (child);
        byte[] childdata = getPageData (child);
        // The leaf may have gained keys since cleanup was scheduled; then there is nothing to do.
        if (!isEmptyPage (childdata))
            {
            unlatch (ancestor);
            releaseInternals (internals);
            unlatch (child);
            return true;
            }

        long back = getBackPage (childdata);
        PageBuffer backImpl = null;
        byte[] backdata = null;

        // The back sibling lies to the left, against the left-to-right latch order, so it is only
        // tried. On failure all latches are dropped, the method waits for the back page to be
        // free, and returns false so the caller restarts from the root.
        if (back != 0)
            {
            if (!tryLatchShared (back))
                {
                unlatch (ancestor);
                releaseInternals (internals);
                unlatch (child);
                // wait for the back page, then retry
                latchExclusive (back);
                return false;
                }
            backImpl = getPageForWrite (back);
            backdata = backImpl.getDataForUpdate ();
            }
        long forw = getForwPage (childdata);
        PageBuffer forwImpl = null;
        byte[] forwdata = null;
        if (forw != 0)
            {
            // The forward sibling follows the normal left-to-right order and can be waited for.
            latchShared (forw);
            forwImpl = getPageForWrite (forw);
            forwdata = forwImpl.getDataForUpdate ();
            }

        // The neighbours' links are checked again, since a split may have relinked them before the
        // latches were taken; if either link no longer names the child, nothing is removed.
        if ( (backdata == null || getForwPage (backdata) == child)
            && (forwdata == null || getBackPage (forwdata) == child))
            {
            // The keyless internal pages and the leaf go back to their segment before the ancestor
            // entry is removed.
            long prevLSN = session.getLastLsn ();
            if (internals != null)
                for (long id : internals)
                    freeSegmentPage (id);
            freeSegmentPage (child);
            PageBuffer ancestorImpl = getPageForWrite (ancestor);
            byte[] ancestordata = ancestorImpl.getDataForUpdate ();
            // The same key that routed the descent finds the ancestor slot whose pointer leads to
            // the leaf or to the keyless chain above it.
            int keynum = findKeyPosition (ancestordata, key);
            removeKeyEntry (ancestordata, keynum);
            if (backdata != null)
                setForwPage (backdata, forw);
            if (forwdata != null)
                setBackPage (forwdata, back);
            // One merge record covers the ancestor and both neighbours, and redoMerge replays it.
            long lsn = IndexMergeRecord.write (session, rootPage, ancestor, keynum, back, forw, prevLSN);
            ancestorImpl.restampLsn (lsn);
            if (backImpl != null)
                backImpl.restampLsn (lsn);
            if (forwImpl != null)
                forwImpl.restampLsn (lsn);
            }

        // All latches are released whether or not the leaf was unlinked.
        unlatch (ancestor);
        releaseInternals (internals);

        if (back != 0)
            unlatch (back);
        if (forw != 0)
            unlatch (forw);
        unlatch (child);
        return true;
        }

    /**
     * Free a segment page
     *
     * @param id Page to free
     */
    private void freeSegmentPage (long id)
        {
        // Returns one page to the segment of the file it belongs to.
        Segment segment = getServer().getFileForPage (id).getSegment ();
        segment.releasePages (session, id, 1);
        }

    /**
     * Removes the empty leaf page holding the given key from the tree.
     */
    private void removeKeyFromTree (byte[] key)
        {
        // key must route to the empty leaf; purgeIndexPage recovers it from the leaf's leftover
        // first-key bytes. The loop restarts from the root whenever a latch cannot be taken
        // without breaking top-down, left-to-right order.
        restart: while (true)
            {
            // latch root and read
            latch (rootPage);
            byte[] rootdata = getPageData (rootPage);
            int rootlevel = getLevel (rootdata);
            // With a level-1 root, the root itself is the ancestor that loses the pointer, so it
            // must become exclusive.
            if (rootlevel == 1)
                {
                if (tryLatchExclusive (rootPage))
                    {
                    if (mergeOrRedistribute (rootPage, rootdata, key, null))
                        break restart;
                    continue restart;
                    }
                else
                    {
                    unlatch (rootPage);
                    latchShared (rootPage);
                    rootdata = getPageData (rootPage);
                    rootlevel = getLevel (rootdata);
                    // Rechecked after relatching, since the root may have split while it was
                    // unlatched.
                    if (rootlevel == 1)
                        {
                        if (mergeOrRedistribute (rootPage, rootdata, key, null))
                            break restart;
                        continue restart;
                        }
                    else
                        {
                        downgradeLatch (rootPage);
                        }
                    }
                }
            // below this line ancestor is at least at level 2
            long child;
            // The descent keeps the nearest page that has keys as ancestor and keeps every keyless
            // page below it latched in internals, because removing the leaf then means cutting
            // that whole chain from the ancestor.
            long ancestor = rootPage;
            ArrayList<Long> internals = null;
            byte[] data = rootdata;
            do
                {
                child = findChild (data, key);
                latch (child);
                data = getPageData (child);
                if (getNumKeys (data) == 0)
                    {
                    // page without keys, it goes together with the child
                    if (internals == null)
                        internals = new ArrayList<Long> ();
                    internals.add (child);
                    }
                else
                    {
                    // page has keys, it becomes the new ancestor
                    unlatch (ancestor);
                    releaseInternals (internals);
                    internals = null;
                    ancestor = child;
                    }
                }
            while (getLevel (data) > 1);

            // data is one level above leaf
            if (tryLatchExclusive (ancestor))
                {
                // A false result means the back sibling was busy, and the loop restarts.
                if (mergeOrRedistribute (ancestor, data, key, internals))
                    break restart;
                }
            else
                {
                // The upgrade failed: everything is dropped, the method waits until the ancestor
                // is free, and it starts over from the root.
                unlatch (ancestor);
                releaseInternals (internals);
                latchExclusive (ancestor);
                }
            }
        }

    /**
     * Get array of bytes that constitutes the key and its first value.
     *
     * @param data a leaf
     * @return a keyvalue pair
     */
    private static byte[] extractKey (byte[] data)
        {
        // When purgeDeletedEntries keeps no key it copies nothing, so the bytes at 66 still hold
        // the former first key and its first value. The result has the search-key layout (key,
        // flag, value) and routes a descent to this leaf.
        int keylen = Page.readUnsignedShort (data, 66);
        int valuesize = getValueSize (data);
        int len = keylen + valuesize;
        byte[] key = new byte[len];
        System.arraycopy (data, 68, key, 0, len);
        // clear the deleted flag of the first value
        key [keylen] = 0;
        return key;
        }

    public static void purgeIndexPage (DbSession session, long pageid)
        {
        // Handles one scheduled page with a throwaway index built from the page's owner id, which
        // is the root. The leaf latch is released before removeKeyFromTree, which latches from the
        // root down.
        DatabaseServer server = session.getKernel ();
        LockTable latchManager = server.getResourceRegistry();
        BufferPool bufferPool = server.getPageManager();
        latchManager.acquireShared (pageid);
        PageBuffer pageImpl = bufferPool.getPage (server, pageid);
        byte[] data = pageImpl.getDataForUpdate ();
        // Already empty: it is unlinked straight away.
        if (isEmptyPage (data))
            {
            long rootPage = Page.readOwnerId (data);
            byte[] key = extractKey (data);
            latchManager.release (pageid);
            new ConcurrentBTreeIndex (session, rootPage).removeKeyFromTree (key);
            return;
            }
        if (isReclaimable (session, data))
            {
            long rootPage = Page.readOwnerId (data);
            // Purging writes, so the shared latch is exchanged for an exclusive one; cleanPage
            // tests reclaimability again under that latch.
            latchManager.release (pageid);
            ConcurrentBTreeIndex index = new ConcurrentBTreeIndex (session, rootPage);
            // first look at this page and clean it up
            latchManager.acquireExclusive (pageid);
            pageImpl = bufferPool.fetchPage (server, pageid);
            index.cleanPage (pageImpl);
            data = pageImpl.getDataForUpdate ();
            // Purging can leave the leaf empty, in which case it is unlinked too.
            boolean empty = isEmptyPage (data);
            byte[] key = extractKey (data);
            latchManager.release (pageid);
            if (empty)
                {
                index.removeKeyFromTree (key);
                }
            }
        else
            {
            latchManager.release (pageid);
            }
        }

    public void redoMerge (long ancestor, int keynum, long back, long forw, long lsn)
        {
        // Reapplies a merge's pointer removal on the ancestor and the relinking of both
        // neighbours, each under its own LSN check.
        latchShared (ancestor);
        PageBuffer ancestorImpl = getPage (ancestor);
        long ancestorLSN = ancestorImpl.getDataLsn ();
        if (lsn > ancestorLSN && ancestorLSN != 0)
            {
            ancestorImpl = getPageAtLsn (ancestor, lsn);
            removeKeyEntry (ancestorImpl.getDataForUpdate (), keynum);
            ancestorImpl.restampLsn (lsn);
            }
        if (back != 0)
            {
            latchShared (back);
            PageBuffer backImpl = getPage (back);
            long backLSN = backImpl.getDataLsn ();
            if (lsn > backLSN && backLSN != 0)
                {
                backImpl = getPageAtLsn (back, lsn);
                setForwPage (backImpl.getDataForUpdate (), forw);
                backImpl.restampLsn (lsn);
                }
            }
        if (forw != 0)
            {
            latchShared (forw);
            PageBuffer forwImpl = getPage (forw);
            long forwLSN = forwImpl.getDataLsn ();
            if (lsn > forwLSN && forwLSN != 0)
                {
                forwImpl = getPageAtLsn (forw, lsn);
                setBackPage (forwImpl.getDataForUpdate (), back);
                forwImpl.restampLsn (lsn);
                }
            }

        unlatch (ancestor);
        if (back != 0)
            unlatch (back);
        if (forw != 0)
            unlatch (forw);
        }

    /**
     * Positions the iterator at the first key of the tree, or at the last key if reversed.
     *
     * @param iterator The iterator to position.
     * @param reversed True to start from the last key.
     */
    private void scanEdge (IndexCursor iterator, boolean reversed)
        {
        // Descends along child 0, or along child nkeys when reversed, with shared latch coupling,
        // then walks past empty leaves toward the scan direction.
        latchS: while (true)
            {
            latch (rootPage);
            long page = rootPage;
            byte[] data;
            do
                {
                data = getPageData (page);
                int level = getLevel (data);
                if (level == 0)
                    break;
                long child = getChildPage (data, reversed ? getNumKeys (data) : 0);
                latch (child);
                unlatch (page);
                page = child;
                }
            while (true);

            int nkeys;
            do
                {
                while ((nkeys = getNumKeys (data)) == 0)
                    {
                    // in case the page is empty because the nodes is waiting for cleanup,
                    // proceed to the next page
                    do
                        {
                        if (reversed)
                            {
                            long back = getBackPage (data);
                            if (back == 0)
                                {
                                unlatch (page);
                                return;
                                }
                            // Leftward moves only try the latch; on failure the page is released,
                            // the session waits until the back page has no writer, and the whole
                            // scan restarts from the root.
                            if (!tryLatch (back))
                                {
                                unlatch (page);
                                releaseLatch (back);
                                continue latchS;
                                }
                            unlatch (page);
                            page = back;
                            }
                        else
                            {
                            long forw = getForwPage (data);
                            if (forw == 0)
                                {
                                unlatch (page);
                                return;
                                }
                            latch (forw);
                            unlatch (page);
                            page = forw;
                            }
                        }
                    while (false);

                    // Reading through getPageDataForRead may queue an empty leaf for cleanup.
                    data = getPageDataForRead (page);
                    }
                }
            while (false);

            // The cursor records the key, the leaf's data LSN in currentPage, the leaf id in
            // currentSlot and the key index, so endRecord can later tell whether the leaf changed.
            int keynum = reversed ? nkeys - 1 : 0;
            iterator.nextKey = getKeyBytes (data, keynum);
            iterator.currentPage = PageBuffer.readDataLsn (data);
            iterator.currentSlot = page;
            iterator.currentIndex = keynum;
            unlatch (page);
            // isWithinEnd is called for its effect on the cursor; its result is not used here.
            iterator.isWithinEnd ();
            return;
            }
        }

    private void scanFrom (IndexCursor iterator, byte[] start, boolean startPrefix, boolean startExclusive, boolean descending)
        {
        // limit steers both the descent and the leaf search. Limit 1 lands before keys equal to
        // start (inclusive ascending, exclusive descending), limit 0 lands after them, and limit
        // -1 lands after every key that extends start (prefix starts that are exclusive ascending
        // or inclusive descending).
        int limit = startExclusive == descending ? 1 : startPrefix ? -1 : 0;

        latchS: while (true)
            {
            latch (rootPage);
            long page = rootPage;
            byte[] data;
            do
                {
                data = getPageData (page);
                int level = getLevel (data);
                if (level == 0)
                    break;
                long child = findChildPage (data, start, limit);
                latch (child);
                unlatch (page);
                page = child;
                }
            while (true);

            int nkeys;
            do
                {
                while ((nkeys = getNumKeys (data)) == 0)
                    {
                    do
                        {
                        if (descending)
                            {
                            long back = getBackPage (data);
                            if (back == 0)
                                {
                                unlatch (page);
                                return;
                                }
                            if (!tryLatch (back))
                                {
                                unlatch (page);
                                releaseLatch (back);
                                continue latchS;
                                }
                            unlatch (page);
                            page = back;
                            }
                        else
                            {
                            long forw = getForwPage (data);
                            if (forw == 0)
                                {
                                unlatch (page);
                                return;
                                }
                            latch (forw);
                            unlatch (page);
                            page = forw;
                            }
                        }
                    while (false);

                    data = getPageDataForRead (page);
                    }
                }
            while (false);

            int low = 0;
            int high = nkeys - 1;

            int keynum;
            boolean useNext;
            while (true)
                {
                int mid = (high + low) / 2;
                int offset = getKeyOffset (data, mid);
                int keylen = Page.readUnsignedShort (data, offset);
                int cmp = compareSearchKey (start, data, offset + 2, keylen);
                // An exact match outside prefix mode ends the search at once; useNext then skips
                // it for exclusive starts.
                if (cmp == 0 && !startPrefix)
                    {
                    useNext = startExclusive;
                    keynum = mid;
                    break;
                    }
                if (cmp >= limit)
                    low = mid + 1;
                else
                    high = mid - 1;
                
                // The search ends when the range is empty: low is then the first key past start
                // and high the last key before it.
                if (high >= low)
                    continue;
                
                useNext = false;
                if (descending)
                    {
                    // Descending takes high; if no key on this leaf lies before start, the first
                    // key is taken and marked for skipping by useNext.
                    if (high == -1)
                        {
                        useNext = true;
                        keynum = low;
                        }
                    else
                        keynum = high;
                    }
                else
                    {
                    // Ascending takes low; if every key on this leaf lies before start, the last
                    // key is taken and marked for skipping by useNext.
                    if (low == nkeys)
                        {
                        useNext = true;
                        keynum = high;
                        }
                    else
                        keynum = low;
                    }
                break;
                }

            iterator.nextKey = getKeyBytes (data, keynum);
            iterator.currentPage = PageBuffer.readDataLsn (data);
            iterator.currentSlot = page;
            iterator.currentIndex = keynum;
            unlatch (page);
            // Skipping uses the cursor's own next and hasNext after the latch has been released.
            if (iterator.isWithinEnd () && useNext)
                {
                iterator.next ();
                iterator.hasNext ();
                }
            return;
            }
        }

    
    @Override
    public IndexCursor beginRecord (byte[] start, byte[] end,
        boolean startPrefix, boolean endPrefix,
        boolean startExclusive, boolean endExclusive,
        boolean descending)
        {
        // A null start scans from the edge; otherwise start, with its prefix and exclusive flags,
        // positions the cursor, while the end bounds are kept in the cursor itself.
        IndexCursor iterator = new IndexCursor (session, rootPage, end, endPrefix, endExclusive, descending);
        if (start == null)
            scanEdge (iterator, descending);
        else scanFrom (iterator, start, startPrefix, startExclusive, descending);
        return iterator;
        }

    @Override
    public void endRecord (IndexCursor iterator)
        {
        // Advances the cursor to the next distinct key after currentKey; nextKey must already have
        // been consumed. The stored leaf id and data LSN let it step from the saved position while
        // the leaf is unchanged, and otherwise it searches again from currentKey.
        assert iterator.nextKey == null;
        if (iterator.currentKey == null)
            return;
        L1: while (true)
            {
            do
                {
                latch (iterator.currentSlot);
                byte[] data = getPageData (iterator.currentSlot);
                long lsn = PageBuffer.readDataLsn (data);
                if (lsn == iterator.currentPage)
                    {
                    // page unchanged since the last read
                    do
                        {
                        if (iterator.descending)
                            {
                            // Descending: step left, crossing to back siblings when at the page
                            // start and past empty ones, whose index becomes -1.
                            if (iterator.currentIndex > 0)
                                {
                                iterator.currentIndex --;
                                }
                            else
                                {
                                do
                                    {
                                    long back = getBackPage (data);
                                    if (back == 0)
                                        {
                                        unlatch (iterator.currentSlot);
                                        return;
                                        }
                                    // Back sibling busy: release, wait for its writer, and retry
                                    // from the top of L1 with the saved position.
                                    if (!tryLatch (back))
                                        {
                                        unlatch (iterator.currentSlot);
                                        releaseLatch (back);
                                        continue L1;
                                        }
                                    unlatch (iterator.currentSlot);
                                    iterator.currentSlot = back;
                                    data = getPageData (iterator.currentSlot);
                                    iterator.currentPage = PageBuffer.readDataLsn (data);
                                    iterator.currentIndex = getNumKeys (data) - 1;
                                    }
                                while (iterator.currentIndex == -1);
                                }
                            }
                        else
                            {
                            // Ascending: step right, moving to forward siblings and past empty
                            // ones.
                            if (iterator.currentIndex < getNumKeys (data) - 1)
                                {
                                iterator.currentIndex ++;
                                }
                            else
                                {
                                do
                                    {
                                    long forw = getForwPage (data);
                                    if (forw == 0)
                                        {
                                        unlatch (iterator.currentSlot);
                                        return;
                                        }
                                    latch (forw);
                                    unlatch (iterator.currentSlot);
                                    iterator.currentSlot = forw;
                                    data = getPageData (iterator.currentSlot);
                                    iterator.currentPage = PageBuffer.readDataLsn (data);
                                    iterator.currentIndex = 0;
                                    }
                                while (getNumKeys (data) == 0);
                                }
                            }
                        // The same key can begin the next leaf when its values were split across
                        // leaves, so equal keys are stepped over.
                        byte[] key = getKeyBytes (data, iterator.currentIndex);
                        if (compareKeys (key, iterator.currentKey) == 0)
                            {
                            // skip further entries of the same key
                            continue;
                            }
                        unlatch (iterator.currentSlot);
                        iterator.nextKey = key;
                        iterator.isWithinEnd ();
                        return;
                        }
                    while (true);
                    }
                }
            while (false);

            // start search from scratch
            unlatch (iterator.currentSlot);
            // An inclusive search from currentKey lands on currentKey itself if it is still
            // present, or on the next key. An equal result repeats the loop, which then steps from
            // this fresh position, whose LSN now matches.
            IndexCursor itr = beginRecord (iterator.currentKey, null, false, false, false, false, iterator.descending);
            // No key at or after currentKey: the cursor is left without a next key.
            if (itr.nextKey == null)
                {
                return;
                }
    
            iterator.currentPage = itr.currentPage;
            iterator.currentSlot = itr.currentSlot;
            iterator.currentIndex = itr.currentIndex;
    
            if (compareKeys (itr.nextKey, iterator.currentKey) != 0)
                {
                iterator.nextKey = itr.nextKey;
                iterator.isWithinEnd ();
                break;
                }
            }
        }

    private long getValueOwner (byte[] value) 
        {    
        // The first 8 bytes of a value are read as an object id. Its page's owner comes from the
        // kernel monitor, or from the owner id stored in that page when the monitor reports 0.
        long oid = Page.readLong (value, 0);
        long pageid = PersistentObject.pageIdOf (oid);
        long owner = getServer ().getMonitor ().getOwner (pageid);
        if (owner == 0)
            {
            byte[] data = getPageData (pageid);
            owner = Page.readOwnerId (data);
            }
        return owner;
        }
        
    private boolean tryLockValue (byte[] value, int lockType)
        {
        long owner = getValueOwner (value);
        try
            {
            // A refusal arrives as MinetraLockNotGrantedException and becomes false; the caller
            // then waits in lockCurrentValue.
            getLockManager ().acquire (session, owner, lockType, 0);
            return true;
            }
        catch (MinetraLockNotGrantedException xlnge)
            {
            return false;
            }
        }
              
    private void lockValue (byte[] value, int lockType)
        {
        // block until the owner releases the lock or aborts
        long owner = getValueOwner (value);
        // The wait itself is delegated to session.isPageLoaded with the owner and lock type;
        // lockCurrentValue handles an InternalFailure from it.
        session.isPageLoaded (owner, lockType);
        }

    /**
     * Finds the given value of the iterator's key again after the page has
     * changed, following the forward pages if needed.
     */
    private byte[] seekValue (PageCursor iterator, byte[] data, byte[] value)
        {
        // Finds value under iterator.key after the page changed. A key before the last one is
        // searched on this page only. For the last key, comparing with its last value decides
        // whether the value is here or further right, and a key beyond the last one also moves
        // right. Sets pageLsn, keyNum and pageOffset (the value's flag byte); the latch moves
        // along with iterator.pageId. Throws when the key or value can no longer be found.
        while (true)
            {
            int nkeys = getNumKeys (data);
            nextPage:
                {
                if (nkeys > 0)
                    {
                    int offset = getKeyOffset (data, nkeys - 1);
                    int keylen = Page.readUnsignedShort (data, offset);
                    int cmp = compareSearchKey (iterator.key, data, offset + 2, keylen);
                    int keynum;
                    // cmp < 0: the key sorts before the last key here, so it can only be among the
                    // earlier keys of this page.
                    if (cmp < 0)
                        {
                        // key is somewhere in the page
                        int low = 0;
                        int high = nkeys - 2;
                        while (true)
                            {
                            if (high < low)
                                {
                                unlatch (iterator.pageId);
                                throw new MinetraException (2, "Key disappeared from concurrent index");
                                }
                            int mid = (high + low) / 2;
                            offset = getKeyOffset (data, mid);
                            keylen = Page.readUnsignedShort (data, offset);
                            int cmp1 = compareSearchKey (iterator.key, data, offset + 2, keylen);
                            if (cmp1 == 0)
                                {
                                keynum = mid;
                                break;
                                }
                            if (cmp1 > 0)
                                low = mid + 1;
                            else
                                high = mid - 1;
                            }
                        }
                    else
                        {
                        // cmp > 0: the key sorts after every key here, so the search continues
                        // right.
                        if (cmp != 0)
                            break nextPage;
                        // key is last in the page, check whether the value can be in this page
                        int valuesize = getValueSize (data);
                        int lastValueOffset = getKeyOffset (data, nkeys) - valuesize;
                        // A value greater than this key's last value here was moved right by a
                        // single-key split.
                        cmp = compareSearchKey (value, data, lastValueOffset + 1, valuesize - 1);
                        if (cmp > 0)
                            break nextPage;
                        keynum = nkeys - 1;
                        }
                    int valuesize = getValueSize (data);
                    int nodeoffset = offset + 2 + keylen;
                    int end = getKeyOffset (data, keynum + 1);

                    int lo = 0;
                    int hi = (end - nodeoffset) / valuesize - 1;
                    // Binary search over the key's fixed-size values by their bytes after the
                    // flag; deleted values are still found, so the caller can inspect the flag.
                    do
                        {
                        int probe = (hi + lo) / 2;
                        int valueOffset = nodeoffset + valuesize * probe;
                        int cmpValue = compareSearchKey (value, data, valueOffset + 1, valuesize - 1);
                        if (cmpValue == 0)
                            {
                            iterator.pageLsn = PageBuffer.readDataLsn (data);
                            iterator.keyNum = keynum;
                            iterator.pageOffset = valueOffset;
                            return data;
                            }
                        else if (cmpValue > 0)
                            lo = probe + 1;
                        else
                            hi = probe - 1;
                        }
                    while (hi >= lo);
                    unlatch (iterator.pageId);
                    throw new MinetraException (2, "Value disappeared from concurrent index");
                    }
                }
            // Moving right keeps the latches coupled: the forward page is latched before this one
            // is released.
            long forw = getForwPage (data);
            if (forw == 0)
                {
                unlatch (iterator.pageId);
                throw new MinetraException (2, "Key disappeared from concurrent index");
                }
            latch (forw);
            unlatch (iterator.pageId);
            iterator.pageId = forw;
            data = getPageDataForRead (forw);
            }
        }
    
    private byte[] nextValue (PageCursor iterator, byte[] data)
        {
        // Advances pageOffset to the next live value of iterator.key and returns its bytes, or
        // null when the key has no more values. The caller's latch travels with iterator.pageId
        // when the walk crosses into forward siblings.
        int valuesize = getValueSize (data);
        int endoffset = getKeyOffset (data, iterator.keyNum + 1);
        do
            {
            iterator.pageOffset += valuesize;
            if (iterator.pageOffset < endoffset)
                {
                if (data[iterator.pageOffset] != 0)
                    continue;
                return getValueBytes (data, iterator.pageOffset);
                }
            // Only the last key on a page can continue on the next page.
            if (iterator.keyNum < getNumKeys (data) - 1)
                return null;

            do
                {
                long forw = getForwPage (data);
                if (forw == 0)
                    return null;
                latch (forw);
                unlatch (iterator.pageId);
                iterator.pageId = forw;
                data = getPageDataForRead (forw);
                }
            while (getNumKeys (data) == 0);
            int keylen = Page.readUnsignedShort (data, 66);
            // the next page must start with the same key
            if (compareSearchKey (iterator.key, data, 68, keylen) != 0)
                return null;
            // Position and LSN are updated for the new page so that later seeks compare against
            // it.
            iterator.pageLsn = PageBuffer.readDataLsn (data);
            iterator.keyNum = 0;
            iterator.pageOffset = 68 + keylen;
            endoffset = getKeyOffset (data, 1);
            }
            while (data[iterator.pageOffset] != 0);
        return getValueBytes (data, iterator.pageOffset);
        }
    
    private byte[] lockCurrentValue (PageCursor iterator, byte[] value, int lockType)
        {
        // in read-only mode no locks are taken
        if (session.getReadOnlyMode ())
            return value;
        // Entered and left with a shared latch on iterator.pageId. The loop ends either with a
        // value whose owner lock is held or with null when no live value remains.
        while (value != null && !tryLockValue (value, lockType))
            {
            SessionRegistry.Key key = SessionRegistry.newEntryKey (rootPage, iterator.key, value);
            SessionRegistry indexValueWaitersMap = getWaiterMap ();

            // Registration happens while the page latch is still held, so a deleter, which needs
            // the page exclusively to flag the value and call notifyWaiters, cannot act before the
            // registration exists.
            indexValueWaitersMap.register (key, session);

            // drop the latch and wait for lock
            unlatch (iterator.pageId);

            boolean lockWasGranted = true;
            try
                {
                lockValue (value, lockType);
                }
            catch (InternalFailure ie)
                {
                // InternalFailure means the wait did not grant the lock, and the loop tries again.
                lockWasGranted = false;
                }
            finally
                {
                // The registration is removed and the session's abort state cleared whether or not
                // the wait succeeded.
                indexValueWaitersMap.unregister (key, session);
                getLockManager ().clearAbort (session);
                }
            latch (iterator.pageId);

            byte[] data = getPageData (iterator.pageId);
            if (PageBuffer.readDataLsn (data) == iterator.pageLsn)
                {
                // the page was not affected in any way during our wait
                if (lockWasGranted)
                    break;
                }
            else
                {
                // The page changed while unlatched, so the value is found again, possibly on a
                // right sibling.
                data = seekValue (iterator, data, value);
                // if the value was deleted meanwhile, move to the next one
                if (data[iterator.pageOffset] != 0)
                    value = nextValue (iterator, data);
                else if (lockWasGranted)
                    break;
                }
            }
        return value;
        }

    /**
     * Returns an iterator over the values of the given key.
     *
     * @param searchKey The key to look up.
     * @param lockType type of the lock to acquire.
     * @return The iterator, or null if the key is not in the index.
     */
    @Override
    public PositionalIterator readPage (byte[] searchKey, int lockType)
        {
        // latch root and read
        latch (rootPage);
        // Descends with shared latch coupling until a leaf is latched; the loop stops after
        // following a pointer from a level-1 page. A key-only search key routes left of separators
        // that extend it: "k" against the separator k, 0, 0A gives -1, below limit 0, so the
        // descent lands on the first leaf holding the key's values.
        long page = rootPage;
        int level;
        do
            {
            byte[] data = getPageData (page);
            level = getLevel (data);
            long child = findChild (data, searchKey);
            latch (child);
            unlatch (page);
            page = child;
            }
        while (level > 1);

        byte[] data;
        int nkeys;
        while (true)
            {
            // Empty leaves are skipped to the right; reaching one with no right sibling means the
            // key is absent.
            data = getPageDataForRead (page);
            if ((nkeys = getNumKeys (data)) != 0)
                break;
            long forw = getForwPage (data);
            if (forw == 0)
                {
                unlatch (page);
                return null;
                }
            latch (forw);
            unlatch (page);
            page = forw;
            }

        int low = 0;
        int high = nkeys - 1;

        do 
            {
            int mid = (high + low) / 2;
            int offset = getKeyOffset (data, mid);
            int keylen = Page.readUnsignedShort (data, offset);
            int cmp = compareSearchKey (searchKey, data, offset + 2, keylen);
            if (cmp == 0)
                {
                // The cursor starts at the key's first value and carries the leaf's LSN so that
                // later changes can be detected.
                int keynum = mid; // mid is found key index
                int pageoffset = offset + 2 + keylen;
                PageCursor iterator = new PageCursor (this, searchKey, lockType, PageBuffer.readDataLsn (data), page, keynum, pageoffset);

                byte[] value;
                if (data[pageoffset] == 0)
                    {
                    // first value is non-deleted
                    value = getValueBytes (data, iterator.pageOffset);
                    }
                else
                    {
                    value = nextValue (iterator, data);
                    }
                // The lock wait may move the cursor to another leaf, so the latch released
                // afterwards is the one on iterator.pageId, not necessarily on page.
                value = lockCurrentValue (iterator, value, lockType);
                unlatch (iterator.pageId);
                // nextBuffer may be null when every value of the key is deleted; the cursor is
                // still returned.
                iterator.nextBuffer = value;
                return iterator;
                }
            else if (cmp > 0)
                low = mid + 1;
            else
                high = mid - 1;
            }
        while (high >= low);
        unlatch (page);
        return null;
        }

    public void refreshCursor (PageCursor iterator, int lockType)
        {
        // Moves the cursor from currentBuffer to the next live value and locks it; nothing happens
        // once currentBuffer is null.
        assert iterator.nextBuffer == null;
        if (iterator.currentBuffer == null)
            return;
        
        latch (iterator.pageId);
        byte[] data = getPageDataForRead (iterator.pageId);
        // If the leaf changed since pageLsn, the cursor's offsets are stale, so the current value
        // is found again first; a read-only session rereads the page through reloadDataFrom before
        // seeking.
        if (PageBuffer.readDataLsn (data) != iterator.pageLsn)
            {
            if (session.getReadOnlyMode ())
                data = session.getPage (iterator.pageId).reloadDataFrom (session);
            data = seekValue (iterator, data, iterator.currentBuffer);
            }
        byte[] value = nextValue (iterator, data);
        value = lockCurrentValue (iterator, value, lockType);
        unlatch (iterator.pageId);
        iterator.nextBuffer = value;
        }

    @Override
    public Stamped fetchPage (ExecutionPlan query, byte[] prefix, byte[] suffix)
        {
        // Hands a lookup over this index, built with the given prefix and suffix, to the query's
        // compile step and returns its result.
        TermLookup lookup = new BTreeTermLookup (this, prefix, suffix); 
        return query.compile (lookup);        
        }

    @Override
    public long allocatePages (int lockType, long timeout)
        {
        // Returns the first value that firstLockableKey finds, or 0. A timeout of -1 checks once,
        // 0 parks until woken, and a positive timeout parks for the remaining time returned by
        // parkFor. The session stays registered on the root for the whole loop, so clearWaiters
        // after an insert or revival can wake it.
        SessionRegistry indexValueWaitersMap = getWaiterMap ();
        indexValueWaitersMap.registerRoot (rootPage, session);
        try
            {
            while (true)
                {
                session.resumeWaiting ();
                long value = firstLockableKey (lockType);
                if (value != 0)
                    return value;
                
                if (timeout == -1)
                    return 0;

                if (timeout == 0)
                    session.park ();
                else
                    {
                    timeout = session.parkFor (timeout);
                    if (timeout <= 0)
                        return 0;
                    }
                }
            }
        finally
            {
            // Unregistered on every exit, including exceptions.
            indexValueWaitersMap.unregisterRoot (rootPage, session);
            }
        }
    
    private long firstLockableKey (int lockType)
        {
        // Scans every key in ascending order; for each key, the cursor's getCurrentLocked result
        // is used only when it is non-null and carries a timestamp, and that timestamp is
        // returned.
        IndexCursor keyIterator = beginRecord (null, null, false, false, false, false, false);
        while (keyIterator.hasNext ())
            {
            keyIterator.next ();
            Stamped nodeIterator = keyIterator.getCurrentLocked (lockType);
            if (nodeIterator == null || !nodeIterator.hasTimestamp ())
                continue;
            return nodeIterator.getTimestamp ();
            }
        return 0;
        }
    
    private void clearWaiters ()
        {
        // Wakes every session that allocatePages registered on this root.
        getWaiterMap ().wakeRootSessions (rootPage);
        }

    @Override
    public long[] getFreePages ()
        {
        // Returns {live keys, live values}, found by descending along child 0 to the leftmost leaf
        // and walking the forward links. A key counts once if it has any live value, even when its
        // values span several leaves.
        long page = rootPage;
        latch (page);
        
        while (true)
            {
            byte[] data = getPageData (page);
            int level = getLevel (data);

            if (level == 0)
                {
                byte[] lastKeyWithNodes = null;
                long numberOfKeys = 0;
                long numberOfNodes = 0;
                while (true)
                    {
                    byte[] data1 = getPageData (page);
                    int nkeys = getNumKeys (data1);
                    int valuesize = getValueSize (data1);
                    for (int i = 0; i < nkeys; i ++)
                        {
                        int offset = getKeyOffset (data1, i);
                        int keylen = Page.readUnsignedShort (data1, offset);
                        offset += 2;
                        // A key continues from the previous leaf when it is the first key here and
                        // equals the last key counted there; it is then not counted again.
                        boolean keyFound = i == 0 && lastKeyWithNodes != null && lastKeyWithNodes.length == keylen
                            && compareKeysAt (lastKeyWithNodes, 0, keylen, data1, offset, keylen) == 0;
                        int nodeoffset = offset + keylen;
                        int end = getKeyOffset (data1, i + 1);
                        int nvalues = (end - nodeoffset) / valuesize;
                        boolean found = false;
                        for (int j = 0; j < nvalues; j++)
                            {
                            if (data1[nodeoffset] == 0)
                                {
                                numberOfNodes ++;
                                found = true;
                                }
                            nodeoffset += valuesize;
                            }
                        if (!keyFound)
                            {
                            lastKeyWithNodes = null;
                            if (found)
                                {
                                // this key has undeleted values, so count the key
                                numberOfKeys ++;
                                // Only a page's last key can continue on the next leaf, so only
                                // that key is remembered.
                                if (i == nkeys - 1)
                                    {
                                    lastKeyWithNodes = new byte[keylen];
                                    System.arraycopy (data1, offset, lastKeyWithNodes, 0, keylen);
                                    }
                                }
                            }
                        }
        
                    long forw = getForwPage (data1);
                    if (forw == 0)
                        {
                        unlatch (page);
                        return new long[] {numberOfKeys, numberOfNodes};
                        }
                    // Latches stay coupled along the forward link.
                    latch (forw);
                    unlatch (page);
                    page = forw;
                    }
                }

            long child = getChildPage (data, 0);
            latch (child);
            unlatch (page);
            page = child;
            }
        }
    
    @Override
    public long getStoragePages ()
        {
        return countPages (rootPage);
        }

    private long countPages (long page)
        {
        // Counts the pages under page: internal pages recursively, plus nkeys+1 leaves for each
        // level-1 page without visiting those leaves. A level-1 root with 3 keys gives 1 + 4 = 5.
        long total = 1;
        latch (page);
        byte[] data = getPageData (page);
        int level = getLevel (data);
        assert level > 0;
        int nkeys = getNumKeys (data);
        if (level > 1)
            {
            for (int i = 0; i <= nkeys; i ++)
                {
                long child = getChildPage (data, i);
                total += countPages (child);
                }
            }
        else
            {
            total += nkeys + 1;
            }
        unlatch (page);
        return total;
        }
    
    private void freeNode (long page)
        {
        // Releases the page id through the session.
        session.releasePageId (page);
        }
    
    private void freeSubtree (long page)
        {
        // Frees every page below page, depth first; the page itself is freed by its caller. Leaves
        // are first taken off the cleaner's schedule.
        latch (page);
        byte[] data = getPageData (page);
        int level = getLevel (data);
        if (level > 0)
            {
            int nkeys = getNumKeys (data);
            for (int i = 0; i <= nkeys; i ++)
                {
                long child = getChildPage (data, i);
                if (level > 1)
                    {
                    freeSubtree (child);
                    }
                else
                    {
                    IndexCleaner.unschedulePage (session, child);
                    }
                freeNode (child);
                }
            }
        unlatch (page);
        }
    
    @Override
    public void compact ()
        {
        session.checkOpen ();
        
        // free all pages in the index while the cleaner is suspended
        IndexCleaner cleaner = session.getKernel ().getCleaner ();
        cleaner.suspend ();
        
        freeSubtree (rootPage);
        // The root is freed last, after its subtree, through the same session call as every other
        // page.
        freeNode (rootPage);
        
        // let the cleaner run
        cleaner.resume ();
        }

    @Override
    public long allocateNextId ()
        {
        session.checkOpen ();

        // The counter lives at offset 34 of an internal root with the id-counter option, and it is
        // read, incremented and logged under an exclusive root latch. With 41 stored, 41 is
        // returned and 42 is stored and logged.
        latchShared (rootPage);
        PageBuffer rootImpl = getPageForWrite (rootPage);
        byte[] rootdata = rootImpl.getDataForUpdate ();
        int level = getLevel (rootdata);
        if (level == 0)
            {
            unlatch (rootPage);
            throw new MinetraException (2, "Trying to get next id from leaf page");
            }

        if (!hasIdCounter (rootdata))
            {
            unlatch (rootPage);
            throw new MinetraException (2, "Trying to get next id from incompatible index");
            }
        
        long id = Page.readLong (rootdata, 34);
        long nextId = id + 1;
        Page.writeLong (rootdata, 34, nextId);

        // The logged value is the new counter, so redoSetNextId restores 42, not 41.
        long lsn = NextIdRecord.logNextId (session, rootPage, nextId);
        rootImpl.restampLsn (lsn);
        unlatch (rootPage);
        return id;
        }
    
    @Override
    public long peekNextId ()
        {
        // A shared latch suffices, since the counter is only read.
        latch (rootPage);
        byte[] rootdata = getPageData (rootPage);
        int level = getLevel (rootdata);
        if (level == 0)
            {
            unlatch (rootPage);
            throw new MinetraException (2, "Trying to get next id from leaf page");
            }

        if (!hasIdCounter (rootdata))
            {
            unlatch (rootPage);
            throw new MinetraException (2, "Trying to get next id from incompatible index");
            }
        
        long id = Page.readLong (rootdata, 34);
        unlatch (rootPage);
        return id;
        }
    
    @Override
    public void setNextId (long id)
        {
        session.checkOpen ();
        
        // this is possible only if the root is actually not a leaf
        
        latchShared (rootPage);

        PageBuffer rootImpl = getPageForWrite (rootPage);
        byte[] rootdata = rootImpl.getDataForUpdate ();
        int level = getLevel (rootdata);
        if (level == 0)
            {
            unlatch (rootPage);
            throw new MinetraException (2, "Trying to get next id from leaf page");
            }

        if (!hasIdCounter (rootdata))
            {
            unlatch (rootPage);
            throw new MinetraException (2, "Trying to get next id from incompatible index");
            }

        // Overwrites the counter directly; the record has the same form as allocateNextId's, so
        // both are redone alike.
        Page.writeLong (rootdata, 34, id);
        long lsn = NextIdRecord.logNextId (session, rootPage, id);
        rootImpl.restampLsn (lsn);
        unlatch (rootPage);
        }

    public void redoSetNextId (long nextId, long lsn)
        {
        // Redo of either counter record, applied only when the record is newer than the root's
        // nonzero data LSN.
        latchShared (rootPage);
        PageBuffer rootImpl = getPage (rootPage);
        long pageLSN = rootImpl.getDataLsn ();
        if (lsn > pageLSN && pageLSN != 0)
            {
            rootImpl = getPageAtLsn (rootPage, lsn);
            byte[] rootdata = rootImpl.getDataForUpdate ();

            Page.writeLong (rootdata, 34, nextId);
            rootImpl.restampLsn (lsn);
            }
        unlatch (rootPage);
        }
    }
