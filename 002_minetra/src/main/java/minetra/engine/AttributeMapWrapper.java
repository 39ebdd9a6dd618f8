package minetra.engine;

import com.minetra.error.MinetraException;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A NamedNodeMap over a copy of the attribute list of an element.
 */
public class AttributeMapWrapper implements NamedNodeMap
{
    /**
     * The element is kept but never written to: setNamedItemNS changes only the copied list, not
     * the element.
     */
    private Element element;
    private ArrayList<Attr> attributes;

    /**
     * Copies the attribute references once, so attributes added to or removed from the element
     * later are not seen here.
     */
    public AttributeMapWrapper( Element elem ) {
        element = elem;
        attributes = new ArrayList<Attr>();
        NamedNodeMap nodeAttributes = element.getAttributes();
        int length = nodeAttributes.getLength();
        for ( int i=0; i<length; i++ ) {
            attributes.add( (Attr) nodeAttributes.item(i) );
        }
    }

    /** 
     * @param index An integer indicating which item to retrieve.
     * @return The item at the stipulated offset. 
     */
    public Node item( int index ) {
        // Out-of-range indexes, negative ones included, return null rather than throwing.
        if ( index >= 0 && index < attributes.size() ) {
            return attributes.get(index);
        } else {
            return null;
        }
    }

    public int getLength() {
        return attributes.size();
    }

    /** 
     * @return The item that has the stipulated name. 
     */
    public Node getNamedItemNS(String namespaceURI, String localName) {
        Iterator<Attr> attrList = attributes.iterator();
        while ( attrList.hasNext() ) {
            Attr attr = attrList.next();
            // A null namespace matches only attributes that have no namespace; an empty string is
            // not treated as null.
            if ( namesEqual(namespaceURI, attr.getNamespaceURI()) ) {
                if ( namesEqual(localName, attr.getLocalName()) ) {
                    return attr;
                }
            }
        }
        return null;
    }

    /**
     * @return the index of an equal attribute in this map, or -1 if there is none.
     */
    public int indexOfAttr( Attr attr ) {
        if ( attr != null ) {
            for ( int i=0; i<attributes.size(); i++ ) {
                // Uses equals, so whether a different Attr with the same name counts as present
                // depends on the Attr implementation.
                if ( attributes.get(i).equals(attr) ) {
                    return i;
                }
            }
        }
        return -1;
    }

    private boolean namesEqual( String first, String second ) {
        if ( first == null ) {
            return second == null;
        } else {
            return first.equals(second);
        }
    }

    /** 
     * @param arg The node to add, which must be an attribute.
     * @return Always null, the DOM1 "previous" node.
     * @exception MinetraException
     *   If the attribute is already present.
     */
    public Node setNamedItemNS(Node arg) {
        // A non-Attr argument fails here with ClassCastException, before the duplicate check.
        Attr attr = (Attr) arg;
        if ( indexOfAttr(attr) != -1 ) {
            throw new MinetraException( MinetraException.INTERNAL_ERROR, "Attribute " + arg + " already exists");
        }
        attributes.add( attr );
        return null;
    }

    /** 
     * @param name Not used, see API docs
     * @return Nothing
     * @exception MinetraException
     *   Indicating that this method should never be called
     */
    @Override
    public Node getNamedItem(String name) {
        // Only the namespace-aware lookup and add are supported; the plain-name and remove methods
        // always throw.
        throw new MinetraException( MinetraException.INTERNAL_ERROR, "AttributesWrapper should not be used in this way");
    }

    /** 
     * @param arg Not used, see API docs
     * @return Nothing
     * @exception MinetraException
     *   Indicating that this method should never be called
     */
    @Override
    public Node setNamedItem(Node arg) {
        throw new MinetraException( MinetraException.INTERNAL_ERROR, "AttributesWrapper should not be used in this way");
    }

    /** 
     * @param name Not used, as this method is not supported
     * @return Nothing
     * @exception MinetraException
     *   Indicating that this method should never be called
     */
    @Override
    public Node removeNamedItem(String name) {
        throw new MinetraException( MinetraException.INTERNAL_ERROR, "AttributesWrapper should not be used in this way");
    }

    /** 
     * @param namespaceURI Not used, as this method is not supported
     * @param localName Not used, as this method is not supported
     * @return Nothing
     * @exception MinetraException
     *   Indicating that this method should never be called
     */
    @Override
    public Node removeNamedItemNS(String namespaceURI, String localName) {
        throw new MinetraException( MinetraException.INTERNAL_ERROR, "AttributesWrapper should not be used in this way");
    }
}
