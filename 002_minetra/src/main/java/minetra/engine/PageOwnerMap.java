/*
 * Maps page ids to owner ids with a chained hash table whose methods lock on the map itself. Put
 * adds an entry at the head of its bucket and doubles the table once entries outnumber buckets.
 * Remove unlinks a single entry, and getOwner scans one bucket, returning 0 when the page is
 * absent.
 */
package minetra.engine;

public final class PageOwnerMap {
    /**
     * The length must stay a power of two, because bucketIndex masks instead of taking a
     * remainder.
     */
    private Entry[] buckets = new Entry[16];
    private int count;
    
    private int bucketIndex(long id) {
        // Keeps only the low bits of the id; for example, page 37 in 16 buckets lands in bucket 5.
        return (int) id & (buckets.length - 1);
    }
    
    public void put(long page, long owner) {
        // The entry is allocated before taking the lock, so the lock is held only while linking it
        // in.
        Entry entry = new Entry(page, owner);
        synchronized(this) {
            int hash = bucketIndex(page);
            Entry first = buckets[hash];
            // Each page may be present only once; a duplicate put trips this assertion when
            // assertions are enabled, and otherwise shadows the older entry.
            assert(!containsPage(first, page)):"page = " + page + " ownerCache = " + this;
            entry.next = first;
            buckets[hash] = entry;
            // The load factor is 1: a seventeenth entry in 16 buckets grows the table to 32.
            if (++count > buckets.length) {
                resize();
            }
        }
    }
    private static boolean containsPage(Entry entry, long page) {
        for (;entry != null; entry = entry.next) {
            if (entry.page == page) {
                return true;
            }
        }
        return false;
    }
    /**
     * Runs only from put while the lock is held; each entry is rehashed into the new table, which
     * reverses the order within a chain.
     */
    private void resize() {
        Entry[] oldtable = buckets;
        buckets = new Entry[oldtable.length * 2];
        for (int i = 0; i < oldtable.length; i++) {
            for (Entry entry = oldtable[i]; entry != null;) {
                int hash = bucketIndex(entry.page);
                Entry next = entry.next;
                entry.next = buckets[hash];
                buckets[hash] = entry;
                entry = next;
            }
        }
    }
    public synchronized boolean remove(long page) {
        int hash = bucketIndex(page);
        Entry entry = buckets[hash];
        if (entry == null) {
            return false;
        } else if (entry.page == page) {
            buckets[hash] = entry.next;
        } else {
            Entry prev = entry;
            for (;;) {
                entry = entry.next;
                if (entry == null) {
                    return false;
                }
                if (entry.page == page) {
                    prev.next = entry.next;
                    break;
                }
                prev = entry;
            }
        }
        count--;
        return true;
    }
    /**
     * Each page is removed under its own lock, so the range as a whole is not atomic, and pages
     * that are absent are ignored.
     */
    public void removeRange(long firstPage, int numPages) {
        for (int i = 0; i < numPages; ++i) {
            long page = firstPage + i;
            remove(page);
        }
    }
    public synchronized long getOwner(long page) {
        for(Entry entry = buckets[bucketIndex(page)]; entry != null; entry = entry.next){
            if (entry.page == page) {
                return entry.owner;
            }
        }
        // An owner id of 0 therefore cannot be told apart from a missing page.
        return 0;
    }
    
    final public synchronized int getNumEntries() {
        return count;
    }

    @Override
    public synchronized String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(count);
        buf.append(":");
        for (int i = 0; i < buckets.length; ++i) {
            buf.append(i);
            buf.append("=[");
            for (Entry entry = buckets[i], e = entry; e != null; e = e.next) {
                buf.append('(');
                buf.append(e.page);
                buf.append(',');
                buf.append(e.owner);
                buf.append(')');
            }
            buf.append(']');
        }
        return buf.toString();
    }
    private static final class Entry {
        public final long page;
        public final long owner;
        public Entry next;
        public Entry(long page, long owner) {
            this.page = page;
            this.owner = owner;
        }
    }
}
