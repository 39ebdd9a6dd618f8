package com.minetra.index.interfaces;

/**
 * Add and rebuild indexes.
 */
public interface MinetraIndexAdderIf extends MinetraIndexListIf {
    /**
     * Has all added indexes created.
     */
    void doAddIndexes();

    /**
     * Rebuild an index.
     */
    void rebuildIndex(MinetraIndexIf minetraIndex);

    /**
     * Maximum number of bytes that may be used to build an index.
     *
     * @return maximum number of bytes that may be used to build an index
     */
    long getMaxBytesUsed();

    /**
     * Set maximum number of bytes that may be used to build an index.
     *
     * @param maxBytesUsed maximum number of bytes that may be used to build an index
     */
    void setMaxBytesUsed(long maxBytesUsed);
}
