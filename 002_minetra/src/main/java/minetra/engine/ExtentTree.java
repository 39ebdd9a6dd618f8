package minetra.engine;

import com.minetra.error.MinetraException;
import minetra.engine.Segment.Extent;
import minetra.engine.ExtentTreeSegment.Action;

public abstract class ExtentTree
{
	// Page layout
	private static final int BASE_OWNER_OFFSET = 19;
	private static final int BASE_MAGIC_OFFSET = 26;
	private static final int BASE_LEVEL_OFFSET = 34;
	private static final int BASE_NUM_KEYS_OFFSET = 35;
	private static final int BASE_INDEX_OFFSET = 37;
	// Extent key of inner entry k; entry 0 carries no key
	private static final int BASE_INNER_KEY_OFFSET = 26;
	private static final int BASE_LEAF_KEYSIZE = 11;
	private static final int BASE_LEAF_LENGTH_OFFSET = 7;
	private static final int BASE_INNER_KEYSIZE = 18;
	private static final int BASE_INNER_LENGTH_OFFSET = 7;

	private static final int LEVEL_LEAF = 0;
	private static final int MAX_COALESCE_NPAGES = 64;
	private static final int MIN_SPLIT_NKEYS = 16;

	private final ExtentTreeSegment segment;

	public ExtentTree(ExtentTreeSegment segment)
	{
		this.segment = segment;
	}

	// Subclass implementation

	public abstract boolean isLogged();

	public abstract long getRootPageId(byte[] superData);

	public abstract void setRootPageId(byte[] superData, long rootPageId);

	public abstract int getDepth(byte[] superData);

	public abstract void setDepth(byte[] superData, int depth);

	public abstract long getLeafMagic();

	public abstract long getNodeMagic();

	public abstract int compareExtent(Extent extent, long firstPage, int numPages);

	// Utility routines

	private long getSuperId()
	{
		return segment.getSuperId();
	}

	private DatabaseServer getPageManager()
	{
		return segment.getServer();
	}

	private LockTable getLockManager()
	{
		return getPageManager().getResourceRegistry();
	}

	private void latch(long id)
	{
		getLockManager().acquireShared(id);
	}

	private void latchExclusive(long id)
	{
		getLockManager().acquireExclusive(id);
	}

	private boolean tryLatchExclusive(long id)
	{
		return getLockManager().tryUpgrade(id);
	}

	private void unlatchExclusive(long id)
	{
		getLockManager().downgrade(id);
	}

	private void unlatch(long id)
	{
		getLockManager().release(id);
	}

	private byte[] readPageData(long pageid)
	{
		return segment.readPage(pageid);
	}

	private PageBuffer getPage(long pageid)
	{
		return segment.getPageForWrite(pageid);
	}

	private PageBuffer getPageAtLsn(long pageid, long lsn)
	{
		return segment.getPageAtLsn(pageid, lsn);
	}

	private PageBuffer getNewPage(long id)
	{
		return segment.getNewPage(id);
	}

	private PageBuffer getNewPageAtLsn(long id, long lsn)
	{
		return segment.getPageForWriteAt(id, lsn);
	}

	private static int getLevel(byte[] data)
	{
		return Page.readUnsignedByte(data, BASE_LEVEL_OFFSET);
	}

	private static void setLevel(byte[] data, int level)
	{
		Page.writeByte(data, BASE_LEVEL_OFFSET, level);
	}

	private static int getNumKeys(byte[] data)
	{
		return Page.readUnsignedShort(data, BASE_NUM_KEYS_OFFSET);
	}

	private static void setNumKeys(byte[] data, int nkeys)
	{
		Page.writeShort(data, BASE_NUM_KEYS_OFFSET, nkeys);
	}

	// Insert an extent into the tree. If the extent is already in the tree, it fails with an
	// error. If it is adjacent to an extent in the tree and coalescing is requested, that
	// neighbouring extent is returned instead and nothing is inserted.

	public final Extent insertExtent(DbSession session, Extent extent, long prevLSN, int attemptCoalesce)
	{
		assert !isLogged();
		return insertIntoTree(session, extent, false, prevLSN, null, attemptCoalesce);
	}

	public final void insertExtentWithUndo(DbSession session, Extent extent, long prevLSN, Extent undoExtent)
	{
		insertIntoTree(session, extent, false, prevLSN, undoExtent, 0);
	}

	// Insert an extent into the tree. 

	private Extent insertIntoTree(DbSession session, Extent extent, boolean undo, long prevLSN, Extent undoExtent, int attemptCoalesce)
	{
		Extent result;
		// The loop retries the insert after each round of splits, because a split can move the
		// target leaf or leave it still full. Only the identity result re-enters the loop.
		while ((result = insertIntoLeaf(session, extent, undo, prevLSN, undoExtent, attemptCoalesce)) == extent)
		{
			// A node is full, so go split it. When the parent is full as well, split one
			// level higher first and come back down.

			int level = LEVEL_LEAF;
			// Each failed split means the parent was full, so the loop climbs one level. Each
			// successful split lets it step back down, until the leaf level itself has been split.
			do
			{
				boolean splitted = splitAtLevel(session, extent, level);
				if (splitted)
				{
					level--;
				}
				else
				{
					level++;
				}
			}
			while (level >= LEVEL_LEAF);
		}
		return result;
	}

	private Extent insertIntoLeaf(DbSession session, Extent extent, boolean undo, long prevLSN, Extent undoExtent, int attemptCoalesce)
	{
		// Almost simple insertion. Search the tree for the leaf page to put the extent, and put
		// it in the leaf. If the leaf is full, return the original extent back, which is the 
		// signal to split the leaf.

		long leaf = findLeafForExtent(session, extent);
		if (leaf == 0)
		{
			return extent;
		}

		PageBuffer leafPage = getPage(leaf);
		Extent result = insertIntoLeafPage(session, extent, undo, prevLSN, undoExtent, attemptCoalesce, leaf, leafPage);
		unlatch(leaf);
		return result;
	}

	private Extent insertIntoLeafPage(DbSession session, Extent extent, boolean undo, long prevLSN, Extent undoExtent, int attemptCoalesce, long leaf, PageBuffer leafPage)
	{
		byte[] leafData = leafPage.getDataForUpdate();
		checkLeafPage(leafData, leaf);

		int nkeys = getNumKeys(leafData);
		int low = 0;
		int high = nkeys - 1;
		while (high >= low)
		{
			// Midpoint of two non-negative indices bounded by an unsigned short key count, so the
			// sum cannot overflow.
			int mid = (high + low) / 2;

			int offset = BASE_INDEX_OFFSET + mid * BASE_LEAF_KEYSIZE;
			long firstPage = Page.readLong48(leafData, offset);
			int numPages = Page.readInt(leafData, offset + BASE_LEAF_LENGTH_OFFSET);

			// A positive result means the new extent sorts after this entry. The search ends with
			// high one below low, so low is the slot where the extent goes.
			int cmp = compareExtent(extent, firstPage, numPages);
			if (cmp == 0)
			{
				throw new MinetraException(MinetraException.INTERNAL_ERROR, "Extent " + extent + " already in tree");
			}
			if (cmp > 0)
			{
				low = mid + 1;
			}
			else
			{
				high = mid - 1;
			}
		}

		// high = index of previous extent in leaf page, low = index of next extent in leaf page

		long firstPage = extent.getFirstPage();
		int numPages = extent.getNumPages();

		// Both sides must be below MAX_COALESCE_NPAGES, so a coalesced run is kept from growing
		// without limit.
		if (numPages < MAX_COALESCE_NPAGES)
		{
			// If this extent is adjacent to the previous extent, return a "coalesced" extent 
			// that consists of the previous extent glued together with this new extent

			if ((attemptCoalesce & 1) != 0 && high >= 0)
			{
				int offset = BASE_INDEX_OFFSET + high * BASE_LEAF_KEYSIZE;
				int prevNumPages = Page.readInt(leafData, offset + BASE_LEAF_LENGTH_OFFSET);
				if (prevNumPages < MAX_COALESCE_NPAGES)
				{
					long prevFirstPage = Page.readLong48(leafData, offset);
					// Coalescing applies only when the previous extent ends exactly where the new
					// one starts. For example, 100+8 matches a new extent at 108. The caller gets
					// the existing neighbour back and the page is left untouched.
					if (prevFirstPage + prevNumPages == firstPage)
					{
						return new Extent(prevFirstPage, prevNumPages);
					}
				}
			}

			// If this extent is adjacent to the next extent, return a "coalesced" extent 
			// that consists of the next extent glued together with this new extent

			if ((attemptCoalesce & 2) != 0 && low < nkeys)
			{
				int offset = BASE_INDEX_OFFSET + low * BASE_LEAF_KEYSIZE;
				int nextNumPages = Page.readInt(leafData, offset + BASE_LEAF_LENGTH_OFFSET);
				if (nextNumPages < MAX_COALESCE_NPAGES)
				{
					long nextFirstPage = Page.readLong48(leafData, offset);
					// The mirror case: the new extent must end exactly where the next extent
					// starts. For example, 200+4 matches a next extent at 204.
					if (firstPage + numPages == nextFirstPage)
					{
						return new Extent(nextFirstPage, nextNumPages);
					}
				}
			}
		}

		// The low value is used to insert this extent.

		if (BASE_INDEX_OFFSET + (nkeys + 1) * BASE_LEAF_KEYSIZE > leafData.length)
		{
			// Returning the same object is the signal to insertIntoTree that a split is needed.
			// Returning a different extent means coalescing happened, and null means the insert
			// succeeded.
			return extent; // leaf full
		}

		long lsn;

		// The log record is written before the page is changed, so the stamped lsn covers this
		// change. Temporary segments get lsn 0 and are not logged.
		if (undo)
		{
			assert !segment.isTemporary();
			lsn = LeafInsertUndoLog.logTreeSegment(session, leaf, low, isLogged(), firstPage, numPages, prevLSN);
		}
		else
		{
			long undoFirstPage;
			int undoNumPages;
			if (undoExtent == null)
			{
				undoFirstPage = 0;
				undoNumPages = 0;
			}
			else
			{
				undoFirstPage = undoExtent.getFirstPage();
				undoNumPages = undoExtent.getNumPages();
			}
			lsn = segment.isTemporary() ? 0 : PageAllocationRecord.write(session, leaf, low, isLogged(), firstPage, numPages, prevLSN, undoFirstPage,
					undoNumPages);
		}

		int offset = BASE_INDEX_OFFSET + low * BASE_LEAF_KEYSIZE;
		// Shifts entries low..nkeys-1 up by one slot to open slot low. A length of zero appends at
		// the end.
		System.arraycopy(leafData, offset, leafData, offset + BASE_LEAF_KEYSIZE, (nkeys - low) * BASE_LEAF_KEYSIZE);
		Page.writeLong48(leafData, offset, firstPage);
		Page.writeInt(leafData, offset + BASE_LEAF_LENGTH_OFFSET, numPages);
		setNumKeys(leafData, nkeys + 1);
		leafPage.restampLsn(lsn);

		return null;
	}

	// Remove an inserted extent from the tree again upon undo

	public final void undoInsertExtent(DbSession session, Extent extent, long prevLSN)
	{
		removeExtentInternal(session, extent, true, prevLSN);
	}

	// Redo leaf insert

	public final void redoLeafInsert(long lsn, long pageid, int key, long firstPage, int numPages)
	{
		applyLeafInsert(lsn, pageid, key, firstPage, numPages);
	}

	// Redo leaf page delete

	public final void redoLeafDelete(long lsn, long pageid, int key)
	{
		applyLeafRemove(lsn, pageid, key);
	}

	private void applyLeafInsert(long lsn, long pageid, int key, long firstPage, int numPages)
	{
		PageBuffer leafPage = getPageAtLsn(pageid, lsn);

		long pageLSN = leafPage.getDataLsn();
		assert pageLSN != 0;
		// Redo is idempotent: the change is replayed only on a page older than the record.
		if (lsn > pageLSN)
		{
			byte[] leafData = leafPage.getDataForUpdate();
			checkLeafPage(leafData, pageid);

			int nkeys = getNumKeys(leafData);
			int offset = BASE_INDEX_OFFSET + key * BASE_LEAF_KEYSIZE;
			System.arraycopy(leafData, offset, leafData, offset + BASE_LEAF_KEYSIZE, (nkeys - key) * BASE_LEAF_KEYSIZE);
			Page.writeLong48(leafData, offset, firstPage);
			Page.writeInt(leafData, offset + BASE_LEAF_LENGTH_OFFSET, numPages);
			setNumKeys(leafData, nkeys + 1);
			leafPage.restampLsn(lsn);
		}

		unlatch(pageid);
	}

	// Split a node into two separate nodes, both half-full. Returns false when the parent
	// is full and has to be split first.

	private boolean splitAtLevel(DbSession session, Extent extent, int level)
	{
		long prevLSN = session.getLastLsn();
		long newPageId = segment.allocatePage(session);

		long superId = getSuperId();
		latch(superId);
		byte[] superData = readPageData(superId);
		segment.verifySuperblock(superData);

		// If the tree is too shallow to have a parent for the node at this level, grow a new
		// root while holding the superpage exclusively.

		int depth = getDepth(superData);
		// The node at `level` has its parent at level+1. The parent exists only if depth is at
		// least level+2.
		int grandParentLevel = level + 2;

		if (depth < grandParentLevel)
		{
			// The upgrade can fail while others hold the latch. In that case the latch is dropped
			// and retaken, and depth must be read again because another thread may have grown the
			// tree in the gap.
			if (tryLatchExclusive(superId))
			{
				growRoot(session, newPageId, prevLSN);
				return true;
			}

			// The upgrade failed, so release the latch, acquire it exclusively and check the
			// depth again, as someone else may have grown the tree in the meantime

			unlatch(superId);
			latchExclusive(superId);

			superData = readPageData(superId);
			segment.verifySuperblock(superData);
			depth = getDepth(superData);
			if (depth < grandParentLevel)
			{
				growRoot(session, newPageId, prevLSN);
				return true;
			}

			// The tree was grown by someone else. The latch goes back to shared and the normal
			// descent continues.
			unlatchExclusive(superId);
		}

		// Delve down the tree. Keep two consecutive nodes latched at all times while walking
		// down the tree.

		long root = getRootPageId(superData);
		long parent = descendToSplitParent(extent, superId, root, depth, grandParentLevel);
		if (parent == 0)
		{
			// No child covers this extent, so there is nothing to split. Returning true lets the
			// caller retry the insert.
			return true;
		}

		return splitChild(session, parent, extent, level, newPageId, prevLSN);
	}

	// Latch inner nodes in shared mode on the way down and latch the node one level above
	// the node to split or merge exclusively.

	private long descendToSplitParent(Extent extent, long parent, long child, int depth, int grandParentLevel)
	{
		// Latch coupling: the child is latched before the parent is released, so the path cannot
		// change underfoot.
		while (depth > grandParentLevel)
		{
			latch(child);
			unlatch(parent);

			parent = child;
			depth--;

			byte[] data = readPageData(parent);
			checkInnerPage(data, parent, depth);

			child = findChildForExtent(data, extent);
			if (child == 0)
			{
				unlatch(parent);
				return 0;
			}
		}

		// This is the parent of the node to split or merge

		latchExclusive(child);
		unlatch(parent);
		return child;
	}

	private boolean splitChild(DbSession session, long parent, Extent extent, int level, long newPageId, long prevLSN)
	{
		// First acquire the parent node

		PageBuffer parentPage = getPage(parent);
		byte[] parentData = parentPage.getDataForUpdate();
		checkInnerPage(parentData, parent, level + 1);

		int parentNKeys = getNumKeys(parentData);
		// Inner entries are 18 bytes starting at offset 26. The parent must have room for one more
		// entry before a child can be split into it.
		if (BASE_INNER_KEY_OFFSET + (parentNKeys + 1) * BASE_INNER_KEYSIZE > parentData.length)
		{
			// The parent is full, it has to be split first

			unlatch(parent);
			// The preallocated page goes back before returning false. The caller then splits the
			// parent and calls again, which allocates a fresh page.
			segment.returnPage(session, newPageId, prevLSN);
			return false;
		}

		// Find the child to split

		int parentKeynum = findKeyIndex(parentData, extent);
		if (parentKeynum == -1)
		{
			unlatch(parent);
			segment.returnPage(session, newPageId, prevLSN);
			return true;
		}

		int offset = BASE_INDEX_OFFSET + parentKeynum * BASE_INNER_KEYSIZE;
		long child = Page.readLong48(parentData, offset);
		latchExclusive(child);

		// Now acquire the child node

		PageBuffer childPage = getPage(child);
		byte[] childData = childPage.getDataForUpdate();
		checkNodePage(childData, child, level);

		int childNKeys = getNumKeys(childData);

		// A child below MIN_SPLIT_NKEYS is not split. True is still returned so the insert is
		// retried, because another thread may already have split the child.
		if (childNKeys < MIN_SPLIT_NKEYS)
		{
			// Too few keys left to be worth splitting

			unlatch(parent);
			unlatch(child);
			segment.returnPage(session, newPageId, prevLSN);
			return true;
		}

		// Fill in the new page with the upper 50% of the keys in the child

		PageBuffer newPage = getNewPage(newPageId);
		byte[] newData = newPage.getDataForUpdate();

		Page.writeLong48(newData, BASE_OWNER_OFFSET, getSuperId());
		setLevel(newData, level);

		// The lower half stays in the child. For example, 20 keys give splitKey 10, so the child
		// keeps 10 and the new page takes 10.
		int splitKey = childNKeys / 2;
		int newNKeys = childNKeys - splitKey;
		setNumKeys(newData, newNKeys);

		int splitoffset;
		int copied;
		if (level == LEVEL_LEAF)
		{
			Page.writeLong(newData, BASE_MAGIC_OFFSET, getLeafMagic());
			splitoffset = BASE_INDEX_OFFSET + splitKey * BASE_LEAF_KEYSIZE;
			copied = newNKeys * BASE_LEAF_KEYSIZE;
			System.arraycopy(childData, splitoffset, newData, BASE_INDEX_OFFSET, copied);
		}
		else
		{
			Page.writeLong(newData, BASE_MAGIC_OFFSET, getNodeMagic());
			splitoffset = BASE_INNER_KEY_OFFSET + splitKey * BASE_INNER_KEYSIZE;
			// In an inner node, entry 0 has no key. Copying starts past the first key's 11 bytes,
			// so the separator key becomes the new node's keyless entry 0 and only its child
			// pointer is carried over.
			copied = newNKeys * BASE_INNER_KEYSIZE - BASE_LEAF_KEYSIZE;
			System.arraycopy(childData, splitoffset + BASE_LEAF_KEYSIZE, newData, BASE_INDEX_OFFSET, copied);
		}

		setNumKeys(childData, splitKey);

		// Insert the new key into the parent node

		long splitExtentFirstPage = Page.readLong48(childData, splitoffset);
		int splitExtentNumPages = Page.readInt(childData, splitoffset + BASE_LEAF_LENGTH_OFFSET);

		insertParentKey(parentData, parentNKeys, parentKeynum, splitExtentFirstPage, splitExtentNumPages, newPageId);

		// Log a split log record

		long lsn = segment.isTemporary() ? 0 : SplitLogRecord.createRecord(session, parent, child, newPageId, parentKeynum, splitExtentFirstPage,
				splitExtentNumPages, splitKey, newData, BASE_INDEX_OFFSET + copied, isLogged(), prevLSN);

		parentPage.restampLsn(lsn);
		unlatch(parent);

		childPage.restampLsn(lsn);
		unlatch(child);

		newPage.restampLsn(lsn);
		unlatch(newPageId);

		return true;
	}

	public final void redoSplitChild(long lsn, long parent, long child, long newPageId, int parentKeynum, long splitExtentFirstPage, int splitExtentNumPages,
			int splitKey, byte[] newContent, int newDataOffset, int newDataLength)
	{
		// New node first
		// 1. copy the upper part from the old child

		PageBuffer newPage = getNewPageAtLsn(newPageId, lsn);
		byte[] newData = newPage.getDataForUpdate();
		System.arraycopy(newContent, newDataOffset, newData, 0, newDataLength);
		newPage.restampLsn(lsn);
		unlatch(newPageId);

		// Old child second
		// 2. adjust numkeys

		PageBuffer childPage = getPageAtLsn(child, lsn);
		long childPageLSN = childPage.getDataLsn();
		if (lsn > childPageLSN)
		{
			byte[] childData = childPage.getDataForUpdate();
			setNumKeys(childData, splitKey);
			childPage.restampLsn(lsn);
		}
		unlatch(child);

		// Parent node third
		// 3. insert new key

		PageBuffer parentPage = getPageAtLsn(parent, lsn);
		long parentPageLSN = parentPage.getDataLsn();
		if (lsn > parentPageLSN)
		{
			byte[] parentData = parentPage.getDataForUpdate();

			int parentNKeys = getNumKeys(parentData);
			insertParentKey(parentData, parentNKeys, parentKeynum, splitExtentFirstPage, splitExtentNumPages, newPageId);
			parentPage.restampLsn(lsn);
		}
		unlatch(parent);
	}

	private void insertParentKey(byte[] parentData, int parentNKeys, int parentKeynum, long splitExtentFirstPage, int splitExtentNumPages, long newPageId)
	{
		int offset = BASE_INDEX_OFFSET + parentKeynum * BASE_INNER_KEYSIZE + BASE_INNER_LENGTH_OFFSET;
		// Moves later entries up by one inner slot starting at the key part of entry parentKeynum.
		// This leaves room for the separator key and the new child pointer, placed just after the
		// split child.
		System.arraycopy(parentData, offset, parentData, offset + BASE_INNER_KEYSIZE, (parentNKeys - 1 - parentKeynum) * BASE_INNER_KEYSIZE);
		Page.writeLong48(parentData, offset, splitExtentFirstPage);
		Page.writeInt(parentData, offset + BASE_LEAF_LENGTH_OFFSET, splitExtentNumPages);
		Page.writeLong48(parentData, offset + BASE_LEAF_KEYSIZE, newPageId);
		setNumKeys(parentData, parentNKeys + 1);
	}

	private void growRoot(DbSession session, long newPageId, long prevLSN)
	{
		long superId = getSuperId();
		PageBuffer superPage = getPage(superId);
		byte[] superData = superPage.getDataForUpdate();
		segment.verifySuperblock(superData);

		long oldRoot = getRootPageId(superData);
		int oldDepth = getDepth(superData);

		PageBuffer newRootPage = getNewPage(newPageId);
		byte[] newRootData = newRootPage.getDataForUpdate();
		// The record is written before the new root is initialised and the superpage is changed,
		// so both pages are stamped with its lsn.
		long lsn = segment.isTemporary() ? 0 : NewRootLogRecord.writeRecord(session, newPageId, oldRoot, oldDepth, isLogged(), prevLSN);
		initNewRoot(newRootData, oldRoot, oldDepth);

		setRootPageId(superData, newPageId);
		setDepth(superData, oldDepth + 1);
		superPage.restampLsn(lsn);
		unlatch(superId);

		newRootPage.restampLsn(lsn);
		unlatch(newPageId);
	}

	public final void redoGrowRoot(long lsn, long newPageId, long oldRoot, int oldDepth)
	{
		// The new root page is always rewritten, the superpage only when it is older than
		// this log record.

		// 1. initialize new root page

		PageBuffer newRootPage = getNewPageAtLsn(newPageId, lsn);
		byte[] newRootData = newRootPage.getDataForUpdate();
		initNewRoot(newRootData, oldRoot, oldDepth);
		newRootPage.restampLsn(lsn);
		unlatch(newPageId);

		// 2. set superpage fields

		long superId = getSuperId();
		PageBuffer superPage = getPageAtLsn(superId, lsn);

		long pageLSN = superPage.getDataLsn();
		if (lsn > pageLSN)
		{
			byte[] superData = superPage.getDataForUpdate();
			segment.verifySuperblock(superData);

			setRootPageId(superData, newPageId);
			setDepth(superData, oldDepth + 1);
			superPage.restampLsn(lsn);
		}
		unlatch(superId);
	}

	private void initNewRoot(byte[] newRootData, long oldRoot, int oldDepth)
	{
		// Depth 0 means an empty tree, so the new root is an empty leaf. Otherwise the new root is
		// an inner node at level oldDepth with one keyless entry pointing at the old root.
		boolean rootIsLeaf = (oldDepth == 0);
		Page.writeLong48(newRootData, BASE_OWNER_OFFSET, getSuperId());
		Page.writeLong(newRootData, BASE_MAGIC_OFFSET, (rootIsLeaf) ? getLeafMagic() : getNodeMagic());
		setLevel(newRootData, oldDepth);
		setNumKeys(newRootData, (rootIsLeaf) ? 0 : 1);
		if (!rootIsLeaf)
		{
			Page.writeLong48(newRootData, BASE_INDEX_OFFSET, oldRoot);
		}
	}

	// Retrieve and remove an extent, preferring one of the desired size. Returns null when
	// the tree is empty.

	public final Extent removeExtentOfSize(DbSession session, int desiredSize, int maxSize)
	{
		assert isLogged();
		retry: while (true)
		{
			long superId = getSuperId();
			latch(superId);
			byte[] superData = readPageData(superId);
			segment.verifySuperblock(superData);

			int depth = getDepth(superData);
			if (depth == 0)
			{
				// Empty tree
				unlatch(superId);
				return null;
			}

			long parent = superId;
			long pageid = getRootPageId(superData);

			long childFirstPage = 0;
			int childNumPages = 0;

			while (depth > 1)
			{
				latch(pageid);
				unlatch(parent);

				depth--;
				byte[] data = readPageData(pageid);
				checkInnerPage(data, pageid, depth);

				int nkeys = getNumKeys(data);
				// An empty inner node reached during descent is removed first, and the whole
				// descent then starts again from the superpage.
				if (nkeys == 0)
				{
					unlatch(pageid);
					mergeAtLevel(session, new Extent(childFirstPage, childNumPages), depth);
					continue retry;
				}

				// Inner entry 0 has no key, so the search runs over keys 1..nkeys-1. The result in
				// high may be 0, meaning the leftmost child.
				int low = 1;
				int high = nkeys - 1;
				while (high >= low)
				{
					int mid = (high + low) / 2;

					int offset = BASE_INNER_KEY_OFFSET + mid * BASE_INNER_KEYSIZE;
					int numPages = Page.readInt(data, offset + BASE_INNER_LENGTH_OFFSET);

					if (numPages == desiredSize)
					{
						high = mid;
						break;
					}
					if (numPages < desiredSize)
					{
						// Skip keys that are too small
						low = mid + 1;
					}
					else
					{
						high = mid - 1;
					}
				}

				int offset = BASE_INNER_KEY_OFFSET + high * BASE_INNER_KEYSIZE;
				// The chosen key is remembered so that, if the child below turns out empty,
				// mergeAtLevel can find that child by this extent.
				if (high > 0)
				{
					childFirstPage = Page.readLong48(data, offset);
					childNumPages = Page.readInt(data, offset + BASE_INNER_LENGTH_OFFSET);
				}

				parent = pageid;
				pageid = Page.readLong48(data, offset + BASE_LEAF_KEYSIZE);
			}

			// depth=1, latch the leaf

			latchExclusive(pageid);
			unlatch(parent);

			// Find an extent in this leaf of at least the desired size

			PageBuffer leafPage = getPage(pageid);
			byte[] leafData = leafPage.getDataForUpdate();
			checkLeafPage(leafData, pageid);

			int nkeys = getNumKeys(leafData);
			if (nkeys == 0)
			{
				unlatch(pageid);
				mergeAtLevel(session, new Extent(childFirstPage, childNumPages), 0);
				continue;
			}

			int low = 0;
			// The search stops one short of the last entry. Landing past every key therefore still
			// picks the last entry, so low always names an existing extent in a non-empty leaf.
			int high = nkeys - 2;
			while (high >= low)
			{
				int mid = (high + low) / 2;

				int offset = BASE_INDEX_OFFSET + mid * BASE_LEAF_KEYSIZE;
				int numPages = Page.readInt(leafData, offset + BASE_LEAF_LENGTH_OFFSET);

				if (numPages == desiredSize)
				{
					low = mid;
					break;
				}
				if (numPages < desiredSize)
				{
					// Skip keys that are too small
					low = mid + 1;
				}
				else
				{
					high = mid - 1;
				}
			}

			int offset = BASE_INDEX_OFFSET + (low) * BASE_LEAF_KEYSIZE;
			long firstPage = Page.readLong48(leafData, offset);
			int numPages = Page.readInt(leafData, offset + BASE_LEAF_LENGTH_OFFSET);

			// Log the removal

			long lsn = segment.isTemporary() ? 0 : SegmentChangeRecord.logSegmentChange(session, pageid, low, true, firstPage, numPages);
			int newNKeys = nkeys - 1;
			System.arraycopy(leafData, offset + BASE_LEAF_KEYSIZE, leafData, offset, (newNKeys - low) * BASE_LEAF_KEYSIZE);
			setNumKeys(leafData, newNKeys);
			leafPage.restampLsn(lsn);
			unlatch(pageid);

			Extent extent = new Extent(firstPage, numPages);

			// A leaf emptied by this removal is unlinked from its parent, or the tree shrinks if
			// the leaf was the root.
			if (newNKeys == 0)
			{
				mergeAtLevel(session, extent, 0);
			}

			return extent;
		}
	}

	// Remove an extent from the tree

	public final void removeExtent(DbSession session, Extent extent)
	{
		assert !isLogged();
		removeExtentInternal(session, extent, false, 0);
	}

	private void removeExtentInternal(DbSession session, Extent extent, boolean undo, long prevLSN)
	{
		boolean removed = removeFromLeaf(session, extent, undo, prevLSN);
		if (!removed)
		{
			throw new MinetraException(MinetraException.INTERNAL_ERROR, "Segment corrupt, extent " + extent + " not present");
		}
	}

	public final boolean tryRemoveExtent(DbSession session, Extent extent)
	{
		return removeFromLeaf(session, extent, false, 0);
	}

	// Remove an extent from the tree

	private boolean removeFromLeaf(DbSession session, Extent extent, boolean undo, long prevLSN)
	{
		long pageid = findLeafForExtent(session, extent);
		if (pageid == 0)
		{
			return false;
		}

		PageBuffer leafPage = getPage(pageid);
		byte[] leafData = leafPage.getDataForUpdate();
		checkLeafPage(leafData, pageid);

		int nkeys = getNumKeys(leafData);
		int low = 0;
		int high = nkeys - 1;
		while (high >= low)
		{
			int mid = (high + low) / 2;

			int offset = BASE_INDEX_OFFSET + mid * BASE_LEAF_KEYSIZE;
			long firstPage = Page.readLong48(leafData, offset);
			int numPages = Page.readInt(leafData, offset + BASE_LEAF_LENGTH_OFFSET);

			int cmp = compareExtent(extent, firstPage, numPages);
			if (cmp == 0)
			{
				long lsn;

				if (undo)
				{
					assert !segment.isTemporary();
					lsn = LeafDeleteUndoLog.writeRecord(session, pageid, mid, isLogged(), prevLSN);
				}
				else
				{
					lsn = segment.isTemporary() ? 0 : SegmentChangeRecord.logSegmentChange(session, pageid, mid, isLogged(), firstPage, numPages);
				}
				int newNKeys = nkeys - 1;
				System.arraycopy(leafData, offset + BASE_LEAF_KEYSIZE, leafData, offset, (newNKeys - mid) * BASE_LEAF_KEYSIZE);
				setNumKeys(leafData, newNKeys);
				leafPage.restampLsn(lsn);
				unlatch(pageid);

				if (newNKeys == 0)
				{
					mergeAtLevel(session, extent, 0);
				}

				return true;
			}
			if (cmp > 0)
			{
				low = mid + 1;
			}
			else
			{
				high = mid - 1;
			}
		}

		unlatch(pageid);

		return false;
	}

	// Add an extent back to the tree upon undo

	public final void undoRemoveExtent(DbSession session, Extent extent, long prevLSN)
	{
		insertIntoTree(session, extent, true, prevLSN, null, 0);
	}

	// Redo an extent removal

	public final void redoLeafRemove(long lsn, long pageid, int key)
	{
		applyLeafRemove(lsn, pageid, key);
	}

	private void applyLeafRemove(long lsn, long pageid, int key)
	{
		PageBuffer leafPage = getPageAtLsn(pageid, lsn);

		long pageLSN = leafPage.getDataLsn();
		assert pageLSN != 0;

		if (lsn > pageLSN)
		{
			byte[] leafData = leafPage.getDataForUpdate();
			checkLeafPage(leafData, pageid);

			int nkeys = getNumKeys(leafData);
			int offset = BASE_INDEX_OFFSET + key * BASE_LEAF_KEYSIZE;

			int newNKeys = nkeys - 1;
			System.arraycopy(leafData, offset + BASE_LEAF_KEYSIZE, leafData, offset, (newNKeys - key) * BASE_LEAF_KEYSIZE);
			setNumKeys(leafData, newNKeys);
			leafPage.restampLsn(lsn);
		}

		unlatch(pageid);
	}

	// Push back an extent removal upon undo

	public final void undoLeafDelete(long lsn, long pageid, int key, long firstPage, int numPages)
	{
		applyLeafInsert(lsn, pageid, key, firstPage, numPages);
	}

	private long findLeafForExtent(DbSession session, Extent extent)
	{
		retry: while (true)
		{
			long superId = getSuperId();
			latch(superId);
			byte[] superData = readPageData(superId);
			segment.verifySuperblock(superData);

			int depth = getDepth(superData);
			if (depth == 0)
			{
				// Empty tree
				unlatch(superId);
				return 0;
			}

			long parent = superId;
			long pageid = getRootPageId(superData);
			while (depth > 1)
			{
				latch(pageid);
				unlatch(parent);

				depth--;
				byte[] data = readPageData(pageid);
				checkInnerPage(data, pageid, depth);

				long child = findChildForExtent(data, extent);
				if (child == 0)
				{
					unlatch(pageid);
					mergeAtLevel(session, extent, depth);
					continue retry;
				}

				parent = pageid;
				pageid = child;
			}

			// depth=1, latch the leaf

			latchExclusive(pageid);
			unlatch(parent);
			return pageid;
		}
	}

	private void mergeAtLevel(DbSession session, Extent extent, int level)
	{
		long superId = getSuperId();
		latch(superId);
		byte[] superData = readPageData(superId);
		segment.verifySuperblock(superData);

		int depth = getDepth(superData);
		int grandParentLevel = level + 2;
		// Without a grandparent, the node at this level is the root, so an empty root is dropped
		// instead of being removed from a parent.
		if (depth < grandParentLevel)
		{
			if (tryLatchExclusive(superId))
			{
				shrinkRoot(session, superId);
			}
			else
			{
				unlatch(superId);
				latchExclusive(superId);
				shrinkRoot(session, superId);
			}
		}
		else
		{
			long root = getRootPageId(superData);
			long parent = descendToSplitParent(extent, superId, root, depth, grandParentLevel);
			if (parent == 0)
			{
				return;
			}

			removeFromParent(session, parent, extent, level);
		}
	}

	private void removeFromParent(DbSession session, long parent, Extent extent, int level)
	{
		// First acquire the parent node

		PageBuffer parentPage = getPage(parent);
		byte[] parentData = parentPage.getDataForUpdate();
		checkInnerPage(parentData, parent, level + 1);

		int parentKeynum = findKeyIndex(parentData, extent);
		if (parentKeynum == -1)
		{
			unlatch(parent);
			return;
		}

		int offset = BASE_INDEX_OFFSET + parentKeynum * BASE_INNER_KEYSIZE;
		long child = Page.readLong48(parentData, offset);
		latchExclusive(child);

		// Only an empty child is removed

		byte[] childData = readPageData(child);
		checkNodePage(childData, child, level);

		int childNKeys = getNumKeys(childData);

		// Another thread may have refilled the child since it was seen empty. Only a still-empty
		// child is unlinked and freed.
		if (childNKeys != 0)
		{
			// The child still has keys, keep it

			unlatch(parent);
			unlatch(child);
			return;
		}

		// Remove the index from the parent node

		long prevLSN = session.getLastLsn();
		long lsn = segment.isTemporary() ? 0 : ParentDeleteLog.logChildLink(session, parent, child, parentKeynum, isLogged());
		removeParentKey(parentData, parentKeynum);
		parentPage.restampLsn(lsn);

		unlatch(parent);
		unlatch(child);
		// The page is freed only after both latches are released and the parent change is logged.
		segment.returnPage(session, child, prevLSN);
	}

	public void redoRemoveParentKey(long lsn, long parent, int parentKeynum)
	{
		PageBuffer parentPage = getPageAtLsn(parent, lsn);
		long parentPageLSN = parentPage.getDataLsn();
		if (lsn > parentPageLSN)
		{
			byte[] parentData = parentPage.getDataForUpdate();
			removeParentKey(parentData, parentKeynum);
			parentPage.restampLsn(lsn);
		}
		unlatch(parent);
	}

	private void removeParentKey(byte[] parentData, int parentKeynum)
	{
		int parentNKeys = getNumKeys(parentData);
		int newParentNKeys = parentNKeys - 1;

		int movedKeys = newParentNKeys - parentKeynum;
		if (movedKeys > 0)
		{
			int offset = BASE_INDEX_OFFSET + parentKeynum * BASE_INNER_KEYSIZE;
			// Slides later entries down over the removed slot. The length is one key short because
			// the last entry's trailing key bytes fall outside the moved child pointers.
			System.arraycopy(parentData, offset + BASE_INNER_KEYSIZE, parentData, offset, movedKeys * BASE_INNER_KEYSIZE - BASE_LEAF_KEYSIZE);
		}
		setNumKeys(parentData, newParentNKeys);
	}

	private void shrinkRoot(DbSession session, long superId)
	{
		PageBuffer superPage = getPage(superId);
		byte[] superData = superPage.getDataForUpdate();
		segment.verifySuperblock(superData);

		int depth = getDepth(superData);
		if (depth == 0)
		{
			unlatch(superId);
			return;
		}

		long root = getRootPageId(superData);
		latchExclusive(root);

		byte[] rootData = readPageData(root);
		checkNodePage(rootData, root, depth - 1);

		int nkeys = getNumKeys(rootData);

		// The root is released only when it has no keys left. Otherwise both latches are dropped
		// and the tree stays as it is.
		if (nkeys != 0)
		{
			// The root still has keys, don't remove it
			unlatch(superId);
			unlatch(root);
			return;
		}

		long prevLSN = session.getLastLsn();
		long lsn = segment.isTemporary() ? 0 : ShrinkRootLogRecord.createTree(session, root, isLogged());
		setRootPageId(superData, 0);
		setDepth(superData, 0);
		superPage.restampLsn(lsn);
		unlatch(superId);

		unlatch(root);
		segment.returnPage(session, root, prevLSN);
	}

	/**
	 * Undoes shrinkRoot when its free of the root was not logged yet: the page becomes the tree's
	 * empty leaf root again (or, if the tree has grown since, a root above the current one).
	 */
	public final void undoShrinkRoot(DbSession session, long root, long prevLSN)
	{
		latchExclusive(getSuperId());
		growRoot(session, root, prevLSN);
	}

	public void redoShrinkRoot(long lsn)
	{
		long superId = getSuperId();
		PageBuffer superPage = getPageAtLsn(superId, lsn);
		long pageLSN = superPage.getDataLsn();
		if (lsn > pageLSN)
		{
			byte[] superData = superPage.getDataForUpdate();
			segment.verifySuperblock(superData);

			setRootPageId(superData, 0);
			setDepth(superData, 0);
			superPage.restampLsn(lsn);
		}
		unlatch(superId);
	}

	// Find the child corresponding to an extent

	private long findChildForExtent(byte[] data, Extent extent)
	{
		int k = findKeyIndex(data, extent);
		if (k == -1)
		{
			return 0;
		}
		int offset = BASE_INDEX_OFFSET + k * BASE_INNER_KEYSIZE;
		return Page.readLong48(data, offset);
	}

	// Find the index of the child entry covering an extent in an inner node

	private int findKeyIndex(byte[] data, Extent extent)
	{
		int nkeys = getNumKeys(data);
		int low = 1;
		int high = nkeys - 1;
		while (high >= low)
		{
			int mid = (high + low) / 2;

			int offset = BASE_INNER_KEY_OFFSET + mid * BASE_INNER_KEYSIZE;
			long firstPage = Page.readLong48(data, offset);
			int numPages = Page.readInt(data, offset + BASE_LEAF_LENGTH_OFFSET);

			int cmp = compareExtent(extent, firstPage, numPages);
			if (cmp == 0)
			{
				return mid;
			}
			if (cmp > 0)
			{
				low = mid + 1;
			}
			else
			{
				high = mid - 1;
			}
		}

		// When there is no exact match, high is the last key below the extent. That key may be 0,
		// the keyless leftmost entry, whose child covers everything below key 1.
		return high;
	}

	// Visitor pattern

	public final void forEachPage(boolean lockAlreadyHeld, Action action)
	{
		long superId = getSuperId();
		if (!lockAlreadyHeld)
		{
			latch(superId);
		}
		byte[] superData = readPageData(superId);
		segment.verifySuperblock(superData);

		int depth = getDepth(superData);
		if (depth > 0)
		{
			long root = getRootPageId(superData);
			visitNode(root, depth - 1, action);
		}
		if (!lockAlreadyHeld)
		{
			unlatch(superId);
		}
	}

	// Dig down in the tree

	private void visitNode(long page, int depth, Action action)
	{
		action.onChainPage(page);

		// onChainPage runs before the page is latched. Inner pages stay latched while all their
		// children are visited, so a full walk holds one shared latch per level.
		latch(page);
		byte[] data = readPageData(page);

		int nkeys = getNumKeys(data);
		if (depth == 0)
		{
			checkLeafPage(data, page);

			for (int i = 0; i < nkeys; i++)
			{
				int offset = BASE_INDEX_OFFSET + i * BASE_LEAF_KEYSIZE;
				long firstPage = Page.readLong48(data, offset);
				int numPages = Page.readInt(data, offset + BASE_LEAF_LENGTH_OFFSET);

				for (int j = 0; j < numPages; j++)
				{
					action.onFreePage(firstPage + j);
				}
			}
		}
		else
		{
			checkInnerPage(data, page, depth);

			for (int i = 0; i < nkeys; i++)
			{
				int offset = BASE_INDEX_OFFSET + i * BASE_INNER_KEYSIZE;
				long child = Page.readLong48(data, offset);
				visitNode(child, depth - 1, action);
			}
		}

		unlatch(page);
	}

	private void checkNodePage(byte[] data, long pageid, int depth)
	{
		long magic = (depth == 0) ? getLeafMagic() : getNodeMagic();
		verifyPageHeader(data, pageid, magic, depth);
	}

	private void checkInnerPage(byte[] data, long pageid, int depth)
	{
		long magic = getNodeMagic();
		verifyPageHeader(data, pageid, magic, depth);
	}

	private void checkLeafPage(byte[] data, long pageid)
	{
		long magic = getLeafMagic();
		verifyPageHeader(data, pageid, magic, 0);
	}

	/**
	 * Each tree page records its owning superpage, a leaf or inner magic value, and its level. A
	 * mismatch in any of these throws instead of reading a foreign or stale page.
	 */
	private void verifyPageHeader(byte[] data, long pageid, long magic, int depth)
	{
		long ownerId = Page.readLong48(data, BASE_OWNER_OFFSET);
		if (ownerId != getSuperId())
		{
			throw new MinetraException(MinetraException.INTERNAL_ERROR, "Page " + Long.toHexString(pageid) + " in tree contains incorrect owner");
		}

		long storedMagic = Page.readLong(data, BASE_MAGIC_OFFSET);
		if (storedMagic != magic)
		{
			throw new MinetraException(MinetraException.INTERNAL_ERROR, "Page " + Long.toHexString(pageid) + " in tree contains incorrect magic number");
		}

		int level = getLevel(data);
		if (level != depth)
		{
			throw new MinetraException(MinetraException.INTERNAL_ERROR, "Page " + Long.toHexString(pageid) + " in tree contains incorrect level " + level
					+ " expected " + depth);
		}
	}
}
