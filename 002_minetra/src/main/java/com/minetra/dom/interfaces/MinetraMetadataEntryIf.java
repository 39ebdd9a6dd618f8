package com.minetra.dom.interfaces;

import java.util.Map;

/**
 * A single metadata name/value pair, with both name and value as strings. It also tells which
 * library child owns the pair and whether the pair is versionable.
 */
public interface MinetraMetadataEntryIf extends Map.Entry<String,String> {

    /**
     * 
	 * @return the MinetraLibraryChildIf that this metadata is owned by
     */
    public MinetraLibraryChildIf getOwnerLibraryChild();
    
    /**
	 * 
	 * @return true if this metadata entry is versionable
     */
    public boolean isVersionable();
}
