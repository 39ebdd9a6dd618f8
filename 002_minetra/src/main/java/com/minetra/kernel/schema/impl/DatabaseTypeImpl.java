/*
 * Implements the database element on the XMLBeans complex-content store: a repeating segment child
 * and a string name attribute. Every accessor locks on monitor(), calls check_orphaned, and only
 * then reads or changes the backing store, so the store is only touched while the lock is held.
 * Children are located by qualified name and position within the store, so nothing is cached in
 * this object. getSegmentList returns a List view whose methods call back into the indexed
 * accessors, while getSegmentArray takes a snapshot array.
 */
package com.minetra.kernel.schema.impl;

import com.minetra.kernel.schema.DatabaseType;
import com.minetra.kernel.schema.SegmentType;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.XmlString;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

public class DatabaseTypeImpl extends XmlComplexContentImpl implements DatabaseType {
    /**
     * The schema type passed in is kept by the base class and identifies which schema type this
     * instance represents.
     */
    public DatabaseTypeImpl(SchemaType sType) {
        super(sType);
    }

    /**
     * Both names use the empty namespace, so they match the unqualified segment element and name
     * attribute.
     */
    private static final QName SEGMENT = new QName("", "segment");
    private static final QName NAME = new QName("", "name");

    /**
     * Gets a List of "segment" elements
     */
    public List<SegmentType> getSegmentList() {
        // The view is created under the lock, but each of its methods takes the lock again through
        // the accessor it calls.
        synchronized (monitor()) {
            check_orphaned();
            // The list holds no elements of its own. Each call reads the store at that moment, so
            // later changes to the element show through and sizes are never out of date.
            // AbstractList supplies the other List methods on top of these five, for example
            // iteration through get and size.
            final class SegmentList extends AbstractList<SegmentType> {
                @Override
                public SegmentType get(int i) {
                    return getSegmentArray(i);
                }

                @Override
                public SegmentType set(int i, SegmentType o) {
                    SegmentType old = getSegmentArray(i);
                    setSegmentArray(i, o);
                    return old;
                }

                @Override
                public void add(int i, SegmentType o) {
                    // The new element at position i is created empty and then filled from o, so
                    // the list receives a copy of o's content, not o itself.
                    insertNewSegment(i).set(o);
                }

                @Override
                public SegmentType remove(int i) {
                    SegmentType old = getSegmentArray(i);
                    removeSegment(i);
                    return old;
                }

                @Override
                public int size() {
                    // AbstractList.add(o) becomes add(size(), o). With 2 segments present, add(o)
                    // calls insertNewSegment(2), which puts the new element after the last one.
                    return sizeOfSegmentArray();
                }
            }

            return new SegmentList();
        }
    }

    /**
     * Gets array of all "segment" elements
     */
    public SegmentType[] getSegmentArray() {
        synchronized (monitor()) {
            check_orphaned();
            // Collects every segment into a new array, a snapshot. Elements added or removed later
            // do not change an array already returned.
            List targetList = new ArrayList();
            get_store().find_all_element_users(SEGMENT, targetList);
            SegmentType[] result = new SegmentType[targetList.size()];
            targetList.toArray(result);
            return result;
        }
    }

    /**
     * Gets ith "segment" element
     */
    public SegmentType getSegmentArray(int i) {
        synchronized (monitor()) {
            check_orphaned();
            SegmentType target = null;
            target = (SegmentType) get_store().find_element_user(SEGMENT, i);
            // The store returns null when position i holds no segment, for example i equal to 2
            // when there are 2 segments, and that becomes an IndexOutOfBoundsException.
            if (target == null) {
                throw new IndexOutOfBoundsException();
            }
            return target;
        }
    }

    /**
     * Returns number of "segment" element
     */
    public int sizeOfSegmentArray() {
        synchronized (monitor()) {
            check_orphaned();
            // Counts segment children in the store, and it is also the size used by the List view.
            return get_store().count_elements(SEGMENT);
        }
    }

    /**
     * Sets array of all "segment" element
     */
    public void setSegmentArray(SegmentType[] segmentArray) {
        synchronized (monitor()) {
            check_orphaned();
            // The base-class helper makes the segment children match the given array.
            arraySetterHelper(segmentArray, SEGMENT);
        }
    }

    /**
     * Sets ith "segment" element
     */
    public void setSegmentArray(int i, SegmentType segment) {
        synchronized (monitor()) {
            check_orphaned();
            SegmentType target = null;
            target = (SegmentType) get_store().find_element_user(SEGMENT, i);
            if (target == null) {
                throw new IndexOutOfBoundsException();
            }
            // Overwrites the content of the existing element at i. The element object itself stays
            // in place.
            target.set(segment);
        }
    }

    /**
     * Inserts and returns a new empty value (as xml) as the ith "segment" element
     */
    public SegmentType insertNewSegment(int i) {
        synchronized (monitor()) {
            check_orphaned();
            SegmentType target = null;
            // Creates an empty segment at position i and returns it for the caller to fill.
            target = (SegmentType) get_store().insert_element_user(SEGMENT, i);
            return target;
        }
    }

    /**
     * Appends and returns a new empty value (as xml) as the last "segment" element
     */
    public SegmentType addNewSegment() {
        synchronized (monitor()) {
            check_orphaned();
            SegmentType target = null;
            target = (SegmentType) get_store().add_element_user(SEGMENT);
            return target;
        }
    }

    /**
     * Removes the ith "segment" element
     */
    public void removeSegment(int i) {
        synchronized (monitor()) {
            check_orphaned();
            // Deletes the segment at position i from the store.
            get_store().remove_element(SEGMENT, i);
        }
    }

    /**
     * Gets the "name" attribute
     */
    public String getName() {
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store().find_attribute_user(NAME);
            // An absent attribute gives null rather than an empty string.
            if (target == null) {
                return null;
            }
            return target.getStringValue();
        }
    }

    /**
     * Gets (as xml) the "name" attribute
     */
    public XmlString xgetName() {
        synchronized (monitor()) {
            check_orphaned();
            XmlString target = null;
            // Returns null when the attribute is absent, so this also serves as a presence check.
            target = (XmlString) get_store().find_attribute_user(NAME);
            return target;
        }
    }

    /**
     * Sets the "name" attribute
     */
    public void setName(String name) {
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue) get_store().find_attribute_user(NAME);
            // Adds the attribute on first set, so setName works whether or not name already
            // exists.
            if (target == null) {
                target = (SimpleValue) get_store().add_attribute_user(NAME);
            }
            target.setStringValue(name);
        }
    }

    /**
     * Sets (as xml) the "name" attribute
     */
    public void xsetName(XmlString name) {
        synchronized (monitor()) {
            check_orphaned();
            XmlString target = null;
            target = (XmlString) get_store().find_attribute_user(NAME);
            if (target == null) {
                target = (XmlString) get_store().add_attribute_user(NAME);
            }
            // Copies the value of the given XmlString into the stored attribute.
            target.set(name);
        }
    }
}
