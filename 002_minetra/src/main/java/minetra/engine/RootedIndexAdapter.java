/*
 * Implements the ConcurrentIndexStore operations for one index by forwarding each call to the
 * RemoteSession, with the stored root page as the first argument; it keeps no other state. Going
 * by the calls made, writeHeader inserts a key and writeTrailer deletes one. allocatePages
 * acquires a lock, getFreePages returns index stats, getStoragePages returns the key count, and
 * compact drops the index.
 */
package minetra.engine;

/**
 * Index access bound to one root page, forwarded to the session.
 */
public final class RootedIndexAdapter extends ConcurrentIndexStore {
  private final RemoteSession store;

  private final long rootPage;// Index root page.

  public RootedIndexAdapter(RemoteSession session, long rootPage) {
    this.store = session;
    this.rootPage = rootPage;
  }

  @Override
  public void writeHeader(byte[] searchKey) {
    store.indexInsert(rootPage, searchKey);
  }

  @Override
  public void writeTrailer(byte[] searchKey) {
    store.indexDelete(rootPage, searchKey);
  }

  @Override
  public IndexCursor beginRecord(byte[] start, byte[] end, boolean startPrefix, boolean endPrefix, boolean startExclusive, boolean endExclusive, boolean descending) {
    // The cursor is built with the end bound first, and then the session positions it at the start
    // bound; endRecord later advances it through the session.
    IndexCursor iterator = new IndexCursor(store, rootPage, end, endPrefix, endExclusive, descending);
    store.openCursor(iterator, rootPage, start, startPrefix, startExclusive, descending);
    return iterator;
  }

  @Override
  public void endRecord(IndexCursor iter) {
    store.advanceCursor(iter);
  }

  @Override
  public Stamped readPage(byte[] searchKey, int lockType) {
    return store.searchIndex(rootPage, searchKey, lockType);
  }

  @Override
  public Stamped fetchPage(ExecutionPlan query, byte[] prefix, byte[] suffix) {
    return store.queryIndex(rootPage, query, prefix, suffix);
  }
  
  @Override
  public long allocatePages(int lockType, long timeout) {
    return store.acquireLock(rootPage, lockType, timeout);
  }

  @Override
  public long[] getFreePages() {
    return store.getIndexStats(rootPage);
  }

  @Override
  public long getStoragePages() {
    return store.getKeyCount(rootPage);
  }

  @Override
  public void compact() {
    store.dropIndex(rootPage);
  }

  @Override
  public long allocateNextId() {
    return store.allocateNextId(rootPage);
  }

  @Override
  public long peekNextId() {
    return store.peekNextId(rootPage);
  }

  @Override
  public void setNextId(long id) {
    store.setNextId(rootPage, id);
  }
  
}
