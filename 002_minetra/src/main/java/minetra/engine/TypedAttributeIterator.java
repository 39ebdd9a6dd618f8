package minetra.engine;

import org.w3c.dom.NamedNodeMap;

/**
 * Iterates the attributes of the context node whose node type is schemaType (the attribute axis
 * with a node type test).
 */
public class TypedAttributeIterator extends TypedItem {

    private transient NamedNodeMap attributes;

    /**
     * The position in the attribute map examined last. It starts at -1 so that the pre-increment
     * reads index 0 first.
     */
    private int lastIndex;

    public TypedAttributeIterator(short schemaType) throws XPathException {
        super(schemaType);
    }

    @Override
    public PathNode getFirstNode() throws XPathException {
        return getFirstBooleanNode();
    }

    @Override
    public PathNode getFirstBooleanNode() throws XPathException {
        currentIndex = 0;
        lastIndex = -1;
        attributes = contextNode.getAttributes();
        return getNextNode();
    }

    @Override
    public PathNode getNextNode() throws XPathException {
        cachedNode = null;
        // A context node without an attribute map yields no nodes.
        if (attributes == null)
            return null;
        while (++lastIndex < attributes.getLength()) {
            PathNode attribute = (PathNode) attributes.item(lastIndex);
            if (attribute.getNodeType() == schemaType) {
                // Counts matches only, so currentIndex is the 1-based position among matching
                // attributes, not the index in the map.
                currentIndex++;
                cachedNode = attribute;
                break;
            }
        }
        return cachedNode;
    }

    @Override
    public int getSize() throws XPathException {
        if (size != -1)
            return size;
        size = 0;
        // Counts on its own from a fresh map, without moving the iteration position.
        NamedNodeMap map = contextNode.getAttributes();
        for (int i = 0; map != null && i < map.getLength(); i++)
            if (((PathNode) map.item(i)).getNodeType() == schemaType)
                size++;
        return size;
    }

    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException {
        return new TypedAttributeIterator(schemaType);
    }
}
