/*
 * Node iterator over the attributes of the context node, walking its DOM attribute map by index
 * and returning items only when the iterator's schema type is the one commented below; any other
 * type yields nothing. The first call fetches the map and resets the counters, and later calls
 * resume from the saved map index.
 */
package minetra.engine;

import org.w3c.dom.NamedNodeMap;

/**
 * Iterator that returns all the attributes of this node.
 */
public class AttributeIterator extends TypedItem
{
    /**
     * Fetched by getFirstBooleanNode and read by getNextNode, so a first call must come before any
     * next call.
     */
    private transient NamedNodeMap attributes;
    private int lastIndex;

    public AttributeIterator(short schemaType) throws XPathException
    {
        super(schemaType);
    }

    @Override
    public PathNode getFirstNode() throws XPathException
    {
        return getFirstBooleanNode();
    }

    @Override
    public PathNode getFirstBooleanNode() throws XPathException
    {
        // Example: with three attributes, the first call returns item 0, the next calls return
        // items 1 and 2, and then null.
        currentIndex = 0;
        lastIndex = 0;
        attributes = contextNode.getAttributes();
        if (attributes == null)
        {
            cachedNode = null;
            return cachedNode;
        }
        for (int i = 0; i < attributes.getLength(); i++)
        {
            lastIndex = i;
            cachedNode = (PathNode) attributes.item(i);
            // 2: attribute node
            if (schemaType == 2)
            {
                currentIndex++;
                return cachedNode;
            }
        }
        cachedNode = null;
        return cachedNode;
    }

    @Override
    public PathNode getNextNode() throws XPathException
    {
        for (int i = lastIndex + 1; i < attributes.getLength(); i++)
        {
            lastIndex = i;
            cachedNode = (PathNode) attributes.item(i);
            // 2: attribute node
            if (schemaType == 2)
            {
                currentIndex++;
                return cachedNode;
            }
        }
        cachedNode = null;
        return cachedNode;
    }

    @Override
    public int getSize() throws XPathException
    {
        // The size is counted from the map length without moving the iteration; -1 means it has
        // not been counted yet.
        if (size != -1)
            return size;
        size = 0;
        NamedNodeMap attributeMap = contextNode.getAttributes();
        if (attributeMap == null)
        {
            size = 0;
        }
        else
        {
            if (schemaType == 2)
                size = attributeMap.getLength();
            else
                size = 0;
        }
        return size;
    }

    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException
    {
        // The copy keeps only the schema type, not the context or the position.
        return new AttributeIterator(schemaType);
    }
}
