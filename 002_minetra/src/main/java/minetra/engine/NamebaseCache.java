/*
 * Maps long name ids to Namebase objects through a hash table of soft-reference entries with
 * chained buckets. getNamebase reads the table without locking and enters putNamebase only on a
 * miss. Under the monitor, putNamebase drops entries whose Namebase was collected, checks again,
 * inserts, and grows the table when needed.
 */
package minetra.engine;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Arrays;

/**
 * This class collects the Namebase objects used on this server and provides fast access to the Namebase object
 * for a name id. The Namebase objects are held by soft references.
 */
public final class NamebaseCache {
    /**
     * The length stays a power of two so that masking the id selects a bucket: with 16 buckets, id
     * 37 lands in bucket 37 & 15 = 5.
     */
    private Entry[] table = new Entry[16];
    private int count;
    /**
     * The garbage collector queues entries here once their Namebase has been collected, and
     * expungeStaleEntries later unlinks them.
     */
    private final ReferenceQueue<Namebase> refQueue = new ReferenceQueue<>();

    public Namebase getNamebase(long nameId) {
        // Lookup without locking; a miss falls through to the synchronized putNamebase.
        if (count != 0) {
            Entry[] tableRef = table;
            int hash = (int) nameId & (tableRef.length - 1);
            for (Entry entry = tableRef[hash]; entry != null; entry = entry.next) {
                if (entry.key == nameId) {
                    Namebase namebase = entry.get();
                    if (namebase != null) {
                        return namebase;
                    }
                }
            }
        }

        // Created before taking the lock. If another thread registered the same id first, this
        // object is dropped and the registered one is returned.
        final Namebase result = new Namebase();
        return putNamebase(nameId, result);
    }

    private synchronized Namebase putNamebase(long nameId, Namebase result) {
        expungeStaleEntries();

        Entry[] tableRef = table;
        int hash = (int) nameId & (tableRef.length - 1);

        for (Entry entry = tableRef[hash]; entry != null; entry = entry.next) {
            if (entry.key == nameId) {
                // another thread may have registered a namebase in the meantime
                Namebase currentResult = entry.get();
                if (currentResult != null) {
                    return currentResult;
                }
            }
        }

        // The new entry goes to the head of its bucket. Once count exceeds the bucket count the
        // table doubles, so a 17th entry in 16 buckets triggers a 32-bucket table.
        count++;
        Entry entry = new Entry(result, refQueue, nameId, tableRef[hash]);
        tableRef[hash] = entry;
        if (count > tableRef.length) {
            rehash();
        }

        return result;
    }

    /**
     * Removes the entries whose namebases have been garbage collected.
     */
    private void expungeStaleEntries() {
        for (Reference next; (next = refQueue.poll()) != null; ) {
            Entry i = (Entry) next;
            // The entry is located by identity, so an entry already replaced by rehash is not
            // found and count stays unchanged.
            int hash = (int) i.key & (table.length - 1);
            Entry prev = null;
            for (Entry e = table[hash]; e != null; ) {
                Entry next2 = e.next;
                if (e == i) {
                    if (prev == null) {
                        table[hash] = next2;
                    } else {
                        prev.next = next2;
                    }
                    count--;
                    break;
                }
                prev = e;
                e = next2;
            }
        }
    }

    private void rehash() {
        Entry[] tableRef = table;
        int oldLength = tableRef.length;
        int newLength = oldLength << 1;
        // If the shift overflows to a negative length, the table is left as it is.
        if (newLength < 0) {
            return;
        }
        Entry[] newtable = new Entry[newLength];
        for (int oldHash = 0; oldHash < oldLength; oldHash++) {
            for (Entry e = tableRef[oldHash]; e != null; ) {
                // Entries are rebuilt rather than moved. Entries whose Namebase is already gone
                // are left out and subtracted from count.
                Namebase value = e.get();
                if (value == null) {
                    count--;
                } else {
                    final long key = e.key;
                    int newHash = (int) key & (newLength - 1);
                    Entry t = new Entry(value, refQueue, key, newtable[newHash]);
                    newtable[newHash] = t;
                }
                e = e.next;
            }
        }
        table = newtable;
    }

    public synchronized void clear() {
        for (int i = 0; i < table.length; i++) {
            for (Entry e = table[i]; e != null; e = e.next) {
                // Clearing each reference makes a reader already walking a chain get null and fall
                // through to putNamebase.
                e.clear();
            }
        }
        Arrays.fill(table, null);
        count = 0;
        while (refQueue.poll() != null) ;
    }

    private static final class Entry extends SoftReference<Namebase> {
        public final long key;
        public Entry next;

        public Entry(Namebase value, ReferenceQueue<Namebase> queue, long key, Entry next) {
            super(value, queue);
            this.key = key;
            this.next = next;
        }
    }
}
