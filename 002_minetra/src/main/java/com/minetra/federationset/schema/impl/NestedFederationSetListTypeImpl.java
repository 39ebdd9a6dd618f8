/*
 * Stores the content of the nested federation set list type as repeated nested-federation-set
 * child elements, each read and written as a Mapping. Indexed methods reach a child by its
 * position among those elements, and the array getter copies them all. getNestedFederationSetList
 * returns an AbstractList view whose get, set, add, remove and size call those indexed methods.
 * Every method locks the store's monitor and checks that this object is still attached before it
 * touches the store.
 */
package com.minetra.federationset.schema.impl;

/**
 * An XML document type.
 * Java type: com.minetra.federationset.schema.NestedFederationSetListType
 */
public class NestedFederationSetListTypeImpl extends org.apache.xmlbeans.impl.values.XmlComplexContentImpl implements com.minetra.federationset.schema.NestedFederationSetListType
{
	public NestedFederationSetListTypeImpl(org.apache.xmlbeans.SchemaType sType)
    {
        super(sType);
    }
	/**
	 * Unqualified local name nested-federation-set; children with another name or namespace are
	 * neither counted nor returned.
	 */
	private static final javax.xml.namespace.QName NESTEDFEDERATIONSET$0 = 
        new javax.xml.namespace.QName("", "nested-federation-set");
    
    public java.util.List<com.minetra.federationset.schema.Mapping> getNestedFederationSetList() {
    // Holds no elements of its own: size, get and every change go to the enclosing object, so the
    // view follows later changes made through either path.
    final class NestedFederationSetList extends java.util.AbstractList<com.minetra.federationset.schema.Mapping> {
      
      public com.minetra.federationset.schema.Mapping get(int i) {
        return
          NestedFederationSetListTypeImpl.this.getNestedFederationSetArray(i);
      }

      public com.minetra.federationset.schema.Mapping set(int i, com.minetra.federationset.schema.Mapping o) {
        // Fetches the current element first, so an index past the end throws before anything is
        // written.
        com.minetra.federationset.schema.Mapping old = NestedFederationSetListTypeImpl.this.getNestedFederationSetArray(i);
        NestedFederationSetListTypeImpl.this.setNestedFederationSetArray(i, o);
        return old;
      }
      
      public void add(int i, com.minetra.federationset.schema.Mapping o) {
        // Inserting an empty child and then copying o into it keeps o itself out of the document.
        NestedFederationSetListTypeImpl.this.insertNewNestedFederationSet(i).set(o);
      }
      
      public com.minetra.federationset.schema.Mapping remove(int i) {
        com.minetra.federationset.schema.Mapping old = NestedFederationSetListTypeImpl.this.getNestedFederationSetArray(i);
        NestedFederationSetListTypeImpl.this.removeNestedFederationSet(i);
        return old;
      }
      
      public int size() {
        // AbstractList uses size together with get to drive iteration, so iterating reads the
        // store once per element.
        return NestedFederationSetListTypeImpl.this.sizeOfNestedFederationSetArray();
      }
      
    }
    
    synchronized (monitor()) {
      check_orphaned();
      return new NestedFederationSetList();
    }
  }
  
  public com.minetra.federationset.schema.Mapping[] getNestedFederationSetArray()
  {
    synchronized (monitor())
    {
      check_orphaned();
      java.util.List targetList = new java.util.ArrayList();
      // Fills targetList with all matching children in document order; with three children the
      // result has length 3, and index 0 is the first one.
      get_store().find_all_element_users(NESTEDFEDERATIONSET$0, targetList);
      com.minetra.federationset.schema.Mapping[] result = new com.minetra.federationset.schema.Mapping[targetList.size()];
      targetList.toArray(result);
      return result;
    }
  }

  public com.minetra.federationset.schema.Mapping getNestedFederationSetArray(int i)
  {
    synchronized (monitor())
    {
      check_orphaned();
      com.minetra.federationset.schema.Mapping target = null;
      target = (com.minetra.federationset.schema.Mapping)get_store().find_element_user(NESTEDFEDERATIONSET$0, i);
      // Null from the store means there is no child at index i, reported as
      // IndexOutOfBoundsException; with one child, any index from 1 up throws.
      if (target == null)
      {
        throw new IndexOutOfBoundsException();
      }
      return target;
    }
  }

  public int sizeOfNestedFederationSetArray()
  {
    synchronized (monitor())
    {
      check_orphaned();
      return get_store().count_elements(NESTEDFEDERATIONSET$0);
    }
  }

  public void setNestedFederationSetArray(com.minetra.federationset.schema.Mapping[] nestedFederationSetArray)
  {
    synchronized (monitor())
    {
      check_orphaned();
      // Replaces the whole set of children so that it matches the array's length and order.
      arraySetterHelper(nestedFederationSetArray, NESTEDFEDERATIONSET$0);
    }
  }

  public void setNestedFederationSetArray(int i, com.minetra.federationset.schema.Mapping nestedFederationSet)
  {
    synchronized (monitor())
    {
      check_orphaned();
      com.minetra.federationset.schema.Mapping target = null;
      target = (com.minetra.federationset.schema.Mapping)get_store().find_element_user(NESTEDFEDERATIONSET$0, i);
      // The indexed setter never adds a child; an index equal to the current size throws instead
      // of appending.
      if (target == null)
      {
        throw new IndexOutOfBoundsException();
      }
      target.set(nestedFederationSet);
    }
  }

  public com.minetra.federationset.schema.Mapping insertNewNestedFederationSet(int i)
  {
    synchronized (monitor())
    {
      check_orphaned();
      com.minetra.federationset.schema.Mapping target = null;
      // The returned child is empty and already sits in the document at position i, with later
      // children shifted up by one.
      target = (com.minetra.federationset.schema.Mapping)get_store().insert_element_user(NESTEDFEDERATIONSET$0, i);
      return target;
    }
  }

  public com.minetra.federationset.schema.Mapping addNewNestedFederationSet()
  {
    synchronized (monitor())
    {
      check_orphaned();
      com.minetra.federationset.schema.Mapping target = null;
      target = (com.minetra.federationset.schema.Mapping)get_store().add_element_user(NESTEDFEDERATIONSET$0);
      return target;
    }
  }

  public void removeNestedFederationSet(int i)
  {
    synchronized (monitor())
    {
      check_orphaned();
      // Removes the ith child; later children shift down one position, so indexes taken before the
      // call no longer match.
      get_store().remove_element(NESTEDFEDERATIONSET$0, i);
    }
  }
}
