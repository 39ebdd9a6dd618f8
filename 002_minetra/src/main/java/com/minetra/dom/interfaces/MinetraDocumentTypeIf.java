package com.minetra.dom.interfaces;

import org.w3c.dom.DocumentType;

/**
 * X-Hive extension of the standard DOM DocumentType.
 */
public interface MinetraDocumentTypeIf extends DocumentType, MinetraNodeIf {

    // ------------------------------------------------------------
    // Minetra specific functionality
    // ------------------------------------------------------------
    
    /**
     * Sets the public ID of this DocTypeIf. 
     * 
     * @param publicId the public ID
     */
    void setPublicId(String publicId);
    
    /**
     * Sets the system ID of this DocTypeIf. 
     * 
     * @param systemId the system ID
     */
    void setSystemId(String systemId);
    
    /**
     * The NamedNodeMap containing a list of general XML entities for which an XML parser has definitions in 
     * the internal subset of this document.
     * 
     * @return the entities map
     * 
     * @see DocumentType#getEntities()
     */
    MinetraNamedNodeMapIf getEntities();

    /**
     * The NamedNodeMap containing a list of notations for which an XML parser has definitions in the 
     * internal subset of this document.
     * 
     * @return the notations map
     * 
     * @see DocumentType#getNotations()
     */
    MinetraNamedNodeMapIf getNotations();

}
