package com.minetra.dom.interfaces;

import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraLockingContextIf;
import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexListIf;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.versioning.interfaces.MinetraVersionIf;

import java.io.IOException;
import java.io.OutputStream;

import org.w3c.dom.traversal.DocumentTraversal;

/**
 * XML Documents and Libraries are {@link MinetraLibraryChildIf}s. This interface extends
 * {@link MinetraNodeIf}, {@link MinetraLockingContextIf} and {@link DocumentTraversal} interfaces.
 * 
 * @see MinetraDocumentIf
 * @see MinetraLibraryIf
 */

public interface MinetraLibraryChildIf extends MinetraNodeIf,
        MinetraLockingContextIf, DocumentTraversal {

    /**
     * Expands a full path XPointer query ql relative to this library child, and returns an iterator over all Locations it returns.
     * 
     * @param ql
     * 		the query to be expanded, e.g. /descendant-or-self::node()[x=y]
     * @return
     * 		an iterator over all locations found.
     */
	IterableIterator< ? extends MinetraLocationIf> executeFullPathXPointerQuery(String ql);
    
    /**
     * Gets child of this library child with the given path.
     * 
     * @param path the path relative to this library child object.
     * @return a library child with the given path starting at this library child
     */
    MinetraLibraryChildIf getByPath(String path);

    /**
     * Returns the authority on this X-Hive/DB object.
     * 
     * @return the X-Hive authority on this X-Hive/DB object.
     */
    MinetraAuthorityIf getAuthority();
    
    /**
     * Returns date when this library child was created.
     * 
     * @return the date the library child was created
     */
    java.util.Date getCreated();
    
    /**
     * @return user supplied description. 
     */
    String getDescription();
    
    /**
     * returns internal X-Hive id of this library child
     */
    long getId();

    /**
     * 
	 * @return date this library child was last modified.
	 */
	java.util.Date getLastModified();
	
    /**
     * Gets the name of this library child.
     * 
     * @return the name of this library child.
     */   
    String getName();

    /**
     * @return the owner library of this library child. 
     */
    MinetraLibraryIf getOwnerLibrary();
    
    /**
     * @return true if locks on this library child imply locks on the parent(s) of this child.
     */
    boolean locksWithParent();
    
    /**
     * Releases locks from parent for this node.
     * 
     * @param unlock
     */
    void unlockFromParent(boolean unlock);

    /**
     * Sets the description. 
     * 
     * @see #getDescription()
     */
    void setDescription(String description);
  
    /**
     * Renames a library child.
     * 
     * @param name the new name.
     */
    void setName(String name);

    /**
     * Get the full path of this library child.
     */
    String getFullPath();
    
    /**
     * Returns the list of all indices on this library child.
     * 
     * @return the index list 
     */
    MinetraIndexListIf getIndexList();
    
    /**
     * Creates an index adder that enables you to index node values.
     */
    MinetraIndexAdderIf getIndexAdder();

    /**
     * Returns the combination of options. See MinetraLibraryIf.
     */
    int getOptions();
       
    /**
     * Serializes this library child and writes out the results in the given output stream.
     * 
     * @param outputStream the output stream.  
     *
     * @throws IOException
     */
    void serialize(OutputStream outputStream) throws IOException;

    /**
     * 
	 * @return the Map object that contains the meta data for this library child. Meta data are name/value pairs that can be attached to any library child.
     */
    MinetraMetadataMapIf getMetadata();

    /**
     * <em>Experimental</em>. Returns the meta data map, which can be either versionable or non-versionable
     * depending on supplied param.
     * 
     * @return the Map object that contains the meta data for this library child.
     */
    MinetraMetadataMapIf getMetadata(boolean isVersionable);

    /**
     * Makes this MinetraLibraryChildIf versionable.
     * @return the version of this library child
     */
    MinetraVersionIf makeVersionable();
    
	/**
	 * 
	 * @return the MinetraVersionIf for this library child, if it is versionable
	 */
	MinetraVersionIf getMinetraVersion();

	/**
	 * 
	 * @return parent library
	 */
	MinetraLibraryIf getParentNode();

	/**
	 *  Get previous library child with same parent. 
	 * @return null if not existing.
	 */
	MinetraLibraryChildIf getPreviousSibling();
	/**
	 *  Get next library child with same parent. 
	 * @return null if not existing.
	 */
	MinetraLibraryChildIf getNextSibling();

	/**
	 * Return storage pages occupied by library child object.
	 * 
	 * @return total number of storage pages used for this library child
	 */
	long getStoragePages();
}
