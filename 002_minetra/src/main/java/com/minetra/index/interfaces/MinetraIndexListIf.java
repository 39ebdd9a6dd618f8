package com.minetra.index.interfaces;

import com.minetra.core.interfaces.MinetraObjectIf;
import com.minetra.util.interfaces.IterableIterator;

import java.util.ListIterator;

/**
 * Manages the creation, removal and listing of indexes.
 *
 * <p>Note the difference between {@link com.minetra.index.interfaces.MinetraIndexIf MinetraIndexIf} and this interface:
 * <ul>
 * <li>
 * {@link com.minetra.index.interfaces.MinetraIndexIf MinetraIndexIf} is used to access and use
 * your indexes to perform searches and iterations on it.<br>
 * <li>
 * {@link com.minetra.index.interfaces.MinetraIndexListIf MinetraIndexListIf} is used to administer
 * your set of indexes, i.e. to see which indexes are present, to add, or to remove them.
 * </ul>
 * An index is created using one of the <code>add&lt;index type name&gt;Index</code> methods,
 * which return an object implementing {@link MinetraIndexIf MinetraIndexIf}.
 */
public interface MinetraIndexListIf extends MinetraObjectIf {

    /**
     * Gets an existing index from the database.
     * The result implements {@link MinetraIndexIf MinetraIndexIf}.
     *
     * @param indexName the name of the index to retrieve
     * @return the named index object
     */
    MinetraIndexIf getIndex(String indexName);

    /**
     * Get an iterator over the indexes in this index list.
     *
     * @return iterator over the indexes in this list
     */
    IterableIterator<? extends MinetraIndexIf> iterator();

    /**
     * Get a list-iterator over the indexes in this index list.
     *
     * @return list-iterator over the indexes in this list.
     */
    ListIterator<? extends MinetraIndexIf> listIterator();

    /**
     * Add an index on whole documents.
     * The nodes that will be indexed for a specific document are selected
     * by the node filter of the index.
     *
     * @param indexName       the name of the index to return.
     * @param indexFilterName the NodeFilter Java class name used to fill the index
     * @return a newly created index object
     * @see org.w3c.dom.traversal.NodeFilter
     */
    MinetraCCIndexIf addNodeFilterIndex(String indexName, String indexFilterName);

    /**
     * Add an index on whole documents.
     * This variant takes options.
     *
     * @param indexName       the name of the index to return.
     * @param indexFilterName the NodeFilter Java class name used to fill the index
     * @param options         option mask
     * @return a newly created index object
     * @see MinetraIndexIf MinetraIndexIf
     */
    MinetraCCIndexIf addNodeFilterIndex(String indexName,
                                      String indexFilterName,
                                      int options);

    /**
     * Add an index on a document, where ID attributes are indexed.
     *
     * @param indexName       the name of the index to return.
     * @return a newly created index object
     * @see MinetraIndexIf MinetraIndexIf
     */
    MinetraIndexIf addIdAttributeIndex(String indexName);

    /**
     * Add an index on a document, where ID attributes are indexed.
     * This variant takes options.
     *
     * @param indexName the name of the index to return.
     * @param options   option mask
     * @return a newly created index object
     * @see MinetraIndexIf MinetraIndexIf
     */
    MinetraIndexIf addIdAttributeIndex(String indexName, int options);

    /**
     * Create a value index on a homogeneous collection of nodes.
     * The nodes are specified by giving the element namespace and local name for their parent,
     * and the namespace and name for their attribute child.
     *
     * @param indexName     the name of the index to return.
     * @param namespaceURI  the element namespace URI
     * @param localName     the element local name
     * @param attrNamespace the attribute namespace
     * @param attrQName     the attribute full name
     * @return a newly created index object
     * @see MinetraIndexIf MinetraIndexIf
     */
    MinetraIndexIf addValueIndex(String indexName, String namespaceURI, String localName, String attrNamespace, String attrQName);

    /**
     * Create a value index on a homogeneous collection of nodes.
     * The nodes are specified by giving the element namespace and local name for their parent,
     * and the namespace and name for their attribute child.
     * This variant takes options.
     *
     * @param indexName     the name of the index to return.
     * @param namespaceURI  the element namespace URI
     * @param localName     the element local name
     * @param attrNamespace the attribute namespace
     * @param attrQName     the attribute full name
     * @param options       option mask
     * @return a newly created index object
     */
    MinetraIndexIf addValueIndex(String indexName,
                               String namespaceURI, String localName,
                               String attrNamespace, String attrQName,
                               int options);

    /**
     * Create a full-text index on a homogeneous collection of nodes.
     * The nodes are specified by giving the element namespace and local name for their parent,
     * and the namespace and name for their attribute child.
     * An analyzer is applied before adding the nodes' words to the full-text index.
     *
     * @param indexName         the name of the index to return.
     * @param namespaceURI      the element namespace URI
     * @param localName         the element local name
     * @param attrNamespace     the attribute namespace
     * @param attrQName         the attribute full name
     * @param analyzerClassName fully-qualified java class name of the Analyzer class
     * @param options           index option mask, which may also contain the <code>FTI_</code> options
     *                          of {@link MinetraIndexIf MinetraIndexIf}
     * @return a newly created index object
     * @see MinetraIndexIf MinetraIndexIf
     */
    MinetraIndexIf addFullTextIndex(String indexName,
                                  String namespaceURI, String localName,
                                  String attrNamespace, String attrQName,
                                  String analyzerClassName,
                                  int options);

    /**
     * Adds an element-name index.
     * All element names in the document are indexed.
     *
     * @param indexName the name of the index
     */
    MinetraIndexIf addElementNameIndex(String indexName);

    /**
     * Adds an element-name index.
     * All element names in the document are indexed.  This variant of the method takes options.
     *
     * @param indexName name to index
     * @param options   option mask
     * @return a newly created index object
     */
    MinetraIndexIf addElementNameIndex(String indexName, int options);

    /**
     * Adds an element-name index.
     * Only the given element names are indexed.
     *
     * @param indexName           name to index
     * @param selectedElementNames list of element names to add to the index
     * @return a newly created index object
     */
    MinetraIndexIf addElementNameIndex(String indexName,
                                     String[] selectedElementNames);

    /**
     * Adds an element-name index.
     * Only the given element names are indexed.  This variant takes options.
     *
     * @param indexName           name to index
     * @param selectedElementNames list of element names to add to the index
     * @param options             option mask
     * @return a newly created index object
     */
    MinetraIndexIf addElementNameIndex(String indexName,
                                     String[] selectedElementNames,
                                     int options);

    /**
     * Add an index on library names.
     *
     * @param indexName name of the index.
     * @return a newly created index object
     */
    MinetraIndexIf addLibraryNameIndex(String indexName);

    /**
     * Add an index on library names.
     *
     * @param indexName name of the index.
     * @param options option mask
     * @return a newly created index object
     */
    MinetraIndexIf addLibraryNameIndex(String indexName, int options);

    /**
     * Add an index on library ids.
     *
     * @param indexName name of the index.
     * @return a newly created index object
     */
    MinetraIndexIf addLibraryIdIndex(String indexName);

    /**
     * Add an index on library ids.
     *
     * @param indexName name of the index.
     * @param options option mask
     * @return a newly created index object
     */
    MinetraIndexIf addLibraryIdIndex(String indexName, int options);

    /**
     * Create a value index on metadata Fields.
     * You must specify the metadata key name.
     *
     * @param indexName         the name of the index to return.
     * @param metadataKeyName   the name of the metadata Field key to index on
     * @param options           option mask
     * @return a newly created index object
     * @see MinetraIndexIf MinetraIndexIf
     */
    MinetraIndexIf addMetadataValueIndex(String indexName, String metadataKeyName, int options);

    /**
     * Create a full-text index on metadata Fields.
     * You must specify the metadata key name.
     *
     * @param indexName         the name of the index to return.
     * @param metadataKeyName   the name of the metadata Field key to index on
     * @param analyzerClassName the fully-qualified Java class name of the analyzer
     * @param options           option mask
     * @return a newly created index object
     * @see MinetraIndexIf MinetraIndexIf
     */
    MinetraIndexIf addMetadataFullTextIndex(String indexName,
                                          String metadataKeyName,
                                          String analyzerClassName,
                                          int options);

    /**
     * Create a path value index.
     * You must specify a path which points to the value to be indexed.
     *
     * @param indexName         the name of the index to return.
     * @param indexRequest      the path that points to the indexable value
     * @param options           option mask
     * @return a newly created index object
     * @see MinetraIndexIf MinetraIndexIf
     */
    MinetraIndexIf addPathValueIndex(String indexName, String indexRequest, int options);

    /**
     * Deletes an index from the list.
     *
     * @param index the index object
     */
    void removeIndex(MinetraIndexIf index);

    /**
     * Returns the number of indexes in this index list.
     *
     * @return the number of indexes in the list
     */
    int size();
}
