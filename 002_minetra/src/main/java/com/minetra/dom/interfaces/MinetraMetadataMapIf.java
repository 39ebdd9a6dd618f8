package com.minetra.dom.interfaces;

import java.util.Map;

/**
 * Metadata of a library child, seen both as a String-to-String map and as an iterable of entries.
 * Versionable and non-versionable keys can live in the same map, so isVersionableKey must be
 * checked per key.
 */
public interface MinetraMetadataMapIf extends Map<String, String>, Iterable<MinetraMetadataEntryIf> {
    
	/**
	 * 
	 * @return the MinetraLibraryChildIf that owns the metadata
	 */
	public abstract MinetraLibraryChildIf getOwnerLibraryChild();
    
	/**
	 * 
	 * @return true if this Metadata collection is versionable.
	 */
    public abstract boolean isVersionable();
    
    /**
     * @param key 
     * @return true if the key is a versionable key.
     */
    public abstract boolean isVersionableKey(String key);
 
    /**
     * @param key
     * @return the entry for the key
     */
    MinetraMetadataEntryIf getEntry(String key);
    
    /**
     * Puts all entries of the argument into this map, but with versionability forced to the same as this map's versionability.
     * 
     * @param table
     */
    void putAllVersionable(MinetraMetadataMapIf table);
}
