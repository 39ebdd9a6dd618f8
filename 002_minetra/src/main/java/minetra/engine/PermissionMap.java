/*
 * Presents a persistent object's extra permissions as a map from user or group to a short access
 * value. The entries form a singly linked chain of PageSlotEntry records: findExtraPermissions
 * gives the head and getNextSlotEntry gives each successor. put edits a matching entry in place or
 * appends a new one at the tail. Reads and removals go through the entry set and its iterator,
 * which relinks the chain when an entry is deleted. Nothing is cached; every walk starts again
 * from the head.
 */
package minetra.engine;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

public class PermissionMap extends AbstractMap<Object, Short> {

    private final class PermissionsIterator implements Iterator<Entry<Object, Short>> {

        /**
         * The last surviving entry before currentEntry, used to relink the chain on remove.
         */
        private PageSlotEntry previousEntry;
        private PageSlotEntry currentEntry;
        /**
         * The head is loaded when the iterator is created.
         */
        private PageSlotEntry nextEntry = accessList.findExtraPermissions();

        /**
         * nextEntry is fetched lazily from currentEntry; when both are null the chain is
         * exhausted.
         */
        public boolean hasNext() {
            if (nextEntry == null) {
                if (currentEntry == null) {
                    return false;
                }
                nextEntry = currentEntry.getNextSlotEntry();
                if (nextEntry == null) {
                    return false;
                }
            }
            return true;
        }

        public Entry<Object, Short> next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            // After a remove currentEntry is null, so previousEntry keeps the last surviving
            // entry. For A, B, C, removing B links A to C, and the following next() returns C with
            // A still as previous.
            if (currentEntry != null) {
                previousEntry = currentEntry;
            }
            currentEntry = nextEntry;
            nextEntry = null;
            return currentEntry;
        }

        public void remove() {
            if (currentEntry == null) {
                throw new IllegalStateException();
            }
            // Loads the successor before currentEntry is deleted and cleared, since it can no
            // longer be reached afterwards.
            hasNext();
            if (previousEntry == null) {
                // Removing the head makes its successor, possibly null, the new head.
                accessList.updateExtraPermission(nextEntry);
            } else {
                previousEntry.setReference(nextEntry);
            }
            currentEntry.deleteObject();
            currentEntry = null;
        }
    }

    private final class PermissionsSet extends AbstractSet<Entry<Object, Short>> {

        @Override
        public Iterator<Entry<Object, Short>> iterator() {
            return new PermissionsIterator();
        }

        /**
         * Size is counted by walking the whole chain on each call.
         */
        @Override
        public int size() {
            int n = 0;
            for (PageSlotEntry entry = accessList.findExtraPermissions(); entry != null; entry = entry.getNextSlotEntry()) {
                ++n;
            }
            return n;
        }
    }

    private final PersistentObject accessList;

    public PermissionMap(PersistentObject accessList) {
        this.accessList = accessList;
    }

    @Override
    public Short put(Object key, Short value) {
        // The user flag keeps a user and a group that share an id as separate entries.
        boolean user;
        int id;
        if (key instanceof AbstractUser) {
            user = true;
            id = ((AbstractUser) key).getId();
        } else if (key instanceof DatabaseGroup) {
            user = false;
            id = ((DatabaseGroup) key).getId();
        } else {
            throw new ClassCastException("Expected MinetraUserIf or MinetraGroupIf");
        }
        // A null value fails here while unboxing, with a NullPointerException.
        short access = (short) value;
        PageSlotEntry last = null;
        // Linear search on id and user flag; last ends on the tail for the append below.
        for (PageSlotEntry entry = accessList.findExtraPermissions(); entry != null; entry = entry.getNextSlotEntry()) {
            if (entry.getIntValue() == id && entry.isUser() == user) {
                short oldAccess = (short) entry.getAccessValue();
                entry.setSecondIntValue(access);
                return oldAccess;
            }
            last = entry;
        }
        // A new key is appended at the tail, or becomes the head when the chain is empty, and null
        // is returned as the Map contract requires.
        PageSlotEntry newEntry = PageSlotEntry.allocate(accessList, user, id, access);
        if (last == null) {
            accessList.updateExtraPermission(newEntry);
        } else {
            last.setReference(newEntry);
        }
        return null;
    }

    /**
     * A fresh view on each call; AbstractMap builds get, containsKey and remove on this set.
     */
    @Override
    public Set<Entry<Object, Short>> entrySet() {
        return new PermissionsSet();
    }
}
