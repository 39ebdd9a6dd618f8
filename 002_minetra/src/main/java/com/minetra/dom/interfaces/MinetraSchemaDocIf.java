package com.minetra.dom.interfaces;

import com.minetra.core.interfaces.MinetraObjectIf;

/**
 * X-Hive/DB proprietary objects represent schema documents.
 * 
 * <p> 
 * These objects have the following properties:
 * <ul>
 * <li>systemId</li>
 * <li>publicId</li>
 * <li>schemaId</li>
 * </ul>
 * </p>
 *
 */
public interface MinetraSchemaDocIf extends MinetraObjectIf {
        
    /**
     * returns the public id of this MinetraSchemaDocIf
     * 
     * @return the public id of this MinetraSchemaDocIf
     */
    String getPublicId();
    
    /**
     * returns the system identification of this MinetraSchemaDocIf
     * 
     * @return a system id
     */
    String getSystemId();
    
    /**
     * Sets the system id of this schema doc.
     * 
     * @param uri the system identification
     */
    void setSystemId(java.lang.String uri);

    /**
     * Sets the public id of this SchemaDoc.
     * 
     * @param publicid new string of public id
     * 
     */
    void setPublicId(java.lang.String publicid);
    
    /**
     * Sets the schemaid of this schema doc.
     * 
     * @param schemaid the new schema id of this schema doc.
     * 
     */
    void setSchemaId(String schemaid);
    
    
    /**
     * Returns the schema id of this schema doc.
     * 
     * @return the schemaid 
     */
    String getSchemaId();
    
    /** 
     * Returns whether this MinetraSchemaDocIf represents an XML Schema.
     * 
     * @return whether this MinetraSchemaDocIf represents an XML Schema
     */
    boolean representsXMLSchema();
    
    /**
     * Returns a string representation of this schema doc.
     * 
     * @return xml representation of this schema doc.
     */
    String serializeToString();

    /**
     * Returns a string representation of this schema doc which is output in DTD style.
     * 
     * @return string in XML DTD style of this schema doc.
     */
    String toDtdString();

}
