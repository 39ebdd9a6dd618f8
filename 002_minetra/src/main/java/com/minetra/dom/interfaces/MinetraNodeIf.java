package com.minetra.dom.interfaces;

import com.minetra.core.interfaces.MinetraObjectIf;
import com.minetra.query.interfaces.MinetraQueryResultIf;
import com.minetra.query.interfaces.MinetraXQueryParam;
import com.minetra.query.interfaces.MinetraXQueryPolicyIf;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xpath.interfaces.MinetraXPathContextIf;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.ls.LSSerializer;

/**
 * interface for all document nodes.
 */
public interface MinetraNodeIf extends Node, MinetraObjectIf, MinetraLocationIf {

    // ------------------------------------------------------------
    // MinetraNodeIf specific functionality
    // ------------------------------------------------------------

    /** Node type of library nodes. */
    public static final short LIBRARY_NODE    = 201;

    /** Node type of namespace nodes. */
    public static final short NAMESPACE_NODE  = 202;

    /** Node type of blob nodes. */
    public static final short BLOB_NODE       = 203;
    
	/**
	 * Returns the children of this MinetraNodeIf.
	 */
    IterableIterator< ? extends MinetraNodeIf> getChildren();

    /**
     * 
     * @param localName
     * @return the first child element with the name
     */
    MinetraNodeIf getFirstChildElementByName(String localName);

    /**
     * 
     * @param localName
     * @param namespaceURI
     * 
     * @return the first child element with the name and namespace
     */
	MinetraNodeIf getFirstChildElementByNameNS(String localName,
            String namespaceURI);

	/**
	 * Returns the first child of type nodeType
	 * 
	 * @param nodeType
	 *            The type of the child node to search for.
	 * 
	 */
    MinetraNodeIf getFirstChildByType(short nodeType);

	/**
	 * The next node in document order from this node.
	 * 
	 * @see #getPreviousNodeInDocOrder(Node)
	 */
	MinetraNodeIf getNextNodeInDocOrder(Node toSkip);

	/**
	 * The preceding node in document order.
	 * 
	 * @see #getNextNodeInDocOrder(Node)
	 */
	MinetraNodeIf getPreviousNodeInDocOrder(Node toSkip);

    /**
     * Determines whether this node has the given node as ancestor node.
     * 
     * @param node
     * @return true if this node has node as ancestor.
     * 
     */
    boolean hasAncestor(Node node);

    /**
     * Retrieve a treewalker over the descendant elements of this node that have name as name.
     */
    MinetraTreeWalkerIf getElementsByTagNameWalker(String name);

    /**
     * Retrieve a treewalker over the descendant elements of this node that have name as local name and namespaceURI as namespace uri.
     */
    MinetraTreeWalkerIf getElementsByTagNameWalkerNS(String name, String namespaceURI);

    /**
     * Apply a function to this node. 
     */
    void apply(MinetraFunctionIf f);

    /**
     * Apply a function to the children of this node.
     */
    void traverseChildren(MinetraFunctionIf f);

    /**
     * Apply a function to the ancestors of this node.
     * 
     * 
     */
    void traverseAncestors(MinetraFunctionIf f);

    /**
     * Apply a function to all descendants of this node in document order.
     */
    void traverseDocumentOrder(MinetraFunctionIf f);

    /**
     * Apply a function to all descendants of this node, in reverse document order.
     * 
     * 
     */
    void traverseReverseDocumentOrder(MinetraFunctionIf f);

    /**
     * Apply a function to this node's attributes in document order.
     * 
     */
    void traverseAttributesDocumentOrder(MinetraFunctionIf f);

    /**
     * Apply a function to all nodes in document order.
     * 
     */
    void traverseAllNodesDocumentOrder(MinetraFunctionIf f);

    /**
     * Apply a function to all descendants of this node in breadth-first order.
     * 
     */
    void traverseBreadthFirst(MinetraFunctionIf f);

    /**
     * Create an XQuery from an XQuery string and return the MinetraXQueryQueryIf. 
     */
    MinetraXQueryQueryIf createXQuery(String query);

    /**
     * Create an XQuery from an XQuery string and return the MinetraXQueryQueryIf with optional policy. 
     */
    MinetraXQueryQueryIf createXQuery(String query,
            MinetraXQueryPolicyIf policy);

    /**
     * Execute an xquery on this node
     */
    IterableIterator< ? extends MinetraXQueryValueIf> executeXQuery(String query);
    
    /**
     * Execute an xquery on this node with a specific document.
     */
    IterableIterator< ? extends MinetraXQueryValueIf> executeXQuery(String query, MinetraDocumentIf doc);

    /**
     * Execute an xquery on this node with additional params
     * @deprecated
     * Use #createXQuery
     */
    @Deprecated
    IterableIterator< ? extends MinetraXQueryValueIf> executeXQuery(String query, MinetraXQueryParam[] params);
    
    /**
     * Execute an xquery on this node with a specific document with additional params.
     * @deprecated
     * Use #createXQuery
     */
    @Deprecated
    IterableIterator< ? extends MinetraXQueryValueIf> executeXQuery(String query, MinetraXQueryParam[] params, MinetraDocumentIf doc); 

    /**
     * Evaluate an XPath expression against this node.
	 * 
	 * @param expression
	 *            the XPath expression to be executed.
	 * 
	 * @return
	 * 		MinetraQueryResultIf iterator
     */     
    MinetraQueryResultIf executeXPathQuery(String expression);

    /**
     * Evaluate an XPath expression against this node.
	 * 
	 * @param expression
	 *            the XPath expression to be executed.
	 * @param context 
	 * 			  the MinetraXPathContextIf that identifies the context of the query
	 * 
	 * @return
	 * 		MinetraQueryResultIf iterator
     */
    MinetraQueryResultIf executeXPathQuery(String expression, MinetraXPathContextIf context);

	/**
	 * Execute an xpointer expression on this node.
	 * 
	 * @param xpointer
	 *            the XPointer to be used in the query.
	 * 
	 * @return MinetraQueryResultIf
	 */
    MinetraQueryResultIf executeXPointerQuery(String xpointer);

    /**
     * Same as executeXPointerQuery(String), but evaluated within the given XPath context, for
     * example for namespace bindings or variables.
     */
    MinetraQueryResultIf executeXPointerQuery(String xpointer, MinetraXPathContextIf context);

    /**
     * Creates a new xpathContext for this node.
     * 
     * @return
     * a new MinetraXPathContext initialized for this node. 
     */
    MinetraXPathContextIf createXPathContext();
           
    /**
     * @return whether this MinetraNodeIf is a link
     */
    boolean isLink();
    
    /**
     * Returns the kind of link this node represents. Check isLink first; for nodes that are not
     * links the value has no defined meaning in this interface.
     */
    String getLinkType();
    
    /**
     * Writes this node to String
     * @return the XML of this node
     */
    String toXml();
    
    /**
     * Serializes this MinetraNodeIf to a writer writing out
     * the resulting XML.
     * 
     * @param writer an output writer
     * @param synchronizedWrite
     * 
     * @throws IOException when there is a problem with the writer
     */
    void toXml(Writer writer, boolean synchronizedWrite) throws IOException;

    /**
     * Write a serialization of this node using <tt>serializer</tt> into a reader.
     * @param serializer LSSerializer to use  for serialization
	 * @return reader
     */
    Reader toXml(LSSerializer serializer);
    
    /**
     * @return
     * 		TypeInfo object
     */
    TypeInfo getSchemaTypeInfo();
    
    // OVERRIDDEN SIGNATURES
    // Co-variant versions of org.w3c.dom.Node methods returning
    // X-Hive types:
    
    /** @return MinetraNodeIf */
    MinetraNodeIf getFirstChild();

    /** @return MinetraNodeIf */
    MinetraNodeIf getLastChild();

    /** @return MinetraNodeIf */
    MinetraNodeIf getParentNode();

    /** @return MinetraNodeIf */
    MinetraNodeIf getNextSibling();

    /** @return MinetraNodeIf */
    MinetraNodeIf getPreviousSibling();

    /** @return MinetraNodeListIf */
    MinetraNodeListIf getChildNodes();

    /** @return MinetraNamedNodeMapIf */
    MinetraNamedNodeMapIf getAttributes();

    /** @return MinetraDocumentIf */
    MinetraDocumentIf getOwnerDocument();

    /** @return MinetraNodeIf */
    MinetraNodeIf insertBefore(Node newChild, Node refChild);

    /** @return MinetraNodeIf */
    MinetraNodeIf replaceChild(Node newChild, Node oldChild);

    /** @return MinetraNodeIf */
    MinetraNodeIf removeChild(Node oldChild);

    /** @return MinetraNodeIf */
    MinetraNodeIf appendChild(Node newChild);

    /** @return MinetraNodeIf */
    MinetraNodeIf cloneNode(boolean deep);

}
