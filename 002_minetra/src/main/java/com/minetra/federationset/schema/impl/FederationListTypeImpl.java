/*
 * Backs a schema type made of repeated federation elements, each a Mapping, by reading and
 * changing the matching child elements in the XmlBeans store. Every accessor locks the store's
 * monitor and checks that this object is still attached before it touches the store. The list view
 * returned by getFederationList sends each operation to the indexed methods, so it keeps no state
 * of its own.
 */
package com.minetra.federationset.schema.impl;

/**
 * An XML document type.
 * Java type: com.minetra.federationset.schema.FederationListType
 */
public class FederationListTypeImpl extends org.apache.xmlbeans.impl.values.XmlComplexContentImpl implements com.minetra.federationset.schema.FederationListType
{
	public FederationListTypeImpl(org.apache.xmlbeans.SchemaType sType)
    {
        super(sType);
    }
	/**
	 * Local name federation with the empty namespace, so only unqualified federation children are
	 * matched.
	 */
	private static final javax.xml.namespace.QName FEDERATION$0 = 
        new javax.xml.namespace.QName("", "federation");
    
        public java.util.List<com.minetra.federationset.schema.Mapping> getFederationList() {
    // Live view over the store: each call goes back to the indexed accessors, so it always shows
    // the current children, and changes made through it change the XML.
    final class FederationList extends java.util.AbstractList<com.minetra.federationset.schema.Mapping> {
      
      public com.minetra.federationset.schema.Mapping get(int i) {
        return
          FederationListTypeImpl.this.getFederationArray(i);
      }

      public com.minetra.federationset.schema.Mapping set(int i, com.minetra.federationset.schema.Mapping o) {
        com.minetra.federationset.schema.Mapping old = FederationListTypeImpl.this.getFederationArray(i);
        FederationListTypeImpl.this.setFederationArray(i, o);
        return old;
      }
      
      public void add(int i, com.minetra.federationset.schema.Mapping o) {
        // Inserts an empty element at position i and then copies o's content into it, so the list
        // holds a copy rather than o itself.
        FederationListTypeImpl.this.insertNewFederation(i).set(o);
      }
      
      public com.minetra.federationset.schema.Mapping remove(int i) {
        com.minetra.federationset.schema.Mapping old = FederationListTypeImpl.this.getFederationArray(i);
        FederationListTypeImpl.this.removeFederation(i);
        return old;
      }
      
      public int size() {
        return FederationListTypeImpl.this.sizeOfFederationArray();
      }
      
    }
    
    // The lock covers only the orphan check and the creation of the view; later calls on the view
    // take the lock again through the methods they use.
    synchronized (monitor()) {
      check_orphaned();
      return new FederationList();
    }
  }
  
  public com.minetra.federationset.schema.Mapping[] getFederationArray()
  {
    synchronized (monitor())
    {
      check_orphaned();
      java.util.List targetList = new java.util.ArrayList();
      // Collects every federation child in document order; the returned array is a snapshot that
      // later inserts or removals do not change.
      get_store().find_all_element_users(FEDERATION$0, targetList);
      com.minetra.federationset.schema.Mapping[] result = new com.minetra.federationset.schema.Mapping[targetList.size()];
      targetList.toArray(result);
      return result;
    }
  }

  public com.minetra.federationset.schema.Mapping getFederationArray(int i)
  {
    synchronized (monitor())
    {
      check_orphaned();
      com.minetra.federationset.schema.Mapping target = null;
      target = (com.minetra.federationset.schema.Mapping)get_store().find_element_user(FEDERATION$0, i);
      // The store gives null for an index past the last child, and that is turned into
      // IndexOutOfBoundsException; with two children, index 2 throws.
      if (target == null)
      {
        throw new IndexOutOfBoundsException();
      }
      return target;
    }
  }

  public int sizeOfFederationArray()
  {
    synchronized (monitor())
    {
      check_orphaned();
      return get_store().count_elements(FEDERATION$0);
    }
  }

  public void setFederationArray(com.minetra.federationset.schema.Mapping[] federationArray)
  {
    synchronized (monitor())
    {
      check_orphaned();
      // Makes the federation children match the given array in count and order.
      arraySetterHelper(federationArray, FEDERATION$0);
    }
  }

  public void setFederationArray(int i, com.minetra.federationset.schema.Mapping federation)
  {
    synchronized (monitor())
    {
      check_orphaned();
      com.minetra.federationset.schema.Mapping target = null;
      target = (com.minetra.federationset.schema.Mapping)get_store().find_element_user(FEDERATION$0, i);
      if (target == null)
      {
        throw new IndexOutOfBoundsException();
      }
      // Copies the value into the existing child instead of replacing the child node.
      target.set(federation);
    }
  }

  public com.minetra.federationset.schema.Mapping insertNewFederation(int i)
  {
    synchronized (monitor())
    {
      check_orphaned();
      com.minetra.federationset.schema.Mapping target = null;
      // The new, empty child takes position i, so the child that was at i moves to i + 1.
      target = (com.minetra.federationset.schema.Mapping)get_store().insert_element_user(FEDERATION$0, i);
      return target;
    }
  }

  public com.minetra.federationset.schema.Mapping addNewFederation()
  {
    synchronized (monitor())
    {
      check_orphaned();
      com.minetra.federationset.schema.Mapping target = null;
      target = (com.minetra.federationset.schema.Mapping)get_store().add_element_user(FEDERATION$0);
      return target;
    }
  }

  public void removeFederation(int i)
  {
    synchronized (monitor())
    {
      check_orphaned();
      get_store().remove_element(FEDERATION$0, i);
    }
  }
}
