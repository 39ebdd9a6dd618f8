package com.minetra.dom.interfaces;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.as.DocumentAS;

/**
 * XML documents in X-Hive.
 * 
 * For overview of all supported methods see {@link MinetraNodeIf}.
 * 
 * @see MinetraLibraryChildIf
 * @see MinetraLibraryIf
 */
public interface MinetraDocumentIf
        extends MinetraLibraryChildIf, Document, DocumentAS {

    /**
     * Creates a new MinetraAttrIf ID attribute.
     * 
     * @param name attribute name.
     * 
     * @return the newly created MinetraAttrIf.
     * 
     * @see org.w3c.dom.Document#createAttribute(java.lang.String)
     */
    MinetraAttrIf createIDAttribute(java.lang.String name);
    
    /**
     * Creates a new MinetraAttrIf ID attribute.
     * 
     * @param namespaceURI the namespace URI of the attribute to create.
     * @param qualifiedName the qualified name of the attribute to instantiate.
     * 
     * @return the newly created MinetraAttrIf.
     * 
     * @see org.w3c.dom.Document#createAttributeNS(java.lang.String, java.lang.String)
     */
    MinetraAttrIf createIDAttributeNS(java.lang.String namespaceURI, java.lang.String qualifiedName);

    /**
     * Fix up old doctypes.
     * 
     * @param baseURI the base URI.
     * 
     * @return whether fix up was performed.
     */
    boolean fixupDoctypeIds(java.lang.String baseURI);

    /**
     * Returns the encoding declared in the XML declaration of this document, as in DOM Level 3.
     * The deprecated getEncoding below covers the same property, so new code should call this one
     * and keep both in step.
     */
    String getXmlEncoding();
  
    /**
     * Returns an attribute specifying the encoding used for this document if any.
     * 
     * @return the encoding used for this document
     */
    @Deprecated
    String getEncoding();
    
    /**
     * Sets the encoding written in the XML declaration when this document is serialized. It
     * replaces the deprecated setEncoding; callers that still use the old setter touch the same
     * property, so mixing the two gives the last value written.
     */
    void setXmlEncoding(String value) ;
    

    /**
     * <em>Experimental</em>. An attribute specifying the encoding requested for this document if any.
     * 
     * @param value the encoding to set for this document
     */
    @Deprecated
    void setEncoding(String value);
    
    /**
     * Sets an error handler for this DocumentIf.
     * 
     * @param errorHandler the new DOMErrorHandler to be registered.
     */
    @Deprecated
    void setErrorHandler(DOMErrorHandler errorHandler);
    
    /**
     * The DOMConfiguration interface represents the configuration of a document 
     * and maintains a table of recognized parameters. Using the configuration it 
     * is possible to change normalizeDocument behavior. The resulting changes 
     * affect all subsequent calls to the normalizeDocument method. 
     * 
     * @return a reference to the normalizeDocument configuration object
     */
    DOMConfiguration getDomConfig();

    /**
     * @return a reference to the internal normalizeDocument configuration object.
     */
    @Deprecated
    DOMConfiguration getConfig();
    
    /**
     * Normalize the document.
     */
    void normalizeDocument();
    
    /**
     * 
     * The version number of the XML document.
     * 
     * @return The version number of the XML document.
     */
    String getXmlVersion();
    
    /**
     * 
     * An attribute specifying, as part of the XML declaration, the version number of this document. 
     * 
     * @param xmlVersion The version number of the XML document.
     */
    void setXmlVersion(String xmlVersion);

    /**
     * Validate this document against its document type.
     * 
     * @return whether the document is valid
     */
    @Deprecated
    boolean validateDocument();
    
   /**
    * Returns doc type of this document if it exists or null otherwise.
    * 
    * @see org.w3c.dom.Document#getDoctype()
    */
   MinetraDocumentTypeIf getDoctype();
   
   /**
    * Returns document element of this document or null if it doesn't exist.
    * 
    * @see org.w3c.dom.Document#getDocumentElement()
    */
   MinetraElementIf getDocumentElement();
   
   /**
    * Create element.
    * 
    * @see org.w3c.dom.Document#createElement(java.lang.String)
    */
   MinetraElementIf createElement(String name);
   
   /**
    * Create attribute.
    * 
    * @see org.w3c.dom.Document#createAttribute(java.lang.String)
    */
   MinetraAttrIf createAttribute(String name);
   
   /**
    * Returns a list of elements with the name.
    * 
    * @see org.w3c.dom.Document#getElementsByTagName(java.lang.String)
    */
   MinetraNodeListIf getElementsByTagName(String name);
   
   /**
    * Imports a node from another document to this document.
    * 
    * @see org.w3c.dom.Document#importNode(org.w3c.dom.Node, boolean)
    */
   MinetraNodeIf importNode(Node imported, boolean deep);
   
   /**
    * Creates an element with the namespaceURI and qualifiedName.
    * 
    * @see org.w3c.dom.Document#createElementNS(java.lang.String, java.lang.String)
    */
   MinetraElementIf createElementNS(String namespaceURI, String qualifiedName);
   
   /**
    * Creates an attribute with the namespaceURI and qualifiedName.
    * 
    * @see org.w3c.dom.Document#createAttributeNS(java.lang.String, java.lang.String)
    */
   MinetraAttrIf createAttributeNS(String namespaceURI, String qualifiedName);
   
   /**
    * Returns a list of elements that have namespaceURI and localName.
    * 
    * @see org.w3c.dom.Document#getElementsByTagNameNS(java.lang.String, java.lang.String)
    */
   MinetraNodeListIf getElementsByTagNameNS(String namespaceURI, String localName);
   
   /**
    * Returns element with the id.
    * 
    * @see org.w3c.dom.Document#getElementById(java.lang.String)
    */
   MinetraElementIf getElementById(String id);
   
   /**
    * Adopt the node into this document.
    * 
    * @see org.w3c.dom.Document#adoptNode(org.w3c.dom.Node)
    */
   MinetraNodeIf adoptNode(Node source);
   
   /**
    * Renames a node and assigns it to a new namespace.
    * 
    * @see org.w3c.dom.Document#renameNode(org.w3c.dom.Node, java.lang.String, java.lang.String)
    */
   MinetraNodeIf renameNode(Node n, String namespaceURI, String qualifiedName);

}
