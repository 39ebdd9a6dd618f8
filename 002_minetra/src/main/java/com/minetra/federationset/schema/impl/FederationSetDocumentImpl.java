/*
 * Implements the document whose root element is federation-set, which holds a FederationSetType.
 * Each method locks the store and checks that the object is still attached before it reads or
 * writes that root element.
 */
package com.minetra.federationset.schema.impl;

/**
 * An XML document.
 * Localname: federation-set
 * Java type: com.minetra.federationset.schema.FederationSetDocument
 */
public class FederationSetDocumentImpl extends org.apache.xmlbeans.impl.values.XmlComplexContentImpl implements com.minetra.federationset.schema.FederationSetDocument
{
	public FederationSetDocumentImpl(org.apache.xmlbeans.SchemaType sType)
    {
        super(sType);
    }
	/**
	 * Unlike the child elements of the other types, this root element is qualified by the schema's
	 * namespace.
	 */
	private static final javax.xml.namespace.QName FEDERATIONSET$0 = 
        new javax.xml.namespace.QName("http://www.minetra.com/federationset/schema", "federation-set");
    
        
    public com.minetra.federationset.schema.FederationSetType getFederationSet()
    {
      synchronized (monitor())
      {
        check_orphaned();
        com.minetra.federationset.schema.FederationSetType target = null;
        target = (com.minetra.federationset.schema.FederationSetType)get_store().find_element_user(FEDERATIONSET$0, 0);
        // Returns null when the document has no root element yet.
        if (target == null)
        {
          return null;
        }
        return target;
      }
    }

    public void setFederationSet(com.minetra.federationset.schema.FederationSetType federationSet)
    {
      synchronized (monitor())
      {
        check_orphaned();
        com.minetra.federationset.schema.FederationSetType target = null;
        target = (com.minetra.federationset.schema.FederationSetType)get_store().find_element_user(FEDERATIONSET$0, 0);
        // Creates the root element only when it is missing and then copies the given value into
        // it, so repeated calls keep a single root element.
        if (target == null)
        {
          target = (com.minetra.federationset.schema.FederationSetType)get_store().add_element_user(FEDERATIONSET$0);
        }
        target.set(federationSet);
      }
    }

    public com.minetra.federationset.schema.FederationSetType addNewFederationSet()
    {
      synchronized (monitor())
      {
        check_orphaned();
        com.minetra.federationset.schema.FederationSetType target = null;
        // Appends without looking for an existing root element; setFederationSet is the call that
        // reuses one.
        target = (com.minetra.federationset.schema.FederationSetType)get_store().add_element_user(FEDERATIONSET$0);
        return target;
      }
    }
}
