/*
 * Wraps a whole document whose root is an unprefixed server element. It gives typed read, replace
 * and create access to that element through the XmlBeans store, under the shared monitor() lock
 * and after an orphan check.
 */
package com.minetra.kernel.schema.impl;

import com.minetra.kernel.schema.ServerDocument;
import com.minetra.kernel.schema.ServerType;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

public class ServerDocumentImpl extends XmlComplexContentImpl implements ServerDocument
{
    
    public ServerDocumentImpl(SchemaType sType)
    {
        super(sType);
    }
    
    private static final QName SERVER_QNAME = new QName("", "server");
    
    
    /**
     * Gets the "server" element
     */
    public ServerType getServer()
    {
        synchronized (monitor())
        {
            check_orphaned();
            ServerType target = null;
            // Only the first server element is looked at; when none is present, the getter returns
            // null.
            target = (ServerType)get_store().find_element_user(SERVER_QNAME, 0);
            if (target == null)
            {
                return null;
            }
            return target;
        }
    }
    
    /**
     * Sets the "server" element
     */
    public void setServer(ServerType server)
    {
        synchronized (monitor())
        {
            check_orphaned();
            ServerType target = null;
            target = (ServerType)get_store().find_element_user(SERVER_QNAME, 0);
            // The element is created only when none exists, then the given server is written into
            // it, so repeated setServer calls keep one server element.
            if (target == null)
            {
                target = (ServerType)get_store().add_element_user(SERVER_QNAME);
            }
            target.set(server);
        }
    }
    
    /**
     * Appends and returns a new empty "server" element
     */
    public ServerType addNewServer()
    {
        synchronized (monitor())
        {
            check_orphaned();
            ServerType target = null;
            // This appends a new element without looking for an existing server element, unlike
            // setServer.
            target = (ServerType)get_store().add_element_user(SERVER_QNAME);
            return target;
        }
    }
}
