package com.minetra.dom.interfaces;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.DocumentType;
import org.w3c.dom.ls.DOMImplementationLS;

/**
 * X-Hive/DB XML DOM implementation interface.
 * 
 */
public interface MinetraDOMImplementationIf extends DOMImplementation, DOMImplementationLS {
    
    /**
     * Create new {@link MinetraDocumentTypeIf} object. This can be used for example to create a
     * {@link MinetraDocumentIf} with a doctype.
     * 
     * @param qualifiedName
     *            Qualified name of the document to be created.
     * @param publicId
     *            Public identifier of the external dtd of this document.
     * @param systemId
     *            The system identifier of the external dtd loaded for this document
     * 
     * @return new {@link MinetraDocumentTypeIf} object.
     */
    MinetraDocumentTypeIf createDocumentType(String qualifiedName, String publicId, String systemId);
    
    /**
     * Create a {@link MinetraDocumentIf} object.
     * 
     * 
     * @param namespaceURI
     *            Namespace URI of the document to be created.
     * @param qualifiedName
     *            Qualified name of the document to be created.
     * @param docType
     *            Type of the document to be created or null.
     *            
     * @see #createLSParser(short, String)
     * 
     */
    MinetraDocumentIf createDocument(String namespaceURI, String qualifiedName, DocumentType docType);
    
	/**
	 * @see DOMImplementationLS#createLSParser(short,
	 *      String)
	 * 
	 */
	MinetraLSParserIf createLSParser(short mode, String schemaType);

}
