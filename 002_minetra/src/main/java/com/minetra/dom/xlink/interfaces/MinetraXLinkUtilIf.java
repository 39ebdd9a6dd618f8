package com.minetra.dom.xlink.interfaces;

import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.util.interfaces.IterableIterator;

import java.net.MalformedURLException;

import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Interface to utilities for handling with XLink elements.
 * An instance of this class can be retrieved from the DOMConfiguration.
 */
public interface MinetraXLinkUtilIf {

    /**
     * Generate an URI representing the node in a document.
     * This is done by creating a location specification which consists of a
     * path to the document in the form of an URL or a logical name,
     * followed by an XPath expression locating the node requested.
     * Together, they compose the node's unambiguous location within the
     * collection of documents in the data source which is accessible through
     * the URI.
     *
     * @param node the node to generate the URI for
     * @return the full URI of the specified node
     */
    public String generateURI(Node node);

    /**
     * Resolve all links, given in the uri,
     * using the DOMImplementation as specified. The URI
     * is used as the 'locator' for finding resources.
     *
     * @param uri The uri to use as the locator/document to be resolved.
     * @param domImpl The DOMImplementation to use for resolving links found
     * during the search process. If set to <code>null</code>,
     * no resolving will occur.
     * @return An iterator over 'located' resources for this uri. For each
     * resource a link location is encountered, it is tried to be resolved.
     * If successful, the location points to the resource. If, however, the
     * resolving is not done (domImpl == null) or unsuccessful
     * (exception during parsing linked document), the location points to the
     * locator. For more info on the location object, read its documentation.
     *
     * @throws MalformedURLException Thrown when resolving the search
     * document (uri) fails due to an invalid (unparsable) URI.
     * @throws SAXException Thrown when resolving the search
     * document (uri) fails during parsing of the document.
     */
    public IterableIterator<? extends MinetraLocationIf> resolveLinkedResources(String uri, DOMImplementation domImpl)
            throws MalformedURLException, SAXException;

    /**
     * Resolve all links, given by the locator and uri,
     * using the DOMImplementation as specified. This other two arguments
     * specify the 'anchors' of the search.
     * A simple link that is resolved will return the href as the resource.
     * An extended link will return all resources contained in that link.<br>
     * The uri is used as the locator/document to be searched.
     * The locator is used to reduce the amount of links returned (typically
     * extended links with many resources).<br>
     *
     * @param uri The uri to use as the locator/document to be searched.
     * @param domImpl The DOMImplementation to use for resolving links found
     * during the search process. If set to <code>null</code>,
     * no resolving will occur.
     * @param locator The node in the document, given by uri, to use when
     * searching. This node must be part of the document, and must be a link.
     * If set to <code>null</code>, no locator is used, in which case
     * one is identical to calling {@link #resolveLinkedResources(String, DOMImplementation)}.
     * @return An iterator over 'located' resources for this uri. For each
     * resource a link location is encountered, it is tried to be resolved.
     * If successful, the location points to the resource. If, however, the
     * resolving is not done (domImpl == null) or unsuccessful
     * (exception during parsing linked document), the location points to the
     * locator. For more info on the location object, read its documentation.
     * @throws MalformedURLException Thrown when resolving the search
     * document (uri) fails due to an invalid (unparsable) URI.
     * @throws SAXException Thrown when resolving the search
     * document (uri) fails during parsing of the document.
    */
    public IterableIterator<? extends MinetraLocationIf> resolveLinkedResources(String uri,
            DOMImplementation domImpl, Node locator)
            throws MalformedURLException, SAXException;

    /**
     * Get an iterator over all links in this document.<br>
     * Only returns the xlink elements, not extended links in a linkbase.
     *
     * @param n The node to use as the root document for searching of links.
     * @return An iterator over links in this document, or
     * <code>null</code> if <code>n == null</code>.
     */
    public IterableIterator<? extends MinetraXLinkIf> getLinks(Node n);

    /**
     * Get an iterator over all links that start in this document
     * and end in to.<br>
     * Only returns the xlink elements, not extended links in a linkbase.
     *
     * @param n The node to use as the root document for searching of links.
     * @param to The node to link to.
     * @return An iterator over links in this document, or
     * <code>null</code> if <code>n == null</code>.
     */
    public IterableIterator<? extends MinetraXLinkIf> getNodesLinkingTo(Node n, Node to);

    /**
     * Get an iterator over all resources linked by this document.<br>
     * This method resolves linked locators, if possible, and in that case
     * returns the linkedNode, instead of the link location.<br>
     * Note that 'locators' (simple links that are resolved), are substituted
     * with the real node content, instead of the link location itself. The
     * link locations can never have a managed subtree, the resolved results
     * can. As a consequence, it is possible that this method accesses a
     * managed subtree before all other methods return the root node of the
     * subtree as a location.
     * @param relativeTo The context node to resolve the links relative to.
     * @return An iterator over resources linked by this
     * document, or <code>null</code> if <code>relativeTo == null</code>.
     */
    public IterableIterator<? extends MinetraLocationIf> getResourcesLinkedBy(Node relativeTo);

    /**
     * Expand links in the current document.<br>
     * If there are links to other resources,
     * they will either be imported (copied) or referenced. If the targetDoc
     * is set to <code>null</code>, references will be used. If not,
     * the content of the current document will be copied into the new
     * document (located at targetDoc), and references will be used for
     * mirrorring links from the current document to other documents.
     * The 'real' referenced subtrees will then become children of the root
     * element of the target document.<br>
     * This method will make <b>no</b>
     * modifications to the current document, <b>only</b> queries to it.
     *
     * @param targetDoc The target document, or <code>null</code> if you do
     * not want to create a new document. In that case, the new document
     * will be created. <br>
     * If a targetDoc has been specified, links will be resolved
     * to either a reference to the targetDoc, or, if they point outside
     * outside the targetDoc, references to other documents (will never
     * point to the current document, since it has been linked to). The
     * current document, only if it has been specified as the targetDoc, will
     * have it's contents copied into the targetDoc as the first (according to
     * document order) element of the targetDoc.<br>
     * If this method is called with your current document
     * as the targetDoc, make sure the other links in your document are
     * not links in the current document, but links that refer to subtrees
     * of the current document, or all links are expanded according to
     * this newly generated references.
     * @param document The current document whose links are expanded.
     * @param contentsOnly when expanding resource referentials, do not
     *                         include the resource node but instead only its contents
     * @return The targetDoc, or the new document if targetDoc == null.
     * In both cases, the target document now contains the expanded links.
     */
    public Document expandDocument(Document targetDoc,
                                                    Document document,
                                                    boolean contentsOnly);

    /**
     * Expand links in the current document.<br>
     * If there are links to other resources,
     * they will either be imported (copied) or referenced. If the targetDoc
     * is set to <code>null</code>, references will be used. If not,
     * the content of the current document will be copied into the new
     * document (located at targetDoc), and references will be used for
     * mirrorring links from the current document to other documents.
     * The 'real' referenced subtrees will then become children of the root
     * element of the target document.<br>
     * This method will make <b>no</b>
     * modifications to the current document, <b>only</b> queries to it.
     *
     * @param targetDoc The target document, or <code>null</code> if you do
     * not want to create a new document. In that case, the new document
     * will be created. <br>
     * If a targetDoc has been specified, links will be resolved
     * to either a reference to the targetDoc, or, if they point outside
     * outside the targetDoc, references to other documents (will never
     * point to the current document, since it has been linked to). The
     * current document, only if it has been specified as the targetDoc, will
     * have it's contents copied into the targetDoc as the first (according to
     * document order) element of the targetDoc.<br>
     * If this method is called with your current document
     * as the targetDoc, make sure the other links in your document are
     * not links in the current document, but links that refer to subtrees
     * of the current document, or all links are expanded according to
     * this newly generated references.
     * @param document The current document whose links are expanded.
     * @param contentsOnly when expanding resource referentials, do not include the resource node but instead only its contents.
     * @param useRef for every resource referential you want to create a minetra:resource-ref node otherwise a minetra:resource node.
     * @return The targetDoc, or the new document if targetDoc == null.
     * In both cases, the target document now contains the expanded links.
     */
    public Document expandDocument(Document targetDoc,
                                                    Document document,
                                                    boolean contentsOnly,
                                                    boolean useRef);

   /**
     * Expand links in the current document.<br>
     * If there are links to other resources,
     * they will either be imported (copied) or referenced. If the targetDoc
     * is set to <code>null</code>, references will be used. If not,
     * the content of the current document will be copied into the new
     * document (located at targetDoc), and references will be used for
     * mirrorring links from the current document to other documents.
     * The 'real' referenced subtrees will then become children of the root
     * element of the target document.<br>
     * This method will make <b>no</b>
     * modifications to the current document, <b>only</b> queries to it.
     *
     * @param targetDoc The target document, or <code>null</code> if you do
     * not want to create a new document. In that case, the new document
     * will be created. <br>
     * If a targetDoc has been specified, links will be resolved
     * to either a reference to the targetDoc, or, if they point outside
     * outside the targetDoc, references to other documents (will never
     * point to the current document, since it has been linked to). The
     * current document, only if it has been specified as the targetDoc, will
     * have it's contents copied into the targetDoc as the first (according to
     * document order) element of the targetDoc.<br>
     * If this method is called with your current document
     * as the targetDoc, make sure the other links in your document are
     * not links in the current document, but links that refer to subtrees
     * of the current document, or all links are expanded according to
     * this newly generated references.
     * @param document The current document whose links are expanded.
     * @param contentsOnly when expanding resource referentials, do not include the resource node but instead only its contents.
     * @param useRef for every resource referential you want to create a minetra:resource-ref node otherwise a minetra:resource node.
     * @param domErrorHandler The DOMErrorHandler used for validation during parsing of documents retrieved 
     * through schema info or other references.
     * @return The targetDoc, or the new document if targetDoc == null.
     * In both cases, the target document now contains the expanded links.
     */
    public Document expandDocument(Document targetDoc,
                                                    Document document,
                                                    boolean contentsOnly,
                                                    boolean useRef,
                                                    DOMErrorHandler domErrorHandler);

}
