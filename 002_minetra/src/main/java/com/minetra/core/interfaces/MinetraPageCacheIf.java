package com.minetra.core.interfaces;

/**
 * A page cache.
 */
public interface MinetraPageCacheIf {
    /**
     * Return the number of cache pages.
     * @return The number of cache pages.
     */
    public int getCachePages();
}
