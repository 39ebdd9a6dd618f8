package com.minetra.index.interfaces;

import com.minetra.core.interfaces.MinetraLockingContextIf;
import com.minetra.core.interfaces.MinetraNamedItemIf;
import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.dom.interfaces.MinetraNodeIf;

/**
 * An interface to access an index in the X-Hive/DB database.
 */
public interface MinetraIndexIf extends MinetraNamedItemIf, MinetraLockingContextIf {

    /**
     * Option bits are single powers of two so several can be OR-ed into one options int; test each
     * with (options & FLAG) == FLAG as getOptions describes.
     */
    static final int NO_OPTIONS = 0;
    static final int KEY_SORTED = 1;
    static final int UNIQUE_KEYS = 4;
    /**
     * Values 2, 8 and the bits above 16 up to 0x80 stay free, so flags never overlap the type byte
     * selected by TYPE_MASK.
     */
    static final int CONCURRENT = 16;

    /**
     * The value type sits in bits 8 to 15; (options & TYPE_MASK) yields one of the TYPE_
     * constants, e.g. 0x0105 & 0xff00 gives 0x0100, TYPE_INT.
     */
    static final int TYPE_MASK = 0xff00;
    /**
     * TYPE_STRING is zero, so an options word with no type bits set means a string-keyed index.
     */
    static final int TYPE_STRING = 0x0000;
    static final int TYPE_INT = 0x0100;
    static final int TYPE_LONG = 0x0200;
    static final int TYPE_FLOAT = 0x0300;
    static final int TYPE_DOUBLE = 0x0400;
    static final int TYPE_DATE_TIME = 0x0500;
    static final int TYPE_DATE = 0x0600;
    static final int TYPE_TIME = 0x0700;
    /**
     * The type codes jump from 0x0700 to 0x0d00; codes in between are not defined here and should
     * not be assumed free.
     */
    static final int TYPE_YEAR_MONTH_DURATION = 0x0d00;
    static final int TYPE_DAY_TIME_DURATION = 0x0e00;

    /**
     * Full-text flags start at bit 20, above TYPE_MASK, so they can share one options int with the
     * type and the general flags without clashing.
     */
    static final int FTI_GET_ALL_TEXT = 1 << 20;
    static final int FTI_INCLUDE_ATTRIBUTES = 1 << 21;
    static final int FTI_SUPPORT_PHRASES = 1 << 22;
    /**
     * Bit 23 and bits 25 to 28 are skipped here; a new flag must avoid every bit already listed in
     * this interface.
     */
    static final int FTI_LEADING_WILDCARD_SEARCH = 1 << 24;
    static final int FTI_SA_ADJUST_TO_LOWERCASE = 1 << 29;
    /**
     * Bit 30 is the highest flag that keeps the options int positive; bit 31 would make it
     * negative.
     */
    static final int FTI_SA_FILTER_ENGLISH_STOP_WORDS = 1 << 30;

    // IndexKinds
    static final int NODE_FILTER_INDEX = 0;
    /**
     * Index kinds are plain sequential codes, not bit flags, so they are compared for equality and
     * never OR-ed together.
     */
    static final int LIBRARY_ID_INDEX = 1;
    static final int LIBRARY_NAME_INDEX = 2;
    static final int ID_ATTRIBUTE_INDEX = 3;
    static final int VALUE_INDEX = 4;
    static final int ELEMENT_NAME_INDEX = 5;
    static final int SELECTED_ELEMENT_NAMES_INDEX = 6;
    static final int FULL_TEXT_INDEX = 7;
    static final int METADATA_VALUE_INDEX = 8;
    static final int METADATA_FULL_TEXT_INDEX = 9;
    static final int PATH_VALUE_INDEX = 10;

    /**
     * Gets the type of value used in this index.
     *
     * @return the index value type
     */
    int getType();

    /**
     * Returns all the keys in this index. Keys are returned in the
     * (sorted) order in which they appear in the Index.
     *
     * @return a key iterator over the index
     */
    MinetraIndexKeyIteratorIf getKeys();

    /**
     * Returns all keys greater then the given key.
     * Key class must be java.lang.Number or java.lang.String depending on the Index type.
     *
     * @param key the starting key
     * @return an iterator over the index starting from given key
     */
    MinetraIndexKeyIteratorIf getKeysFrom(Object key);

    /**
     * Returns keys in descending order.
     *
     * @return descending iterator
     */
    MinetraIndexKeyIteratorIf getKeysDescending();

    /**
     * Returns keys in descending order, starting from the given key.
     * Key class must be java.lang.Number or java.lang.String depending on the Index type.
     *
     * @param key the starting key
     * @return an iterator over the index starting from given key
     */
    MinetraIndexKeyIteratorIf getKeysDescendingFrom(Object key);

    /**
     * Returns an iterator over the values that match the given key.
     * The type of Object must be java.lang.Number or java.lang.String depending
     * on the Index type.
     *
     * @param key the key to match
     * @return an iterator over the node values
     */
    MinetraNodeIteratorIf getNodesByKey(Object key);

    /**
     * Returns a node that matches the given key.
     *
     * @param key the key to match
     * @return the first matched node or <code>null</code> if no node matched
     */
    MinetraNodeIf getNodeByKey(Object key);

    /**
     * Return the options this index was created with.
     * <p><strong>Note:</strong> to check for the presence of a specific
     * option, use code like
     * <code>(index.getOptions()&UNIQUE_KEYS)==UNIQUE_KEYS</code> instead of
     * testing for inequality with 0.
     *
     * @return the options this index was created with
     * @see #NO_OPTIONS
     * @see #UNIQUE_KEYS
     * @see #KEY_SORTED
     * @see #CONCURRENT
     */
    int getOptions();

    /**
     * Check whether this index maintains a sorted key list.
     * An index object is created key-sorted by specifying
     * {@link #KEY_SORTED} in the index options.
     *
     * @return true if this index has sorted keys
     */
    boolean isKeySorted();

    /**
     * Gets the element's namespace.
     *
     * @return the element's namespace
     */
    String getElementURI();

    /**
     * Gets the element's local name.
     *
     * @return the element's local name
     */
    String getElementName();

    /**
     * Gets the attribute's namespace.
     *
     * @return the attribute's namespace
     */
    String getAttributeURI();

    /**
     * Gets the attribute's local name.
     *
     * @return the attribute's local name
     */
    String getAttributeName();

    /**
     * Return the elements that are indexed.
     *
     * @return the names of the indexed elements
     */
    String[] getSelectedElementIndexNames();

    /**
     * Gets the metadata search name.
     *
     * @return the metadata search name
     */
    String getMetadataKeyName();

    /**
     * Gets the name of the Analyzer that this index uses.
     *
     * @return the name of the Analyzer that this index uses.
     */
    String getAnalyzerClassName();

    /**
     * Return the path that is indexed.
     *
     * @return the path that is indexed
     */
    String getPathIndexPath();

    /**
     * Regenerates the index table data.
     */
    void rebuildIndex();

    /**
     * Update the (collected) statistics that are used by the query compiler to
     * determine the optimal order of indexes in a query.
     */
    void updateStatistics();

    /**
     * Return the approximate storage space used by this index, in number of pages.
     *
     * @return the approximate storage space used by this index, in number of pages
     */
    long getStoragePages();
}
