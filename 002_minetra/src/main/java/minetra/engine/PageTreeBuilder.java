package minetra.engine;

import java.util.Arrays;
import java.util.Comparator;

/** <p>
 * Builds a B-tree bottom-up by spooling keys into sorted chunks of pages and
 * merging the chunks into the tree at the end.  The subclass supplies the key
 * encoding and appends the merged keys to the tree.
 * </p><p>
 * In order to limit the memory spent for spooling, keys are not all kept in
 * memory.  They are collected, sorted and written into chunks.  If there are more
 * chunks than can be merged at once, they are merged in several passes before the
 * final merge into the tree.  This works like regular merge sorting.
 * </p>
 */
public abstract class PageTreeBuilder extends CacheClient {
    /**
     * Comparison and key helpers come from this index, and its store owns every page the builder
     * allocates.
     */
    private final KeyIndex index;
    private final int mergeFanIn;

    /**
     * The page id from allocateRootPage(), used when allocating the builder's pages
     */
    private final long rootPage;

    private int pendingCount;
    private byte[][] pendingKeys = new byte[1][];

    private int chunkCount;
    private long[] chunkPages = new long[1];

    private int mergedChunkCount;
    private long[] mergedChunkPages;

    public PageTreeBuilder(ByteBudgetFlusher cache, KeyIndex index) {
        super(cache);
        this.index = index;
        int cachesize = index.getBaseSession().getCacheMaximumPages();
        // Caches of more than five pages merge half as many chunks per pass, so 100 pages give a
        // fan-in of 50. Smaller caches use 2, the least that still reduces the chunk count on each
        // pass.
        if (cachesize > 5) {
            mergeFanIn = cachesize / 2;
        } else {
            mergeFanIn = 2;
        }
        rootPage = allocateRootPage();
    }

    public final KeyIndex getIndex() {
        return index;
    }

    @Override
    public final BaseSession getStore() {
        return index.getBaseSession();
    }

    /**
     * Returns the page id under which the pages of the builder are allocated.
     */
    public abstract long allocateRootPage();

    /**
     * Allocates a page used to build the chunks.
     */
    private Page allocatePage() {
        return index.getBaseSession().createOwnedPage(rootPage, 1);
    }

    @Override
    public final void flush() {
        if (pendingCount == 0) {
            return;
        }
        // Sorting makes each chunk ascending and places equal keys next to each other, so the
        // duplicate check below only needs the previous key.
        Arrays.sort(pendingKeys, 0, pendingCount, new Comparator<byte[]>() {
            public int compare(byte[] left, byte[] right) {
                return KeyIndex.compareKeys(left, right);
            }
        });
        Page page = allocatePage();
        if (chunkCount == chunkPages.length) {
            long[] newchunks = new long[chunkCount * 2];
            System.arraycopy(chunkPages, 0, newchunks, 0, chunkCount);
            chunkPages = newchunks;
        }
        int chunk = chunkCount++;
        chunkPages[chunk] = page.getPageId();
        byte[] pageData = page.getDataForWrite();
        // Chunk page layout: a 48-bit next-page id at 27 (0 ends the chunk), the chunk number at
        // 34, then keys from 38, each as a 2-byte length and its bytes. A length of 0 ends the
        // page, so a zero-length key would be read as the end of the page.
        Page.writeLong48(pageData, 27, 0L);       // next page of the chunk
        Page.writeInt(pageData, 34, chunk);        // chunk number
        int offset = 38;
        for (int i = 0; i < pendingCount; i++) {
            byte[] key = pendingKeys[i];
            // equal keys are written only once
            if (i <= 0 || KeyIndex.compareWithOffset(pendingKeys[i - 1], key, 0, key.length) != 0) {
                // Room is also kept for the 2-byte terminator after the key. A 10-byte key at
                // offset 100 needs 114 bytes of page.
                if (offset + 2 + key.length + 2 > pageData.length) {
                    Page.writeShort(pageData, offset, 0);
                    Page newpage = allocatePage(); // linked from the current page below
                    // The full page is fetched for write again only to store the link to its
                    // successor.
                    pageData = page.getDataForWrite();
                    Page.writeLong48(pageData, 27, newpage.getPageId());
                    page = newpage;
                    pageData = page.getDataForWrite();
                    Page.writeLong48(pageData, 27, 0L);    // next page of the chunk
                    Page.writeInt(pageData, 34, chunk);     // chunk number
                    offset = 38;
                }
                Page.writeShort(pageData, offset, key.length);
                offset += 2;
                System.arraycopy(key, 0, pageData, offset, key.length);
                offset += key.length;
            }
        }
        Page.writeShort(pageData, offset, 0);
        // Dropping the references lets the sorted keys be reclaimed while the array keeps its
        // grown size.
        Arrays.fill(pendingKeys, 0, pendingCount, null);
        pendingCount = 0;
    }

    @Override
    public final void store(Object key, long value, int position) {
        byte[] searchKey = makeSearchKey(key, value, position);
        if (pendingCount == pendingKeys.length) {
            byte[][] newkeys = new byte[pendingCount * 2][];
            System.arraycopy(pendingKeys, 0, newkeys, 0, pendingCount);
            pendingKeys = newkeys;
        }
        pendingKeys[pendingCount++] = searchKey;
        // Each key's size is charged to the cache budget while it stays pending.
        getCache().account(searchKey.length);
    }

    /**
     * Converts a single key to a binary search key.
     */
    public abstract byte[] makeSearchKey(Object key, long value, int position);

    /**
     * Advances the i'th heap entry to its next key.  If this is the end of the
     * current page, continues with the next page of the chunk and releases the old
     * page.  At the end of the chunk the entry becomes null.
     */
    public final void advanceHeap(byte[][] dataheap, int[] offsetheap, int i) {
        // This skips the current key. chunkPages[chunk] always tracks the page being read in each
        // chunk, so the page left behind can be released right away.
        int keylen = Page.readUnsignedShort(dataheap[i], offsetheap[i]);
        offsetheap[i] += 2 + keylen;
        keylen = Page.readUnsignedShort(dataheap[i], offsetheap[i]);
        if (keylen == 0) {
            long nextpagenumber = Page.readLong48(dataheap[i], 27);
            int chunk = Page.readInt(dataheap[i], 34);
            long oldpagenumber = chunkPages[chunk];
            chunkPages[chunk] = nextpagenumber;
            index.getBaseSession().releasePageById(oldpagenumber);
            // A next-page id of 0 ends the chunk. The null entry then sinks to the bottom of the
            // heap.
            if (nextpagenumber == 0) {
                dataheap[i] = null;
            } else {
                dataheap[i] = index.getBaseSession().getPage(nextpagenumber).getData();
                offsetheap[i] = 38;
            }
        }
        siftDown(dataheap, offsetheap, i);
    }

    /**
     * Exhausted (null) entries rank after every key. When the keys are equal, entry j moves past
     * its copy and the comparison is repeated, so a key found in several chunks is emitted once.
     */
    private int compareHeapEntry(byte[][] dataheap, int[] offsetheap, int j, byte[] data, int offset) {
        for (; ; ) {
            byte[] dataj = dataheap[j];
            if (dataj == null) {
                return data == null ? 0 : 1;
            }
            if (data == null) {
                return -1;
            }
            int offsetj = offsetheap[j];
            int keylenj = Page.readUnsignedShort(dataj, offsetj);
            int keylen = Page.readUnsignedShort(data, offset);
            int cmp = KeyIndex.compareBytes(dataj, offsetj + 2, keylenj, data, offset + 2, keylen);
            if (cmp != 0) {
                return cmp;
            }
            advanceHeap(dataheap, offsetheap, j); // Removes the duplicate
        }
    }

    /**
     * Moves the i'th entry of the heap down until it reaches its position.
     */
    private void siftDown(byte[][] dataheap, int[] offsetheap, int i) {
        byte[] data = dataheap[i];
        int offset = offsetheap[i];
        int j;
        // Min-heap with children at 2i+1 and 2i+2. The smaller child is promoted until the moved
        // entry is no larger than it.
        while ((j = i + i + 1) < dataheap.length) {
            if (j + 1 < dataheap.length && compareHeapEntry(dataheap, offsetheap, j, dataheap[j + 1], offsetheap[j + 1]) > 0) {
                j++;
            }
            if (compareHeapEntry(dataheap, offsetheap, j, data, offset) >= 0) {
                break;
            }
            dataheap[i] = dataheap[j];
            offsetheap[i] = offsetheap[j];
            i = j;
        }
        dataheap[i] = data;
        offsetheap[i] = offset;
    }

    /**
     * Places the result for the current set into the tree
     */
    public abstract void appendToTree(byte[][] dataheap, int[] offsetheap);

    /**
     * Writes the merged keys of the heap to a new chunk
     */
    private void writeRun(byte[][] dataheap, int[] offsetheap) {
        Page outpage = allocatePage();
        int outchunk = mergedChunkCount++;
        mergedChunkPages[outchunk] = outpage.getPageId();
        byte[] outa = outpage.getDataForWrite();
        Page.writeLong48(outa, 27, 0L); // next page of the chunk
        Page.writeInt(outa, 34, outchunk); // chunk number
        int outoffset = 38;
        // The heap top is never null on entry, because flush writes at least one key into every
        // chunk it creates.
        do {
            int keylen = Page.readUnsignedShort(dataheap[0], offsetheap[0]);
            outa = outpage.getDataForWrite();
            if (outoffset + 2 + keylen + 2 > outa.length) {
                Page.writeShort(outa, outoffset, 0);
                Page newpage = allocatePage(); // linked from the current page below
                outa = outpage.getDataForWrite();
                Page.writeLong48(outa, 27, newpage.getPageId());
                outpage = newpage;
                outa = outpage.getDataForWrite();
                Page.writeLong48(outa, 27, 0L); // next page of the chunk
                Page.writeInt(outa, 34, outchunk); // chunk number
                outoffset = 38;
            }
            // The length prefix is copied together with the key bytes.
            System.arraycopy(dataheap[0], offsetheap[0], outa, outoffset, 2 + keylen);
            outoffset += 2 + keylen;
            advanceHeap(dataheap, offsetheap, 0);
        } while (dataheap[0] != null);
        Page.writeShort(outpage.getDataForWrite(), outoffset, 0);
    }

    /**
     * Merges a number of chunks (collected previously using store()) which must be
     * sufficient for one merging pass.
     */
    private void mergeRange(int from, int to, boolean intoTree) {
        int len = to - from;
        byte[][] dataheap = new byte[len][];
        for (int i = 0; i < len; i++) {
            dataheap[i] = index.getBaseSession().getPage(chunkPages[from + i]).getData();
        }
        int[] offsetheap = new int[len];
        Arrays.fill(offsetheap, 38);
        // Bottom-up heapify. Every offset starts at the first key (38) of the chunk's first page.
        for (int i = len / 2 - 1; i >= 0; i--) {
            siftDown(dataheap, offsetheap, i);
        }
        if (intoTree) {
            appendToTree(dataheap, offsetheap);
        } else {
            writeRun(dataheap, offsetheap);
        }
    }

    @Override
    public final void invalidate() {
        // Keys still pending here are never merged, so flush must have run before this.
        pendingKeys = null;
        if (chunkCount == 0) {
            // No keys were stored
            return;
        }
        // Example: 25 chunks with fan-in 10 give ceil(25/10) = 3 merged chunks. That is at most
        // 10, so the next step merges them straight into the tree.
        while (chunkCount > mergeFanIn) {
            mergedChunkPages = new long[(chunkCount - 1) / mergeFanIn + 1];
            mergedChunkCount = 0;
            for (int from = 0; from < chunkCount; from += mergeFanIn) {
                int to = Math.min(from + mergeFanIn, chunkCount);
                mergeRange(from, to, false);
            }
            // Merged pages carry their index in mergedChunkPages as chunk number. That index stays
            // valid once the array becomes chunkPages for the next pass.
            chunkPages = mergedChunkPages;
            chunkCount = mergedChunkCount;
        }
        mergedChunkPages = null;
        mergedChunkCount = 0;
        mergeRange(0, chunkCount, true);
    }
}
