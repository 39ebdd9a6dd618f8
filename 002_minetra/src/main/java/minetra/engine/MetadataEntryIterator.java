/*
 * Walks every entry of a chained hash table bucket by bucket, following each chain through
 * getTarget, and lets the caller unlink the entry last returned. hasNext lazily finds the
 * following entry and its predecessor, and next shifts them into current and previous. remove uses
 * that state to splice the chain without rescanning it.
 */
package minetra.engine;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A simple iterator to get all the HashEntry objects in the metadata table.
 */
public final class MetadataEntryIterator implements Iterator<HashEntry> {
    private final PageHashMap metadata; // The Metadata table

    private final int length;           // Number of table buckets
    private int code;                   // Slot of the current entry
    private int slot;                   // Slot in the table for next entry
    private HashEntry current;          // The current entry
    private HashEntry next;             // The next entry
    private HashEntry previous;         // The entry just before the current
    private HashEntry parent;           // The entry just before the next

    public MetadataEntryIterator(PageHashMap metadata) {
        this.metadata = metadata;
        if (metadata == null) {
            length = 0;
        } else {
            length = metadata.getTableLength();
            // Positions next on the first non-empty bucket. With a null table, next stays null and
            // hasNext reports false.
            while ((next = metadata.getObject(slot)) == null) {
                if (++slot >= length) {
                    break;
                }
            }
        }
    }

    @Override
    public boolean hasNext() {
        if (next == null) {
            if (current == null) {
                return false;
            }
            // The rest of the current chain is tried first. Only when it ends does the walk move
            // on to later buckets, where a found entry has no predecessor.
            next = current.getTarget();
            if (next == null) {
                parent = null;
                do {
                    if (++slot >= length) {
                        return false;
                    }
                } while ((next = metadata.getObject(slot)) == null);
            } else {
                parent = current;
            }
        }
        return true;
    }

    @Override
    public HashEntry next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }

        code = slot;
        current = next;
        previous = parent;
        next = null;
        return current;
    }

    @Override
    public void remove() {
        if (current == null) {
            throw new IllegalStateException();
        }

        // The successor must be found before current is unlinked and cleared, because afterwards
        // hasNext could no longer advance from it.
        hasNext();
        LibraryChildNode node = metadata.getRoot();

        if (current.isVersionable()) {
            node.markVersionedChange();
        }
        node.logEntryChange(current, false);
        HashEntry successor;
        // A null parent means the next entry lies in a later bucket or there is none, so current
        // was the last entry in its chain. Otherwise next follows current directly, and its
        // predecessor becomes current's predecessor.
        if (parent == null) {
            assert slot > code;
            successor = null;
        } else {
            assert slot == code;
            assert parent.equals(current);
            parent = previous;
            successor = next;
        }
        if (previous == null) {
            metadata.setObject(code, successor);
        } else {
            previous.setTarget(successor);
        }
        metadata.setNumEntries(metadata.getNumEntries() - 1);
        current.deleteObject();
        current = null;
    }
}
