package com.minetra.index.interfaces;

import org.w3c.dom.Document;

/**
 * A {@link com.minetra.MinetraDatabaseIf database}-wide index with a user defined
 * {@link NodeFilter NodeFilter} that indexes documents across multiple
 * {@link com.minetra.MinetraLibraryIf libraries}.
 */
public interface MinetraCCIndexIf extends MinetraIndexIf{

    /**
     * Add a document to this index.
     * This tells the index to use the {@link NodeFilter node filter} to fill
     * the index with nodes in the given {@link Document document}.
     * @param document the document to index
     * @return boolean value, indicating whether the operation was successful or not
     */
    boolean indexDocument(Document document);
    
    /**
     * Version of indexDocument with specified execution context.
     */
    boolean indexDocument(Document document, ClassLoader contextClassLoader);
    
    /**
     * Remove document from a document collection index.
     * @param document The document to remove from the index.
     */
    void removeDocument(Document document);
    
    /**
     * Gets the Java class name of the {@link NodeFilter} used by this index.
     *
     * @return the Java class name of the NodeFilter of this index
     */
    String getNodeFilterClassName();
}
