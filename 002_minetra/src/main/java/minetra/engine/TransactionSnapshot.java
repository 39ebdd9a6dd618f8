/*
 * Keeps a chained hash set of session timestamps plus two log sequence numbers: the lowest seen
 * across added sessions and setCurrentLsn calls, and the value last set as current.
 */
package minetra.engine;

/** A set of transaction ids together with the lowest log sequence number seen */
public final class TransactionSnapshot {
  private static final class Entry {
    public final long id;
    public final Entry next;

    public Entry(long id, Entry next) {
      this.id = id;
      this.next = next;
    }
  }

  private final Entry[] buckets;
  private long minLsn = Long.MAX_VALUE;
  private long currentLsn;

  public TransactionSnapshot(int numTrans) {
    buckets = new Entry[numTrans];
  }

  /**
   * numTrans must be positive, or the modulo divides by zero; the id's low 32 bits, with the sign
   * bit cleared, pick the bucket.
   */
  private int bucketOf(long id) {
    return ((int) id & 0x7FFFFFFF) % buckets.length;
  }

  public void add(DbSession session) {
    long lsn = session.getOldestLsn();
    if (lsn < minLsn) minLsn = lsn;
    long id = session.getCurrentTimeStamp();
    int hash = bucketOf(id);
    // New entries go at the chain head; adding the same id twice keeps both entries.
    buckets[hash] = new Entry(id, buckets[hash]);
  }

  public long getCurrentLsn() {
    return currentLsn;
  }

  public void setCurrentLsn(long lsn) {
    if (lsn < minLsn) minLsn = lsn;
    currentLsn = lsn;
  }

  public long getMinLsn() {
    return minLsn;
  }

  public boolean contains(long id) {
    int hash = bucketOf(id);
    for (Entry e = buckets[hash]; e != null; e = e.next)
      if (e.id == id) return true;
    return false;
  }

}
