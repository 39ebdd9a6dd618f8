package minetra.engine;

/**
 * Maps names to integer codes.
 * <p/>
 * The keys are appended to the leaf pages of a page tree in the order of their codes and are
 * linked into a red-black tree for the lookup by name.
 */
public final class BTreeIndex extends IndexStore {
    private final DbSession session;
    private final long rootPage;

    /*
     * Page layout:
     *
     * <pre>
     * 	offset
     * 	0-18   header
     * 	27     level
     * 	28-29  number of keys (= number of sub-pages for non-leaf pages)
     * 	30-33  code of the red-black tree root (root page only), -1 if empty
     * 	34     first key or first sub-page
     *    ...
     * </pre>
     *
     * The offsets of the key slots are stored from the end of the page backwards.
     */

    public BTreeIndex(final DbSession session, final long rootpage) {
        this.session = session;
        rootPage = rootpage;
    }

    private DatabaseServer getServer() {
        return session.getKernel();
    }

    private LockTable getLatches() {
        return getServer().getResourceRegistry();
    }

    private void lockRoot() {
        getLatches().acquireShared(rootPage);
    }

    private void lockRootExclusive() {
        getLatches().acquireExclusive(rootPage);
    }

    private boolean isRootLatched() {
        return getLatches().isWriteHeld(rootPage);
    }

    private void unlockRoot() {
        getLatches().release(rootPage);
    }

    private PageBuffer getPage(final long id) {
        final DatabaseServer server = getServer();
        return server.getPageManager().getPage(server, id);
    }

    private byte[] getPageData(final long id) {
        return getPage(id).getDataForUpdate();
    }

    private PageBuffer fetchPageAt(final long id, final long lsn) {
        final DatabaseServer server = getServer();
        final BufferPool bufferPool = server.getPageManager();
        if (id == rootPage) {
            return bufferPool.fetchPageWithRedo(server, id, lsn);
        }
        return bufferPool.fetchLoggedPage(server, id, lsn);
    }

    private PageBuffer[] fetchPagesAt(final long lsn, final long... page) {
        final PageBuffer[] pageHandles = new PageBuffer[page.length];
        for (int i = 0; i < page.length; ++i) {
            final long pagei = page[i];
            if (pagei != 0) {
                // check that it is not a duplicate of any pageHandles[j] with j in (0,i)
                boolean duplicate = false;
                // The same page id can come up more than once (for example, parent and child nodes
                // on one leaf). All such positions share one handle, so the page is latched once
                // and written once.
                for (int j = 0; j < i; ++j) {
                    if (page[j] == pagei) {
                        pageHandles[i] = pageHandles[j];
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) {
                    final PageBuffer p = getPage(pagei);
                    final long pageLSN = p.getDataLsn();
                    // A page is updated in redo only when its data is older than the record and
                    // has an LSN other than 0. Otherwise, its handle stays null and the later
                    // steps skip that page.
                    if (lsn > pageLSN && pageLSN != 0) {
                        pageHandles[i] = fetchPageAt(pagei, lsn);
                    }
                }
            }
        }
        return pageHandles;
    }

    private PageBuffer fetchPage(final long id) {
        return fetchPageAt(id, 0);
    }

    private PageBuffer[] fetchPages(final long... page) {
        final PageBuffer[] pageHandles = new PageBuffer[page.length];
        for (int i = 0; i < page.length; ++i) {
            final long pagei = page[i];
            if (pagei != 0) {
                // check that it is not a duplicate of any pageHandles[j] with j in (0,i)
                boolean duplicate = false;
                for (int j = 0; j < i; ++j) {
                    if (page[j] == pagei) {
                        pageHandles[i] = pageHandles[j];
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) {
                    pageHandles[i] = fetchPage(pagei);
                }
            }
        }
        return pageHandles;
    }

    private PageBuffer getOrLoadPage(final long id, final long lsn) {
        final DatabaseServer server = getServer();
        return server.getPageManager().getNewPage(server, id, lsn);
    }

    private PageBuffer newPage(final long id) {
        final DatabaseServer server = getServer();
        return server.getPageManager().getFreshPage(server, id);
    }

    private byte[][] getPagesData(final PageBuffer[] pageHandles) {
        final byte[][] data = new byte[pageHandles.length][];
        for (int i = 0; i < pageHandles.length; ++i) {
            if (pageHandles[i] != null) {
                data[i] = pageHandles[i].getDataForUpdate();
            }
        }
        return data;
    }

    private void finishPage(final PageBuffer pageHandle, final long lsn) {
        pageHandle.restampLsn(lsn);
        // the root page stays latched here
        if (pageHandle.getPageId() != rootPage) {
            pageHandle.unlatch(getServer());
        }
    }

    private void finishPages(final PageBuffer[] pageHandles, final long lsn) {
        for (final PageBuffer p : pageHandles) {
            if (p != null) {
                p.restampLsn(lsn);
            }
        }
        final DatabaseServer server = getServer();
        for (int i = 0; i < pageHandles.length; ++i) {
            final PageBuffer p = pageHandles[i];
            if (p != null && p.getPageId() != rootPage) {
                // check that it is not a duplicate of any pageHandles[j] with j in (0,i)
                boolean duplicate = false;
                for (int j = 0; j < i; ++j) {
                    // Handles are compared by identity, because fetchPages gives duplicate ids the
                    // same handle. This way, each page is unlatched only once.
                    if (pageHandles[j] == p) {
                        duplicate = true;
                        break;
                    }
                }
                // the root page stays latched here
                if (!duplicate) {
                    p.unlatch(server);
                }
            }
        }
    }

    private static int getLevel(final byte[] data) {
        return Page.readUnsignedByte(data, 27);
    }

    private static void setLevel(final byte[] data, final int level) {
        Page.writeByte(data, 27, level);
    }

    private static int getNkeys(final byte[] data) {
        return Page.readUnsignedShort(data, 28);
    }

    private static void setNkeys(final byte[] data, final int nkeys) {
        Page.writeShort(data, 28, nkeys);
    }

    private static int getFirstCode(final byte[] data) {
        return Page.readInt(data, 30);
    }

    private static void setFirstCode(final byte[] data, final int code) {
        Page.writeInt(data, 30, code);
    }

    private static int getSlotOffset(final byte[] data, final int slot) {
        return Page.readUnsignedShort(data, data.length - 2 * (slot + 1));
    }

    private static void setSlotOffset(final byte[] data, final int n, final int v) {
        Page.writeShort(data, data.length - 2 * (n + 1), v);
    }

    private static void initRootPage(final byte[] data, final long rootPage) {
        Page.writeOwnerId(data, rootPage);
        Page.writePageType(data, 13);
        setLevel(data, 0);
        setNkeys(data, 0);
        setFirstCode(data, -1);
        setSlotOffset(data, 0, 34);
    }

    public static long[] createIndex(final DbSession session, final Segment segment) {
        final long prevLSN = session.getLastLsn();
        // allocate root page
        final long rootPage = allocatePageFrom(segment, session);
        // create and initialise root page
        final DatabaseServer server = session.getKernel();
        final PageBuffer page = server.getPageManager().getFreshPage(server, rootPage);
        final byte[] data = page.getDataForUpdate();
        initRootPage(data, rootPage);
        // write log record and restamp LSN
        final long lsn = RootPageLogRecord.logRoot(session, rootPage, prevLSN);
        page.restampLsn(lsn);
        page.unlatch(server);
        return new long[]{rootPage, lsn};
    }

    public void dropTree(final long prevLSN) {
        clear();
        // write log record
        DropTreeRecord.logPageLink(session, rootPage, prevLSN);
    }

    public static void resetRoot(final DbSession session, final long lsn, final long rootPage) {
        final DatabaseServer server = session.getKernel();
        final PageBuffer page = server.getPageManager().getNewPage(server, rootPage, lsn);
        final byte[] data = page.getDataForUpdate();
        initRootPage(data, rootPage);
        page.restampLsn(lsn);
        page.unlatch(server);
    }

    /*
     * public interface implementation
     */

    @Override
    public int lookup(final String name, final boolean assingWhenMissing) {
        final int length = Page.getUtf8Length(name);
        final byte[] key = new byte[length];
        Page.writeString(key, 0, name);
        if (assingWhenMissing) {
            return findOrInsert(key);
        }
        return findCode(key);
    }

    /** Insert or find the key. */
    private int findOrInsert(final byte[] key) {
        session.checkWritable();
        // this will lock the shared root-lock
        lockRoot();
        try {
            // -2 is the "not found" result of searchCode; real codes are never negative and -1
            // already marks an empty child.
            int code = searchCode(key);
            if (code == -2) {
                // the root-lock is needed in exclusive mode to insert the key
                if (isRootLatched()) {
                    // We have the exclusive lock
                    code = insertKey(key);
                } else {
                    // We don't have the exclusive lock,
                    // so we unlock the shared lock first and then reacquire the lock in exclusive
                    // mode
                    unlockRoot();
                    lockRootExclusive();
                    // rescan the tree (this cannot be avoided when switching from shared to
                    // exclusive lock)
                    code = searchCode(key);
                    if (code == -2) {
                        code = insertKey(key);
                    }
                }
            }
            return code;
        } finally {
            unlockRoot();
        }
    }

    private int findCode(final byte[] key) {
        lockRoot();
        try {
            return searchCode(key);
        } finally {
            unlockRoot();
        }
    }

    /**
     * Compare two keys of bytes. The keys are compared byte-by-byte as signed values; a key that
     * is a prefix of the other is the lesser one.
     *
     * @return -1 if first key is less than second key 0 if both keys are equal 1 if first key is
     *         more than second key.
     */
    private static int compareKeys(final byte[] a1, final int o1, final int k1, final byte[] a2,
            final int o2, final int k2) {
        final int compareLen = Math.min(k1, k2);
        for (int i = 0; i < compareLen; ++i) {
            final int b1 = a1[o1 + i];
            final int b2 = a2[o2 + i];
            if (b1 != b2) {
                return b1 < b2 ? -1 : +1;
            }
        }
        if (k1 == k2) {
            return 0;
        }
        return k1 == compareLen ? -1 : +1;
    }

    private static int compareKeyAt(final byte[] key, final byte[] data, final int offset, final int keylen) {
        return compareKeys(key, 0, key.length, data, offset, keylen);
    }

    private static int getSlotPos(final int n) {
        return 34 + 11 * n;
    }

    private static long getChildPage(final byte[] data, final int n) {
        final int offset = getSlotPos(n);
        return Page.readLong48(data, offset);
    }

    // find key; returns code or -2 if not found
    private int searchCode(final byte[] key) {
        // read first page
        byte[] data = getPageData(rootPage);
        // check from root downwards
        for (int code = getFirstCode(data); code != -1;) {
            // find slot
            final BTreeIndex.Entry entry = findSlot(code);
            // load page
            data = getPageData(entry.page);
            // A key's bytes run from its own slot offset plus 9 up to the next slot's offset, so
            // the key length is never stored; slot n+1 always holds the end of key n.
            final int slotOffset = getSlotOffset(data, entry.slot);
            // A key entry starts with 9 bytes: left child code at +0, right child code at +4, and
            // the color byte at +8 (0 red, 1 black, as colorOf and recolor use them).
            final int start = slotOffset + 9;
            final int end = getSlotOffset(data, entry.slot + 1);
            final int cmp = compareKeyAt(key, data, start, end - start);
            if (cmp == 0) {
                // we found the code
                return code;
            }
            // traverse tree downwards
            final int direction = cmp < 0 ? 0 : 4;
            // Reads the left child code when the key is smaller and the right child code
            // otherwise; -1 ends the descent with "not found".
            code = Page.readInt(data, slotOffset + direction);
        }
        // not found
        return -2;
    }

    private int insertKey(final byte[] key) {
        // find the right insert point (may perform split)
        final BTreeIndex.Entry entry = findInsertLeaf(key.length);
        // find the node and its parent
        final BTreeIndex.Entry parent = findInsertSlot(key);
        // do the page level changes
        final long entryPageId = entry.page;
        // The slot field of this entry holds the new code, not a slot: codes are given out in
        // order, so the new code is the leaf's first code plus its key count.
        final int code = entry.slot;
        final long parentPageId = parent.page;
        // The slot field of the parent entry is a byte offset of the empty child pointer (or 30
        // for the tree root) that will receive the new code.
        final int parentOffset = parent.slot;
        final PageBuffer[] pageHandles = fetchPages(entryPageId, parentPageId);
        final byte[][] data = getPagesData(pageHandles);
        final byte[] entryData = data[0];
        assert (getLevel(entryData) == 0);
        // append key in leaf page
        appendKey(entryData, key);
        // add key to parent page
        assert Page.readInt(data[1], parentOffset) == -1;
        Page.writeInt(data[1], parentOffset, code);
        // write log record
        final long lsn = InsertLog.appendInsertRecord(session, entryPageId, rootPage, code, key,
                parentPageId, parentOffset);
        finishPages(pageHandles, lsn);
        // return the code
        return code;
    }

    private void appendKey(final byte[] entryData, final byte[] key) {
        final int nkeys = getNkeys(entryData);
        final int newNkeys = nkeys + 1;
        setNkeys(entryData, newNkeys);
        // The end of the last key, kept in slot nkeys, is where the new entry starts. For an empty
        // leaf this is 34, set by initRootPage or initPage.
        int offset = getSlotOffset(entryData, nkeys);
        // children are empty
        Page.writeInt(entryData, offset + 0, -1);
        Page.writeInt(entryData, offset + 4, -1);
        // New nodes are red (0). findInsertSlot has already made sure that the parent's path
        // allows a red child.
        Page.writeByte(entryData, offset + 8, 0);
        // insert point
        offset = offset + 9;
        System.arraycopy(key, 0, entryData, offset, key.length);
        // write pointer
        setSlotOffset(entryData, newNkeys, offset + key.length);
    }

    public void addEntry(final long entryPageId, final int code, final byte[] key,
            final long parentPageId, final int parentOffset, final long lsn) {
        // This will lock the root-lock in exclusive mode!!!!!
        lockRootExclusive();
        final PageBuffer[] pageHandles = fetchPagesAt(lsn, entryPageId, parentPageId);
        final byte[][] data = getPagesData(pageHandles);
        if (data[0] != null) {
            appendKey(data[0], key);
        }
        if (data[1] != null) {
            assert Page.readInt(data[1], parentOffset) == -1;
            Page.writeInt(data[1], parentOffset, code);
        }
        finishPages(pageHandles, lsn);
        unlockRoot();
    }

    private long allocatePage() {
        final Segment segment = session.getKernel().getFileForPage(rootPage).getSegment();
        return allocatePageFrom(segment, session);
    }

    private static long allocatePageFrom(final Segment segment, final DbSession session) {
        final Segment.Extent extent = segment.allocateExtent(session, 1, 1);
        assert extent.getNumPages() == 1;
        final long pageid = extent.getFirstPage();
        return pageid;
    }

    private static void setNewRoot(final byte[] data, final long newpageid) {
        final int oldLevel = getLevel(data);
        setLevel(data, oldLevel + 1);
        setNkeys(data, 1);
        // Only the key count and the child pointer at 34 are rewritten. The red-black root code at
        // 30 stays, because the root page always keeps it.
        Page.writeLong48(data, 34, newpageid);
    }

    private void splitRoot() {
        final long prevLSN = session.getLastLsn();
        final long newpageid = allocatePage();
        final PageBuffer rootHandle = fetchPage(rootPage);
        final byte[] rootdata = rootHandle.getDataForUpdate();
        final PageBuffer newHandle = newPage(newpageid);
        final byte[] newdata = newHandle.getDataForUpdate();
        // copy root to new page
        Page.writeOwnerId(newdata, rootPage);
        Page.writePageType(newdata, getLevel(rootdata) == 0 ? 15 : 14);
        // The whole page body from the level byte onward (key count, tree root code, slots, key
        // data) moves to the new page. The header before offset 27 is rewritten by writeOwnerId
        // and writePageType instead.
        System.arraycopy(rootdata, 27, newdata, 27, newdata.length - 27);
        // clean the root page
        setNewRoot(rootdata, newpageid);
        // write the redo record
        final long lsn = PageWriteRecord.createRecord(session, newpageid, rootPage, newdata,
                prevLSN);
        // restamp LSN and release the pages
        finishPage(rootHandle, lsn);
        finishPage(newHandle, lsn);
    }

    public void replacePage(final long newpageid, final byte[] newpagecontents, final long lsn) {
        // Only write page if it was not written after the log record was written
        final PageBuffer newHandle = getOrLoadPage(newpageid, lsn);
        final byte[] newdata = newHandle.getDataForUpdate();
        // The saved contents start after the 19-byte header, which the new page keeps.
        System.arraycopy(newpagecontents, 0, newdata, 19, newpagecontents.length);
        finishPage(newHandle, lsn);
        // Update root page if not newer than the REDO record
        // begin exclusive
        lockRootExclusive();
        PageBuffer rootHandle = getPage(rootPage);
        final long pageLSN = rootHandle.getDataLsn();
        // A data LSN of 0 is treated as "no stored version"; only an older root page gets the redo
        // change.
        if (lsn > pageLSN && pageLSN != 0) {
            // only use REDO if the root page is not newer
            rootHandle = fetchPageAt(rootPage, lsn);
            final byte[] rootdata = rootHandle.getDataForUpdate();
            // clean the root page
            setNewRoot(rootdata, newpageid);
            // Like the other redo paths, this one stamps the root with the record's LSN.
            finishPage(rootHandle, lsn);
        }
        // end exclusive
        unlockRoot();
    }

    // find the right leaf node and return its page id and
    // the code for the new key
    private BTreeIndex.Entry findInsertLeaf(final int length) {
        // find last leaf
        final BTreeIndex.Entry lastLeafPageEntry = findLastLeaf(rootPage, 0);
        long lastLeafPage = lastLeafPageEntry.page;
        final int pagecode = lastLeafPageEntry.slot;
        // split the page if it is full
        final byte[] data = getPageData(lastLeafPage);
        final int nkeys = getNkeys(data);
        // The slot array grows downward from the page end. With nkeys keys it uses nkeys+1
        // two-byte slots, so freeend is the first byte of that array.
        final int freeend = data.length - 2 * (nkeys + 1);
        // The last slot holds the end of the key data, which is where the free space begins.
        final int freespace = Page.readUnsignedShort(data, freeend);
        // 9 = 4 child-ptr(empty) 4 child-ptr(empty) + 1 byte color
        // 2 = slot pointer
        final int code = pagecode + nkeys;
        // Example: a 10-byte key needs 21 free bytes between the end of the key data and the slot
        // array.
        if (length + 9 + 2 > freeend - freespace) {
            lastLeafPage = splitUntilFits(code);
        }
        // Splitting never makes the root a leaf again. Once the root has been split, new keys go
        // to a child leaf.
        assert lastLeafPage > 0; // not rootpage
        return new BTreeIndex.Entry(lastLeafPage, code);
    }

    // for current page traverse the tree downwards
    // to find the right most leaf node; return its id and the code of its first key
    private BTreeIndex.Entry findLastLeaf(final long page, final int pagecode) {
        final byte[] data = getPageData(page);
        final int level = getLevel(data);
        if (level == 0) {
            // leaf
            return new BTreeIndex.Entry(page, pagecode);
        }
        final int nkeys = getNkeys(data);
        int c = pagecode;
        // The right-most child is the first one tried. The separator code in front of child i
        // (stored 4 bytes before its pointer) is that subtree's first code; child 0 inherits the
        // page's own first code.
        for (int i = nkeys - 1; i >= 0; --i) {
            final int offset = getSlotPos(i);
            if (i > 0) {
                c = Page.readInt(data, offset - 4);
            }
            final long child = Page.readLong48(data, offset);
            // At level 1, every child is a leaf, so there is no need to read it to find its level.
            if (level == 1) {
                return new BTreeIndex.Entry(child, c);
            }
            final BTreeIndex.Entry childEntry = findLastLeaf(child, c);
            if (childEntry != null) {
                return childEntry;
            }
        }
        return null;
    }

    /**
     * Adds new pages along the right most path, splitting the root where needed, until a new
     * leaf page exists.
     *
     * @param code
     *            is the first code to be stored in the new leaf page.
     * @return the new leaf page.
     */
    private long splitUntilFits(final int code) {
        Entry result;
        int level = 0;
        for (;;) {
            // The slot of a non-null result is the next level to try. It is -1 when a new leaf was
            // created, which ends the loop. When the parent was full, the result is page 0 with
            // the parent's level, so the split moves one level up.
            result = splitAtLevel(code, level);
            if (result == null) {
                // no page above this level: root must expand
                splitRoot();
            } else {
                level = result.slot;
            }
            if (level < 0) {
                break;
            }
        }
        return result.page;
    }

    /**
     * Adds a new page below the right most page of the level above the given level.
     *
     * @param code
     *            is the first code to be stored in the new page.
     * @return the new page and the level below it, an entry with page 0 and the level of the
     *         parent if the parent page is full, or null if the root is not above the given level.
     */
    private Entry splitAtLevel(final int code, final int level) {
        long parent = rootPage;
        byte[] data = null;
        int pageLevel = -1;
        for (;;) {
            data = getPageData(parent);
            pageLevel = getLevel(data);
            // The root is not above the requested level, so the caller has to split the root
            // first.
            if (pageLevel <= level) {
                return null;
            }
            final int nkeys = getNkeys(data);
            // An empty inner page also accepts the new child, even if it is several levels higher.
            if (pageLevel == level + 1 || nkeys == 0) {
                break;
            }
            parent = getChildPage(data, nkeys - 1);
        }
        // Each child pointer takes 11 bytes: a 6-byte page id plus the 4-byte separator code in
        // front of the next pointer, and the pointer itself starts at 34. The check asks whether
        // one more of them still fits.
        if (getSlotPos(getNkeys(data) + 1) > data.length) {
            // no more space on the page for a new child node
            return new Entry(0, pageLevel);
        }
        // create a new page
        final long prevLSN = session.getLastLsn();
        final long newPageId = allocatePage();
        // update parent
        final PageBuffer parentHandle = fetchPage(parent);
        addChildPointer(parentHandle, newPageId, code);
        // initialise new page
        final PageBuffer newPageHandle = newPage(newPageId);
        final int newPageLevel = pageLevel - 1;
        initPage(newPageHandle, newPageLevel);
        // write the redoLog record
        final long lsn = PageSplitRecord.logPageSplit(session, rootPage, parent, newPageId,
                newPageLevel, code, prevLSN);
        finishPages(new PageBuffer[]{parentHandle, newPageHandle}, lsn);
        // The returned level is one below the new page. When the new page is a leaf, this gives
        // -1, which tells splitUntilFits to stop.
        return new Entry(newPageId, newPageLevel - 1);
    }

    private void addChildPointer(final PageBuffer parentHandle, final long newPageId, final int code) {
        final byte[] parentData = parentHandle.getDataForUpdate();
        assert getLevel(parentData) > 0;
        final int nkeys = getNkeys(parentData);
        final int offset = getSlotPos(nkeys);
        if (nkeys > 0) {
            // The first child has no separator. Every later child stores its first code in the 4
            // bytes just before its pointer, and findSlot searches on these codes.
            Page.writeInt(parentData, offset - 4, code);
        }
        Page.writeLong48(parentData, offset, newPageId);
        setNkeys(parentData, nkeys + 1);
    }

    private void initPage(final PageBuffer newPageHandle, final int newPageLevel) {
        final byte[] newPageData = newPageHandle.getDataForUpdate();
        Page.writeOwnerId(newPageData, rootPage);
        Page.writePageType(newPageData, newPageLevel == 0 ? 15 : 14);
        setLevel(newPageData, newPageLevel);
        setNkeys(newPageData, 0);
        if (newPageLevel == 0) {
            setSlotOffset(newPageData, 0, 34);
        }
    }

    public void logSplit(final long parent, final long newPageId, final int newPageLevel,
            final int code, final long lsn) {
        // This will lock the root-lock in exclusive mode!!!!!
        lockRootExclusive();
        // initialise newPage.
        final PageBuffer newPageHandle = getOrLoadPage(newPageId, lsn);
        initPage(newPageHandle, newPageLevel);
        finishPage(newPageHandle, lsn);
        // update parent page (if parentLSN<lsn)
        PageBuffer parentHandle = getPage(parent);
        final long parentLSN = parentHandle.getDataLsn();
        if (lsn > parentLSN && parentLSN != 0) {
            // only use REDO if parent is not newer
            parentHandle = fetchPageAt(parent, lsn);
            addChildPointer(parentHandle, newPageId, code);
            finishPage(parentHandle, lsn);
        }
        unlockRoot();
    }

    private BTreeIndex.Entry findInsertSlot(final byte[] key) {
        final int rootcode = Page.readInt(getPageData(rootPage), 30);
        if (rootcode == -1) {
            return new Entry(rootPage, 30);
        }
        final BTreeIndex.Node root = loadNode(rootcode);
        // the root is always black
        if (root.color == 0) {
            recolor(null, root, null);
        }
        BTreeIndex.Node greatGrandParent = null;
        BTreeIndex.Node grandParent = null;
        BTreeIndex.Node parent = null;
        BTreeIndex.Node child = root;
        while (child != null) {
            final byte[] childData = getPageData(child.page);
            final int slot = child.slot;
            final int slotOffset = child.offset;
            final int leftCode = Page.readInt(childData, slotOffset + 0);
            final int rightCode = Page.readInt(childData, slotOffset + 4);
            final int start = slotOffset + 9;
            final int end = getSlotOffset(childData, slot + 1);
            final int cmp = compareKeyAt(key, childData, start, end - start);
            // the key is not in the tree yet
            assert cmp != 0;
            child.goLeft = cmp < 0;
            final BTreeIndex.Node left = loadNode(leftCode);
            final BTreeIndex.Node right = loadNode(rightCode);
            // This is the top-down split of a black node whose two children are red. The node
            // turns red and its children black. The tree root itself is not turned red, which is
            // why no parent is passed when parent is null.
            if (child.color == 1 && colorOf(left) == 0 && colorOf(right) == 0) {
                recolor(parent == null ? null : child, left, right);
            }
            BTreeIndex.Node grandChild = child.goLeft ? left : right;
            // After a recolor, a red node can be found under a red parent. A single rotation fixes
            // this when both steps go the same way; otherwise, the child is rotated over its
            // parent first.
            if (child.color == 0 && colorOf(parent) == 0) {
                if (parent.goLeft == grandParent.goLeft) {
                    rotate(greatGrandParent, grandParent, parent);
                    grandParent = parent;
                } else {
                    rotate(grandParent, parent, child);
                    if (child.goLeft != parent.goLeft) {
                        // After the inner rotation, the old parent lies on the search path below
                        // the child, so the descent goes on from there.
                        grandChild = parent;
                    }
                }
            } else {
                greatGrandParent = grandParent;
                grandParent = parent;
            }
            parent = child;
            child = grandChild;
        }
        // The loop ends when the step from parent leads to an empty child; the new code goes into
        // that left (+0) or right (+4) pointer.
        final int parentOffset = parent.offset + (parent.goLeft ? 0 : 4);
        return new Entry(parent.page, parentOffset);
    }

    private BTreeIndex.Node loadNode(final int code) {
        final BTreeIndex.Entry entry = findSlot(code);
        if (entry == null) {
            return null;
        }
        final byte[] data = getPageData(entry.page);
        final int offset = getSlotOffset(data, entry.slot);
        final int color = Page.readUnsignedByte(data, offset + 8);
        assert color == 0 || color == 1 : color;
        return new Node(entry, code, offset, color);
    }

    private int colorOf(final BTreeIndex.Node node) {
        // Empty children count as black.
        return node == null ? 1 : node.color;
    }

    private void recolor(final BTreeIndex.Node parent, final BTreeIndex.Node left,
            final BTreeIndex.Node right) {
        final long parentPage = parent == null ? 0 : parent.page;
        final long leftPage = left == null ? 0 : left.page;
        final long rightPage = right == null ? 0 : right.page;
        final PageBuffer[] pageHandles = fetchPages(parentPage, leftPage, rightPage);
        final byte[][] data = getPagesData(pageHandles);
        // Page 0 gives a null handle, so missing nodes are skipped when the colors are set and
        // when redo is applied.
        final int parentOffset = parent == null ? 0 : getSlotOffset(data[0], parent.slot) + 8;
        final int leftOffset = left == null ? 0 : getSlotOffset(data[1], left.slot) + 8;
        final int rightOffset = right == null ? 0 : getSlotOffset(data[2], right.slot) + 8;
        setColors(data, parentOffset, leftOffset, rightOffset);
        final long lsn = RecolorLog.writeSplit(session, rootPage, parentPage, parentOffset,
                leftPage, leftOffset, rightPage, rightOffset);
        finishPages(pageHandles, lsn);
        if (parent != null) {
            parent.color = 0;
        }
        if (left != null) {
            left.color = 1;
        }
        if (right != null) {
            right.color = 1;
        }
    }

    private void setColors(final byte[][] data, final int parentOffset, final int leftOffset,
            final int rightOffset) {
        if (data[0] != null) {
            assert Page.readUnsignedByte(data[0], parentOffset) == 1;
            Page.writeByte(data[0], parentOffset, 0);
        }
        if (data[1] != null) {
            assert Page.readUnsignedByte(data[1], leftOffset) == 0;
            Page.writeByte(data[1], leftOffset, 1);
        }
        if (data[2] != null) {
            assert Page.readUnsignedByte(data[2], rightOffset) == 0;
            Page.writeByte(data[2], rightOffset, 1);
        }
    }

    public void logColors(final long parentPage, final int parentOffset, final long leftPage,
            final int leftOffset, final long rightPage, final int rightOffset, final long lsn) {
        // This will lock the root-lock in exclusive mode!!!!!
        lockRootExclusive();
        final PageBuffer[] pageHandles = fetchPagesAt(lsn, parentPage, leftPage, rightPage);
        final byte[][] data = getPagesData(pageHandles);
        setColors(data, parentOffset, leftOffset, rightOffset);
        finishPages(pageHandles, lsn);
        unlockRoot();
    }

    private void rotate(final BTreeIndex.Node gp, final BTreeIndex.Node parent,
            final BTreeIndex.Node child) {
        // With no grandparent, the link to be changed is the tree root code at offset 30 of the
        // root page.
        final long gpPage = gp == null ? rootPage : gp.page;
        final PageBuffer[] pageHandles = fetchPages(gpPage, parent.page, child.page);
        final byte[][] data = getPagesData(pageHandles);
        final int gpOffsetChild = gp == null ? 30 : getSlotOffset(data[0], gp.slot)
                                            + (gp.goLeft ? 0 : 4);
        final int parentOffset = getSlotOffset(data[1], parent.slot);
        final int parentOffsetMiddle = parentOffset + (parent.goLeft ? 0 : 4);
        final int parentOffsetColor = parentOffset + 8;
        final int oldParentColor = Page.readUnsignedByte(data[1], parentOffsetColor);
        final int childOffset = getSlotOffset(data[2], child.slot);
        // The child's pointer that faces back toward the parent holds the middle subtree, which
        // moves under the parent.
        final int childOffsetParent = childOffset + (parent.goLeft ? 4 : 0);
        final int childOffsetColor = childOffset + 8;
        final int middleCode = Page.readInt(data[2], childOffsetParent);
        applyRotation(data, parent.code, child.code, gpOffsetChild, parentOffsetMiddle,
                parentOffsetColor, oldParentColor, childOffsetParent, childOffsetColor, middleCode);
        // write the redoLog record
        final long lsn = RotateRecord.logRotation(session, rootPage, gpPage, gpOffsetChild,
                parent.page, parentOffsetMiddle, child.page, childOffsetParent, parent.code,
                child.code, middleCode, parentOffsetColor, oldParentColor, childOffsetColor);
        finishPages(pageHandles, lsn);
        assert parent.color == oldParentColor;
        parent.color = 0;
        assert child.color == 0;
        child.color = oldParentColor;
    }

    private void applyRotation(final byte[][] data, final int parentCode, final int childCode,
            final int gpOffsetChild, final int parentOffsetMiddle, final int parentOffsetColor,
            final int oldParentColor, final int childOffsetParent, final int childOffsetColor,
            final int middleCode) {
        if (data[0] != null) {
            assert Page.readInt(data[0], gpOffsetChild) == parentCode;
            Page.writeInt(data[0], gpOffsetChild, childCode);
        }
        if (data[1] != null) {
            assert Page.readInt(data[1], parentOffsetMiddle) == childCode;
            Page.writeInt(data[1], parentOffsetMiddle, middleCode);
            assert Page.readUnsignedByte(data[1], parentOffsetColor) == oldParentColor;
            Page.writeByte(data[1], parentOffsetColor, 0);
        }
        if (data[2] != null) {
            assert Page.readInt(data[2], childOffsetParent) == middleCode;
            Page.writeInt(data[2], childOffsetParent, parentCode);
            assert Page.readUnsignedByte(data[2], childOffsetColor) == 0;
            Page.writeByte(data[2], childOffsetColor, oldParentColor);
        }
    }

    public void redoRotation(final long gpPage, final int gpOffsetChild, final long parentPage,
            final int parentOffsetMiddle, final long childPage, final int childOffsetParent,
            final int parentCode, final int childCode, final int middleCode,
            final int parentOffsetColor, final int oldParentColor, final int childOffsetColor,
            final long lsn) {
        // This will lock the root-lock in exclusive mode!!!!!
        lockRootExclusive();
        final PageBuffer[] pageHandles = fetchPagesAt(lsn, gpPage, parentPage, childPage);
        final byte[][] data = getPagesData(pageHandles);
        applyRotation(data, parentCode, childCode, gpOffsetChild, parentOffsetMiddle,
                parentOffsetColor, oldParentColor, childOffsetParent, childOffsetColor, middleCode);
        finishPages(pageHandles, lsn);
        unlockRoot();
    }

    @Override
    public String get(final int code) {
        assert (code >= 0);
        lockRoot();
        try {
            return readKey(code);
        } finally {
            unlockRoot();
        }
    }

    // find key for code and return as string
    private String readKey(final int code) {
        // find slot
        final BTreeIndex.Entry entry = findSlot(code);
        // load page
        final byte[] data = getPageData(entry.page);
        final int start = getSlotOffset(data, entry.slot) + 9;
        final int end = getSlotOffset(data, entry.slot + 1);
        return Page.decodeString(data, start, end);
    }

    // find slot
    private BTreeIndex.Entry findSlot(final int code) {
        if (code == -1) {
            return null;
        }
        long page = rootPage;
        int pagecode = 0;
        // find page and slot
        for (;;) {
            final byte[] data = getPageData(page);
            final int level = getLevel(data);
            final int nkeys = getNkeys(data);
            if (level == 0) { // leaf page
                // A leaf holds consecutive codes from pagecode on, so the slot is the difference.
                // Example: a leaf starting at 200 holds code 205 in slot 5.
                final int slot = code - pagecode;
                if (slot >= nkeys) {
                    throw new ArrayIndexOutOfBoundsException(code);
                }
                return new Entry(page, slot);
            }
            // otherwise, nonleaf page
            if (nkeys == 0) {
                throw new ArrayIndexOutOfBoundsException(code);
            }
            // Separators exist only in front of children 1 to nkeys-1. The search ends with high
            // at the last child whose first code is not greater than the code, or at 0.
            int low = 1;
            int high = nkeys - 1;
            while (high >= low) {
                final int mid = (high + low) / 2;
                final int midoffset = getSlotPos(mid);
                // pointer between i and i-1 pages
                final int midcode = Page.readInt(data, midoffset - 4);
                if (code < midcode) {
                    high = mid - 1;
                } else {
                    low = mid + 1;
                    pagecode = midcode;
                }
            }
            page = getChildPage(data, high);
        }
    }

    private void freePage(final long page) {
        session.releasePageId(page);
    }

    private void freeSubtree(final long page) {
        final byte[] data = getPageData(page);
        final int level = getLevel(data);
        // Leaf pages own no sub-pages. The children of level-1 pages are leaves and are freed
        // without being read.
        if (level > 0) {
            final int nkeys = getNkeys(data);
            for (int i = 0; i < nkeys; ++i) {
                final long child = getChildPage(data, i);
                if (level > 1) {
                    freeSubtree(child);
                }
                freePage(child);
            }
        }
    }

    @Override
    public void clear() {
        session.checkWritable();
        freeSubtree(rootPage);
        freePage(rootPage);
    }

    @Override
    public int getCapacity() {
        lockRoot();
        try {
            return countPages(rootPage);
        } finally {
            unlockRoot();
        }
    }

    private int countPages(final long page) {
        int total = 1; // count this page
        final byte[] data = getPageData(page);
        final int level = getLevel(data);
        if (level > 0) {
            final int nkeys = getNkeys(data);
            // count subpages
            if (level > 1) {
                for (int i = 0; i < nkeys; ++i) {
                    final long child = getChildPage(data, i);
                    total += countPages(child);
                }
            } else {
                // else nkeys is the number of child leaf pages
                total += nkeys;
            }
        }
        return total;
    }

    @Override
    public int getNumEntries() {
        lockRoot();
        try {
            final BTreeIndex.Entry lastLeafPageEntry = findLastLeaf(rootPage, 0);
            final byte[] data = getPageData(lastLeafPageEntry.page);
            final int nkeys = getNkeys(data);
            // Codes are dense from 0 on, so the last leaf's first code plus its key count gives
            // the total number of keys.
            final int numEntry = lastLeafPageEntry.slot + nkeys;
            return numEntry;
        } finally {
            unlockRoot();
        }
    }

    /**
     * page and slot are overloaded by some callers: slot can be a code, a byte offset, or a level.
     * Each method documents the meaning it uses.
     */
    private static final class Entry {
        public final long page;
        public final int slot;

        public Entry(final long page, final int slot) {
            this.page = page;
            this.slot = slot;
        }
    }

    private static final class Node {
        public final long page;
        public final int slot;
        public final int code;
        public final int offset;
        public int color;
        public boolean goLeft;

        public Node(final Entry entry, final int code, final int offset, final int color) {
            page = entry.page;
            slot = entry.slot;
            this.code = code;
            this.offset = offset;
            this.color = color;
        }
    }
}
