/*
 * Gives typed access to a segment element: its repeated file child elements and its id, temp and
 * version attributes, all held in the XmlBeans store behind this object. The file accessors come
 * in three forms over that one store: a live List view, an array snapshot, and index-based get,
 * set, insert, add and remove. The List view is built entirely on the index methods. Every method
 * takes the monitor() lock and calls check_orphaned() first. Temp and version fall back to schema
 * defaults when absent, and isSet and unset methods let callers tell an explicit value from a
 * default.
 */
package com.minetra.kernel.schema.impl;

import com.minetra.kernel.schema.FileType;
import com.minetra.kernel.schema.SegmentType;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.XmlBoolean;
import org.apache.xmlbeans.XmlInt;
import org.apache.xmlbeans.XmlString;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

public class SegmentTypeImpl extends XmlComplexContentImpl implements SegmentType
{
    
    public SegmentTypeImpl(SchemaType sType)
    {
        super(sType);
    }
    
    /**
     * File is matched as an unprefixed child element name, and id, temp and version as unprefixed
     * attribute names.
     */
    private static final QName FILE_QNAME = new QName("", "file");
    private static final QName ID_QNAME = new QName("", "id");
    private static final QName TEMP_QNAME = new QName("", "temp");
    private static final QName VERSION_QNAME = new QName("", "version");
    
    
    /**
     * Gets a List of "file" elements
     */
    public List<FileType> getFileList()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // The returned list is a view, not a copy. Each call goes back through this element's
            // index methods, so its size and contents follow later changes to the file elements,
            // whichever method made them.
            final class FileList extends AbstractList<FileType>
            {
                /**
                 * This delegates to getFileArray(i), so an index with no file element throws
                 * IndexOutOfBoundsException.
                 */
                public FileType get(int i)
                    { return SegmentTypeImpl.this.getFileArray(i); }
                
                public FileType set(int i, FileType o)
                {
                    // The element at i is fetched first, so an index past the end throws before
                    // setFileArray writes anything.
                    FileType old = SegmentTypeImpl.this.getFileArray(i);
                    SegmentTypeImpl.this.setFileArray(i, o);
                    return old;
                }
                
                /**
                 * An empty file element is inserted at position i and then filled from o in a
                 * second step.
                 */
                public void add(int i, FileType o)
                    { SegmentTypeImpl.this.insertNewFile(i).set(o); }
                
                public FileType remove(int i)
                {
                    // Fetching first makes a bad index throw before anything is removed; the
                    // returned object is the element taken out of the store.
                    FileType old = SegmentTypeImpl.this.getFileArray(i);
                    SegmentTypeImpl.this.removeFile(i);
                    return old;
                }
                
                /**
                 * The size is recounted from the store on every call, and AbstractList's iterator
                 * uses it to decide when to stop.
                 */
                public int size()
                    { return SegmentTypeImpl.this.sizeOfFileArray(); }
                
            }
            
            return new FileList();
        }
    }
    
    /**
     * Gets array of all "file" elements
     */
    public FileType[] getFileArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Every file child is collected into a fresh array. Unlike getFileList, later inserts
            // or removals do not change the array's length.
            List targetList = new ArrayList();
            get_store().find_all_element_users(FILE_QNAME, targetList);
            FileType[] result = new FileType[targetList.size()];
            targetList.toArray(result);
            return result;
        }
    }
    
    /**
     * Gets ith "file" element
     */
    public FileType getFileArray(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            FileType target = null;
            target = (FileType)get_store().find_element_user(FILE_QNAME, i);
            // Find_element_user gives null when fewer than i+1 file elements exist, and that null
            // becomes IndexOutOfBoundsException; with three files, i = 3 throws.
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            return target;
        }
    }
    
    /**
     * Returns number of "file" element
     */
    public int sizeOfFileArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // The count is taken from the store on each call rather than cached.
            return get_store().count_elements(FILE_QNAME);
        }
    }
    
    /**
     * Sets array of all "file" element
     */
    public void setFileArray(FileType[] fileArray)
    {
        synchronized (monitor())
        {
            check_orphaned();
            // The whole run of file elements is replaced with the array's entries through the
            // XmlBeans helper, rather than set one index at a time.
            arraySetterHelper(fileArray, FILE_QNAME);
        }
    }
    
    /**
     * Sets ith "file" element
     */
    public void setFileArray(int i, FileType file)
    {
        synchronized (monitor())
        {
            check_orphaned();
            FileType target = null;
            target = (FileType)get_store().find_element_user(FILE_QNAME, i);
            // Only an existing element can be overwritten. Setting at i == sizeOfFileArray()
            // throws rather than appending, so use addNewFile or insertNewFile to grow the
            // sequence.
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            target.set(file);
        }
    }
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "file" element
     */
    public FileType insertNewFile(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            FileType target = null;
            // The new element starts empty; callers fill it through the returned object, as
            // FileList.add does with set(o).
            target = (FileType)get_store().insert_element_user(FILE_QNAME, i);
            return target;
        }
    }
    
    /**
     * Appends and returns a new empty value (as xml) as the last "file" element
     */
    public FileType addNewFile()
    {
        synchronized (monitor())
        {
            check_orphaned();
            FileType target = null;
            // This appends after any existing file elements and returns the empty element for the
            // caller to fill.
            target = (FileType)get_store().add_element_user(FILE_QNAME);
            return target;
        }
    }
    
    /**
     * Removes the ith "file" element
     */
    public void removeFile(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            // After removal, the following file elements each move down one index.
            get_store().remove_element(FILE_QNAME, i);
        }
    }
    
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
                // Id has no default lookup, so a missing attribute reads as null.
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
                // The attribute is added only when it is missing, so repeated calls keep one id
                // attribute.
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
            target.set(id);
        }
    }
    
    /**
     * Gets the "temp" attribute
     */
    public boolean getTemp()
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_attribute_user(TEMP_QNAME);
            if (target == null)
            {
                // Temp falls back to the schema default. Only when neither a stored value nor a
                // default exists does the getter return false, so use isSetTemp to tell an
                // explicit false from an absent attribute.
                target = (SimpleValue)get_default_attribute_value(TEMP_QNAME);
            }
            if (target == null)
            {
                return false;
            }
            return target.getBooleanValue();
        }
    }
    
    /**
     * Gets (as xml) the "temp" attribute
     */
    public XmlBoolean xgetTemp()
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlBoolean target = null;
            target = (XmlBoolean)get_store().find_attribute_user(TEMP_QNAME);
            if (target == null)
            {
                // The result may be the default value object rather than an attribute of this
                // element, or null when neither exists.
                target = (XmlBoolean)get_default_attribute_value(TEMP_QNAME);
            }
            return target;
        }
    }
    
    /**
     * True if has "temp" attribute
     */
    public boolean isSetTemp()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Only the stored attribute is checked and any default is ignored.
            return get_store().find_attribute_user(TEMP_QNAME) != null;
        }
    }
    
    /**
     * Sets the "temp" attribute
     */
    public void setTemp(boolean temp)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_attribute_user(TEMP_QNAME);
            if (target == null)
            {
                target = (SimpleValue)get_store().add_attribute_user(TEMP_QNAME);
            }
            target.setBooleanValue(temp);
        }
    }
    
    /**
     * Sets (as xml) the "temp" attribute
     */
    public void xsetTemp(XmlBoolean temp)
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlBoolean target = null;
            target = (XmlBoolean)get_store().find_attribute_user(TEMP_QNAME);
            if (target == null)
            {
                target = (XmlBoolean)get_store().add_attribute_user(TEMP_QNAME);
            }
            target.set(temp);
        }
    }
    
    /**
     * Unsets the "temp" attribute
     */
    public void unsetTemp()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Once the attribute is removed, getTemp falls back to the schema default again and
            // isSetTemp turns false.
            get_store().remove_attribute(TEMP_QNAME);
        }
    }
    
    /**
     * Gets the "version" attribute
     */
    public int getVersion()
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_attribute_user(VERSION_QNAME);
            if (target == null)
            {
                // This uses the same fallback as temp: the stored value, then the schema default,
                // then 0 when neither exists. For example, a segment without a version attribute
                // reads 0 unless the schema declares another default.
                target = (SimpleValue)get_default_attribute_value(VERSION_QNAME);
            }
            if (target == null)
            {
                return 0;
            }
            // GetIntValue reads the stored text as a 32-bit int, matching the XmlInt type that
            // xgetVersion returns.
            return target.getIntValue();
        }
    }
    
    /**
     * Gets (as xml) the "version" attribute
     */
    public XmlInt xgetVersion()
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlInt target = null;
            target = (XmlInt)get_store().find_attribute_user(VERSION_QNAME);
            if (target == null)
            {
                target = (XmlInt)get_default_attribute_value(VERSION_QNAME);
            }
            return target;
        }
    }
    
    /**
     * True if has "version" attribute
     */
    public boolean isSetVersion()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // This is true only for a written version attribute, not for one supplied by the
            // default.
            return get_store().find_attribute_user(VERSION_QNAME) != null;
        }
    }
    
    /**
     * Sets the "version" attribute
     */
    public void setVersion(int version)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_attribute_user(VERSION_QNAME);
            if (target == null)
            {
                target = (SimpleValue)get_store().add_attribute_user(VERSION_QNAME);
            }
            target.setIntValue(version);
        }
    }
    
    /**
     * Sets (as xml) the "version" attribute
     */
    public void xsetVersion(XmlInt version)
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlInt target = null;
            target = (XmlInt)get_store().find_attribute_user(VERSION_QNAME);
            if (target == null)
            {
                target = (XmlInt)get_store().add_attribute_user(VERSION_QNAME);
            }
            target.set(version);
        }
    }
    
    /**
     * Unsets the "version" attribute
     */
    public void unsetVersion()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Afterwards, getVersion reports the default again, or 0.
            get_store().remove_attribute(VERSION_QNAME);
        }
    }
}
