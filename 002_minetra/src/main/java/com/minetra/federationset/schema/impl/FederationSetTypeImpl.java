/*
 * Gives access to two child elements, federation-list and nested-federation-set-list. Each child
 * has a getter that returns null when the child is absent, a setter that creates the child if
 * needed and copies a value into it, and an addNew method that appends an empty child and returns
 * it. Every method locks the store's monitor and checks that the object is still attached first.
 */
package com.minetra.federationset.schema.impl;

/**
 * An XML document type.
 * Java type: com.minetra.federationset.schema.FederationSetType
 */
public class FederationSetTypeImpl extends org.apache.xmlbeans.impl.values.XmlComplexContentImpl implements com.minetra.federationset.schema.FederationSetType
{
	public FederationSetTypeImpl(org.apache.xmlbeans.SchemaType sType)
    {
        super(sType);
    }
	/**
	 * Both child names use the empty namespace, so they match unqualified elements only.
	 */
	private static final javax.xml.namespace.QName FEDERATIONLIST$0 = 
        new javax.xml.namespace.QName("", "federation-list");
    private static final javax.xml.namespace.QName NESTEDFEDERATIONSETLIST$2 = 
        new javax.xml.namespace.QName("", "nested-federation-set-list");
    
        
    public com.minetra.federationset.schema.FederationListType getFederationList()
    {
      synchronized (monitor())
      {
        check_orphaned();
        com.minetra.federationset.schema.FederationListType target = null;
        // Only the first federation-list child, index 0, is read.
        target = (com.minetra.federationset.schema.FederationListType)get_store().find_element_user(FEDERATIONLIST$0, 0);
        if (target == null)
        {
          return null;
        }
        return target;
      }
    }

    public void setFederationList(com.minetra.federationset.schema.FederationListType federationList)
    {
      synchronized (monitor())
      {
        check_orphaned();
        com.minetra.federationset.schema.FederationListType target = null;
        target = (com.minetra.federationset.schema.FederationListType)get_store().find_element_user(FEDERATIONLIST$0, 0);
        // A missing child is created before the copy, so the setter also works on an empty set; an
        // existing child is overwritten in place.
        if (target == null)
        {
          target = (com.minetra.federationset.schema.FederationListType)get_store().add_element_user(FEDERATIONLIST$0);
        }
        target.set(federationList);
      }
    }

    public com.minetra.federationset.schema.FederationListType addNewFederationList()
    {
      synchronized (monitor())
      {
        check_orphaned();
        com.minetra.federationset.schema.FederationListType target = null;
        // Appends a new, empty federation-list child and returns it for filling in; an existing
        // one is not reused.
        target = (com.minetra.federationset.schema.FederationListType)get_store().add_element_user(FEDERATIONLIST$0);
        return target;
      }
    }

    public com.minetra.federationset.schema.NestedFederationSetListType getNestedFederationSetList()
    {
      synchronized (monitor())
      {
        check_orphaned();
        com.minetra.federationset.schema.NestedFederationSetListType target = null;
        // Same lookup by index 0 for the nested list; null tells the caller that the child is not
        // present.
        target = (com.minetra.federationset.schema.NestedFederationSetListType)get_store().find_element_user(NESTEDFEDERATIONSETLIST$2, 0);
        if (target == null)
        {
          return null;
        }
        return target;
      }
    }

    public void setNestedFederationSetList(com.minetra.federationset.schema.NestedFederationSetListType nestedFederationSetList)
    {
      synchronized (monitor())
      {
        check_orphaned();
        com.minetra.federationset.schema.NestedFederationSetListType target = null;
        target = (com.minetra.federationset.schema.NestedFederationSetListType)get_store().find_element_user(NESTEDFEDERATIONSETLIST$2, 0);
        // As with the federation list, the first existing child is reused, and otherwise one is
        // added.
        if (target == null)
        {
          target = (com.minetra.federationset.schema.NestedFederationSetListType)get_store().add_element_user(NESTEDFEDERATIONSETLIST$2);
        }
        target.set(nestedFederationSetList);
      }
    }

    public com.minetra.federationset.schema.NestedFederationSetListType addNewNestedFederationSetList()
    {
      synchronized (monitor())
      {
        check_orphaned();
        com.minetra.federationset.schema.NestedFederationSetListType target = null;
        // Returns the new, empty nested list so the caller can add Mapping entries to it.
        target = (com.minetra.federationset.schema.NestedFederationSetListType)get_store().add_element_user(NESTEDFEDERATIONSETLIST$2);
        return target;
      }
    }
}
