package minetra.engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A stream of bytes stored in pages.
 * <p/>
 * The data is stored in a tree of pages:
 * <ul>
 * <li>Elements 0 to 9 of the array point to data pages.</li>
 * <li>Element 9 + d (d &gt; 0) points to a tree of index pages of depth d; index pages
 * hold 8-byte page numbers.</li>
 * </ul>
 * A last, partial segment that fits is kept in the blob itself.
 */
@SuppressWarnings({"WeakerAccess"})
public final class Blob extends PagedArray
{
    public Blob(Page page, int slot)
    {
        super(page, slot);
    }

    public static Blob allocate(BlobNode owner)
    {
        Blob blob = PagedArray.create(owner);
        // Reserves room for 32 array elements, covering the 10 direct data pages and the tree
        // roots.
        blob.ensureCapacity(32);
        return blob;
    }

    /**
     * Read as much data as possible into a buffer from an input stream.
     *
     * @param buf       destination buffer
     * @param blobInput input stream
     * @return number of bytes actually read, 0 if end of file
     */
    private int readFully(byte[] buf, InputStream blobInput) throws IOException
    {
        int offs = 0;
        while (true) {
            // A stream may return fewer bytes than asked, so reading loops until the buffer is
            // full or the stream ends.
            int len = blobInput.read(buf, offs, buf.length - offs);
            if (len == -1) {
                return offs;
            } else {
                offs += len;
            }
            if (offs >= buf.length) return offs;
        }
    }

    /**
     * Write the last, partial segment of the Blob: in the blob itself if it fits,
     * else as a segment page.
     *
     * @param buf    buffer with len bytes to be written
     * @param len    number of bytes to write
     * @param writer a {@link BlobWriter} to write a segment page with
     */
    private void writeTail(byte[] buf, int len, BlobWriter writer)
    {
        // The tail is kept inline only if it fits in the used space minus 64 bytes.
        int maxtail = getUsedSpace() - 64;
        if (len <= maxtail) {
            writeBytes(buf, 0, len);
        } else {
            writer.writeSegment(buf, 0, len);
        }
    }

    public void setContents(InputStream blobInputStream) throws IOException
    {
        truncate();
        BlobWriter writer = new BlobWriter();
        // Each segment page holds the page size minus its 29-byte header.
        int segmentSize = getPageSize() - 29;
        byte[] buf = new byte[segmentSize];
        long size = 0;
        while (true) {
            int len = readFully(buf, blobInputStream);
            size += len;
            // A short read marks the end of the input; an input that is an exact multiple of
            // segmentSize ends with an empty tail.
            if (len < segmentSize) {
                writeTail(buf, len, writer);
                setSize(size);
                return;
            }
            writer.writeSegment(buf, 0, len);
        }
    }

    public OutputStream setContents()
    {
        truncate();
        setSize(0);

        return new BlobOutputStream();
    }

    public InputStream getInputStream()
    {
        return new MinetraBlobInputStream();
    }

    public void writeTo(OutputStream out) throws IOException
    {
        MinetraBlobInputStream in = new MinetraBlobInputStream();
        try {
            in.writeTo(out);
        } finally {
            in.close();
        }
    }

    public void clear()
    {
        truncate();
        deleteObject();
    }

    private static int getDepth(int slot)
    {
        // Slots 0-8 give depth 0; slot 9 + d gives depth d, so slot 9 itself also gives depth 0.
        return (slot < 9)
                ? 0
                : slot - 9;
    }

    /**
     * Recursively destroy a tree of blob segments.
     *
     * @param pageno blob segment page number
     * @param depth  depth
     */
    private void freeTree(long pageno, int depth)
    {
        if (depth > 0) {
            // index page: used length at offset 27, page numbers from offset 29
            Page page = getBaseSession().getPage(pageno);

            byte[] data = page.getData();
            // The used length in bytes is at offset 27, so the last entry ends at 29 + used.
            int len = Page.readUnsignedShort(data, 27) + 29;
            for (int cnt = 29; /* data offset */ cnt < len; /* data max pos */ cnt += 8) {
                long child = Page.readLong(data, cnt);
                freeTree(child, depth - 1);
            }
        }
        getBaseSession().releasePageById(pageno);
    }

    /**
     * Truncate the blob to 0.
     */
    private void truncate()
    {
        // empty the data kept in the blob itself
        writeBytes(new byte[0], 0, 0);
        int cnt = 0;
        long pageno = 0;
        // Slots are filled in order, so the first zero element ends the walk.
        while ((pageno = getElement(cnt)) != 0) {
            int depth = getDepth(cnt);
            freeTree(pageno, depth);
            setElement(cnt, 0);
            cnt++;
        }
    }

    /**
     * Count the number of pages in the blob.
     *
     * @return number of pages in the blob
     */
    public long countPages()
    {
        long numPages = 0;
        int cnt = 0;
        long pageno;
        while ((pageno = getElement(cnt)) != 0) {
            int depth = getDepth(cnt);
            if (depth == 0) {
                numPages++;
            } else {
                numPages += countTreePages(pageno, depth);
            }
            cnt++;
        }
        return numPages;
    }

    private long countTreePages(long pageno, int depth)
    {
        long numPages = 1;
        Page page = getBaseSession().getPage(pageno);
        byte[] data = page.getData();
        int len = Page.readUnsignedShort(data, 27);
        // A depth-1 page points only to data pages, so counting its entries (used length / 8) is
        // enough.
        if (depth == 1) {
            int nblocksinpage = len / 8;
            numPages += nblocksinpage;
        } else {
            for (int cnt = 29; /* data offset */ cnt < len + 29; cnt += 8) {
                long child = Page.readLong(data, cnt);
                numPages += countTreePages(child, depth - 1);
            }
        }
        return numPages;
    }

    /**
     * Write the size and the content of the {@link Blob} to a {@link Serializer}.
     *
     * @param serializer where to write
     * @throws IOException from underlying OutputStream
     */
    @Override
    public void writeExtra(Serializer serializer) throws IOException
    {
        long size = getSize();
        serializer.writeLong(size);
        writeTo(serializer.getOutputStream());
    }

    /**
     * Initialize the {@link Blob} from a {@link BinaryDeserializer} input stream.
     *
     * @param deserializer from where to read
     * @throws IOException from underlying InputStream
     */
    @Override
    public void readExtra(BinaryDeserializer deserializer) throws IOException
    {
        ensureCapacity(32);
        long size = deserializer.readLong();
        InputStream contents = deserializer.openRawStream(size);
        setContents(contents);
    }

    /**
     * A writer for a {@link Blob}.
     */
    private final class BlobWriter
    {
        private final BaseSession tree = getBaseSession();
        private final long ownerPageId = ownerPageIdOf(Blob.this);
        private final boolean temporary = isTemporary();

        private int index;

        private int depth;

        private Page[] levelPages = new Page[10];

        private boolean isTemporary()
        {
            Page ownerpage = tree.getPage(ownerPageId);
            int type = ownerpage.getPageType();
            // Page type 1 marks a temporary owner; pages created for it are type 1 as well.
            return type == 1;
        }

        private long allocateLevel(long pageno, int level)
        {
            Page newpage = tree.createOwnedPage(ownerPageId, temporary ? 1 : 9);
            byte[] data = newpage.getDataForWrite();
            // The new index page starts with one 8-byte entry: the page that overflowed the old
            // one.
            Page.writeShort(data, 27, 8);
            Page.writeLong(data, 29, pageno);
            levelPages[level] = newpage;
            return addToLevel(newpage.getPageId(), level + 1);
        }

        /**
         * Adds pageno to the index page at this level. Returns 0 when it fit; otherwise a full or
         * missing page makes allocateLevel start a new one, and the value that climbs back up to
         * depth is the root of the finished subtree.
         */
        private long addToLevel(long pageno, int level)
        {
            if (level == depth) {
                return pageno;
            }
            if (levelPages[level] == null) {
                return allocateLevel(pageno, level);
            }
            byte[] data = levelPages[level].getDataForWrite();
            int usedSpace = Page.readUnsignedShort(data, 27);
            int offs = 29 + usedSpace;
            if (offs + 8 > data.length) {
                return allocateLevel(pageno, level);
            }
            Page.writeShort(data, 27, usedSpace + 8);
            Page.writeLong(data, offs, pageno);
            return 0;
        }

        public void writeSegment(byte[] buf, int offs, int len)
        {
            Page newpage = tree.createOwnedPage(ownerPageId, temporary ? 1 : 8);
            byte[] newa = newpage.getDataForWrite();
            Page.writeShort(newa, 27, len);
            System.arraycopy(buf, offs, newa, 29, len);
            long pageno = newpage.getPageId();
            long rootid = addToLevel(pageno, 0);
            // A non-zero rootid means the current top slot is complete; it is stored in the next
            // array element and depth grows to match that slot.
            if (rootid != 0) {
                int olddepth = depth;
                depth = getDepth(index);
                long newroot = addToLevel(rootid, olddepth);
                setElement(index++, newroot);
            }
        }
    }

    /**
     * Blob Output stream to write
     */
    private final class BlobOutputStream extends OutputStream
    {
        public boolean closed;
        public long size;

        /**
         * Same segment size as setContents: page size minus the 29-byte header.
         */
        public final int segmentSize = pageSizeFor(Blob.this) - 29;
        public final byte[] buffer = new byte[segmentSize];

        public int offset;
        public final BlobWriter writer = new BlobWriter();

        private void checkOpen() throws IOException
        {
            if (closed) throw new IOException("Output stream closed");
        }

        private void flushIfFull()
        {
            if (offset == segmentSize) {
                writer.writeSegment(buffer, 0, segmentSize);
                this.offset = 0;
            }
        }

        @Override
        public void write(int b) throws IOException
        { // single byte write
            checkOpen();
            buffer[offset++] = (byte) b;
            flushIfFull();
            size++;
        }

        @Override
        public void write(byte[] buf, int off, int len) throws IOException
        {
            checkOpen();
            int remaining = len;
            while (remaining > 0) {
                int toWrite;
                // With the buffer empty, whole segments are written straight from the caller's
                // array without copying.
                if (offset == 0 && (remaining >= segmentSize)) {
                    toWrite = segmentSize;
                    writer.writeSegment(buf, off, segmentSize);
                } else {
                    // copy-> write to buffer
                    toWrite = Math.min(segmentSize - offset, remaining);
                    System.arraycopy(buf, off, buffer, offset, toWrite);
                    offset += toWrite;
                    flushIfFull();
                }
                off += toWrite;
                remaining -= toWrite;
            }
            size += len;
        }

        @Override
        public void close()
        {
            // Writes the buffered remainder as the tail; after this, writes throw.
            closed = true;
            writeSegmentOf(Blob.this, buffer, offset, writer);
            setSize(size);
        }
    }

    /**
     * This private class represents an InputStream for a Blob object.
     * <p/>
     * It maintains a cursor into the tree of blob pages, and every read
     * does also move the cursor.
     * <p/>
     * levelPages holds a page for every level of the current path: element 0
     * is the data page being read now, or null if the data is kept in the blob itself.
     * levelIndexes holds the index into each level; element 0 is the array index.
     * <p/>
     * A skip within the current segment just moves the offset; otherwise the cursor is
     * invalidated and rebuilt by seek() from the current position.
     */
    private final class MinetraBlobInputStream extends InputStream
    {

        private final long size;

        private long position;
        private long markPosition;

        /**
         * size of a page - header size
         */
        private final int segmentSize;
        private int segmentOffset;

        private Page[] levelPages;
        private int[] levelIndexes;

        public MinetraBlobInputStream()
        {
            this.size = getSize();
            this.segmentSize = pageSizeOf(Blob.this) - 29;
        }

        /**
         * Set the cursor to point to the page number, level and position pointed to with
         * the current position.
         */
        private void seek()
        {
            // Example with segmentSize 1000 and position 2500: segment 2, offset 500.
            long blob_page = position / segmentSize; // absolute segment
            segmentOffset = (int) (position - (blob_page * segmentSize));

            int index;
            int depth = 0;

            // Segments 0 to 9 map directly to array elements.
            if (blob_page <= 9) {
                index = (int) blob_page;
                levelIndexes = new int[1];
            } else {
                blob_page -= 9;
                int n_in_page = segmentSize >>> 3; // how many 8-byte longs in a page
                {
                    long n = blob_page;
                    do {
                        // Counts how many index levels the remaining segment number needs, with
                        // n_in_page entries per index page.
                        n = (n - 1) / n_in_page;
                        depth++;
                    } while (n > 0);
                }

                index = depth + 9;
                levelIndexes = new int[depth + 1];
                long n = blob_page - 1;
                for (int i = 1; i <= depth; i++) {
                    long n2 = n / n_in_page;
                    levelIndexes[i] = (int) (n - (n2 * n_in_page));
                    n = n2 - 1;
                }
            }
            levelIndexes[0] = index;
            levelPages = new Page[depth + 1];
            long pageno = getElement(index); // find entry page in PagedArray
            // A zero element means the data is inline, so levelPages[0] stays null.
            if (pageno == 0) {
                return;
            }
            levelPages[depth] = getBaseSession().getPage(pageno);
            for (int i = depth; i > 0; i--) {
                byte[] data = levelPages[i].getData();
                // Entries are 8 bytes each, starting after the 29-byte header.
                int offs = 29 + (levelIndexes[i] << 3);
                pageno = Page.readLong(data, offs);
                if (pageno == 0) {
                    return;
                }
                levelPages[i - 1] = getBaseSession().getPage(pageno);
            }
        }

        private void descend(int level)
        {
            for (int i = level; i > 0; i--) {
                byte[] data = levelPages[i].getData();
                long pageno = Page.readLong(data, 29);
                levelPages[i - 1] = getBaseSession().getPage(pageno);
                levelIndexes[i] = 0;
            }
        }

        /**
         * Moves the cursor to the next data page by raising the lowest level that still has
         * entries, then taking the first child of each level below it.
         */
        private void advance()
        {
            for (int i = 1; i < levelPages.length; i++) {
                byte[] data = levelPages[i].getData();
                int offs = 29 + (++levelIndexes[i] << 3);
                if (offs < 29 + Page.readUnsignedShort(data, 27)) {
                    long pageno = Page.readLong(data, offs);
                    levelPages[i - 1] = getBaseSession().getPage(pageno);
                    descend(i - 1);
                    return;
                }
            }
            int index = ++levelIndexes[0];
            long pageno = getElement(index);
            // No further element: all pages are cleared, so the next read uses the inline tail.
            if (pageno == 0) {
                Arrays.fill(levelPages, null);
            } else {
                int depth = getDepth(index);
                // Moving to a deeper slot needs larger cursor arrays.
                if (depth >= levelPages.length) {
                    levelPages = new Page[depth + 1];
                    levelIndexes = new int[depth + 1];
                    levelIndexes[0] = index;
                }
                levelPages[depth] = getBaseSession().getPage(pageno);
                descend(depth);
            }
        }

        private void invalidateCursor()
        {
            levelPages = null;
            levelIndexes = null;
        }

        @Override
        public int read()
        {
            byte[] buffer = new byte[1];
            int len = read(buffer, 0, 1);
            if (len == -1) {
                return -1;
            }
            return Page.readUnsignedByte(buffer, 0);
        }

        @Override
        public int read(byte[] buf, int off, int len)
        {
            if (len <= 0) {
                return 0; // read can return 0
            }

            long left = size - position; // the expected number of bytes left
            if (left <= 0) {
                return -1;
            }
            if (len > left) {
                len = (int) left;
            }

            // A null cursor, after a skip or reset, is rebuilt from position.
            if (levelPages == null) {
                seek();
            }

            int toBeRead = len;
            do {
                Page page = levelPages[0]; // page containing the next bytes
                if (page == null) { // data kept in the blob itself
                    copyTo(segmentOffset, buf, off, toBeRead);
                    break;
                }

                int bytesLeftInSegment = segmentSize - segmentOffset;
                int offsetOnSegment = 29 + segmentOffset;
                byte[] data = page.getData();
                // Strictly less, so an exactly finished segment still moves to the next page
                // before returning.
                if (toBeRead < bytesLeftInSegment) {
                    System.arraycopy(data, offsetOnSegment, buf, off, toBeRead);
                    break;
                }
                System.arraycopy(data, offsetOnSegment, buf, off, bytesLeftInSegment);
                advance();
                segmentOffset = 0;
                off += bytesLeftInSegment;
                toBeRead -= bytesLeftInSegment;
            } while (toBeRead != 0);

            // After a break, toBeRead is the count read from the current segment; when the loop
            // ends it is 0.
            segmentOffset += toBeRead;
            position += len;
            return len; // fully read
        }

        public void writeTo(OutputStream out) throws IOException
        {
            // Always starts from position 0 and ignores any earlier reads, marks or skips.
            seek();
            long toBeRead = size;
            while (toBeRead != 0) {
                Page page = levelPages[0]; // page containing the next bytes
                int u = segmentSize; // Minimum between the segment size and the remaining bytes to be read
                if (toBeRead < u) {
                    u = (int) toBeRead;
                }
                if (page == null) {
                    byte[] buf = new byte[u];
                    copyTo(0, buf, 0, u);
                    out.write(buf, 0, u);
                    toBeRead -= u;
                } else {
                    byte[] data = page.getData();
                    out.write(data, 29, u);
                    advance();
                    toBeRead -= u;
                }
            }
        }

        @Override
        public long skip(long n)
        {
            if (n <= 0) {
                return 0;
            }
            long left = size - position;
            if (n > left) {
                n = left;
            }
            position += n;
            int l = segmentSize - segmentOffset;
            // Within the current segment only the offset moves; otherwise seek() finds the page on
            // the next read.
            if (n < l) {
                segmentOffset += (int) n;
            } else {
                invalidateCursor();
            }
            return n;
        }

        @Override
        public int available()
        {
            long l = size - position;
            if (l <= Integer.MAX_VALUE) {
                return (int) l;
            } else {
                return Integer.MAX_VALUE;
            }
        }

        @Override
        public void mark(int readlimit)
        {
            markPosition = position;
        }

        @Override
        public void reset()
        {
            if (position != markPosition) {
                position = markPosition;
                invalidateCursor();
            }
        }

        /**
         * MinetraBlobInputStream supports the mark() and reset() operations.
         */
        @Override
        public boolean markSupported()
        {
            return true;
        }
    }

    // --------------------------------------------------------------------------

    /**
     * Get the page size
     *
     * @param blob which blob
     * @return pages size
     */
    public static int pageSizeOf(Blob blob)
    {
        return blob.getPageSize();
    }

    /**
     * The depth of an array index.
     * The first 10 indexes (0-9) point to blob data pages directly.
     *
     * @param index array index
     * @return depth
     */
    public static int depthOf(int index)
    {
        return index < 9 ? 0 : index - 9;
    }

    /**
     * The id of the page that owns the blob.
     *
     * @param blob the blob
     * @return the owner page id
     */
    public static long ownerPageIdOf(Blob blob)
    {
        return blob.getOwnerId();
    }

    public static int pageSizeFor(Blob blob)
    {
        return blob.getPageSize();
    }

    public static void writeSegmentOf(Blob blob, byte[] buf, int len, BlobWriter writer)
    {
        blob.writeTail(buf, len, writer);
    }
}
