package minetra.engine;

import org.w3c.dom.Node;

/** Implements the child axis with a node 
 * type test being part of this axis/NodeTest combination.
 */
public class TypedChildIterator extends TypedItem
{
    /**
     * Creates a TypedChildIterator that returns the children of
     * the context node with the given node type.
     * @param aschemaType Value of {@link PathNode#getNodeType} that we select on
     */
    public TypedChildIterator(short aschemaType) throws XPathException
    {
        // The node type is stored by the superclass; a TEXT_NODE selection also accepts CDATA
        // sections.
        super(aschemaType);
    }
    
    // ---- methods derived from XPathNodeIterator -----------------------

    @Override
    public PathNode getFirstNode() throws XPathException
    {
        return getFirstBooleanNode();
    }

    @Override
    public PathNode getFirstBooleanNode() throws XPathException
    {
        // currentIndex counts matches returned so far, so it is the 1-based position of the node
        // returned.
        currentIndex = 0;

        // The search starts at the first child, so the context node itself is never returned.
        cachedNode = (PathNode) contextNode.getFirstChild();
        // If no child matches, null is returned and currentIndex stays 0.
        while (cachedNode != null) {
            short cType = cachedNode.getNodeType();
            // TEXT_NODE selects CDATA sections too, so both count as text.
            if (schemaType == Node.TEXT_NODE) {
                if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
                    currentIndex++;
                    break;
                }
            } else if (cType == schemaType) {
                currentIndex++;
                break;
            }
            // Children that don't match are skipped without changing currentIndex.
            cachedNode = (PathNode) cachedNode.getNextSibling();
        }

        return cachedNode;
    }

    @Override
    public PathNode getNextNode() throws XPathException
    {
        // Must follow getFirstBooleanNode; calling it again after null was returned fails on the
        // null cachedNode.
        cachedNode = (PathNode) cachedNode.getNextSibling();
        // Resumes after the last returned child. With children text, element and CDATA and a
        // TEXT_NODE test, the text child gets position 1 and the CDATA section position 2.
        while (cachedNode != null) {
            short cType = cachedNode.getNodeType();
            if (schemaType == Node.TEXT_NODE) {
                if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
                    currentIndex++;
                    break;
                }
            } else if (cType == schemaType) {
                currentIndex++;
                break;
            }
            cachedNode = (PathNode) cachedNode.getNextSibling();
        }

        return cachedNode;

    }

    /** 
     * The number of nodes in the context node set.
     * Does <em>not</em> correspond to the rightmost element
     * in position() on the context !!
     * @return Number of nodes in the context.
     */
    @Override
    public int getSize() throws XPathException
    {
        // A size of -1 means not yet counted; later calls return the cached count even if the
        // children change.
        if (size != -1) {
            return size;
        }

        // Counts every matching child without moving the iteration position.
        size = 0;

        // Uses its own cursor, so cachedNode and currentIndex are untouched.
        PathNode cNode = (PathNode) contextNode.getFirstChild();

        while (cNode != null) {
            short cType = cNode.getNodeType();
            if (schemaType == Node.TEXT_NODE) {
                if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
                    size++;
                }
            } else if (cType == schemaType) {
                size++;
            }

            cNode = (PathNode) cNode.getNextSibling();
        }

        return size;
    }

    
    /**
     * Makes a copy of this node set.
     */
    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException
    {
        // The copy keeps only the node type; context and position are not carried over.
        return new TypedChildIterator(schemaType);
    }
}
