/*
 * Persistent index record of type 6 that holds a set of element keys, either a bare local name or
 * "uri local". The keys sit in a hash table of chained ElementNameEntry objects stored in the
 * record's slots. create allocates the record, attaches it and fills the table; accept answers
 * membership by hashing the key. lookupNode and lookupEntry return tree-walk handlers that turn a
 * document's name-table codes back into keys by binary search. For each element whose codes match,
 * the handlers report its page number, either to storeEntry or to a cache cursor. flushIndex
 * deletes every chained entry before the base record is flushed.
 */
package minetra.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ElementNameIndex extends ElementNameIndexRecord {

    public ElementNameIndex(Page page, int slot) {
        super(page, slot);
    }

    public static ElementNameIndex create(ContainerNode owner, String managerId, String[] names, int pageType) {
        // The type code passed here is 6, the same value getType() returns.
        final ElementNameIndex mgr = ElementNameIndexRecord.createRecord(owner, 6, managerId, pageType);
        mgr.attachTo(owner);
        mgr.addNames(names);

        return mgr;
    }

    private void addNames(String[] names) {
        ContainerNode owner = getStoredLibraryNode();
        // Capacity is set before hashing, because every slot index below is computed modulo the
        // capacity.
        ensureCapacity(names.length);
        int capacity = getCapacity();
        for (int i = 0; i < names.length; i++) {
            // Masking with Integer.MAX_VALUE clears the sign bit, so the modulo is never negative.
            // For example, a hash of 19 with capacity 8 gives slot 3. containsName must use this
            // exact formula.
            int storeSlot = (names[i].hashCode() & Integer.MAX_VALUE) % capacity;

            ElementNameEntry entry = ElementNameEntry.allocate(owner, names[i]);
            ElementNameEntry head = getElement(storeSlot);

            // Each new entry is pushed onto the head of its slot's chain. Names are not checked
            // for duplicates, so a repeated name is stored twice.
            entry.setNextSibling(head);
            setElement(storeSlot, entry);
        }
    }

    private boolean containsName(String string) {
        int capacity = getCapacity();
        // The slot is computed the same way as in addNames; a key is found only if it hashes to
        // the chain it was stored in.
        int storeSlot = (string.hashCode() & Integer.MAX_VALUE) % capacity;

        ElementNameEntry entry = getElement(storeSlot);

        while (entry != null) {
            if (entry.getName().equals(string)) {
                return true;
            }
            entry = entry.getNextSibling();
        }

        return false;
    }

    @Override
    public boolean accept(String URI, String name) {
        return containsElement(URI, name);
    }

    private boolean containsElement(String URI, String name) {
        String key;
        // The key is built with a single space between URI and local name, for example "urn:a
        // item". A null URI gives just "item". This format must match the stored names.
        if (URI == null) {
            key = name;
        } else {
            key = URI + " " + name;
        }
        return containsName(key);
    }

    @Override
    public String[] getSelectedElementIndexNames() {
        // Names come out in slot order and then chain order (newest first within a slot), not in
        // insertion order.
        int capacity = getCapacity();
        List<String> list = new ArrayList<String>(capacity);
        for (int i = 0; i < capacity; i++) {
            ElementNameEntry entry = getElement(i);
            while (entry != null) {
                String name = entry.getName();
                list.add(name);
                entry = entry.getNextSibling();
            }
        }
        return list.toArray(new String[list.size()]);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Selected element names index");
        sb.append(" [");
        boolean first = true;
        int capacity = getCapacity();
        for (int i = 0; i < capacity; i++) {
            ElementNameEntry entry = getElement(i);
            while (entry != null) {
                String name = entry.getName();
                if (!first) {
                    sb.append(", ");
                }
                first = false;
                appendQuoted(sb, name);
                entry = entry.getNextSibling();
            }
        }
        sb.append("]");
        return new String(sb);
    }

    /**
     * @see minetra.engine.ElementNameIndexRecord#getType()
     */
    @Override
    public int getType() {
        return 6;
    }

    /**
     * @see minetra.engine.ElementNameIndexRecord#flushIndex()
     */
    @Override
    public void flushIndex() {
        int capacity = getCapacity();
        for (int i = 0; i < capacity; i++) {
            ElementNameEntry entry = getElement(i);
            // The next link is read before deleteObject, because the entry is gone afterwards.
            while (entry != null) {
                ElementNameEntry next = entry.getNextSibling();
                entry.deleteObject();
                entry = next;
            }
        }

        super.flushIndex();
    }

    /**
     * Sort record for one key: ordered by local-name code first, then URI code. lookupKey's binary
     * search depends on this order.
     */
    private static final class Entry implements Comparable<Entry> {

        public String key;

        public int uriCode;

        public int localCode;

        public int compareTo(Entry item) {
            if (localCode < item.localCode) {
                return -1;
            } else if (localCode > item.localCode) {
                return 1;
            } else if (uriCode < item.uriCode) {
                return -1;
            } else if (uriCode > item.uriCode) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    abstract class Modifier extends TreeWalkHandler {

        /**
         * Built once, when the handler is constructed. The codes are filled in and the array
         * sorted on each startDocument that brings a different name table.
         */
        private Entry[] entries;

        private NameBase cachedNameBase;

        public Modifier(boolean modify) {
            super(modify);
            entries = buildEntries();
        }

        private Entry[] buildEntries() {
            int capacity = getCapacity();
            List<Entry> entries = new ArrayList<Entry>(capacity);
            for (int i = 0; i < capacity; i++) {
                ElementNameEntry entry = getElement(i);
                while (entry != null) {
                    String name = entry.getName();
                    Entry item = new Entry();
                    item.key = name;
                    entries.add(item);

                    entry = entry.getNextSibling();
                }
            }
            return entries.toArray(new Entry[entries.size()]);
        }

        @Override
        public void startDocument(DocumentNode doc) {
            NameBase nameBase = doc.getNameTable();
            // Codes are recomputed and the array re-sorted only when the document's name table
            // differs from the last one seen. Documents that share a table reuse the sorted array.
            if (cachedNameBase == null || !cachedNameBase.equals(nameBase)) {
                computeCodes(nameBase);
                cachedNameBase = nameBase;
            }
        }

        private void computeCodes(NameBase nameBase) {
            for (Entry item : entries) {
                String URI;
                String namelocal;
                // keys are either "uri local" or just the local name
                String key = item.key;
                // The key is split at its last space. For example, "urn:a item" gives URI "urn:a"
                // and local "item", and a key with no space gets a null URI.
                int index = key.lastIndexOf(' ');
                if (index == -1) {
                    URI = null;
                    namelocal = key;
                } else {
                    URI = key.substring(0, index);
                    namelocal = key.substring(index + 1);
                }
                item.uriCode = nameBase.get(URI);
                item.localCode = nameBase.get(namelocal);
            }
            // Sorting must follow the code assignment, since the order depends on the codes just
            // computed.
            Arrays.sort(entries);
        }

        public final String lookupKey(int URICode, int localCode) {
            Entry entry = new Entry();
            entry.uriCode = URICode;
            entry.localCode = localCode;
            // A negative result means no key has these codes, so null is returned. If two keys had
            // equal codes, either one may be returned.
            int result = Arrays.binarySearch(entries, entry);
            if (result < 0) {
                return null;
            } else {
                return entries[result].key;
            }
        }
    }

    @Override
    public TreeWalkHandler lookupNode(final PersistentNode root, final boolean create) {
        return new Modifier(create) {

            @Override
            public void visitElement(ElementNode element, int URICode, int localCode, boolean siblingFormed) {
                // Elements flagged siblingFormed are skipped and not recorded.
                if (!siblingFormed) {
                    String key = lookupKey(URICode, localCode);
                    if (key != null) {
                        storeEntry(key, NodeIndexPage.getPageNumber(element), active);
                    }
                }
            }
        };
    }

    @Override
    public TreeWalkHandler lookupEntry(final ByteBudgetFlusher cache) {
        return new Modifier(true) {

            // One cursor is opened per handler, when the handler is created, and every match is
            // written to it.
            private final CacheClient output = openCursor(cache);

            @Override
            public void visitElement(ElementNode element, int URICode, int localCode, boolean siblingFormed) {
                // This handler expects never to be called for sibling-formed elements.
                assert siblingFormed == false;

                String key = lookupKey(URICode, localCode);
                if (key != null) {
                    output.put(key, NodeIndexPage.getPageNumber(element));
                }
            }
        };
    }
}
