package minetra.engine;

import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;

/**
 * Leaf entries are a 2-byte key length, the key bytes, then one or more values of getValueSize()
 * bytes, in sorted order. Slot i, 2 * (i + 1) bytes from the end, holds the start of entry i, and
 * slot nkeys holds the start of free space. A key's values may span adjacent leaves; the key is
 * then the last entry of one leaf and the first of the next.
 */
public final class BtreeKeyIndex extends BtreeKeyIndexRecord {
    public BtreeKeyIndex(Page page, int slot) {
        super(page, slot);
    }

    public static BtreeKeyIndex create(AbstractSegment segment, int keytype) {
        return createIndex(segment, keytype, false);
    }

    public static BtreeKeyIndex createIndex(AbstractSegment segment, int keytype, boolean hasPosition) {
        // Values take 8 bytes, and 2 more when each one carries a position.
        int valueSize = 8;
        if (hasPosition) {
            valueSize += 2;
        }
        return create(segment, false, 0, keytype, valueSize);
    }

    /**
     * -1 marks an unknown count, which stays unknown.
     */
    @Override
    public void adjustEntryCount(int n) {
        long nkeys = getStorageSize();
        if (nkeys != -1) {
            long newNkeys = nkeys + n;
            assert newNkeys >= 0;
            setEntryCount(newNkeys);
        }
    }

    /**
     * Callers in this class raise this counter once per stored value, not once per page. The same
     * -1 rule applies.
     */
    @Override
    public void adjustPageCount(int n) {
        long nodes = getStorageCount();
        if (nodes != -1) {
            long newNodes = nodes + n;
            assert newNodes >= 0;
            setPageCount(newNodes);
        }
    }

    /**
     * Raises getNumberOfKeys on every change. Iterators record the value when created and throw
     * ConcurrentModificationException once it differs, so it acts as a change stamp, not a key
     * count.
     */
    @Override
    public void checkWritable() {
        setNumberOfKeys(getNumberOfKeys() + 1);
    }

    /**
     * Builds the separator for a split from the last entry of the old page and the first entry of
     * the new page. When both carry the same key, the separator also includes the shortest value
     * prefix that tells them apart.
     */
    private BtreeIndex.SplitInfo computeSplitInfo(Page oldpage, Page newpage) {
        byte[] olda = oldpage.getData();
        byte[] newa = newpage.getData();

        // Offset 27 of a page holds the key count. The slot array grows down from the end of the
        // page, with slot i at length - 2 * (i + 1).
        int oldnkeys = Page.readUnsignedShort(olda, 27);
        // Slot nkeys - 1 gives the start of the old page's last key.
        int oldkeystart = Page.readUnsignedShort(olda, olda.length - 2 * oldnkeys);
        // Offset 43 is where the first key entry of every page begins.
        int newkeystart = 43;

        int oldkeylength = Page.readUnsignedShort(olda, oldkeystart);
        int newkeylength = Page.readUnsignedShort(newa, newkeystart);

        oldkeystart += 2;
        // Skip each key's two-byte length prefix so the loop below compares key bytes only.
        newkeystart += 2;

        int i;
        // Counts the leading bytes shared by the last key of the old page and the first key of the
        // new page; the bound is the old key's length.
        for (i = 0; i < oldkeylength && olda[oldkeystart + i] == newa[newkeystart + i]; i++) {
            // empty
        }
        BtreeIndex.SplitInfo splitInfo;

        // If the new page's first key differs within its length, a prefix of i + 1 bytes is enough
        // to separate the pages. Example: old key "abc", new key "abd" gives i = 2 and a 3-byte
        // separator "abd".
        if (i < newkeylength) {
            // Store key
            splitInfo = new BtreeIndex.SplitInfo(newa, newkeystart, i + 1);
        } else {
            // Store region
            int valueSize = getValueSize();

            // The last key's value region ends at the slot after it, and the last value starts
            // valueSize bytes before that end.
            int oldvaluestart = Page.readUnsignedShort(olda, olda.length - 2 * (oldnkeys + 1)) - valueSize;
            // The new page's first value follows its key directly.
            int newvaluestart = newkeystart + newkeylength;

            // The loop has no length bound, so it depends on the two values differing somewhere.
            // Equal keys with equal values would run past the value region.
            for (i = 0; olda[oldvaluestart + i] == newa[newvaluestart + i]; i++) {
                // empty
            }
            // Counts the first differing byte as well, so the separator orders strictly between
            // the two sides.
            i++;

            // Separator layout: full key, one byte left as zero, then the first i value bytes.
            // This is the same shape as an encoded entry, whose key and value are split by one
            // byte.
            byte[] splitKey = new byte[newkeylength + 1 + i];
            // Example: a 3-byte key with i = 2 gives a 6-byte separator: 3 key bytes, one zero
            // byte and 2 value bytes.
            System.arraycopy(newa, newkeystart, splitKey, 0, newkeylength);
            System.arraycopy(newa, newvaluestart, splitKey, newkeylength + 1, i);
            splitInfo = new BtreeIndex.SplitInfo(splitKey, 0, newkeylength + 1 + i);
        }
        // rightPage names the page this separator leads to.
        splitInfo.rightPage = newpage.getPageId();
        return splitInfo;
    }

    /**
     * Writes an encoded key (key bytes, one separator byte, value) as a page entry: a two-byte
     * length, the key bytes, then the value, dropping the separator byte. The entry therefore
     * takes key.length - 1 + 2 bytes.
     */
    private static void writeKeyEntry(byte[] key, byte[] dest, int offset, int valueSize) {
        // Example: a 5-byte key with valueSize 8 arrives as 14 bytes and is written as 2 + 5 + 8 =
        // 15 bytes.
        int keylen = key.length - valueSize - 1;
        Page.writeShort(dest, offset, keylen);
        System.arraycopy(key, 0, dest, offset + 2, keylen);
        // Copy the last valueSize bytes from key
        System.arraycopy(key, key.length - valueSize, dest, offset + 2 + keylen, valueSize);
    }

    /**
     * The key is inserted before the k'th key, splitting the page.
     */
    private BtreeIndex.SplitInfo insertWithSplit(Page page, int k, byte[] key, int valueSize) {
        // Before the split, slot k + 1 gives the end of key k; slot nkeys gives free space, the
        // end of all entries.
        Page newPage = splitPage(page);

        // Read after splitPage has updated the old page's next link.
        byte[] olda = page.getData();
        int nkeys = Page.readUnsignedShort(olda, 27);
        // freespace is the end of the last entry; the bytes from start to freespace are the
        // entries from k on.
        int freespace = Page.readUnsignedShort(olda, olda.length - 2 * (nkeys + 1));

        int start = Page.readUnsignedShort(olda, olda.length - 2 * (k + 1));

        byte[] newa = newPage.getDataForWrite();
        // The new key stays on the old page as its new last key when its entry fits between the
        // start of key k and the slot array, which will then hold k + 2 slots. Keys k onward move
        // to the new page.
        if (start + 2 + key.length - 1 <= olda.length - 2 * (k + 2)) {
            // The new key can fit before the k'th key.
            System.arraycopy(olda, start, newa, 43, freespace - start);
            // Slot offsets of the moved keys are rebased by 43 - start, so the bytes that began at
            // start now begin at offset 43.
            copyChildPointers(olda, 1, nkeys - k + 1, newa, k, 43 - start);

            Page.writeShort(newa, 27, nkeys - k);

            olda = page.getDataForWrite();
            writeKeyEntry(key, olda, start, valueSize);
            // The end slot of the inserted key marks the old page's new free-space start.
            Page.writeShort(olda, olda.length - 2 * (k + 2), start + key.length - 1 + 2);
            // The old page now holds keys 0..k-1 plus the new key as key k.
            Page.writeShort(olda, 27, k + 1);
        } else {
            // Otherwise the new key becomes the first entry of the new page, followed by the old
            // keys k onward.
            writeKeyEntry(key, newa, 43, valueSize);
            // Example: a 14-byte encoded key gives newstart 43 + 15 = 58.
            int newstart = 43 + key.length - 1 + 2;

            System.arraycopy(olda, start, newa, newstart, freespace - start);

            // This is slot 0 of the new page; the copy below fills slots 1 onward.
            Page.writeShort(newa, newa.length - 2, 43);

            // The shift of newstart - start accounts for the inserted entry ahead of the moved
            // bytes.
            copyChildPointers(olda, 2, nkeys - k + 2, newa, k - 1, newstart - start);

            Page.writeShort(newa, 27, nkeys - k + 1);

            // Slot k already holds start, which becomes the old page's free-space start, so only
            // the count changes.
            olda = page.getDataForWrite();
            // Keys k onward now live only on the new page, so the old page keeps k keys.
            Page.writeShort(olda, 27, k);
        }
        // The separator is computed after both pages hold their final entries.
        return computeSplitInfo(page, newPage);
    }

    /**
     * Insert a value into a full page for the k'th key, at position n of that key's
     * values. The values before the split offset stay with the old page.
     *
     * @param page      the node to split
     * @param k         the key for which a new value is inserted
     * @param n         the position of the value in the key entry with which to split
     * @param key       the new key
     * @param valueSize the size of a value
     * @return The splitinfo describing the result of the split
     */
    private BtreeIndex.SplitInfo insertWithSplitAt(Page page, int k, int n, byte[] key, int valueSize) {
        Page newPage = splitPage(page);

        byte[] olda = page.getData();
        int nkeys = Page.readUnsignedShort(olda, 27);
        int freespace = Page.readUnsignedShort(olda, olda.length - 2 * (nkeys + 1));

        int start = Page.readUnsignedShort(olda, olda.length - 2 * (k + 1));
        // end is the end of key k's values, read from slot k + 1.
        int end = Page.readUnsignedShort(olda, olda.length - 2 * (k + 2));

        int keylen = Page.readUnsignedShort(olda, start);
        int nodeoffset = start + 2 + keylen;
        // Example: valueSize 8, n = 3 puts the split three values past the first value, at
        // nodeoffset + 24.
        int splitoffset = nodeoffset + valueSize * n;

        byte[] newa = newPage.getDataForWrite();

        // The same key is copied to both pages, so one key's value list now spans two pages. The
        // iterators and prevPageHasKey rely on this by comparing page boundary keys.
        if (nkeys == 1) {
            // There is only 1 key on the page; split within its values.
            System.arraycopy(olda, start, newa, start, keylen + 2);
            // With one key, start is the page's first entry offset, so the key keeps the same
            // position on the new page, and slot 0 is set to it.
            Page.writeShort(newa, newa.length - 2, start);
            Page.writeShort(newa, 27, 1);

            // When the new value sorts after all current ones, the old page stays as it is and the
            // new page holds the key with only the new value.
            if (splitoffset == end) {
                // Split point is at the end of the values
                System.arraycopy(key, key.length - valueSize, newa, nodeoffset, valueSize);
                Page.writeShort(newa, newa.length - 4, nodeoffset + valueSize);
            } else {
                // Split point is in the middle of the values
                System.arraycopy(olda, splitoffset, newa, nodeoffset, end - splitoffset);
                // Example: with valueSize 8, five values and n = 2, three values (24 bytes) move,
                // and the old page keeps two plus the new one.
                Page.writeShort(newa, newa.length - 4, nodeoffset + end - splitoffset);

                olda = page.getDataForWrite();
                // The new value takes the split position on the old page; the values after it
                // moved to the new page.
                System.arraycopy(key, key.length - valueSize, olda, splitoffset, valueSize);
                Page.writeShort(olda, olda.length - 4, splitoffset + valueSize);
            }
        } else if (k == nkeys - 1) {
            // Split point refers to the last entry on the page
            System.arraycopy(olda, start, newa, 43, splitoffset - start);
            // The new value goes in at its sorted place, and the values after it follow.
            System.arraycopy(key, key.length - valueSize, newa, 43 + splitoffset - start, valueSize);
            System.arraycopy(olda, splitoffset, newa, 43 + splitoffset - start + valueSize, freespace - splitoffset);

            Page.writeShort(newa, newa.length - 2, 43);
            // The new page's entry end is the old entry length plus one extra value.
            Page.writeShort(newa, newa.length - 4, 43 + freespace - start + valueSize);
            Page.writeShort(newa, 27, 1);

            olda = page.getDataForWrite();
            // Key k moved whole to the new page; slot k, its start, now marks the old page's free
            // space.
            Page.writeShort(olda, 27, k);
        } else {
            // Keys after k move to the new page. Key k stays on the old page and grows by one
            // value in place, which works because moving the later keys off frees the room.
            System.arraycopy(olda, end, newa, 43, freespace - end);
            copyChildPointers(olda, 1, nkeys - k, newa, k + 1, 43 - end);
            Page.writeShort(newa, 27, nkeys - k - 1);

            olda = page.getDataForWrite();
            // Shifts the tail of key k's values right to open the slot for the new value.
            System.arraycopy(olda, splitoffset, olda, splitoffset + valueSize, end - splitoffset);
            System.arraycopy(key, key.length - valueSize, olda, splitoffset, valueSize);
            // Slot k + 1 ends key k and is also the old page's free-space start.
            Page.writeShort(olda, olda.length - 2 * (k + 2), end + valueSize);
            Page.writeShort(olda, 27, k + 1);
        }
        return computeSplitInfo(page, newPage);
    }

    @Override
    public BtreeIndex.SearchKey createSearchKey(Object keyObject, long value, int position, boolean checkSize) {
        int valuesize = getValueSize();
        // checkSize is true on insert and false on removal.
        byte[] key = encodeEntry(keyObject, value, position, valuesize, checkSize);
        // keyLength excludes the value bytes and the one separator byte, so searches compare key
        // bytes only.
        return new BtreeIndex.SearchKey(key, key.length - valuesize - 1, value, position);
    }

    @Override
    public BtreeIndex.SplitInfo insertIntoLeaf(Page page, BtreeIndex.SearchKey searchKey, boolean unique) {
        byte[] key = searchKey.key;
        int valueSize = getValueSize();

        byte[] pageBytes = page.getData();
        int nkeys = Page.readUnsignedShort(pageBytes, 27);
        // freeend is the byte position of slot nkeys, which holds the free-space start.
        int freeend = pageBytes.length - 2 * (nkeys + 1);
        int freespace = Page.readUnsignedShort(pageBytes, freeend);
        int low = 0;
        int high = nkeys - 1;
        while (high >= low) {
            int mid = (high + low) / 2;
            int offset = Page.readUnsignedShort(pageBytes, pageBytes.length - 2 * (mid + 1));
            int keylen = Page.readUnsignedShort(pageBytes, offset);

            // Only key bytes are compared here; the value decides placement among the key's values
            // below.
            int cmp = compareBytes(key, 0, searchKey.keyLength, pageBytes, offset + 2, keylen);
            if (cmp == 0) {
                // Keys equal, search node set
                int nodeoffset = offset + 2 + keylen;
                // end is slot mid + 1, the end of this key's values.
                int end = Page.readUnsignedShort(pageBytes, pageBytes.length - 2 * (mid + 2));

                int l = 0;
                // h is the index of the last value of this key; each key has at least one value.
                int h = (end - nodeoffset) / valueSize - 1;
                // Runs at least once, since every key has a value and h starts at 0 or above.
                do {
                    int m = (h + l) / 2;

                    int mo = nodeoffset + valueSize * m;
                    // The value is the last valueSize bytes of the encoded key.
                    int cmp1 = compareBytes(key, key.length - valueSize, valueSize, pageBytes, mo, valueSize);
                    if (cmp1 == 0) {
                        // The exact key and value pair is already present, so nothing is inserted.
                        return null;
                    } else if (cmp1 > 0) {
                        l = m + 1;
                    } else { // cmp1 < 0
                        h = m - 1;
                    }
                } while (h >= l);
                // We met a new node
                if (unique) {
                    // A unique index accepts no second value for an existing key.
                    throwKeyTooLong(key, 0, key.length - valueSize - 1);
                }
                // The page count here tracks values, as updateStatistics recomputes it from value
                // bytes. It is raised before any split because both paths add one value.
                incrementPageCount();
                // Free space lies between the entry end and the slot array.
                if (freeend - freespace < valueSize) {
                    // l is the value's sorted position and becomes n; mid becomes k.
                    return insertWithSplitAt(page, mid, l, key, valueSize);
                }
                pageBytes = page.getDataForWrite();

                // Example: l = 2 with valueSize 8 inserts 16 bytes past the key's first value.
                nodeoffset += valueSize * l;
                // Try to insert at the correct position on the page...
                System.arraycopy(pageBytes, nodeoffset, pageBytes, nodeoffset + valueSize, freespace - nodeoffset);
                System.arraycopy(key, key.length - valueSize, pageBytes, nodeoffset, valueSize);

                // Adds valueSize to slots mid + 1 through nkeys, the entry ends that lie after the
                // insert point.
                copyChildPointers(pageBytes, mid + 2, nkeys + 1, pageBytes, 0, valueSize);
                return null;
            } else if (cmp > 0) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }

        // New key; low is the position to insert at
        if (low != 0 || !prevPageHasKey(pageBytes, key, valueSize)) {
            // The key counts as new only when neither neighbour carries it. Reaching here means
            // low > 0 or the previous leaf lacks it; the next leaf matters only when the key goes
            // last.
            if (low != nkeys || !nextPageHasKey(pageBytes, key, valueSize)) {
                incrementEntryCount();
            }
        }
        // One more value is stored whether or not the key was new.
        incrementPageCount();

        // The new entry needs key.length - 1 + 2 bytes plus a two-byte slot.
        if (key.length - 1 + 2 + 2 > freeend - freespace) {
            // low becomes k, so the new key goes in front of the current entry low.
            return insertWithSplit(page, low, key, valueSize);
        }
        pageBytes = page.getDataForWrite();

        // When low equals nkeys this is the free-space start, and the entry is appended.
        int start = Page.readUnsignedShort(pageBytes, pageBytes.length - 2 * (low + 1));

        // Bytes from the insert point to free space shift by the new entry's length.
        int movelen = key.length - 1 + 2;
        System.arraycopy(pageBytes, start, pageBytes, start + movelen, freespace - start);
        writeKeyEntry(key, pageBytes, start, valueSize);

        // Rebuilds the slots from the end to low + 1, each from the one before it plus movelen.
        // Going downward keeps every source slot unread-over until it has been used. Slot low
        // keeps its offset, which is now where the new entry starts.
        for (int i = nkeys + 1; i > low; i--) {
            Page.writeShort(pageBytes, pageBytes.length - 2 * (i + 1),
                    Page.readUnsignedShort(pageBytes, pageBytes.length - 2 * i) + movelen);
        }
        Page.writeShort(pageBytes, 27, nkeys + 1);
        return null;
    }

    private boolean prevPageHasKey(byte[] pageBytes, byte[] key, int valueSize) {
        // Offset 29 holds the 48-bit previous-leaf link and offset 36 the next-leaf link; 0 means
        // none.
        long prev = Page.readLong48(pageBytes, 29);
        if (prev == 0) {
            return false;
        }
        byte[] preva = getBaseSession().getPage(prev).getData();

        int nkeys = Page.readUnsignedShort(preva, 27);

        // Slot nkeys - 1 gives the start of the previous leaf's last entry.
        int offset = Page.readUnsignedShort(preva, preva.length - 2 * nkeys);

        return keyMatchesAt(preva, offset, key, valueSize);
    }

    private boolean nextPageHasKey(byte[] pageBytes, byte[] key, int valueSize) {
        long next = Page.readLong48(pageBytes, 36);
        if (next == 0) {
            return false;
        }
        byte[] nexta = getBaseSession().getPage(next).getData();
        // The first entry of every leaf starts at 43.
        int offset = 43;

        return keyMatchesAt(nexta, offset, key, valueSize);
    }

    private boolean keyMatchesAt(byte[] pageBytes, int offset, byte[] key, int valueSize) {
        int keylen = Page.readUnsignedShort(pageBytes, offset);

        // Compares only the key part, ignoring the value bytes.
        int cmp = compareBytes(key, 0, key.length - valueSize - 1, pageBytes, offset + 2, keylen);
        return cmp == 0;
    }

    /**
     * Inserts here finish in one pass, so the loops in insertEntry and insertRecursive never
     * repeat.
     */
    @Override
    public boolean needsRetry() {
        return false;
    }

    /**
     * Removes the value of the search key from the leaf page.
     *
     * @param page      the page to remove the value from
     * @param searchKey the key and value to remove
     * @return true if the page became empty
     */
    @Override
    public boolean removeFromLeaf(Page page, BtreeIndex.SearchKey searchKey) {
        byte[] key = searchKey.key;
        int valueSize = getValueSize();

        byte[] pageBytes = page.getData();
        int nkeys = Page.readUnsignedShort(pageBytes, 27);
        int low = 0;
        int high = nkeys - 1;
        // The body runs once before any bound test. A leaf that loses its last key is unlinked and
        // released by the caller, so leaves in the tree hold at least one key.
        do {
            int mid = (high + low) / 2;
            int offset = Page.readUnsignedShort(pageBytes, pageBytes.length - 2 * (mid + 1));
            int keylen = Page.readUnsignedShort(pageBytes, offset);

            int cmp = compareBytes(key, 0, searchKey.keyLength, pageBytes, offset + 2, keylen);
            if (cmp == 0) {
                // Keys equal, search node set
                int nodeoffset = offset + 2 + keylen;
                int end = Page.readUnsignedShort(pageBytes, pageBytes.length - 2 * (mid + 2));
                // freespace bounds the bytes that shift left.
                int freespace = Page.readUnsignedShort(pageBytes, pageBytes.length - 2 * (nkeys + 1));

                // A key with more than one value loses just that value. Its entry stays, so the
                // distinct-key count is unchanged.
                if (end - nodeoffset != valueSize) {
                    // The key has several values; remove only the matching one
                    int l = 0;
                    int h = (end - nodeoffset) / valueSize - 1;
                    do {
                        int m = (h + l) / 2;
                        int mo = nodeoffset + valueSize * m;

                        int cmp1 = compareBytes(key, key.length - valueSize, valueSize, pageBytes, mo, valueSize);
                        if (cmp1 == 0) {
                            // The value count drops; the key count stays because the entry
                            // remains.
                            decrementPageCount();
                            // Try to delete the correct position on the page...
                            pageBytes = page.getDataForWrite();
                            System.arraycopy(pageBytes, mo + valueSize, pageBytes, mo,
                                    freespace - (mo + valueSize));

                            // Shrinks the end slots of all keys after mid by valueSize to match
                            // the shifted bytes.
                            copyChildPointers(pageBytes, mid + 2, nkeys + 1, pageBytes, 0, -valueSize);
                            return false;
                        }
                        if (cmp1 > 0) {
                            l = m + 1;
                        } else { // cmp1 < 0
                            h = m - 1;
                        }
                    } while (h >= l);
                    // The value was not present; nothing changed.
                    return false;
                }

                // A single-value key is removed only if the value matches too.
                if (compareBytes(key, key.length - valueSize, valueSize, pageBytes, nodeoffset, valueSize) != 0) {
                    return false;
                }
                // The distinct-key count drops only when no neighbouring page still carries this
                // key.
                if (mid != 0 || !prevPageHasKey(pageBytes, key, valueSize)) {
                    // As in insertIntoLeaf, the key count drops only when neither neighbour
                    // carries this key.
                    if (mid != nkeys - 1 || !nextPageHasKey(pageBytes, key, valueSize)) {
                        decrementEntryCount();
                    }
                }
                decrementPageCount();
                // Removing the only key empties the page. The page is unlinked here and the caller
                // releases it.
                if (nkeys == 1) {
                    // This page is becoming empty
                    unlinkPage(pageBytes);
                    return true;
                }
                pageBytes = page.getDataForWrite();
                // Removes the whole entry, the key and its one value, which is end - offset bytes.
                System.arraycopy(pageBytes, end, pageBytes, offset, freespace - end);
                // Drops slot mid and moves later slots down by one, adjusting them by the removed
                // length.
                copyChildPointers(pageBytes, mid + 2, nkeys, pageBytes, 1, offset - end);
                Page.writeShort(pageBytes, 27, nkeys - 1);
                return false; // Page not empty
            }
            if (cmp > 0) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        } while (high >= low);
        // The key is not on this leaf, so nothing changes.
        return false;
    }

    // Returns first if looking for first, last if looking for last
    private static int findKeyIndex(Page page, byte[] key, boolean prefix, boolean upperBound) {
        // limit sets which comparisons move the search right. A lower-bound search keeps going
        // left on any match, leaving low at the first match. An upper-bound search goes right on
        // matches, leaving high at the last. In prefix mode, -1 also carries on past entries for
        // which the search key is a prefix.
        int limit = upperBound ? (prefix ? -1 : 0) : 1;

        byte[] pageBytes = page.getData();

        int nkeys = Page.readUnsignedShort(pageBytes, 27);
        int low = 0;
        int high = nkeys - 1;
        boolean found = false;
        while (high >= low) {
            int mid = (high + low) / 2;
            int offset = Page.readUnsignedShort(pageBytes, pageBytes.length - 2 * (mid + 1));
            int keylen = Page.readUnsignedShort(pageBytes, offset);

            int cmp = compareWithOffset(key, pageBytes, offset + 2, keylen);
            if (cmp == 0) {
                found = true; // prefix of key matches entry, i.e. either match or prefixmatch.
                // DO keep looking for left- or right-most match
            }
            if (cmp >= limit) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        // -1 means no entry on this page matched.
        return found ? (upperBound ? high : low) : -1;
    }

    /**
     * Removes every entry equal to key, or starting with it when prefix is set, from one leaf. The
     * entry and value counters are not changed here. Returns true when the leaf became empty and
     * was unlinked.
     */
    private boolean removeKeysFromLeaf(Page page, byte[] key, boolean prefix) {
        // Find key or prefix
        int lower = findKeyIndex(page, key, prefix, false);

        if (lower == -1) {
            return false;
        }
        // Without prefix only one entry can match, since a leaf holds each key once.
        int upper = prefix ? findKeyIndex(page, key, prefix, true) : lower;
        int keysremoved = upper - lower + 1;
        byte[] pageBytes = page.getData();
        int nkeys = Page.readUnsignedShort(pageBytes, 27);
        // Every key on the page matched, so the whole page is dropped instead of compacted.
        if (lower == 0 && upper == nkeys - 1) {
            // This page is becoming empty
            unlinkPage(pageBytes);
            return true;
        }
        // start is where entry lower begins; after the move it is the start of the first surviving
        // entry behind the cut.
        int start = Page.readUnsignedShort(pageBytes, pageBytes.length - 2 * (lower + 1));
        // Example: removing entries 2..4 of 7 cuts from the start of entry 2 to the end of entry 4
        // and leaves 4 keys.
        int end = Page.readUnsignedShort(pageBytes, pageBytes.length - 2 * (upper + 2));
        int freespace = Page.readUnsignedShort(pageBytes, pageBytes.length - 2 * (nkeys + 1));

        pageBytes = page.getDataForWrite();
        System.arraycopy(pageBytes, end, pageBytes, start, freespace - end);

        int newnkeys = nkeys - keysremoved;
        // Keeps slot lower as the start of the first surviving key, and moves the later slots down
        // by keysremoved with the removed length subtracted.
        copyChildPointers(pageBytes, lower + 2, newnkeys + 1, pageBytes, keysremoved, start - end);
        Page.writeShort(pageBytes, 27, newnkeys);
        return false; // Page not empty
    }

    private boolean removeRecursiveByKey(Page page, int level, byte[] key, boolean prefix) {
        if (level == 1) {
            return removeKeysFromLeaf(page, key, prefix);
        }
        // Visits every child whose range can hold the key, from right to left. Removing a child
        // entry then leaves the indices still to be visited unchanged.
        int lower = findChildIndex(page, key, 0);
        // comparelen -1 gives the rightmost child that can hold key or keys starting with it.
        int upper = findChildIndex(page, key, -1);
        for (int k = upper; k >= lower; k--) {
            long pageNumber = getChildPageNumber(page.getData(), k);
            Page child = getBaseSession().getPage(pageNumber);
            boolean release = removeRecursiveByKey(child, level - 1, key, prefix);
            if (release) {
                getBaseSession().releasePage(child); // child page is empty
                boolean empty = removeChildEntry(page, k);
                if (empty) {
                    return true;
                }
            }
        }
        return false;
    }

    private void removeKeyInternal(Object key, boolean prefix) {
        // Bumps the key-count stamp so that open iterators fail with
        // ConcurrentModificationException.
        checkWritable();
        int depth = getDepth();
        if (depth == 0) {
            return; // If index is already empty
        }
        // Encoded without a value, so each matching entry goes together with all its values.
        byte[] searchKey = encodeSearchKey(key);
        boolean release = removeRecursiveByKey(getBaseSession().getPage(getRootPage()), depth, searchKey, prefix);
        // The root became empty, so the whole tree is freed.
        if (release) {
            freeTree();
        }
    }

    /**
     * Removes key with all of its values.
     */
    public void remove(Object key) {
        removeKeyInternal(key, false);
    }

    /**
     * Removes every key that starts with key, with all their values.
     */
    public void removeWithPrefix(Object key) {
        removeKeyInternal(key, true);
    }

    @Override
    public PositionalIterator findEntry(Page page, byte[] searchKey) {
        // Search for key and its set.
        byte[] pageBytes = page.getData();

        int nkeys = Page.readUnsignedShort(pageBytes, 27);
        int low = 0;
        int high = nkeys - 1;
        while (high >= low) {
            int mid = (high + low) / 2;
            int offset = Page.readUnsignedShort(pageBytes, pageBytes.length - 2 * (mid + 1));
            int keylen = Page.readUnsignedShort(pageBytes, offset);
            offset += 2;

            int cmp = compareWithOffset(searchKey, pageBytes, offset, keylen);
            if (cmp == 0) {
                // The iterator covers this key's values, from the end of the key to the entry end
                // in slot mid + 1.
                return new BtreeNodeIterator(this, page, offset + keylen,
                        Page.readUnsignedShort(pageBytes, pageBytes.length - 2 * (mid + 2)));
            }
            if (cmp > 0) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        // Running past the last key also checks the next page's first key. A key whose values were
        // split across pages can start there.
        if (low == nkeys) {
            long nextpagenumber = Page.readLong48(pageBytes, 36);
            if (nextpagenumber != 0) {
                Page nextpage = getBaseSession().getPage(nextpagenumber);
                byte[] nexta = nextpage.getData();

                int nextkeyoffset = 43;
                int nextkeylength = Page.readUnsignedShort(nexta, nextkeyoffset);

                if (compareWithOffset(searchKey, nexta, nextkeyoffset + 2, nextkeylength) == 0) {
                    // nexta.length - 4 is slot 1, the end of the next leaf's first entry.
                    return new BtreeNodeIterator(this, nextpage, nextkeyoffset + 2 + nextkeylength,
                            Page.readUnsignedShort(nexta, nexta.length - 4));
                }
            }
        }
        return null;
    }

    @Override
    public AbstractStep createCursor(Page page, boolean descending, byte[] endSearchKey, boolean endPrefix, boolean endExclusive) {
        // A descending cursor starts from past the last key; advanceBackward steps back onto it.
        if (descending) {
            int nkeys = Page.readUnsignedShort(page.getData(), 27);
            return BtreeKeysIterator.fromLastPage(this, page, nkeys, endSearchKey, endPrefix, endExclusive, descending);
        }
        // Ascending starts at entry 0 of the leftmost leaf; fromNextPage checks it against the end
        // key at once.
        return BtreeKeysIterator.fromNextPage(this, page, 0, endSearchKey, endPrefix, endExclusive, descending);
    }

    @Override
    public AbstractStep createRangeCursor(Page page, boolean descending, int limit, byte[] searchKey, boolean startPrefix,
            boolean startExclusive, byte[] endSearchKey, boolean endPrefix, boolean endExclusive) {
        byte[] pageBytes = page.getData();
        int nkeys = Page.readUnsignedShort(pageBytes, 27);
        int low = 0;
        int high = nkeys - 1;
        while (high >= low) {
            int mid = (high + low) / 2;
            int offset = Page.readUnsignedShort(pageBytes, pageBytes.length - 2 * (mid + 1));
            int keylen = Page.readUnsignedShort(pageBytes, offset);
            int cmp = compareWithOffset(searchKey, pageBytes, offset + 2, keylen);
            // In prefix mode, equality does not stop the search. The search continues to the
            // boundary set by limit.
            if (cmp == 0 && !startPrefix) {
                if (startExclusive) {
                    // An exclusive start begins after the matching key when ascending, or before
                    // it when descending, by treating the match as already returned.
                    return BtreeKeysIterator.fromLastPage(this, page, mid, endSearchKey, endPrefix, endExclusive,
                            descending);
                }
                // An inclusive start begins at the match itself, in either direction.
                return BtreeKeysIterator.fromNextPage(this, page, mid, endSearchKey, endPrefix, endExclusive,
                        descending);
            }
            if (cmp >= limit) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        // low is the first entry past the start, so stepping back from it gives the last entry
        // inside the range.
        if (descending) {
            return BtreeKeysIterator.fromLastPage(this, page, low, endSearchKey, endPrefix, endExclusive,
                    descending);
        }
        // No key on this page is past the start; begin from the last key so that the forward step
        // moves on to the next page.
        if (low == nkeys) {
            return BtreeKeysIterator.fromLastPage(this, page, high, endSearchKey, endPrefix, endExclusive,
                    descending);
        }
        return BtreeKeysIterator.fromNextPage(this, page, low, endSearchKey, endPrefix, endExclusive,
                descending);
    }

    @Override
    public void updateStatistics() {
        long numberOfKeys = 0;
        long numberOfNodes = 0;
        int depth = getDepth();

        if (depth != 0) {
            int valueSize = getValueSize();

            BaseSession session = getBaseSession();
            Page page = session.getPage(getRootPage());
            // Walks the leftmost child pointers down to the first leaf, then follows next links
            // across all leaves.
            for (int i = 1; i < depth; i++) {
                byte[] pageBytes = page.getData();
                long childPage = getChildPageNumber(pageBytes, 0);
                page = session.getPage(childPage);
            }

            byte[] preva = null;
            for (;;) {
                byte[] pageBytes = page.getData();
                int nkeys = Page.readUnsignedShort(pageBytes, 27);

                // A key whose values span two pages appears on both, so it is counted once.
                numberOfKeys += sameBoundaryKey(preva, pageBytes) ? (nkeys - 1) : nkeys;

                for (int i = 0; i < nkeys; i++) {
                    int offset = pageBytes.length - 2 * (i + 1);
                    int start = Page.readUnsignedShort(pageBytes, offset);
                    int keylen = Page.readUnsignedShort(pageBytes, start);
                    int nodestart = start + 2 + keylen;
                    int end = Page.readUnsignedShort(pageBytes, offset - 2);
                    // Each value takes valueSize bytes. Example: a 24-byte value region with
                    // valueSize 8 counts 3 values.
                    numberOfNodes += ((end - nodestart) / valueSize);
                }
                long next = Page.readLong48(pageBytes, 36);
                if (next == 0) {
                    break;
                }
                page = session.getPage(next);
                // Kept so the next leaf's first key can be compared with this leaf's last.
                preva = pageBytes;
            }
        }
        setEntryCount(numberOfKeys);
        setPageCount(numberOfNodes);
    }

    private static boolean sameBoundaryKey(byte[] preva, byte[] nexta) {
        if (preva == null) {
            return false;
        }
        int prevNkeys = Page.readUnsignedShort(preva, 27);
        // Slot prevNkeys - 1 gives the start of the previous leaf's last entry.
        int prevStart = Page.readUnsignedShort(preva, preva.length - 2 * prevNkeys);

        int prevKeylen = Page.readUnsignedShort(preva, prevStart);
        int nextKeylen = Page.readUnsignedShort(nexta, 43);

        if (prevKeylen != nextKeylen) {
            return false;
        }
        // 45 is where the first key's bytes start: offset 43 plus its 2-byte length.
        int cmp = compareBytes(preva, prevStart + 2, prevKeylen, nexta, 45, nextKeylen);
        return cmp == 0;
    }

    @Override
    public CacheClient openCursor(ByteBudgetFlusher cache, boolean unique) {
        // Bulk building is only allowed while the tree is empty.
        assert getDepth() == 0;
        return new BtreeCreator(cache, getValueSize(), unique);
    }

    public static BtreeIndex.SplitInfo computeSplitInfo(BtreeKeyIndex index, Page oldPage, Page newPage) {
        return index.computeSplitInfo(oldPage, newPage);
    }

    private final class BtreeCreator extends BtreeIndex.BtreeIndexCreator {
        private final int valueSize;
        private final boolean unique;

        public BtreeCreator(ByteBudgetFlusher cache, int valueSize, boolean unique) {
            super(cache, BtreeKeyIndex.this);
            this.valueSize = valueSize;
            this.unique = unique;
        }

        @Override
        public byte[] makeSearchKey(Object key, long value, int position) {
            return getIndex().encodeEntry(key, value, position, valueSize, true);
        }

        /**
         * Appends a sorted record to the last page, starting a new page when it does not fit.
         */
        @Override
        public BtreeIndex.SplitInfo insertData(Page page, byte[] data, int offset, int keylen) {
            // The creator counts values in pageCount and distinct keys in entryCount.
            pageCount++;
            // keylen covers the key, one separator byte and the value.
            int kl = keylen - valueSize - 1;
            byte[] pageBytes = page.getDataForWrite();
            int nkeys = Page.readUnsignedShort(pageBytes, 27);

            int freeend = pageBytes.length - 2 * (nkeys + 1);
            int freespace = Page.readUnsignedShort(pageBytes, freeend);

            boolean equalkey;
            if (nkeys == 0) {
                equalkey = false; // page is empty
            } else {
                int lastkeyoffset = Page.readUnsignedShort(pageBytes, pageBytes.length - 2 * nkeys);
                int lastkeylen = Page.readUnsignedShort(pageBytes, lastkeyoffset);

                // Records arrive sorted, so only the page's last key can equal the new one.
                int cmp = KeyIndex.compareBytes(pageBytes, lastkeyoffset + 2, lastkeylen, data, offset, kl);
                equalkey = cmp == 0;
            }
            if (equalkey) {
                if (unique) {
                    BtreeKeyIndex.this.throwKeyTooLong(data, offset, kl);
                }
                // Adding of a node is possible if there is enough space on the page.
                if (valueSize <= freeend - freespace) {
                    // The value is the last valueSize bytes of the record.
                    System.arraycopy(data, offset + keylen - valueSize, pageBytes, freespace,
                            valueSize);
                    // Appending a value to the last key only moves the free-space slot, which is
                    // also that key's end slot.
                    Page.writeShort(pageBytes, freeend, freespace + valueSize);
                    return null;
                }
            } else {
                // Counted here even when the key ends up on a new page below.
                entryCount++;
                // Append the key on the page.
                if (keylen - 1 + 2 + 2 <= freeend - freespace) {
                    Page.writeShort(pageBytes, freespace, kl);
                    freespace += 2;
                    System.arraycopy(data, offset, pageBytes, freespace, kl);
                    freespace += kl;

                    // Skips the separator byte that follows the key in the record.
                    System.arraycopy(data, offset + kl + 1, pageBytes, freespace, valueSize);
                    freespace += valueSize;

                    // Writes the end slot of the new key, which also marks the new free-space
                    // start.
                    Page.writeShort(pageBytes, freeend - 2, freespace);
                    Page.writeShort(pageBytes, 27, nkeys + 1);
                    return null;
                }
            }

            // We need a new page
            Page newpage = BtreeKeyIndex.this.splitPage(page);
            pageBytes = newpage.getDataForWrite();

            // An equal key that no longer fits is written again on the new page, so its values
            // span two leaves.
            int o = 43;
            Page.writeShort(pageBytes, pageBytes.length - 2, o);

            Page.writeShort(pageBytes, o, kl);
            o += 2;
            System.arraycopy(data, offset, pageBytes, o, kl);
            o += kl;
            System.arraycopy(data, offset + kl + 1, pageBytes, o, valueSize);
            o += valueSize;
            // Slot 1 ends the single entry and marks the new page's free space.
            Page.writeShort(pageBytes, pageBytes.length - 4, o);
            Page.writeShort(pageBytes, 27, 1);
            return BtreeKeyIndex.computeSplitInfo(BtreeKeyIndex.this, page, newpage);
        }
    }

    private static final class BtreeKeysIterator extends AbstractStep {
        private final BtreeKeyIndex index;
        // Both pages null means the iteration has ended.
        private Page lastPage, nextPage;
        /**
         * lastKey is the entry last returned, on lastPage; nextKey is the one to return next, on
         * nextPage.
         */
        private int lastKey, nextKey;
        private final int modCount;
        private final byte[] endSearchKey;
        private final int limit;
        private final boolean descending;

        private BtreeKeysIterator(BtreeKeyIndex index, Page lastpage, int lastkey, Page nextpage, int nextkey, byte[] endSearchKey,
                boolean endPrefix, boolean endExclusive, boolean descending) {
            this.index = index;
            lastPage = lastpage;
            lastKey = lastkey;
            nextPage = nextpage;
            nextKey = nextkey;
            // Snapshot of the change stamp raised by checkWritable.
            modCount = index.getNumberOfKeys();
            this.endSearchKey = endSearchKey;
            // Sets which compare results still count as inside the range, in the same way as
            // findKeyIndex's limit. The flip by descending makes "past the end" point the right
            // way.
            limit = endExclusive == descending ? (endPrefix ? -1 : 0) : 1;
            this.descending = descending;
        }

        public static BtreeKeysIterator fromLastPage(BtreeKeyIndex index, Page lastpage, int lastkey, byte[] endSearchKey, boolean endPrefix,
                boolean endExclusive, boolean descending) {
            return new BtreeKeysIterator(index, lastpage, lastkey, null, 0, endSearchKey, endPrefix, endExclusive,
                    descending);
        }

        public static BtreeKeysIterator fromNextPage(BtreeKeyIndex index, Page nextpage, int nextkey, byte[] endSearchKey, boolean endPrefix,
                boolean endExclusive, boolean descending) {
            BtreeKeysIterator iterator = new BtreeKeysIterator(index, null, 0, nextpage, nextkey, endSearchKey,
                    endPrefix, endExclusive, descending);
            iterator.checkEndKey();
            return iterator;
        }

        private void checkModCount() {
            if (index.getNumberOfKeys() != modCount) {
                throw new ConcurrentModificationException();
            }
        }

        /**
         * Returns false and marks the iteration ended once nextKey lies past endSearchKey.
         */
        private boolean checkEndKey() {
            // A null end key leaves the range open.
            if (endSearchKey == null) {
                return true;
            }
            byte[] nexta = nextPage.getData();
            // nextKey indexes a slot on nextPage, and that entry's key is compared with the end
            // key.
            int nextoffset = Page.readUnsignedShort(nexta, nexta.length - 2 * (nextKey + 1));
            int nextkeylen = Page.readUnsignedShort(nexta, nextoffset);

            int cmp = KeyIndex.compareWithOffset(endSearchKey, nexta, nextoffset + 2, nextkeylen);
            // Reads as (cmp < limit) == descending. Ascending goes on while the end key compares
            // at or above limit; descending goes on while it is below.
            if (cmp < limit == descending) {
                return true;
            }
            // Clearing both pages makes hasNext return false from now on.
            lastPage = null;
            lastKey = 0;
            nextPage = null;
            nextKey = 0;
            return false;
        }

        private boolean advanceForward() {
            Page curpage = lastPage;
            int curkey = lastKey + 1;
            byte[] pageBytes = curpage.getData();
            // Skips the first key of each following page when it equals the key just returned,
            // since that is the same key continuing from the previous page.
            while (curkey >= Page.readUnsignedShort(pageBytes, 27)) {
                long nextpagenumber = Page.readLong48(pageBytes, 36);
                if (nextpagenumber == 0) {
                    return false;
                }
                curpage = index.getBaseSession().getPage(nextpagenumber);
                pageBytes = curpage.getData();

                // The boundary test compares against the entry last returned, which may lie
                // several pages back when one key spans more than two leaves.
                byte[] lasta = lastPage.getData();
                int lastkeyoffset = Page.readUnsignedShort(lasta, lasta.length - 2 * (lastKey + 1));
                int nextkeyoffset = 43;

                int lastkeylength = Page.readUnsignedShort(lasta, lastkeyoffset);
                int nextkeylength = Page.readUnsignedShort(pageBytes, nextkeyoffset);
                if (lastkeylength != nextkeylength) {
                    curkey = 0; // First key of next page is different length
                    break;
                }
                if (0 != KeyIndex.compareBytes(lasta, lastkeyoffset + 2, lastkeylength, pageBytes, nextkeyoffset + 2,
                        nextkeylength)) {
                    curkey = 0; // First key of next page is different
                    break;
                }
                // Index 1 may still be past this page's keys, so the loop checks again and can go
                // on to the next page.
                curkey = 1; // First key of next page is same, try the next
            }

            nextPage = curpage;
            nextKey = curkey;
            return checkEndKey();
        }

        private boolean advanceBackward() {
            // At the first entry of a leaf the step moves to the last entry of the previous leaf.
            if (lastKey == 0) {
                byte[] pageBytes = lastPage.getData();
                long nextpagenumber = Page.readLong48(pageBytes, 29);
                if (nextpagenumber == 0) {
                    return false;
                }
                // nextPage doubles as the page being stepped onto.
                nextPage = index.getBaseSession().getPage(nextpagenumber);
                pageBytes = nextPage.getData();
                nextKey = Page.readUnsignedShort(pageBytes, 27) - 1;
            } else {
                nextPage = lastPage;
                nextKey = lastKey - 1;
            }
            // A key at index 0 may be the tail of one whose values started on the previous page,
            // so the walk moves back to its first occurrence.
            while (nextKey == 0) {
                byte[] nexta = nextPage.getData();
                long prevpagenumber = Page.readLong48(nexta, 29);
                if (prevpagenumber == 0) {
                    break;
                }
                Page prevpage = index.getBaseSession().getPage(prevpagenumber);
                byte[] preva = prevpage.getData();
                int prevkey = Page.readUnsignedShort(preva, 27) - 1;
                int prevkeyoffset = Page.readUnsignedShort(preva, preva.length - 2 * (prevkey + 1));
                int nextkeyoffset = 43;
                int prevkeylength = Page.readUnsignedShort(preva, prevkeyoffset);
                int nextkeylength = Page.readUnsignedShort(nexta, nextkeyoffset);
                if (prevkeylength == nextkeylength && KeyIndex.compareBytes(preva, prevkeyoffset + 2, prevkeylength, nexta, nextkeyoffset + 2,
                        nextkeylength) == 0) { // Last key of previous page is the same
                    nextPage = prevpage;
                    nextKey = prevkey;
                } else {
                    break;
                }
            }
            return checkEndKey();
        }

        public boolean hasNext() {
            checkModCount();
            // A non-null nextPage means the next entry has already been located.
            if (nextPage != null) {
                return true;
            }
            if (lastPage == null) {
                return false;
            }
            return descending ? advanceBackward() : advanceForward();
        }

        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            lastPage = nextPage;
            lastKey = nextKey;
            // Clearing nextPage makes the following hasNext advance from this position.
            nextPage = null;
            nextKey = 0;
            byte[] pageBytes = lastPage.getData();
            int offset = Page.readUnsignedShort(pageBytes, pageBytes.length - 2 * (lastKey + 1));
            int keylen = Page.readUnsignedShort(pageBytes, offset);
            offset += 2;
            // Returns the key only; its values come from currentKeyValues.
            return index.decodeKey(pageBytes, offset, keylen);
        }

        /**
         * Values of the entry last returned by next. Values that continue on the next leaf are
         * reached through BtreeNodeIterator.
         */
        @Override
        public PositionalIterator currentKeyValues() {
            checkModCount();
            if (lastPage == null) {
                throw new IllegalStateException();
            }
            byte[] pageBytes = lastPage.getData();
            int nkeys = Page.readUnsignedShort(pageBytes, 27);
            // The key at lastKey must still exist on the page.
            if (lastKey >= nkeys) {
                throw new IllegalStateException();
            }
            int offset = Page.readUnsignedShort(pageBytes, pageBytes.length - 2 * (lastKey + 1));
            int end = Page.readUnsignedShort(pageBytes, pageBytes.length - 2 * (lastKey + 2));
            int keylen = Page.readUnsignedShort(pageBytes, offset);
            return new BtreeNodeIterator(index, lastPage, offset + 2 + keylen, end);
        }
    }

    private static class BtreeNodeIterator extends AbstractPostingIterator {
        private final BtreeKeyIndex index;
        private Page page;
        private int offset;
        private int endOffset;
        private final int modCount;
        private final int valueSize;

        /**
         * offset..end holds whole values of one key on one page.
         */
        public BtreeNodeIterator(BtreeKeyIndex index, Page page, int offset, int end) {
            this.index = index;
            this.page = page;
            this.offset = offset;
            endOffset = end;
            modCount = index.getNumberOfKeys();
            valueSize = index.getValueSize();
        }

        private void checkModCount() {
            if (index.getNumberOfKeys() != modCount) {
                throw new ConcurrentModificationException();
            }
        }

        private boolean hasNext() {
            checkModCount();
            if (offset < endOffset) {
                // There are more values here for the given key
                return true;
            }
            byte[] pageBytes = page.getData();
            int nkeys = Page.readUnsignedShort(pageBytes, 27);
            int freespace = Page.readUnsignedShort(pageBytes, pageBytes.length - 2 * (nkeys + 1));
            // Values continue on another page only when the current key is the page's last entry.
            if (endOffset < freespace) {
                // The current key is not the last one on the page
                return false;
            }

            // The current key might continue on the next page
            long nextpagenumber = Page.readLong48(pageBytes, 36);
            if (nextpagenumber == 0) {
                return false;
            }
            Page nextpage = index.getBaseSession().getPage(nextpagenumber);
            byte[] nexta = nextpage.getData();

            // Slot nkeys - 1 gives the start of this page's last entry.
            int lastkeyoffset = Page.readUnsignedShort(pageBytes, pageBytes.length - 2 * nkeys);
            int nextkeyoffset = 43;

            int lastkeylength = Page.readUnsignedShort(pageBytes, lastkeyoffset);
            int nextkeylength = Page.readUnsignedShort(nexta, nextkeyoffset);
            if (lastkeylength != nextkeylength) {
                return false;
            }

            if (0 != KeyIndex.compareBytes(pageBytes, lastkeyoffset + 2, lastkeylength, nexta, nextkeyoffset + 2,
                    nextkeylength)) {
                return false;
            }
            // Continues with the same key's values on the next page, which always starts at offset
            // 43.
            page = nextpage;
            offset = nextkeyoffset + 2 + nextkeylength;
            // Slot 1 of the next page ends its first entry.
            endOffset = Page.readUnsignedShort(nexta, nexta.length - 4);
            return true;
        }

        @Override
        public boolean fetchNext() {
            if (!hasNext()) {
                return false;
            }
            byte[] pageBytes = page.getData();
            loadEntry(pageBytes, offset, valueSize);
            // Values are read in stored order, valueSize bytes each.
            offset += valueSize;
            return true;
        }
    }
}
