/*
 * Implements the file element on the XMLBeans store as two attributes, path typed as xs:anyURI and
 * id typed as xs:int. Each accessor locks on monitor(), checks that this object is still attached
 * to its store, and then finds, or for setters creates, the attribute by name. The plain getters
 * turn a missing attribute into a default, null for path and 0 for id, while the x-prefixed
 * getters return the typed value or null.
 */
package com.minetra.kernel.schema.impl;

import com.minetra.kernel.schema.FileType;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.XmlAnyURI;
import org.apache.xmlbeans.XmlInt;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

public class FileTypeImpl extends XmlComplexContentImpl implements FileType {
    public FileTypeImpl(SchemaType sType) {
        super(sType);
    }

    /**
     * Both attribute names use the empty namespace.
     */
    private static final QName PATH = new QName("", "path");
    private static final QName ID = new QName("", "id");

    /**
     * Gets the "path" attribute
     */
    public String getPath() {
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store().find_attribute_user(PATH);
            // A missing path gives null.
            if (target == null) {
                return null;
            }
            return target.getStringValue();
        }
    }

    /**
     * Gets (as xml) the "path" attribute
     */
    public XmlAnyURI xgetPath() {
        synchronized (monitor()) {
            check_orphaned();
            XmlAnyURI target = null;
            // Returns the anyURI value, or null when path is absent.
            target = (XmlAnyURI) get_store().find_attribute_user(PATH);
            return target;
        }
    }

    /**
     * Sets the "path" attribute
     */
    public void setPath(String path) {
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store().find_attribute_user(PATH);
            // Creates the attribute on first use, then sets its string value.
            if (target == null) {
                target = (SimpleValue) get_store().add_attribute_user(PATH);
            }
            target.setStringValue(path);
        }
    }

    /**
     * Sets (as xml) the "path" attribute
     */
    public void xsetPath(XmlAnyURI path) {
        synchronized (monitor()) {
            check_orphaned();
            XmlAnyURI target = null;
            target = (XmlAnyURI) get_store().find_attribute_user(PATH);
            if (target == null) {
                target = (XmlAnyURI) get_store().add_attribute_user(PATH);
            }
            // Copies the given anyURI value into the attribute.
            target.set(path);
        }
    }

    /**
     * Gets the "id" attribute
     */
    public int getId() {
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store().find_attribute_user(ID);
            // A missing id gives 0, which cannot be told apart from an explicit id="0". Call
            // xgetId and test for null to tell the two cases apart.
            if (target == null) {
                return 0;
            }
            return target.getIntValue();
        }
    }

    /**
     * Gets (as xml) the "id" attribute
     */
    public XmlInt xgetId() {
        synchronized (monitor()) {
            check_orphaned();
            XmlInt target = null;
            // Returns null when id is absent.
            target = (XmlInt) get_store().find_attribute_user(ID);
            return target;
        }
    }

    /**
     * Sets the "id" attribute
     */
    public void setId(int id) {
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store().find_attribute_user(ID);
            if (target == null) {
                target = (SimpleValue) get_store().add_attribute_user(ID);
            }
            // Creates the attribute if it is missing, then stores the int. Any int is within the
            // range of xs:int.
            target.setIntValue(id);
        }
    }

    /**
     * Sets (as xml) the "id" attribute
     */
    public void xsetId(XmlInt id) {
        synchronized (monitor()) {
            check_orphaned();
            XmlInt target = null;
            target = (XmlInt) get_store().find_attribute_user(ID);
            if (target == null) {
                target = (XmlInt) get_store().add_attribute_user(ID);
            }
            // Copies the given XmlInt value into the attribute.
            target.set(id);
        }
    }
}
