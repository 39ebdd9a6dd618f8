/*
 * Exposes the three unprefixed attributes path, id and keep-log-files of a log element as typed
 * Java values, reading and writing them through the XmlBeans store behind this object. Every
 * accessor takes the shared monitor() lock and calls check_orphaned() before it touches the store,
 * so a setter's find-then-add cannot interleave with another accessor on the same tree. Plain
 * getters convert the stored text into a Java value. The x-getters return the XmlBeans value
 * object itself. Setters create the attribute the first time it is written.
 */
package com.minetra.kernel.schema.impl;

import com.minetra.kernel.schema.LogType;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.XmlAnyURI;
import org.apache.xmlbeans.XmlBoolean;
import org.apache.xmlbeans.XmlLong;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

public class LogTypeImpl extends XmlComplexContentImpl implements LogType
{
    
    public LogTypeImpl(SchemaType sType)
    {
        super(sType);
    }
    
    /**
     * Each QName has an empty namespace URI, so it matches only an unprefixed attribute with
     * exactly this local name, such as path="...".
     */
    private static final QName PATH_QNAME = new QName("", "path");
    private static final QName ID_QNAME = new QName("", "id");
    private static final QName KEEP_LOG_FILES_QNAME = new QName("", "keep-log-files");
    
    
    /**
     * Gets the "path" attribute
     */
    public String getPath()
    {
        // The lock is taken first, then check_orphaned() runs; if this object has been detached
        // from its document, the check throws instead of reading from a store it no longer belongs
        // to.
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_attribute_user(PATH_QNAME);
            // Path has no schema default lookup, so a missing attribute reads as null rather than
            // as an empty string.
            if (target == null)
            {
                return null;
            }
            return target.getStringValue();
        }
    }
    
    /**
     * Gets (as xml) the "path" attribute
     */
    public XmlAnyURI xgetPath()
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlAnyURI target = null;
            target = (XmlAnyURI)get_store().find_attribute_user(PATH_QNAME);
            // This returns null when the attribute is absent; otherwise it returns the attribute's
            // own value object from the store.
            return target;
        }
    }
    
    /**
     * Sets the "path" attribute
     */
    public void setPath(String path)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_attribute_user(PATH_QNAME);
            // The attribute is added only when it is missing, so calling setPath twice leaves a
            // single path attribute that holds the last value.
            if (target == null)
            {
                target = (SimpleValue)get_store().add_attribute_user(PATH_QNAME);
            }
            target.setStringValue(path);
        }
    }
    
    /**
     * Sets (as xml) the "path" attribute
     */
    public void xsetPath(XmlAnyURI path)
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlAnyURI target = null;
            target = (XmlAnyURI)get_store().find_attribute_user(PATH_QNAME);
            if (target == null)
            {
                target = (XmlAnyURI)get_store().add_attribute_user(PATH_QNAME);
            }
            // The given XmlAnyURI's value is stored in the attribute found or created above,
            // keeping the typed form rather than going through a string.
            target.set(path);
        }
    }
    
    /**
     * Gets the "id" attribute
     */
    public long getId()
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_attribute_user(ID_QNAME);
            if (target == null)
            {
                // Unlike path, id falls back to the schema's declared default when the attribute
                // is missing. Only when neither exists does the getter return 0, so getId() == 0
                // cannot tell an explicit 0 from an absent id; use isSetId for that.
                target = (SimpleValue)get_default_attribute_value(ID_QNAME);
            }
            if (target == null)
            {
                return 0;
            }
            return target.getLongValue();
        }
    }
    
    /**
     * Gets (as xml) the "id" attribute
     */
    public XmlLong xgetId()
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlLong target = null;
            target = (XmlLong)get_store().find_attribute_user(ID_QNAME);
            if (target == null)
            {
                // The result may be the schema default value object rather than an attribute of
                // this element. It is null when the attribute is absent and no default is
                // declared.
                target = (XmlLong)get_default_attribute_value(ID_QNAME);
            }
            return target;
        }
    }
    
    /**
     * True if has "id" attribute
     */
    public boolean isSetId()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Only the stored attribute is checked and any default is ignored, which separates a
            // written id from one that getId merely reports.
            return get_store().find_attribute_user(ID_QNAME) != null;
        }
    }
    
    /**
     * Sets the "id" attribute
     */
    public void setId(long id)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_attribute_user(ID_QNAME);
            if (target == null)
            {
                target = (SimpleValue)get_store().add_attribute_user(ID_QNAME);
            }
            target.setLongValue(id);
        }
    }
    
    /**
     * Sets (as xml) the "id" attribute
     */
    public void xsetId(XmlLong id)
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlLong target = null;
            target = (XmlLong)get_store().find_attribute_user(ID_QNAME);
            if (target == null)
            {
                target = (XmlLong)get_store().add_attribute_user(ID_QNAME);
            }
            target.set(id);
        }
    }
    
    /**
     * Unsets the "id" attribute
     */
    public void unsetId()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // After removal, getId reports the schema default again (or 0) and isSetId turns
            // false.
            get_store().remove_attribute(ID_QNAME);
        }
    }
    
    /**
     * Gets the "keep-log-files" attribute
     */
    public boolean getKeepLogFiles()
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_attribute_user(KEEP_LOG_FILES_QNAME);
            if (target == null)
            {
                // Keep-log-files, like path, has no default lookup, so a missing attribute reads
                // as false, the same as keep-log-files="false".
                return false;
            }
            return target.getBooleanValue();
        }
    }
    
    /**
     * Gets (as xml) the "keep-log-files" attribute
     */
    public XmlBoolean xgetKeepLogFiles()
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlBoolean target = null;
            target = (XmlBoolean)get_store().find_attribute_user(KEEP_LOG_FILES_QNAME);
            // This returns null when the attribute is missing, even though getKeepLogFiles reports
            // false in that case.
            return target;
        }
    }
    
    /**
     * Sets the "keep-log-files" attribute
     */
    public void setKeepLogFiles(boolean keepLogFiles)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_attribute_user(KEEP_LOG_FILES_QNAME);
            if (target == null)
            {
                target = (SimpleValue)get_store().add_attribute_user(KEEP_LOG_FILES_QNAME);
            }
            target.setBooleanValue(keepLogFiles);
        }
    }
    
    /**
     * Sets (as xml) the "keep-log-files" attribute
     */
    public void xsetKeepLogFiles(XmlBoolean keepLogFiles)
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlBoolean target = null;
            target = (XmlBoolean)get_store().find_attribute_user(KEEP_LOG_FILES_QNAME);
            if (target == null)
            {
                target = (XmlBoolean)get_store().add_attribute_user(KEEP_LOG_FILES_QNAME);
            }
            target.set(keepLogFiles);
        }
    }
}
