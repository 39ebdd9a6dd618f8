/*
 * Session-bound handle for one stored page: it binds a PageBuffer lazily on read, swaps in a
 * private writable copy on the first write, and writes back through the session or releases to the
 * buffer pool on eviction. The byte state field orders INVALID < CACHED < DIRTY < ATTACHED, and a
 * write copies the buffer only while the state is below DIRTY. Read and write locks are cached per
 * page; a page owned by another page takes the lock on its owner instead of checking permissions
 * itself. Static helpers read and write big-endian numbers and a compact string encoding, with the
 * owner id at offset 19 and the page type at offset 26.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.util.Collection;

public final class Page
{
  /**
   * A new handle starts CACHED with no buffer; the data is fetched by the first read or write.
   */
  public Page(BaseSession sess, long pid)
  {
    _session = sess;
    _pageid = pid;
    _fState = CACHED;
  }

  public void attach(PageBuffer pImpl)
  {
    // Callers must pass a buffer that is already loaded and latched by this session; the ATTACHED
    // state then keeps prepareForWrite from copying it again.
    assert pImpl.isLoaded();
    assert pImpl.getOwnLatch() == _session;
    _fState = ATTACHED;
    
    _page = pImpl;
  }
  
  @Override
  public String toString()
  {
    return super.toString() + " pageid = 0x" + Long.toHexString(_pageid) + " state = " + _fState + " pageImpl = " + _page + " session = " + _session;
  }
  
  private BufferPool getBufferManager()
  {
    return _session.getPageManager();
  }

  public static long readPageId(byte[] b)
  {
    return PageBuffer.readPageId(b);
  }

  public long getPageId()
  {
    return _pageid;
  }

  private PageBuffer loadPage(int latchMode)
  {
    // Only reached when no buffer is bound; an invalidated handle throws OBJECT_CLOSED here
    // instead of reloading, and the assertion requires the CACHED state.
    _session.checkJoined();
    _session.checkInterrupted();
    if (_fState == INVALID) throw new MinetraException(MinetraException.OBJECT_CLOSED, getClass().getName() + "(" + _pageid + ")");
    assert _fState == CACHED;
    _session.flushPendingPages();
    PageBuffer imp = _session.loadPageImpl(_pageid, latchMode);
    _page = imp;
    imp.replaceContent(this);
    return imp;
  }
  
  public byte[] getDataWithLock(int latchMode)
  {
    // The latch mode only matters when no buffer is bound yet; an already bound buffer is returned
    // as it is, whatever mode is asked for.
    PageBuffer imp = _page;
    if (imp == null) imp = loadPage(latchMode);
    return imp.getDataForUpdate();
  }

  public byte[] getData()
  {
    // Reads load with latch mode 0, while prepareForWrite loads with mode 1.
    return getDataWithLock(0);
  }

  /**
   * Makes the page writable and returns its data. Below DIRTY, the current buffer, or a fresh one
   * loaded with latch mode 1, is read for page type and owner id, copied by the buffer pool into a
   * buffer for this handle, and the state becomes DIRTY; later calls skip all of this. With
   * setmod, the modification time is stamped on the owner page, or on this page's own copy when it
   * owns itself.
   */
  public byte[] prepareForWrite(final boolean setmod)
  {
    _session.checkJoined();
    _session.checkInterrupted();
    
    PageBuffer imp = _page;
    // DIRTY and ATTACHED pages already hold a writable buffer, so they return its data without
    // another copy.
    if (_fState < DIRTY)
    {
      if (imp == null)
      {
        if (_fState == INVALID) throw new MinetraException(MinetraException.OBJECT_CLOSED, getClass().getName() + "(" + _pageid + ")");
        imp = _session.loadPageImpl(_pageid, 1);
      }
      else
      {
        // The shared buffer is unlinked from this handle before copying, because the copy takes
        // its place.
        imp.unlinkContent(this);
        _page = null;
      }
      byte[] pdata = imp.getDataForUpdate();
      final int ptype = readPageType(pdata);
      final long ownerId = readOwnerId(pdata);
      // Page type 1 skips the writable-session check; any other type requires it.
      if (ptype != 1)
      {
        _session.checkWritable();
        _session.isPageLoaded(ownerId, 1);
      }
      if (setmod)
      {
        // The owner is prepared with setmod false, so stamping stops after one level instead of
        // climbing to further owners.
        if (ownerId != _pageid)
        {
          Page owner = _session.getPage(ownerId);
          byte[] opdata = owner.prepareForWrite(false);
          PersistentObject.setModifiedNow(opdata);
        }
      }
      _session.flushPendingPages();
      // copyPage gives this handle its own buffer; the cache neighbours are cleared once the page
      // is dirty.
      imp = getBufferManager().copyPage(_pageid, imp, this);
      _page = imp;
      _prevInCache = _nextInCache = null;
      _fState = DIRTY;
      // A self-owned page is stamped only now, so the time lands in the copy rather than in the
      // buffer it was copied from.
      if (setmod && ownerId == _pageid)
      {
        pdata = imp.getDataForUpdate();
        PersistentObject.setModifiedNow(pdata); 
      }
    }
    return imp.getDataForUpdate();
  }
  
  public byte[] getDataForWrite()
  {
    return prepareForWrite(true);
  }

  public BaseSession getSession()
  {
    return _session;
  }

  public static long readOwnerId(byte[] b)
  {
    // The owner id occupies seven bytes, offsets 19 to 25, so the page type byte at 26 follows it
    // directly.
    return readLong48(b,19);
  }

  public long getOwnerId()
  {
    return readOwnerId(getData());
  }
  
  public long getOwnerIdWithLock(int latchMode)
  {
    return readOwnerId(getDataWithLock(latchMode));
  }

  public static void writeOwnerId(byte[] b, long oid)
  {
    writeLong48(b, 19, oid);
  }

  public void setOwnerId(long oid)
  {
    // Goes through getDataForWrite, so changing the owner also stamps the modification time on the
    // current owner.
    writeOwnerId(getDataForWrite(), oid);
  }

  public static int readPageType(byte[] b)
  {
    return readUnsignedByte(b, 26);
  }

  public int getPageType()
  {
    return readPageType(getData());
  }

  public static void writePageType(byte[] b, int pt)
  {
    writeByte(b, 26, pt);
  }

  public void setPageType(int pt)
  {
    writePageType(getDataForWrite(), pt);
  }

  //
  // Buffer pool
  //
  public Page getPrevInCache()
  {
    return _prevInCache;
  }

  public void setPrevInCache(Page prev)
  {
    _prevInCache = prev;
  }

  public Page getNextInCache()
  {
    return _nextInCache;
  }

  public void setNextInCache(Page next)
  {
    _nextInCache = next;
  }

  public void detach(PageBuffer imp)
  {
    // The buffer must be the one bound here; afterwards the page is CACHED and loads again on its
    // next access.
    assert _page == imp : toString() + " " + imp;
    _page = null;
    _prevInCache = _nextInCache = null;
    _fState = CACHED;
  }

  public void writeBack()
  {
    // A DIRTY page is written as local and an ATTACHED one as not local; either way the state
    // drops to CACHED while the buffer reference stays.
    assert _fState >= DIRTY;
    final boolean islocal = _fState == DIRTY;
    _session.writePage(_page, islocal);
    _fState = CACHED;
  }

  public void writeBackIfModified()
  {
    if (_fState < DIRTY) return;
    writeBack();
  }
  
  public void evict()
  {
    // Only DIRTY or ATTACHED pages release their buffer to the pool, after which the handle is
    // INVALID and further loads throw OBJECT_CLOSED; CACHED and INVALID pages are left alone.
    if (_fState < DIRTY) return;
    getBufferManager().releasePage(_session, _page);
    invalidate();
  }

  private void clearPageImpl()
  {
    PageBuffer imp = _page;
    if (imp!=null)
    {
      imp.unlinkContent(this);
      _page = null;
    }
  }
  
  public void invalidate()
  {
    clearPageImpl();
    _fState = INVALID;
  }
  
  public void release()
  {
    evict();
  }
  
  //
  // Recovery page file
  // 
  
  public byte[] readDataFrom(DbSession sess)
  {
    PageBuffer imp = _page;
    if (imp != null)
    {
      // The loaded data is older than the session's oldest LSN, so it can be reused.
      if (imp.getDataLsn() < sess.getOldestLsn())
      {
        return imp.getDataForUpdate();
      }
      clearPageImpl();
    }
    // Data read from the session replaces a buffer whose LSN is too new, and is bound to this
    // handle like a normal load.
    imp=sess.readPage(_pageid);
    _page=imp;
    imp.replaceContent(this);
    return imp.getDataForUpdate();
  }

  public byte[] reloadDataFrom(DbSession sess)
  {
    // Dropping the buffer first forces readDataFrom to fetch from the session even when the old
    // data would pass its LSN test.
    clearPageImpl();
    return readDataFrom(sess);
  }

  //
  // conditional locking
  //
  public AbstractSegment createCursor()
  {
    // System page ids get a fresh RamSegment for the current database; every other page id
    // resolves to the session's segment reference.
    if (BaseSession.isSystemPage(_pageid))
    {
      return new RamSegment(_session.getCurrentDatabase(), _session);
    }
    else
    {
      return _session.getSegmentRef(_pageid);
    }
  }

  private void acquireReadLock()
  {
    // A self-owned page checks read permission itself; any other page takes the lock on its owner,
    // so all pages owned by page 2 depend on page 2's rights. The cached state is set only after
    // success, since a denial throws first.
    long ownerid = getOwnerId();
    if (ownerid == _pageid)
    {
      if (!PersistentObject.canRead(this))
        throw new MinetraException(MinetraException.ACCESS_DENIED);
    }
    else
    {
      Page owner = _session.getPage(ownerid);
      owner.ensureReadLock();
    }
    _fLockState = READLOCKED;
  }
  
  /**
   * Forgets the lock cached here once the session gave it up: a write lock becomes a read lock
   * when toRead is set, otherwise the page counts as unlocked.
   */
  public void downgradeLock(boolean toRead)
  {
    if (!toRead) _fLockState = UNLOCKED;
    else if (_fLockState == WRITELOCKED) _fLockState = READLOCKED;
  }

  public void ensureReadLock()
  {
    // Either cached lock, read or write, is enough, so this is a no-op after the first success
    // until downgradeLock clears it.
    if (_fLockState==UNLOCKED) acquireReadLock();
  }

  private void acquireWriteLock()
  {
    long ownerid = getOwnerId();
    if (ownerid == _pageid)
    {
      if (!PersistentObject.canWrite(this))
        throw new MinetraException(MinetraException.ACCESS_DENIED);
    }
    else
    {
      Page owner = _session.getPage(ownerid);
      owner.ensureWriteLock();
    }
    _fLockState = WRITELOCKED;
  }

  public void ensureWriteLock()
  {
    // A READLOCKED page still goes through acquireWriteLock, which raises the cached state to
    // WRITELOCKED.
    if (_fLockState!=WRITELOCKED) acquireWriteLock();
  }
  
  //
  // Read/write numbers and strings
  //

  public static void writeByte(byte[] a, int i, int bt)
  {
    a[i] = (byte)bt;
  }
  
  public static int readUnsignedByte(byte[] a, int i)
  {
    return ((int)a[i]) & 0xff;
  }

  public static void writeShort(byte[] a, int i, int sh)
  {
    // Big-endian, high byte first: 0x1234 is stored as 0x12 then 0x34.
    a[i++] = (byte) (sh >>> 8);
    a[i++] = (byte) (sh);
  }
  
  public static int readUnsignedShort(byte[] a, int i)
  {
    return (readUnsignedByte(a,i) << 8) | readUnsignedByte(a,i+1);
  }

  public static void writeInt(byte[] a, int i, int in)
  {
    a[i++] = (byte) (in >>> 24);
    a[i++] = (byte) (in >>> 16);
    a[i++] = (byte) (in >>> 8);
    a[i++] = (byte) (in);
  }
  
  public static int readInt(byte[] a, int i)
  {
    // The first byte is not masked; its sign bits are shifted out by << 24, so the result is the
    // plain 32-bit value.
    return (a[i] << 24) | (readUnsignedByte(a,i+1) << 16) | (readUnsignedByte(a,i+2) << 8) | readUnsignedByte(a,i+3);
  }

  public static void writeLong48(byte[] a, int i, long l)
  {
    // Writes bits 55 down to 0 as seven bytes; any bits above 55 are dropped.
    a[i] = (byte) (l >>> 48);
    i++;
    a[i] = (byte) (l >>> 40);
    i++;
    a[i] = (byte) (l >>> 32);
    i++;
    a[i] = (byte) (l >>> 24);
    i++;
    a[i] = (byte) (l >>> 16);
    i++;
    a[i] = (byte) (l >>> 8);
    i++;
    a[i] = (byte) (l);
  }
  
  public static long readLong48(byte[] a, int i)
  {
    // Only the top byte is sign-extended, so seven bytes round-trip values from -2^55 to 2^55-1;
    // for example -1 is written as seven 0xFF bytes and read back as -1.
    return (long)a[i] << 48 
      | (long) readUnsignedByte(a,i+1) << 40
      | (long) readUnsignedByte(a,i+2) << 32
      | (long) readUnsignedByte(a,i+3) << 24
      | (long) readUnsignedByte(a,i+4) << 16
      | (long) readUnsignedByte(a,i+5) << 8
      | (long) readUnsignedByte(a,i+6);
  }
  
  public static void writeLong(byte[] a, int i, final long l)
  {
    a[i] = (byte) (l >>> 56);
    i++;
    a[i] = (byte) (l >>> 48);
    i++;
    a[i] = (byte) (l >>> 40);
    i++;
    a[i] = (byte) (l >>> 32);
    i++;
    a[i] = (byte) (l >>> 24);
    i++;
    a[i] = (byte) (l >>> 16);
    i++;
    a[i] = (byte) (l >>> 8);
    i++;
    a[i] = (byte) (l);
  }
  
  public static long readLong(byte[] a, int i)
  {
    return (long)a[i] << 56
      | (long) readUnsignedByte(a,i+1) << 48
      | (long) readUnsignedByte(a,i+2) << 40
      | (long) readUnsignedByte(a,i+3) << 32
      | (long) readUnsignedByte(a,i+4) << 24
      | (long) readUnsignedByte(a,i+5) << 16
      | (long) readUnsignedByte(a,i+6) << 8
      | (long) readUnsignedByte(a,i+7);
  }

  public static String decodeString(byte[] a, int i, int end)
  {
    // Each char takes at least one byte, so end-i chars is enough room; the string is cut to the
    // count actually decoded.
    final char[] tmp = new char[end-i];
    int j=0;
    while(i<end)
    {
      // A non-negative lead byte holds char+1, so 'A' is stored as 0x42; a lead from 0x80 to 0xBF
      // carries the top six bits of a two-byte char; a lead of 0xC0 or higher is followed by the
      // char's two bytes in full.
      int ch=a[i++];
      if (ch >= 0)
      {
        ch--;
      }
      else
      {
        int ch2=readUnsignedByte(a,i++);
        if (ch < -64)
        {
          ch = (ch & 0x3f) << 8 | ch2;
        }
        else
        {
          ch = readUnsignedByte(a,i++);
          ch = ch2 << 8 | ch;
        }
      }
      tmp[j++] = (char) ch;
    }
    
    return new String(tmp,0,j);
  }

  public static int readStringInto(byte[] a, int i, Collection<? super String> names)
  {
    // Same encoding as decodeString, but a zero byte ends the string; the string is added to names
    // and the index just past the terminator is returned.
    final StringBuilder sb = new StringBuilder();
    while(true)
    {
      int ch = a[i++];
      if (ch > 0)
      {
        ch--;
      }
      else if (ch == 0)
      {
        names.add(sb.toString());
        return i;
      }
      else
      {
        int ch2 = readUnsignedByte(a,i++);
        if (ch < -64)
        {
          ch = (ch & 0x3f) << 8 | ch2;
        }
        else
        {
          ch = readUnsignedByte(a,i++);
          ch = ch2 << 8 | ch;
        }
      }
      sb.append((char)ch);
    }
  }

  public static int getUtf8Length(String s)
  {
    // Counts the bytes writeString emits, which is not real UTF-8: one for chars below 0x7f, two
    // below 0x4000, three otherwise, so "Aé" gives 3; null counts 0.
    if (s==null)
    {
      return 0;
    }
    int len=s.length();
    int res=0;
    for(int i=0; i<len; i++)
    {
      int ch=(int)s.charAt(i);
      if (ch<0x7f)
      {
        res++;
      }
      else if (ch<0x4000)
      {
        res+=2;
      }
      else
      {
        res+=3;
      }
    }
    return res;
  }

  public static void writeString(byte[] xx, int j, final String stringC)
  {
    if (stringC == null)
    {
      return;
    }
    // No terminator or length is written, so callers size the space with getUtf8Length. Chars
    // below 0x7f store ch+1, so a single byte never reaches 0x80 and zero stays free as the
    // terminator readStringInto looks for.
    final int sizeZ = stringC.length();
    for (int i = 0; i < sizeZ; i++)
    {
      final int ch = (int) stringC.charAt(i);
      if (ch < 0x7f)
      {
        xx[ j++] = (byte) (ch + 1);
      }
      else if (ch < 0x4000)
      {
        // Two-byte form: 0x80 plus the high six bits, then the low byte; 0xE9 becomes 0x80 0xE9.
        xx[ j++] = (byte) ((ch >>> 8) | 0x80);
        xx[ j++] = (byte) ch;
      }
      else
      {
        // Three-byte form: a 0xC0 marker, then the char's high and low bytes.
        xx[ j++] = (byte) 0xc0;
        xx[ j++] = (byte) (ch >>> 8);
        xx[ j++] = (byte) ch;
      }
    }
  }

  /**
   * States are compared numerically, so their order matters: below DIRTY means no private writable
   * buffer yet.
   */
  final static byte INVALID=0;
  final static byte CACHED=1;
  final static byte DIRTY=2;
  final static byte ATTACHED=3;
  
  final static byte UNLOCKED=0;
  final static byte READLOCKED=1;
  final static byte WRITELOCKED=2;
  
  private final BaseSession _session;
  private final long _pageid;
  /**
   * Null while no buffer is bound.
   */
  private PageBuffer _page;
  /**
   * Buffer-pool list links; prepareForWrite and detach reset both to null.
   */
  private Page _prevInCache;
  private Page _nextInCache;
  private byte _fState;
  private byte _fLockState;
}
