package minetra.engine;

import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.error.MinetraException;

import java.util.List;

/**
 * Fixed-depth B-tree over pages. Inner pages store a leftmost child id at 29, then keys each
 * followed by a 7-byte child id from 36; leaves link both ways through 29 (previous) and 36
 * (next). A table of 2-byte end offsets grows down from the end of the page.
 */
public abstract class BtreeIndex extends KeyIndex
{
	public BtreeIndex(final Page page, final int start)
	{
		super(page, start);
	}

	/**
	 * Depth 0 means an empty tree with no root page in use; depth 1 means the root is itself a
	 * leaf. Every leaf sits at the same depth.
	 */
	public abstract int getDepth();

	public abstract void setTreeDepth(final int depth);

	public abstract long getRootPage();

	public abstract void setTreeRootPage(final long rootId);

	public abstract IndexBase getCursor();

	/**
	 * Called at the start of each change, before any page is read or written.
	 */
	public abstract void checkWritable();

	@Override
	public final void insertEntry(final Object key, final long value, final int pos, final boolean unique)
	{
		// Runs first, so the check takes effect even when the entry turns out to be present
		// already.
		checkWritable();
		// The last argument is true here and false in setEntry. BtreeKeyIndex uses it as its size
		// check, which only an insert needs.
		final SearchKey search = createSearchKey(key, value, pos, true);
		// initialize the tree if this is the first element
		if (getDepth() == 0) createEmptyRoot();
		// try to insert an entry
		do
		{
			// The root is read on each pass because growRoot installs a new one.
			final Page root = getBaseSession().getPage(getRootPage());
			final SplitInfo split = insertRecursive(root, getDepth(), search, unique);

			// see if a split was generated.
			if (split == null) return;

			// create a new root
			growRoot(split);
		} while (needsRetry());
	}

	public final void throwKeyTooLong(final byte data[], final int offset, final int length)
	{
		// Used when a unique index meets a second value for an existing key. The message carries
		// the decoded key bytes.
		throw new MinetraException(MinetraException.DUPLICATE_KEY, decodeKey(data, offset, length));
	}

	/**
	 * A true result makes insertEntry and insertRecursive repeat their step. BtreeKeyIndex always
	 * returns false, so each body runs once.
	 */
	public abstract boolean needsRetry();

	/**
	 * Returns the split that this level could not absorb, or null once the key and any splits it
	 * caused have been stored.
	 */
	private SplitInfo insertRecursive(final Page page, final int level, final SearchKey search, final boolean unique)
	{
		// level counts down from the tree depth to 1, the leaf level.
		if (level == 1)
			// insert into leaf node
			return insertIntoLeaf(page, search, unique);
		else
			do
			{
				// comparelen 0 sends a key equal to a separator into the child right of it.
				final int childIdx = findChildIndex(page, search.key, 0);
				// descend into child
				final long childPageNo = getChildPageNumber(page.getData(), childIdx);
				final Page child = getBaseSession().getPage(childPageNo);
				final SplitInfo split = insertRecursive(child, level - 1, search, unique);

				// if no split retrieved, we are done
				if (split == null) return null;
				// otherwise, try to store the split info at this level
				final SplitInfo retval = insertSplitInfo(page, childIdx, split);
				// A non-null result is the pushup from splitting this node. The caller must store
				// it one level up or grow the root.
				if (retval != null) return retval;
			} while (needsRetry());
		// Reached when the split was absorbed here and no retry is requested.
		return null;
	}

	public abstract SplitInfo insertIntoLeaf(final Page page, final SearchKey search, final boolean unique);

	/*******************************************************************************************************************************************************
	 * helper methods
	 ******************************************************************************************************************************************************/

	public static int findChildIndex(final Page page, final byte[] searchKey, final int comparelen)
	{
		final byte data[] = page.getData();
		// number of children
		final int nchildren = Page.readUnsignedShort(data, 27);
		// The answer lies in child..endchild. A node with n children holds n - 1 keys, so a node
		// with one child returns 0 without comparing.
		int child = 0;
		int endchild = nchildren - 1;
		while (endchild > child)
		{
			// Example: with 5 children the first probe is key 2, the separator between children 2
			// and 3.
			final int index = (child + endchild) / 2;
			final int off = Page.readUnsignedShort(data, data.length - 2 * (index + 1));
			// The key ends 7 bytes before the next end offset, because each key is followed by its
			// child id.
			final int len = Page.readUnsignedShort(data, data.length - 2 * (index + 2)) - 7 - off;

			// compare the search key with the key at this index
			final int cmp = compareWithOffset(searchKey, data, off, len);
			// With comparelen 0 equal keys go right; a larger comparelen sends keys that compare
			// equal to the left instead.
			if (cmp >= comparelen)
				child = index + 1;
			else
				endchild = index;
		}
		// The result lies in 0..nchildren-1; child i lies to the right of key i - 1.
		return child;
	}

	/**
	 * Adds an empty leaf right after page in the sibling chain and returns it. The old next page's
	 * back link is moved to the new page as well.
	 */
	public final Page splitPage(final Page page)
	{
		// remember the pages sibling id
		final long oldnext = Page.readLong48(page.getData(), 36);

		// create the new page
		final Page newpage = getBaseSession().createOwnedPage(getOwnerId(), 5);

		// clear its node count
		final byte newdata[] = newpage.getDataForWrite();
		// A count of 0 with a single end offset of 43 makes an empty leaf.
		Page.writeShort(newdata, 27, 0);
		// stitch it into the chain
		Page.writeLong48(newdata, 29, page.getPageId());
		Page.writeLong48(newdata, 36, oldnext);
		// reset all data pointers
		Page.writeShort(newdata, newdata.length - 2, 43);

		// now having set the sibling id in the new page, we can change the old one
		Page.writeLong48(page.getDataForWrite(), 36, newpage.getPageId());
		// if there was a sibling to begin with
		if (oldnext != 0)
		{
			// retrieve the next page
			final Page old = getBaseSession().getPage(oldnext);
			// point its back link to the new page
			Page.writeLong48(old.getDataForWrite(), 29, newpage.getPageId());
		}
		// The caller fills the new page; its entries must sort after every entry left on page,
		// since it follows page in the chain.
		return newpage;
	}

	/**
	 * Stores split's key and right-page pointer after child index, shifting the data behind it.
	 * Returns null when it fits, or a pushup when the node had to be split.
	 */
	public final SplitInfo insertSplitInfo(final Page page, int index, final SplitInfo split)
	{
		// Taken for writing before the fit test, because both the in-place path and splitInnerNode
		// change this page.
		final byte data[] = page.getDataForWrite();

		final int nodecount = Page.readUnsignedShort(data, 27);

		// a negative index counts from the end (used by the tree creator)
		if (index < 0) index = index + nodecount;

		// calculate the key for reading the end offset of the pointer array
		int ptr_end = data.length - 2 * nodecount;
		// end points to the end of the data.
		final int end = Page.readUnsignedShort(data, ptr_end);

		// The new entry needs key bytes, a 7-byte child id and a 2-byte pointer slot, all taken
		// from the gap between the data and the pointer table.
		if (split.length + 7 + 2 > ptr_end - end)
			// need to split first.
			return splitInnerNode(data, index, split);

		// get the end of the child pointer to shift
		// data needs to be inserted there
		final int insert = Page.readUnsignedShort(data, data.length - 2 * (index + 1));
		// calculate the new offset for (previous+1)
		final int newofs = insert + 7 + split.length;

		// move the data to the *right* to make room for the split info
		System.arraycopy(data, insert, data, newofs, end - insert);
		// insert the new info
		System.arraycopy(split.key, split.offset, data, insert, split.length);
		// The child id takes the 7 bytes that come right after the inserted key.
		Page.writeLong48(data, (newofs - 7), split.rightPage);

		// now, adjust all end pointers above this one.
		for (int i = nodecount; i > index; i--)
		{
			// Slots are rebuilt from the top down, each from the one below it, so no slot is
			// overwritten before it is read. Slot index keeps its value, which is now where the
			// new key starts.
			ptr_end -= 2;
			// Each pointer at or after the insertion point moves by the inserted size. For
			// example, a 10-byte key shifts every later end offset by 17.
			Page.writeShort(data, ptr_end, Page.readUnsignedShort(data, ptr_end + 2) + 7 + split.length);
		}
		// increment the number of nodes
		Page.writeShort(data, 27, nodecount + 1);

		// no pushup needed here
		return null;
	}

	/**
	 * Keeps children 0..index in this node and moves the rest into a new page, whose leftmost
	 * child is split.rightPage. The incoming split key is reused as the pushup key, now pointing
	 * to the new page.
	 */
	private SplitInfo splitInnerNode(final byte data[], final int index, final SplitInfo split)
	{
		final int nodecount = Page.readUnsignedShort(data, 27);

		// calculate the key for reading the end offset of the pointer array
		final int ptr_end = data.length - 2 * nodecount;
		// end points to the end of the data.
		final int end = Page.readUnsignedShort(data, ptr_end);

		// insert is where key index begins, the place the incoming key would go. Everything from
		// there on moves to the new page.
		final int insert = Page.readUnsignedShort(data, data.length - 2 * (index + 1));
		// calculate the number of nodes that will be kept.
		final int newnodes = index + 1;
		// With index + 1 children, the slot read as insert becomes this page's data end, so the
		// bytes after it need no clearing.
		Page.writeShort(data, 27, newnodes);

		// retrieve a new page
		final Page newpage = getBaseSession().createOwnedPage(getOwnerId(), 6);

		// The incoming key is placed in neither page; it goes up as the separator in front of the
		// new page.
		final byte newdata[] = newpage.getDataForWrite();

		// set the newpage's node count
		Page.writeShort(newdata, 27, nodecount - index);

		// the pushed-up child becomes the new page's leftmost pointer
		Page.writeLong48(newdata, 29, split.rightPage);

		// move the data from the split point into the new page
		System.arraycopy(data, insert, newdata, 36, end - insert);

		// adjust all remaining pointers
		copyChildPointers(data, 1, nodecount, newdata, index, 36 - insert);

		// set the pushup
		split.rightPage = newpage.getPageId();
		// return the split info
		return split;
	}

	/**
	 * Copies end-offset slots start..end from slot (src+startindex-1) in data to slot src in
	 * newdata, adding offset to each value.
	 */
	public static void copyChildPointers(final byte[] data, final int start, final int end, final byte newdata[], final int startindex, final int offset)
	{
		// The loop runs upward. With data and newdata the same array and startindex >= 0, no
		// position is written before it is read. startindex 0 adds offset to each slot in place;
		// startindex k also moves each slot k places toward the end of the page.
		for (int src = start; src <= end; src++)
		{
			final int ptr = Page.readUnsignedShort(data, data.length - 2 * (src + startindex)) + offset;
			Page.writeShort(newdata, newdata.length - 2 * src, ptr);
		}
	}

	/**
	 * New root with two children: the old root as leftmost, and split.rightPage after split's key.
	 * Its end offsets are 36 and 36+length+7.
	 */
	public final void growRoot(final SplitInfo split)
	{
		// Read before setTreeRootPage replaces it.
		final long oldroot = getRootPage();
		// create a new root
		final Page root = getBaseSession().createOwnedPage(getOwnerId(), 6);

		// retrieve the data.
		final byte data[] = root.getDataForWrite();
		// set the new node count
		Page.writeShort(data, 27, 2);
		// store the leftmost node id
		Page.writeLong48(data, 29, oldroot);
		// store the key + pointer
		System.arraycopy(split.key, split.offset, data, 36, split.length);
		// The id follows the key directly, which makes split.rightPage child 1.
		Page.writeLong48(data, 36 + split.length, split.rightPage);
		// calculate the end pointers
		int ptr_end = data.length - 2;
		Page.writeShort(data, ptr_end, 36);
		ptr_end -= 2;
		// Example: a 10-byte key gives end offsets 36 and 53.
		Page.writeShort(data, ptr_end, 36 + split.length + 7);

		// store the new root adjust the depth
		setTreeRootPage(root.getPageId());
		// Depth grows by one per new root, so every leaf stays at the same distance from the root.
		setTreeDepth(getDepth() + 1);
	}

	/**
	 * Removes the entry for the given key and value.
	 */

	@Override
	public final void setEntry(final Object key, final long value, final int pos)
	{
		// Runs even when the tree is empty and nothing is removed.
		checkWritable();
		// retrieve depth of tree
		final int depth = getDepth();
		// check if the tree is initialized (non-empty)
		if (depth == 0) return;
		// prepare the search key
		final SearchKey search = createSearchKey(key, value, pos, false);
		// remove the entry
		final boolean remove = removeRecursive(getBaseSession().getPage(getRootPage()), depth, search);

		// check if the tree is now empty.
		if (remove) freeTree();
	}

	/**
	 * Returns true when the child at this level became empty and the caller should drop its entry.
	 */
	private boolean removeRecursive(final Page page, final int level, final SearchKey search)
	{
		if (level == 1)
			// remove from leaf node
			return removeFromLeaf(page, search);
		else
		{
			// find the child whose key-range potentially contains the key
			final int childIdx = findChildIndex(page, search.key, 0);
			// descend into child
			final long childPageNo = getChildPageNumber(page.getData(), childIdx);
			final Page child = getBaseSession().getPage(childPageNo);
			// true means the child holds nothing any more. A leaf in that state has already been
			// unlinked from its siblings.
			final boolean merge = removeRecursive(child, level - 1, search);
			// need to remove empty child ?
			if (merge)
			{
				// release the empty child page
				getBaseSession().releasePage(child);
				// The child is released before its entry is removed. If this leaves the node empty
				// as well, the removal moves up one level.
				return removeChildEntry(page, childIdx);
			}
			else
				return merge;
		}
	}

	public abstract boolean removeFromLeaf(final Page page, final SearchKey search);

	/**
	 * Joins this page's neighbours directly to each other so the page leaves the doubly linked
	 * chain.
	 */
	public final void unlinkPage(final byte[] data)
	{
		// On a leaf, 29 and 36 are the previous and next links. An inner page keeps its leftmost
		// child at 29, so only leaf data may be passed here.
		final long prev = Page.readLong48(data, 29);
		final long next = Page.readLong48(data, 36);
		// if there's someone before
		if (prev != 0)
		{
			// retrieve previous
			final Page old = getBaseSession().getPage(prev);
			// point its forward link past this page
			Page.writeLong48(old.getDataForWrite(), 36, next);
		}
		// if there's someone behind
		if (next != 0)
		{
			// retrieve next
			final Page old = getBaseSession().getPage(next);
			// point its back link past this page
			Page.writeLong48(old.getDataForWrite(), 29, prev);
		}
	}

	/**
	 * Removes the child from the node. Returns true if it was the only child, so the node itself should be removed.
	 */
	public final boolean removeChildEntry(final Page page, final int child)
	{
		// Read first; the page is taken for writing only once an entry is cut out.
		final byte data[] = page.getData();
		// number of children
		final int nchildren = Page.readUnsignedShort(data, 27);
		// check the number of children
		if (nchildren == 1)
			// only 1 child left, so remove the page altogether
			return true;

		final int start;
		final int end;

		// Removing the leftmost child takes out the id at 29 together with the first key, so the
		// first key's child id becomes the new leftmost id.
		if (child == 0)
		{
			// start of the data
			final int ptr_start = Page.readUnsignedShort(data, data.length - 4);
			// Example: with a 10-byte first key, slot 1 holds 53. Bytes 29..45 are cut and the id
			// at 46 moves to 29.
			start = 29;
			end = ptr_start - 7;
		}
		else
		{
			// start of the data
			start = Page.readUnsignedShort(data, data.length - 2 * child);
			end = Page.readUnsignedShort(data, data.length - 2 * (child + 1));
		}

		// end points to the end of the data.
		final int ptr_end = data.length - 2 * (nchildren);
		// finish is the end of all data; the bytes from end to finish move down.
		final int finish = Page.readUnsignedShort(data, ptr_end);

		final byte newdata[] = page.getDataForWrite();

		// move all the remaining data left
		System.arraycopy(newdata, end, newdata, start, finish - end);
		// adjust the pointers of all children from index+1 to nchildren
		copyChildPointers(newdata, child + 1, nchildren - 1, newdata, 1, start - end);
		// adjust the node count
		Page.writeShort(newdata, 27, nchildren - 1);
		// no removal necessary
		return false;
	}

	/**
	 * Called only when the root itself became empty, so there is a single page to release.
	 */
	public final void freeTree()
	{
		getBaseSession().releasePageById(getRootPage());
		// Root id 0 and depth 0 together mark an empty tree, so the next insert creates a fresh
		// root.
		setTreeRootPage(0);
		setTreeDepth(0);
	}

	/*******************************************************************************************************************************************************
	 * statistics on tree
	 ******************************************************************************************************************************************************/

	public final void incrementEntryCount()
	{
		adjustEntryCount(1);
	}

	public final void decrementEntryCount()
	{
		adjustEntryCount(-1);
	}

	public abstract void adjustEntryCount(final int delta);

	public abstract void setEntryCount(final long size);

	public final void incrementPageCount()
	{
		adjustPageCount(1);
	}

	public final void decrementPageCount()
	{
		adjustPageCount(-1);
	}

	public abstract void adjustPageCount(final int delta);

	public abstract void setPageCount(final long count);

	/*******************************************************************************************************************************************************
	 * Lookup support
	 ******************************************************************************************************************************************************/

	public abstract PositionalIterator findEntry(final Page leaf, final byte[] searchKey);

	@Override
	public final PositionalIterator findEntry(final Object key, final int lock)
	{
		// A null key never matches, and neither does anything in an empty tree.
		if (key == null) return null;

		// check if the tree is initialized (non-empty)
		if (getDepth() == 0) return null;
		// convert the key to a byte array
		final byte searchKey[] = encodeSearchKey(key);
		// descend to the correct leaf node
		final Page leaf = findLeaf(searchKey, getDepth(), 0);
		// find the indexer-entry-iterator for the key value
		return findEntry(leaf, searchKey);
	}

	/**
	 * Finds the leaf page that can potentially contain the entry identified by the specified search key.
	 */

	public final Page findLeaf(final byte[] searchKey, final int levels, final int comparelen)
	{
		// get the root page
		final long root = getRootPage();
		// start at root
		Page page = getBaseSession().getPage(root);
		// descend to the leaf level
		for (int i = 1; i < levels; i++)
			page = getChildPage(page, searchKey, comparelen);
		// With levels 1 the root itself is returned.
		return page;
	}

	private Page getChildPage(final Page page, final byte[] searchKey, final int comparelen)
	{
		final int ptr = findChildIndex(page, searchKey, comparelen);
		final long childid = getChildPageNumber(page.getData(), ptr);
		return getBaseSession().getPage(childid);
	}

	@Override
	public final AbstractStep lookup(final Object start, final Object end, final boolean prefix, final boolean endprefix, final boolean startexclusive, final boolean endexclusive, final boolean descending)
	{
		// retrieve depth of tree
		final int depth = getDepth();
		// check if the tree is initialized (non-empty)
		if (depth == 0)
			// return empty iterator
			return new EmptyIterator();
		else if (start == null)
			return openEndCursor(end, endprefix, endexclusive, descending, depth);
		else
			return openRangeCursorFrom(start, end, prefix, endprefix, startexclusive, endexclusive, descending, depth);
	}

	/**
	 * Without a start key the cursor begins at the first leaf, or at the last when descending, by
	 * taking the outermost child at each level.
	 */
	private AbstractStep openEndCursor(final Object end, final boolean endprefix, final boolean endexclusive, final boolean descending, final int levels)
	{
		final BaseSession session = getBaseSession();
		// start at root
		Page page = session.getPage(getRootPage());
		// find the correct leaf page
		for (int i = 1; i < levels; i++)
		{
			final byte data[] = page.getData();
			// if descending, take the rightmost child, otherwise the leftmost
			final int slot = descending ? Page.readUnsignedShort(data, 27) - 1 : 0;
			// fetch and retrieve the page
			final long childid = getChildPageNumber(data, slot);
			page = session.getPage(childid);

		}

		final byte endkey[] = encodeSearchKey(end);
		return createCursor(page, descending, endkey, endprefix, endexclusive);
	}

	public abstract AbstractStep createCursor(Page page, boolean descending, byte[] endkey, boolean endprefix, boolean endexclusive);

	private AbstractStep openRangeCursorFrom(final Object start, final Object end, final boolean prefix, final boolean endprefix, final boolean startexclusive, final boolean endexclusive, final boolean descending, final int levels)
	{
		// comparelen chooses the leaf. With 1 the descent stops at the leftmost leaf that can hold
		// the start key (ascending inclusive, descending exclusive). With 0 it passes keys equal
		// to it, and with -1 also keys it is a prefix of, reaching the rightmost such leaf.
		final byte startkey[] = encodeSearchKey(start);
		// comparison limit used when descending to the start leaf
		final int comparelen = startexclusive == descending ? 1 : prefix ? -1 : 0;
		// find the correct pagenr
		final Page page = findLeaf(startkey, levels, comparelen);

		// Reference equality lets an exact-match lookup skip encoding the same key twice.
		final byte endkey[] = (end == start ? startkey : encodeSearchKey(end));

		// comparelen is handed on so the search within the leaf applies the same rule as the
		// descent.
		return createRangeCursor(page, descending, comparelen, startkey, prefix, startexclusive, endkey, endprefix, endexclusive);
	}

	public abstract AbstractStep createRangeCursor(Page page, boolean descending, int comparelen, byte[] startkey, boolean startprefix, boolean startexclusive, byte[] endkey, boolean endprefix, boolean endexclusive);

	/*******************************************************************************************************************************************************
	 * path lookup
	 ******************************************************************************************************************************************************/

	@Override
	public final Stamped findByPath(final ExecutionPlan query, final List<?> label, final int lock)
	{
		final TermLookup lookup;
		// Without a label each term is looked up directly in this index.
		if (label == null)
			lookup = new TermLookup()
			{
				public AbstractStep findKey(final String key)
				{
					// Both bounds are the term, with both prefix flags set, so every key starting
					// with the term is returned.
					return lookup(key, key, true, true, false, false, false);
				}

				public PositionalIterator findIndexer(final String indexer)
				{
					return findEntry(indexer, 0);
				}
			};
		else
			lookup = new KeyPrefixSearch(this, label, lock);
		return query.compile(lookup);
	}

	/*******************************************************************************************************************************************************
	 * Implementation of the BTree Creator to implement the actual tree.
	 ******************************************************************************************************************************************************/

	static final class SplitInfo
	{
		/**
		 * Set after construction. computeSplitInfo names the new leaf, and splitInnerNode rewrites
		 * it to the new inner page as the split moves up.
		 */
		public long rightPage;
		/**
		 * The array is held, not copied; computeSplitInfo can pass the new page's own data here.
		 */
		public final byte key[];
		public final int offset, length;

		public SplitInfo(final byte key[], final int offset, final int length)
		{
			this.key = key;
			this.offset = offset;
			this.length = length;
		}
	}

	abstract class BtreeIndexCreator extends PageTreeBuilder
	{
		public BtreeIndexCreator(final ByteBudgetFlusher cache, final KeyIndex index)
		{
			super(cache, index);
		}

		public int entryCount;
		public int pageCount;

		@Override
		public final long allocateRootPage()
		{
			return BtreeIndex.this.getOwnerId();
		}

		public abstract SplitInfo insertData(final Page page, final byte[] data, final int keystart, final int keysize);

		/**
		 * Bulk load from a heap of sorted entries, each a 2-byte length followed by its key.
		 * last[i] holds the rightmost page on level i, and each entry is appended there.
		 */
		@Override
		public final void appendToTree(final byte[][] dataheap, final int[] offsetheap)
		{
			// create and retrieve the root page
			createEmptyRoot();
			// create array keeping the last page of each level
			Page last[] = {getBaseSession().getPage(getRootPage())};
			// start loop
			do
			{
				// The do-while reads dataheap[0] before any test, so the heap must hold at least
				// one entry. index is the level being written, 0 for leaves.
				int index = 0;
				// Each heap entry starts with a 2-byte length, which the insertData call below
				// skips.
				final int keysize = Page.readUnsignedShort(dataheap[0], offsetheap[0]);

				// make sure the entry fits in this page by recursively inserting
				// for each split made we have to flatten the stack (arraycopy).
				SplitInfo split = insertData(last[index], dataheap[0], offsetheap[0] + 2, keysize);
				// Each split makes its new page the rightmost on that level, then carries the
				// separator one level up.
				while (split != null)
				{
					// track the page created by the split
					last[index++] = getBaseSession().getPage(split.rightPage);
					// check if we need to grow the tree
					if (index == getDepth())
					{
						// grow the tree and track the new root in 'last[]'
						growRoot(split);
						// The new root absorbs the split, so the cascade ends.
						split = null;
						// make room
						final Page newlast[] = new Page[getDepth()];
						System.arraycopy(last, 0, newlast, 0, index);
						last = newlast;
						// fetch the new root
						last[index] = getBaseSession().getPage(getRootPage());
					}
					// insert pushup data
					else
						split = insertSplitInfo(last[index], -1, split);
				}
				// remove the consumed entry from the heap
				advanceHeap(dataheap, offsetheap, 0);
			} while (dataheap[0] != null);
			// store the totals
			setEntryCount(entryCount);
			// Totals are stored once, after the last entry.
			setPageCount(pageCount);
		}
	}

	/*******************************************************************************************************************************************************
	 * Search key functions
	 ******************************************************************************************************************************************************/

	static final class SearchKey
	{
		/**
		 * Encoded key, one separator byte and the value; keyLength covers only the key part.
		 */
		public final byte key[];
		public final int keyLength;
		public final long value;
		public final int position;

		public SearchKey(final byte[] key, final int keylen, final long value, final int position)
		{
			this.key = key;
			this.keyLength = keylen;
			this.value = value;
			this.position = position;
		}
	}

	public abstract SearchKey createSearchKey(final Object key, final long value, final int pos, final boolean available);

	/*******************************************************************************************************************************************************
	 * leaf node implementation with binary values, and fixed-depth. also the leaf nodes are linked together in a 2-way list.
	 ******************************************************************************************************************************************************/

	public final void createEmptyRoot()
	{
		// A depth-1 root is a leaf, so it gets the leaf layout with both links 0.
		final Page root = getBaseSession().createOwnedPage(getOwnerId(), 5);

		// initialise the root data.
		final byte data[] = root.getDataForWrite();
		Page.writeShort(data, 27, 0);
		Page.writeLong48(data, 29, 0);
		Page.writeLong48(data, 36, 0);

		// An empty page's first end offset is 43, meaning its data starts just after the two
		// 7-byte links at 29 and 36.
		Page.writeShort(data, data.length - 2, 43);

		// set the root page and depth
		setTreeRootPage(root.getPageId());
		setTreeDepth(1);
	}

	public static long getChildPageNumber(final byte data[], final int ptr)
	{
		// A child id sits in the 7 bytes before its slot's end offset. For slot 0 that is the
		// leftmost id at 29.
		final int offset = Page.readUnsignedShort(data, data.length - 2 * (ptr + 1)) - 7;
		return Page.readLong48(data, offset);
	}

	/**
	 * Example: a 4096-byte page allows keys up to 2020 bytes.
	 */
	@Override
	public final int getMaxKeyLength(final int pagesize)
	{
		// The header and fixed fields take about 56 bytes, and the rest is halved so that each
		// page holds at least two keys.
		return (pagesize - 27 - 29) / 2;
	}

	@Override
	public final long reserve(final int t, final long l)
	{
		throw new MinetraException(MinetraException.INTERNAL_ERROR, "Should not be called");
	}

	@Override
	public final IndexNode createNode(final int type)
	{
		return KeyTypeEntry.allocate(this, type);
	}

	@Override
	public final void setRoot(final IndexNode in)
	{
		attachBtreeNode((KeyTypeEntry) in);
	}

	public abstract void attachBtreeNode(final KeyTypeEntry root);

	/**
	 * These B-tree indexes never hand out ids; the id methods always throw.
	 */
	@Override
	public final long allocateNextId()
	{
		throw new MinetraException(MinetraException.INTERNAL_ERROR, "Can only get next id from concurrent index");
	}

	@Override
	public final long peekNextId()
	{
		throw new MinetraException(MinetraException.INTERNAL_ERROR, "Can only get next id from concurrent index");
	}

	@Override
	public final void setNextId(final long id)
	{
		throw new MinetraException(MinetraException.INTERNAL_ERROR, "Can only get next id from concurrent index");
	}

	/**
	 * Any call clears the whole tree; the depth argument is ignored.
	 */
	@Override
	public final void setDepth(final int depth)
	{
		freeTreePages();
	}

	@Override
	public final long getStoragePages()
	{
		// retrieve depth of tree
		final int depth = getDepth();
		// an empty tree has no pages, a single leaf has one
		if (depth < 2) return depth;

		// retrieve the root's id and recursively count its children.
		final long root = getRootPage();
		// depth is at least 2 here, as countPages asserts.
		return countPages(root, depth);
	}

	private long countPages(final long treenr, final int depth)
	{
		assert (depth >= 2);
		// get current context
		final BaseSession context = getBaseSession();
		// retrieve the node
		final Page page = context.getPage(treenr);
		// fetch the data and node count
		final byte data[] = page.getData();
		// At depth 2 the children are leaves and are counted without being read. Example: 3
		// children give 4 pages.
		final int nchildren = Page.readUnsignedShort(data, 27);

		// check if this is the first level above the leaves
		if (depth == 2)
			// return the page + its children
			return nchildren + 1;
		else
		{
			long total = 1;
			for (int i = 0; i < nchildren; i++)
			{
				// retrieve the child pointers
				final long childpage = getChildPageNumber(data, i);
				total += countPages(childpage, depth - 1);
			}
			return total;
		}
	}

	@Override
	public final void flush()
	{
		// The index record is slot 0 of its own page, so freeing all its pages, that one
		// included, deletes it.
		freeAllPages();
	}

	/**
	 * Here depth 0 alone marks the tree empty; the stored root id is left as it was.
	 */
	private void freeTreePages()
	{
		checkWritable();
		// retrieve depth of tree
		final int depth = getDepth();
		// check for non-empty tree
		if (depth > 0)
		{
			// free all pages, starting at root
			freeSubtree(getRootPage(), depth);
			// set depth to 0
			setTreeDepth(0);
		}
	}

	private void freeSubtree(final long id, final int depth)
	{
		// retrieve current context
		final BaseSession context = getBaseSession();
		// retrieve the page
		final Page page = context.getPage(id);
		// Children are released before their parent, whose data is needed to find them.
		if (depth > 1)
		{
			// fetch its data
			final byte data[] = page.getData();
			// fetch number of nodes
			final int nchildren = Page.readUnsignedShort(data, 27);
			// free each subtree
			for (int i = 0; i < nchildren; i++)
			{
				// fetch its page number
				final long childpage = getChildPageNumber(data, i);
				freeSubtree(childpage, depth - 1);
			}
		}
		// return pages
		context.releasePage(page);
	}

	@Override
	public final long getLockingContextId()
	{
		return getPageNumber();
	}

	@Override
	public MinetraAuthorityIf getAuthority()
	{
		return this;
	}
}
