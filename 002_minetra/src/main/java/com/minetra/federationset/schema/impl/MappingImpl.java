/*
 * Maps a Mapping to two XML attributes, name and file, which are stored on the element itself
 * rather than as child elements. Each attribute has a string getter and setter, plus an x-prefixed
 * pair that works with the schema's typed values: NMTOKEN for name and anyURI for file. All of
 * them lock the store's monitor and check that the object is still attached first.
 */
package com.minetra.federationset.schema.impl;

/**
 * An XML document type.
 * Java type: com.minetra.federationset.schema.Mapping
 */
public class MappingImpl extends org.apache.xmlbeans.impl.values.XmlComplexContentImpl implements com.minetra.federationset.schema.Mapping
{
	public MappingImpl(org.apache.xmlbeans.SchemaType sType)
    {
        super(sType);
    }
	/**
	 * Attribute names use the empty namespace, so they match unqualified attributes.
	 */
	private static final javax.xml.namespace.QName NAME$0 = 
        new javax.xml.namespace.QName("", "name");
    private static final javax.xml.namespace.QName FILE$2 = 
        new javax.xml.namespace.QName("", "file");
    
        
    public java.lang.String getName()
    {
      synchronized (monitor())
      {
        check_orphaned();
        org.apache.xmlbeans.SimpleValue target = null;
        target = (org.apache.xmlbeans.SimpleValue)get_store().find_attribute_user(NAME$0);
        // A missing name attribute gives null rather than an empty string.
        if (target == null)
        {
          return null;
        }
        return target.getStringValue();
      }
    }

    public org.apache.xmlbeans.XmlNMTOKEN xgetName()
    {
      synchronized (monitor())
      {
        check_orphaned();
        org.apache.xmlbeans.XmlNMTOKEN target = null;
        target = (org.apache.xmlbeans.XmlNMTOKEN)get_store().find_attribute_user(NAME$0);
        // Returns the typed attribute object, or null when the attribute is absent, without
        // converting it to a string.
        return target;
      }
    }

    public void setName(java.lang.String name)
    {
      synchronized (monitor())
      {
        check_orphaned();
        org.apache.xmlbeans.SimpleValue target = null;
        target = (org.apache.xmlbeans.SimpleValue)get_store().find_attribute_user(NAME$0);
        // Adds the attribute when it is absent, then writes the string as its text value.
        if (target == null)
        {
          target = (org.apache.xmlbeans.SimpleValue)get_store().add_attribute_user(NAME$0);
        }
        target.setStringValue(name);
      }
    }

    public void xsetName(org.apache.xmlbeans.XmlNMTOKEN name)
    {
      synchronized (monitor())
      {
        check_orphaned();
        org.apache.xmlbeans.XmlNMTOKEN target = null;
        target = (org.apache.xmlbeans.XmlNMTOKEN)get_store().find_attribute_user(NAME$0);
        // Copies the value of the given NMTOKEN into the stored attribute instead of attaching the
        // object itself.
        if (target == null)
        {
          target = (org.apache.xmlbeans.XmlNMTOKEN)get_store().add_attribute_user(NAME$0);
        }
        target.set(name);
      }
    }

    public java.lang.String getFile()
    {
      synchronized (monitor())
      {
        check_orphaned();
        org.apache.xmlbeans.SimpleValue target = null;
        target = (org.apache.xmlbeans.SimpleValue)get_store().find_attribute_user(FILE$2);
        // Null means the file attribute is absent.
        if (target == null)
        {
          return null;
        }
        return target.getStringValue();
      }
    }

    public org.apache.xmlbeans.XmlAnyURI xgetFile()
    {
      synchronized (monitor())
      {
        check_orphaned();
        org.apache.xmlbeans.XmlAnyURI target = null;
        target = (org.apache.xmlbeans.XmlAnyURI)get_store().find_attribute_user(FILE$2);
        // Typed anyURI view of the file attribute, or null when it is absent.
        return target;
      }
    }

    public void setFile(java.lang.String file)
    {
      synchronized (monitor())
      {
        check_orphaned();
        org.apache.xmlbeans.SimpleValue target = null;
        target = (org.apache.xmlbeans.SimpleValue)get_store().find_attribute_user(FILE$2);
        // Creates the attribute only if needed, so repeated calls overwrite the same attribute
        // rather than adding another.
        if (target == null)
        {
          target = (org.apache.xmlbeans.SimpleValue)get_store().add_attribute_user(FILE$2);
        }
        target.setStringValue(file);
      }
    }

    public void xsetFile(org.apache.xmlbeans.XmlAnyURI file)
    {
      synchronized (monitor())
      {
        check_orphaned();
        org.apache.xmlbeans.XmlAnyURI target = null;
        target = (org.apache.xmlbeans.XmlAnyURI)get_store().find_attribute_user(FILE$2);
        // Copies the anyURI value into the attribute, creating the attribute first when it is
        // absent.
        if (target == null)
        {
          target = (org.apache.xmlbeans.XmlAnyURI)get_store().add_attribute_user(FILE$2);
        }
        target.set(file);
      }
    }
}
