/*
 * Maps the single unprefixed id attribute of a replicator element to a Java String. It reads and
 * writes the attribute in the XmlBeans store under the shared monitor() lock, after an orphan
 * check.
 */
package com.minetra.kernel.schema.impl;

import com.minetra.kernel.schema.ReplicatorType;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.XmlString;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

public class ReplicatorTypeImpl extends XmlComplexContentImpl implements ReplicatorType
{
    
    public ReplicatorTypeImpl(SchemaType sType)
    {
        super(sType);
    }
    
    private static final QName ID_QNAME = new QName("", "id");
    
    
    /**
     * Gets the "id" attribute
     */
    public String getId()
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_attribute_user(ID_QNAME);
            if (target == null)
            {
                // No default is looked up for this id, so a missing attribute reads as null rather
                // than as an empty string.
                return null;
            }
            return target.getStringValue();
        }
    }
    
    /**
     * Gets (as xml) the "id" attribute
     */
    public XmlString xgetId()
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlString target = null;
            target = (XmlString)get_store().find_attribute_user(ID_QNAME);
            // This returns null when the attribute is absent, so xgetId and getId agree on a
            // missing id.
            return target;
        }
    }
    
    /**
     * Sets the "id" attribute
     */
    public void setId(String id)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_attribute_user(ID_QNAME);
            if (target == null)
            {
                // The attribute is created only on the first set; later calls overwrite the same
                // attribute instead of adding a second id.
                target = (SimpleValue)get_store().add_attribute_user(ID_QNAME);
            }
            target.setStringValue(id);
        }
    }
    
    /**
     * Sets (as xml) the "id" attribute
     */
    public void xsetId(XmlString id)
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlString target = null;
            target = (XmlString)get_store().find_attribute_user(ID_QNAME);
            if (target == null)
            {
                target = (XmlString)get_store().add_attribute_user(ID_QNAME);
            }
            // The typed XmlString value is stored into the attribute found or created above,
            // without converting it through a plain string.
            target.set(id);
        }
    }
}
