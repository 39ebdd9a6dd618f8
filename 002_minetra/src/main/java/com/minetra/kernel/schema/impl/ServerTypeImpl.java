/*
 * Gives typed read and write access to one server XML element held in an XMLBeans store: at most
 * one "log" child is read or set through index 0, "replicator" and "database" children repeat, and
 * "version", "pagesize", "license" and "passwd" are attributes. Every public accessor locks
 * monitor() and calls check_orphaned() before touching get_store(), and it finds its nodes through
 * the QName constants. The two List views hold no data of their own and route each call back
 * through the indexed array methods. Single-value setters create the element or attribute on first
 * write, and getters report an absent one as null or 0.
 */
package com.minetra.kernel.schema.impl;

import com.minetra.kernel.schema.DatabaseType;
import com.minetra.kernel.schema.LogType;
import com.minetra.kernel.schema.ReplicatorType;
import com.minetra.kernel.schema.ServerType;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.XmlToken;
import org.apache.xmlbeans.XmlUnsignedShort;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

/**
 * XMLBeans implementation of the server complex type.
 * Java type: com.minetra.kernel.schema.ServerType
 */
public class ServerTypeImpl extends XmlComplexContentImpl implements ServerType
{
    /**
     * Hands the schema type describing this element to the base class; the accessors below assume
     * that type declares the element and attribute names held in the QName constants.
     */
    public ServerTypeImpl(SchemaType sType)
    {
        super(sType);
    }

    /**
     * Each name has an empty namespace URI, so lookups match only unqualified child elements and
     * attributes with exactly these local names.
     */
    private static final QName LOG = new QName("", "log");
    private static final QName REPLICATOR = new QName("", "replicator");
    private static final QName DATABASE = new QName("", "database");
    private static final QName VERSION = new QName("", "version");
    private static final QName PAGESIZE = new QName("", "pagesize");
    private static final QName LICENSE = new QName("", "license");
    private static final QName PASSWD = new QName("", "passwd");

    public LogType getLog()
    {
        synchronized (monitor())
        {
            // The check runs before any store access, as in every accessor here, so no read or
            // write reaches the store first.
            check_orphaned();
            LogType target = null;
            // Index 0 means only the first "log" child is ever read; when there is none the store
            // returns null, which is passed on to the caller.
            target = (LogType)get_store().find_element_user(LOG, 0);
            if (target == null)
            {
                return null;
            }
            return target;
        }
    }

    public void setLog(LogType log)
    {
        synchronized (monitor())
        {
            check_orphaned();
            LogType target = null;
            // Reuses the first existing "log" element if present and appends one only when absent,
            // so repeated calls keep a single element rather than adding more.
            target = (LogType)get_store().find_element_user(LOG, 0);
            if (target == null)
            {
                target = (LogType)get_store().add_element_user(LOG);
            }
            // The argument's value is assigned onto the element held in the store; the stored
            // element is what stays in the document.
            target.set(log);
        }
    }

    public LogType addNewLog()
    {
        synchronized (monitor())
        {
            check_orphaned();
            LogType target = null;
            // Appends unconditionally without checking for an existing "log"; after setLog or a
            // second call there can be two, and getLog and setLog still see only the first.
            target = (LogType)get_store().add_element_user(LOG);
            return target;
        }
    }

    /**
     * Gets a List view of the "replicator" elements
     * @return
     *     a List of ReplicatorType
     */
    public List<ReplicatorType> getReplicatorList()
    {
        // Defined inside the method so it can reach the enclosing instance; its only state is that
        // reference, so each call reads the store's current contents. Example: with three
        // replicators, add(1, r) inserts an empty element at index 1, fills it from r, pushes the
        // old index 1 to index 2, and size() then returns 4.
        final class ReplicatorList
            extends AbstractList<ReplicatorType>
        {
            @Override
            public ReplicatorType get(int i)
            {
                return ServerTypeImpl.this.getReplicatorArray(i);
            }

            @Override
            public ReplicatorType set(int i, ReplicatorType replicator)
            {
                // The element is fetched before the overwrite so the List contract of returning
                // the previous entry is met; an out-of-range index throws here before anything
                // changes.
                ReplicatorType old = ServerTypeImpl.this.getReplicatorArray(i);
                ServerTypeImpl.this.setReplicatorArray(i, replicator);
                return old;
            }

            @Override
            public void add(int i, ReplicatorType replicator)
            {
                // insertNewReplicator creates an empty element at position i and set() fills it
                // from the argument in a second step; the two steps take the lock separately.
                ServerTypeImpl.this.insertNewReplicator(i).set(replicator);
            }

            @Override
            public ReplicatorType remove(int i)
            {
                // Fetched before removal because afterwards index i names the following element; a
                // bad index fails here and leaves the store untouched.
                ReplicatorType old = ServerTypeImpl.this.getReplicatorArray(i);
                ServerTypeImpl.this.removeReplicator(i);
                return old;
            }

            @Override
            public int size()
            {
                return ServerTypeImpl.this.sizeOfReplicatorArray();
            }
            
        }
        
        // The lock covers only creation of the view; later list calls lock one at a time, so a get
        // followed by a set on the list is not one atomic step.
        synchronized (monitor())
        {
            check_orphaned();
            return new ReplicatorList();
        }
    }

    /**
     * Gets array of all "replicator" elements
     */
    public ReplicatorType[] getReplicatorArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // The store fills a raw list in document order, which is then copied into a typed
            // array. The result is a snapshot: it is empty, not null, when there are no
            // replicators, and later inserts or removals do not change it.
            ArrayList targetList = new ArrayList();
            get_store().find_all_element_users(REPLICATOR, targetList);
            ReplicatorType[] result = new ReplicatorType[targetList.size()];
            targetList.toArray(result);
            return result;
        }
    }

    /**
     * Gets ith "replicator" element
     */
    public ReplicatorType getReplicatorArray(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            ReplicatorType target = null;
            // The store returns null for an index past the end, and that becomes
            // IndexOutOfBoundsException; with two replicators, i = 2 throws.
            target = (ReplicatorType)get_store().find_element_user(REPLICATOR, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            return target;
        }
    }

    /**
     * Returns number of "replicator" elements
     */
    public int sizeOfReplicatorArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // The count comes from the store on each call and is not cached, so it follows every
            // insert and remove at once.
            return get_store().count_elements(REPLICATOR);
        }
    }

    /**
     * Sets array of all "replicator" elements
     */
    public void setReplicatorArray(ReplicatorType[] replicatorArray)
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Replacement of the whole replicator sequence with the array contents is delegated to
            // the base class helper arraySetterHelper, under the same lock.
            arraySetterHelper(replicatorArray, REPLICATOR);
        }
    }

    /**
     * Sets ith "replicator" element
     */
    public void setReplicatorArray(int i, ReplicatorType replicator)
    {
        synchronized (monitor())
        {
            check_orphaned();
            ReplicatorType target = null;
            // Unlike setLog, this indexed setter never appends: it only overwrites an existing
            // element, and any index not already present throws.
            target = (ReplicatorType)get_store().find_element_user(REPLICATOR, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            target.set(replicator);
        }
    }

    /**
     * Inserts and returns a new empty value (as xml) as the ith "replicator" element
     */
    public ReplicatorType insertNewReplicator(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            ReplicatorType target = null;
            // The new element takes position i and the one formerly there moves to i + 1; the
            // caller gets back the empty element to fill.
            target = (ReplicatorType)get_store().insert_element_user(REPLICATOR, i);
            return target;
        }
    }

    /**
     * Appends and returns a new empty value (as xml) as the last "replicator" element
     */
    public ReplicatorType addNewReplicator()
    {
        synchronized (monitor())
        {
            check_orphaned();
            ReplicatorType target = null;
            // Appends after the last replicator, so the new element's index equals the count taken
            // just before the call.
            target = (ReplicatorType)get_store().add_element_user(REPLICATOR);
            return target;
        }
    }

    /**
     * Removes the ith "replicator" element
     */
    public void removeReplicator(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            // After removal, every later replicator shifts down by one index, so code that removes
            // in a loop by ascending index skips elements.
            get_store().remove_element(REPLICATOR, i);
        }
    }

    /**
     * Gets a List view of the "database" elements
     * @return
     *     a List of DatabaseType
     */
    public List<DatabaseType> getDatabaseList()
    {
        // Same live-view design as the replicator list, driven by the database accessors, so index
        // shifts and the two-step add behave the same way.
        final class DatabaseList
            extends AbstractList<DatabaseType>
        {
            @Override
            public DatabaseType get(int i)
            {
                return ServerTypeImpl.this.getDatabaseArray(i);
            }

            @Override
            public DatabaseType set(int i, DatabaseType database)
            {
                DatabaseType old = ServerTypeImpl.this.getDatabaseArray(i);
                ServerTypeImpl.this.setDatabaseArray(i, database);
                return old;
            }

            @Override
            public void add(int i, DatabaseType database)
            {
                ServerTypeImpl.this.insertNewDatabase(i).set(database);
            }

            @Override
            public DatabaseType remove(int i)
            {
                // Read first so the removed element can be returned; once removeDatabase runs,
                // index i refers to what was the next element.
                DatabaseType old = ServerTypeImpl.this.getDatabaseArray(i);
                ServerTypeImpl.this.removeDatabase(i);
                return old;
            }

            @Override
            public int size()
            {
                return ServerTypeImpl.this.sizeOfDatabaseArray();
            }
            
        }
        
        synchronized (monitor())
        {
            check_orphaned();
            return new DatabaseList();
        }
    }

    /**
     * Gets array of all "database" elements
     */
    public DatabaseType[] getDatabaseArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            ArrayList targetList = new ArrayList();
            // Snapshot of all "database" children in document order; it is a zero-length array
            // when there are none.
            get_store().find_all_element_users(DATABASE, targetList);
            DatabaseType[] result = new DatabaseType[targetList.size()];
            targetList.toArray(result);
            return result;
        }
    }

    /**
     * Gets ith "database" element
     */
    public DatabaseType getDatabaseArray(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            DatabaseType target = null;
            // A null result from the store for a missing position is turned into
            // IndexOutOfBoundsException, so callers never receive null from an indexed read.
            target = (DatabaseType)get_store().find_element_user(DATABASE, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            return target;
        }
    }

    /**
     * Returns number of "database" elements
     */
    public int sizeOfDatabaseArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return get_store().count_elements(DATABASE);
        }
    }

    /**
     * Sets array of all "database" elements
     */
    public void setDatabaseArray(DatabaseType[] databaseArray)
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Replaces the whole database sequence through the base class helper, the same path
            // setReplicatorArray uses.
            arraySetterHelper(databaseArray, DATABASE);
        }
    }

    /**
     * Sets ith "database" element
     */
    public void setDatabaseArray(int i, DatabaseType database)
    {
        synchronized (monitor())
        {
            check_orphaned();
            DatabaseType target = null;
            // Only positions that already exist can be overwritten; to grow the sequence use
            // insertNewDatabase or addNewDatabase.
            target = (DatabaseType)get_store().find_element_user(DATABASE, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            target.set(database);
        }
    }

    /**
     * Inserts and returns a new empty value (as xml) as the ith "database" element
     */
    public DatabaseType insertNewDatabase(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            DatabaseType target = null;
            // Inserting at index i pushes the existing element at i and all later ones up by one
            // position.
            target = (DatabaseType)get_store().insert_element_user(DATABASE, i);
            return target;
        }
    }

    /**
     * Appends and returns a new empty value (as xml) as the last "database" element
     */
    public DatabaseType addNewDatabase()
    {
        synchronized (monitor())
        {
            check_orphaned();
            DatabaseType target = null;
            target = (DatabaseType)get_store().add_element_user(DATABASE);
            return target;
        }
    }

    /**
     * Removes the ith "database" element
     */
    public void removeDatabase(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Later databases move down one index after this call.
            get_store().remove_element(DATABASE, i);
        }
    }

    /**
     * Gets the "version" attribute
     */
    public String getVersion()
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            // A missing attribute yields null, so callers can tell an absent version from one that
            // is present.
            target = (SimpleValue)get_store().find_attribute_user(VERSION);
            if (target == null)
            {
                return null;
            }
            return target.getStringValue();
        }
    }

    /**
     * Gets (as xml) the "version" attribute
     */
    public XmlToken xgetVersion()
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlToken target = null;
            // Returns the typed token node, or null when the attribute is absent; unlike the
            // setters, it never creates the attribute.
            target = (XmlToken)get_store().find_attribute_user(VERSION);
            return target;
        }
    }

    /**
     * Sets the "version" attribute
     */
    public void setVersion(String version)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_attribute_user(VERSION);
            if (target == null)
            {
                // The attribute is created only on first write, and later writes reuse the same
                // node.
                target = (SimpleValue)get_store().add_attribute_user(VERSION);
            }
            target.setStringValue(version);
        }
    }

    /**
     * Sets (as xml) the "version" attribute
     */
    public void xsetVersion(XmlToken version)
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlToken target = null;
            target = (XmlToken)get_store().find_attribute_user(VERSION);
            if (target == null)
            {
                target = (XmlToken)get_store().add_attribute_user(VERSION);
            }
            target.set(version);
        }
    }

    /**
     * Gets the "pagesize" attribute
     */
    public int getPagesize()
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_attribute_user(PAGESIZE);
            // An absent attribute reads as 0, which is the same as an explicit pagesize of 0;
            // check xgetPagesize for null to tell the two apart.
            if (target == null)
            {
                return 0;
            }
            return target.getIntValue();
        }
    }

    /**
     * Gets (as xml) the "pagesize" attribute
     */
    public XmlUnsignedShort xgetPagesize()
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlUnsignedShort target = null;
            // The attribute is typed as an XML unsigned short, and this returns it as that typed
            // node or null when absent.
            target = (XmlUnsignedShort)get_store().find_attribute_user(PAGESIZE);
            return target;
        }
    }

    /**
     * Sets the "pagesize" attribute
     */
    public void setPagesize(int pagesize)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_attribute_user(PAGESIZE);
            if (target == null)
            {
                // Created on first write like the other attributes; the int is then stored through
                // setIntValue.
                target = (SimpleValue)get_store().add_attribute_user(PAGESIZE);
            }
            target.setIntValue(pagesize);
        }
    }

    /**
     * Sets (as xml) the "pagesize" attribute
     */
    public void xsetPagesize(XmlUnsignedShort pagesize)
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlUnsignedShort target = null;
            target = (XmlUnsignedShort)get_store().find_attribute_user(PAGESIZE);
            if (target == null)
            {
                // The typed variant assigns the XmlUnsignedShort value with set() instead of going
                // through an int.
                target = (XmlUnsignedShort)get_store().add_attribute_user(PAGESIZE);
            }
            target.set(pagesize);
        }
    }

    /**
     * Gets the "license" attribute
     */
    public String getLicense()
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            // License follows the same pattern as version: null when absent, otherwise the
            // attribute's string value.
            target = (SimpleValue)get_store().find_attribute_user(LICENSE);
            if (target == null)
            {
                return null;
            }
            return target.getStringValue();
        }
    }

    /**
     * Gets (as xml) the "license" attribute
     */
    public XmlToken xgetLicense()
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlToken target = null;
            // The typed license node, or null when the attribute has not been set.
            target = (XmlToken)get_store().find_attribute_user(LICENSE);
            return target;
        }
    }

    /**
     * Sets the "license" attribute
     */
    public void setLicense(String license)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_attribute_user(LICENSE);
            if (target == null)
            {
                // Adds the license attribute if missing and then writes the string value.
                target = (SimpleValue)get_store().add_attribute_user(LICENSE);
            }
            target.setStringValue(license);
        }
    }

    /**
     * Sets (as xml) the "license" attribute
     */
    public void xsetLicense(XmlToken license)
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlToken target = null;
            target = (XmlToken)get_store().find_attribute_user(LICENSE);
            if (target == null)
            {
                // The typed setter also creates the attribute when missing before assigning the
                // token.
                target = (XmlToken)get_store().add_attribute_user(LICENSE);
            }
            target.set(license);
        }
    }

    /**
     * Gets the "passwd" attribute
     */
    public String getPasswd()
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            // Returns the passwd attribute text exactly as stored, or null when the attribute is
            // absent.
            target = (SimpleValue)get_store().find_attribute_user(PASSWD);
            if (target == null)
            {
                return null;
            }
            return target.getStringValue();
        }
    }

    /**
     * Gets (as xml) the "passwd" attribute
     */
    public XmlToken xgetPasswd()
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlToken target = null;
            // The typed passwd node, or null when absent; no attribute is created here.
            target = (XmlToken)get_store().find_attribute_user(PASSWD);
            return target;
        }
    }

    /**
     * Sets the "passwd" attribute
     */
    public void setPasswd(String passwd)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_attribute_user(PASSWD);
            if (target == null)
            {
                // Creates the passwd attribute on first write, then stores the string value as
                // given.
                target = (SimpleValue)get_store().add_attribute_user(PASSWD);
            }
            target.setStringValue(passwd);
        }
    }

    /**
     * Sets (as xml) the "passwd" attribute
     */
    public void xsetPasswd(XmlToken passwd)
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlToken target = null;
            target = (XmlToken)get_store().find_attribute_user(PASSWD);
            if (target == null)
            {
                // Same create-then-assign order as the other typed attribute setters.
                target = (XmlToken)get_store().add_attribute_user(PASSWD);
            }
            target.set(passwd);
        }
    }
}
