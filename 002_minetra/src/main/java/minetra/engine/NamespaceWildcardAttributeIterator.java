/*
 * Walks the attribute map of the context node and yields only attributes whose namespace code
 * equals namespaceUriId, in map order. getFirstBooleanNode resets the cursor and captures the map,
 * and getNextNode resumes scanning after lastIndex, so one of the first-node methods must run
 * before getNextNode. currentIndex counts the matches returned so far, and cachedNode holds the
 * latest match or null. getSize counts matches in its own pass and keeps the count in size.
 */
package minetra.engine;

import org.w3c.dom.NamedNodeMap;

/**
 * Iterates over the attributes of the context node that match this name test.
 */
public class NamespaceWildcardAttributeIterator extends NamedTest
{
    /**
     * Attribute map captured by getFirstBooleanNode and reused by getNextNode for later scans.
     */
    private transient NamedNodeMap attributes;
    /**
     * Map position of the last attribute examined; the next scan starts one past it.
     */
    private int lastIndex;

    /**
     * Creates an iterator over the attributes of the context node in document order.
     * @param qname The name test for the attributes.
     * @exception XPathException
     */
    public NamespaceWildcardAttributeIterator(final QualifiedName qname)
            throws XPathException
    {
        super(qname);
    }

    @Override
    public PathNode getFirstNode()
            throws XPathException
    {
        return getFirstBooleanNode();
    }

    @Override
    public PathNode getFirstBooleanNode()
            throws XPathException
    {
        resolveNameIds(contextNode.getLocationInfo());
        currentIndex = 0;
        lastIndex = 0;
        attributes = contextNode.getAttributes();
        if (attributes == null)
        {
            cachedNode = null;
            return cachedNode;
        }
        // Example: with attributes a (other namespace), b and c (both matching), this returns b
        // with lastIndex 1 and currentIndex 1; getNextNode then starts at index 2 and returns c.
        for (int i = 0; i < attributes.getLength(); i++)
        {
            lastIndex = i;
            cachedNode = (PathNode) attributes.item(i);
            if (((AttributeNode) cachedNode).getUriCode() == namespaceUriId)
            {
                currentIndex++;
                return cachedNode;
            }
        }
        cachedNode = null;
        return cachedNode;
    }

    @Override
    public PathNode getNextNode()
            throws XPathException
    {
        for (int i = lastIndex + 1; i < attributes.getLength(); i++)
        {
            lastIndex = i;
            cachedNode = (PathNode) attributes.item(i);
            if (((AttributeNode) cachedNode).getUriCode() == namespaceUriId)
            {
                currentIndex++;
                return cachedNode;
            }
        }
        cachedNode = null;
        return cachedNode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSize()
            throws XPathException
    {
        resolveNameIds(contextNode.getLocationInfo());
        // A size other than -1 is a count from an earlier call and is returned without rescanning.
        if (size != -1)
        {
            return size;
        }
        size = 0;
        final NamedNodeMap attrs;
        attrs = contextNode.getAttributes();
        if (attrs == null)
        {
            size = 0;
            return size;
        }
        for (int i = 0; i < attrs.getLength(); i++)
        {
            final PathNode cNode = (PathNode) attrs.item(i);
            if (((AttributeNode) cNode).getUriCode() == namespaceUriId)
            {
                size++;
            }
        }
        return size;
    }

    @Override
    public XPathNodeIterator copyNodeSet()
            throws XPathException
    {
        // The copy starts with the same name test and no position; it does not carry over this
        // iterator's cursor.
        return new NamespaceWildcardAttributeIterator(qname);
    }

}
