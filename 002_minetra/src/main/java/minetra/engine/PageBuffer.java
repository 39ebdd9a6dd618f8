/*
 * Holds the byte image of one fixed-size database page together with its cache state and chain of
 * in-memory Page objects. The first 4 bytes hold an Adler32 checksum over the rest of the page, a
 * 48-bit page id starts at offset 4, and an 8-byte data LSN starts at offset 11. State moves
 * through CLEAN, IN_USE, DIRTY and DEALLOCATED via the mark, clear, discard and release methods,
 * which assert the allowed source states. flush writes a dirty page under a shared latch from the
 * server's LockTable, first flushing the log up to the page's data LSN when undoFlag is set, and
 * always hands the buffer back to the BufferPool.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.util.zip.Adler32;

public final class PageBuffer
{
    private final long pageId;
    /**
     * Length equals the pageSize given at creation and never changes, since the array is allocated
     * once in the constructor.
     */
    private final byte[] data;

    /**
     * Set by getDataForUpdate and cleared only by clearAccessed, so it records whether update
     * access happened since the last clear.
     */
    private boolean accessed;

    /**
     * True once data holds a page image, either formatted in memory or read and checked by
     * ensureLoaded.
     */
    private boolean valid;

    /**
     * Starts at 0, which is CLEAN, for buffers built by create or createFormatted;
     * createWithContent sets IN_USE.
     */
    private byte state;

    // set by clearDirtyLsn()
    private static final byte CLEAN = 0;

    // set when created with content
    private static final byte IN_USE = 1;

    // set by markDirty() and markUpdated()
    private static final byte DIRTY = 2;

    // set by discard() and releaseContent()
    private static final byte DEALLOCATED = 3;

    private byte undoFlag; // set by markDirty() and markUpdated()

    private byte userFlag;

    private byte pinned;

    /**
     * In-memory LSN, distinct from the data LSN stored at offset 11. setPageLsn and stampLsn set
     * it, and clearDirtyLsn resets it to 0.
     */
    private long pageLsn;

    /**
     * Newest Page of a chain linked through getPrevInCache and getNextInCache; older entries are
     * reached by following prev.
     */
    private Page content;

    private final BufferPool bufferPool; // fixed for the lifetime of this object

    private PageBuffer linkA, linkB, linkC, linkD, linkE, linkF, linkG; // links maintained by the buffer pool

    private PageBuffer( long pageId, int pageSize, BufferPool bufferPool )
    {
        this.pageId = pageId;
        this.data = new byte[ pageSize ];
        this.bufferPool = bufferPool;
    }

    /**
     * The buffer is not valid and its bytes are all zero, so ensureLoaded must read it from the
     * server before use.
     */
    public static PageBuffer create( long pageId, int pageSize, BufferPool bufferPool )
    {
        return new PageBuffer( pageId, pageSize, bufferPool );
    }

    /**
     * Writes only the page id, not the checksum, and marks the buffer valid so ensureLoaded never
     * overwrites it with a server read.
     */
    public static PageBuffer createFormatted( long pageId, int pageSize, BufferPool bufferPool )
    {
        PageBuffer impl = new PageBuffer( pageId, pageSize, bufferPool );
        impl.valid = true;
        Page.writeLong48( impl.data, 4, pageId );
        return impl;
    }

    public static PageBuffer createWithContent( long pageId, int pageSize, BufferPool bufferPool, Page content )
    {
        assert content != null;
        PageBuffer impl = createFormatted( pageId, pageSize, bufferPool );
        impl.state = IN_USE;
        impl.content = content;
        return impl;
    }

    /**
     * Covers bytes 4 to the end, so writing the checksum into bytes 0-3 does not change the value
     * computed afterwards. The cast keeps the low 32 bits of the Adler32 value.
     */
    private static int computeChecksum( byte[] data )
    {
        Adler32 checksum = new Adler32();
        checksum.update( data, 4, data.length - 4 );
        return (int)checksum.getValue();
    }

    private static int readChecksum( byte[] data )
    {
        return Page.readInt( data, 0 );
    }

    private static void writeChecksum( byte[] data, int crc )
    {
        Page.writeInt( data, 0, crc );
    }

    /**
     * The page id is checked before the checksum, so a page read for the wrong id reports an id
     * mismatch instead of a checksum error.
     */
    private void readFromServer( DatabaseServer server )
    {
        server.readPage( pageId, data );
        verifyPageId();
        int checksumFound = readChecksum( data );
        int checksumExpected = computeChecksum( data );
        if( checksumFound != checksumExpected )
            throw new MinetraException( MinetraException.INTERNAL_ERROR, "Checksum error while reading page " + Long.toHexString( pageId ) );
    }

    /**
     * If the shared latch cannot be taken at once, the buffer is unfixed with false and nothing is
     * written. A page that is not DIRTY is only unfixed with true and released.
     */
    public void flush( final DatabaseServer server )
    {
        LockTable latchManager = server.getResourceRegistry();
        if( !latchManager.tryAcquireShared( pageId ) )
        {
            bufferPool.unfixPage( this, false );
            return;
        }//  if 

        if( state == DIRTY )
        {
            assert valid;
            assert isPinned();

            if( undoFlag != 0 )
            {
                long lsn = getDataLsn();
                // A data LSN of 0 skips the log wait entirely.
                if( lsn != 0 )
                {
                    // wait until the log is flushed up to the page's LSN
                    for( ;; )
                    {
                        latchManager.release( pageId );
                        server.getLogManager().flushTo( lsn );
                        if( !latchManager.tryAcquireShared( pageId ) )
                        {
                            bufferPool.unfixPage( this, false );
                            return;
                        }//  if 

                        long lsn2 = getDataLsn();
                        if( lsn2 == lsn )
                            break;

                        lsn = lsn2;
                    }//  for 
                }//  if 
            }//  if 

            try
            {
                verifyPageId();
                // The checksum is computed right before the write, so it covers the bytes as they
                // are written.
                int crc = computeChecksum( data );
                writeChecksum( data, crc );

                server.writeRawPage( pageId, data );
            }
            catch( RuntimeException | Error e )
            {
                // On failure the buffer is unfixed with false and the latch released before the
                // error propagates, so neither is left held.
                bufferPool.unfixPage( this, false );
                latchManager.release( pageId );
                throw e;
            }//  catch 
        }//  if 

        bufferPool.unfixPage( this, true );
        latchManager.release( pageId );
    }//  flush

    private void verifyPageId()
    {
        long readPageId = PageBuffer.readPageId( data );
        if( readPageId != this.pageId )
            throw new MinetraException( MinetraException.INTERNAL_ERROR, "Expected page id " + Long.toHexString( this.pageId ) + " found page id " + Long.toHexString( readPageId ) );
    }

    /**
     * The id must be written before the checksum because the checksum covers the id bytes.
     */
    public static void initPageHeader( byte[] data, long pageId )
    {
        Page.writeLong48( data, 4, pageId );
        int crc = computeChecksum( data );
        writeChecksum( data, crc );
    }//  initPageHeader

    public void ensureLoaded( DatabaseServer server )
    {
        // Locking on the data array makes concurrent callers read the page at most once; later
        // callers see valid set and skip the read.
        synchronized( data )
        {
            if( !valid )
            {
                readFromServer( server );
                valid = true;
            }//  if 
        }//  synchronized  
    }//  ensureLoaded

    public long getPageId()
    {
        return pageId;
    }//  getPageId

    /** 
     * @return the data-byte array of this page.
     */
    public byte[] getData()
    {
        return data;
    }//  getData

    public byte[] getDataForUpdate()
    {
        accessed = true;
        return data;
    }

    public boolean isAccessed()
    {
        return accessed;
    }//  isAccessed

    public void clearAccessed()
    {
        accessed = false;
    }//  clearAccessed

    public boolean isLoaded()
    {
        return state == IN_USE;
    }

    /**
     * Requires exactly one Page in the chain (no older entry) and returns that Page's session.
     */
    public synchronized BaseSession getOwnLatch()
    {
        assert state == IN_USE : state;
        assert content.getPrevInCache() == null;
        return content.getSession();
    }

    /**
     * Moves IN_USE to DIRTY. undoFlag must still be 0, and when set it later makes flush wait for
     * the log.
     */
    public void markDirty( boolean writeForUndo )
    {
        assert valid;
        assert state == IN_USE : state;
        assert undoFlag == 0;
        state = DIRTY;
        undoFlag = writeForUndo ? (byte)1 : (byte)0;
    }

    public boolean isDirty()
    {
        return state == DIRTY;
    }

    // returns the previous page LSN
    public long clearDirtyLsn()
    {
        state = CLEAN;
        long lsn = pageLsn;
        pageLsn = 0;
        return lsn;
    }

    /**
     * Unlike markDirty, this accepts an already DIRTY or CLEAN buffer and overwrites undoFlag each
     * time.
     */
    public void markUpdated( boolean dirtyForUndo )
    {
        assert state == CLEAN || state == DIRTY : state;
        state = DIRTY;
        undoFlag = dirtyForUndo ? (byte)1 : (byte)0;
    }

    public void unlatch( DatabaseServer server )
    {
        server.getResourceRegistry().release( pageId );
    }

    public boolean tryLatch( DatabaseServer server )
    {
        return server.getResourceRegistry().tryAcquireExclusive( pageId );
    }

    public long getPageLsn()
    {
        return pageLsn;
    }

    public void setPageLsn( long pageLsn )
    {
        assert pageLsn != 0;
        assert state == IN_USE || state == DIRTY : state;
        this.pageLsn = pageLsn;
    }

    public static long readPageId( byte[] data )
    {
        return Page.readLong48( data, 4 );
    }

    public static long readDataLsn( byte[] data )
    {
        return Page.readLong( data, 11 );
    }

    public long getDataLsn()
    {
        return readDataLsn( data );
    }

    /**
     * Updates both the in-memory LSN and the data LSN at offset 11. It requires setPageLsn to have
     * run first, since pageLsn must be nonzero.
     */
    public void stampLsn( long lsn )
    {
        assert lsn != 0;
        assert state == IN_USE : state;
        assert pageLsn != 0;
        pageLsn = lsn;
        Page.writeLong( data, 11, lsn );
    }

    /**
     * Rewrites only the data LSN at offset 11 while DIRTY and leaves pageLsn unchanged.
     */
    public void restampLsn( long lsn )
    {
        assert state == DIRTY : state;
        assert pageLsn != 0;
        Page.writeLong( data, 11, lsn );
    }

    /**
     * Writes the data LSN even on CLEAN or DEALLOCATED buffers without touching pageLsn.
     */
    public void forceStampLsn( long lsn )
    {
        assert state == CLEAN || state == DEALLOCATED : state;
        Page.writeLong( data, 11, lsn );
    }

    public boolean isPinned()
    {
        return pinned != 0;
    }//  isPinned

    public void setPinned( boolean pinned )
    {
        assert state != DEALLOCATED;
        this.pinned = pinned ? (byte)1 : (byte)0;
    }//  setPinned

    public BufferPool getBufferPool()
    {
        return bufferPool;
    }//  getBufferPool

    public PageBuffer getLinkA()
    {
        return linkA;
    }//  getLinkA

    public void setLinkA( PageBuffer pageImpl )
    {
        linkA = pageImpl;
    }//  setLinkA

    public PageBuffer getLinkB()
    {
        return linkB;
    }//  getLinkB

    public void setLinkB( PageBuffer pageImpl )
    {
        linkB = pageImpl;
    }//  setLinkB

    public PageBuffer getLinkC()
    {
        return linkC;
    }//  getLinkC

    public void setLinkC( PageBuffer pageImpl )
    {
        linkC = pageImpl;
    }//  setLinkC

    public PageBuffer getLinkD()
    {
        return linkD;
    }//  getLinkD

    public void setLinkD( PageBuffer pageImpl )
    {
        linkD = pageImpl;
    }//  setLinkD

    public PageBuffer getLinkE()
    {
        return linkE;
    }//  getLinkE

    public void setLinkE( PageBuffer pageImpl )
    {
        linkE = pageImpl;
    }//  setLinkE

    public PageBuffer getLinkF()
    {
        return linkF;
    }//  getLinkF

    public void setLinkF( PageBuffer pageImpl )
    {
        linkF = pageImpl;
    }//  setLinkF

    public PageBuffer getLinkG()
    {
        return linkG;
    }//  getLinkG

    public void setLinkG( PageBuffer pageImpl )
    {
        linkG = pageImpl;
    }//  setLinkG

    public boolean isDeallocated()
    {
        return state == DEALLOCATED;
    }

    /**
     * Appends cargo as the newest chain entry. On a DEALLOCATED buffer the cargo is detached
     * instead and the chain is left empty.
     */
    public synchronized void replaceContent( final Page cargo )
    {
        if( state == DEALLOCATED )
        {
            cargo.detach( this );
            return;
        }//  if 

        if( content != null )
            content.setNextInCache( cargo );
        cargo.setPrevInCache( content );
        cargo.setNextInCache( null );
        content = cargo;
    }

    /**
     * Walks from newest to oldest and is used only in the assertion in unlinkContent.
     */
    private boolean containsContent( final Page cargo )
    {
        for( Page c = content; c != null; c = c.getPrevInCache() )
        {
            if( c == cargo )
                return true;
        }
        return false;
    }

    /**
     * Splices cargo out of the chain. When cargo has no next entry it is the newest, so content
     * moves back to its predecessor.
     */
    public synchronized void unlinkContent(final Page cargo)
    {
        if( state == DEALLOCATED )
            return; //the cargo is being or has been released

        assert containsContent( cargo );

        Page prev = cargo.getPrevInCache();
        Page next = cargo.getNextInCache();

        cargo.setPrevInCache( null );
        cargo.setNextInCache( null );

        if( prev != null )
        {
            prev.setNextInCache( next );
        }//  if 

        if( next == null )
        {
            assert content == cargo;

            content = prev;
        }//  if 
        else
        {
            assert content != cargo;

            next.setPrevInCache( prev );
        }//  else 
    }//  unlinkContent

    /**
     * Requires CLEAN and unpinned. Each Page is detached from newest to oldest, and the previous
     * link is read before detach so the walk does not depend on the links after detaching.
     */
    public synchronized void discard()
    {
        assert state == CLEAN : state;
        assert !isPinned();

        for( Page c = content; c != null; )
        {
            final Page prev = c.getPrevInCache();
            c.detach( this );
            c = prev;
        }//  for 

        content = null;
        state = DEALLOCATED;
    }//  discard

    public boolean isContentless()
    {
        return content == null;
    }//  isContentless

    public Page getContent()
    {
        assert state == IN_USE : state;
        assert undoFlag == 0;
        assert isPinned();
        assert content != null;
        return content;
    }//  getContent

    /**
     * Unlike discard, this detaches only the newest Page and requires IN_USE, then marks the
     * buffer DEALLOCATED.
     */
    public void releaseContent()
    {
        assert state == IN_USE : state;
        assert undoFlag == 0;
        assert content != null;

        content.detach( this );
        content = null;
        state = DEALLOCATED;
    }//  releaseContent

    public byte getUserFlag()
    {
        return userFlag;
    }//  getUserFlag

    public void setUserFlag( byte flag )
    {
        this.userFlag = flag;
    }//  setUserFlag

    public void returnToPool()
    {
        bufferPool.enqueueForWrite( this );
    }//  returnToPool

    public void claimFromPool()
    {
        bufferPool.removePage( this );
    }//  claimFromPool
}
