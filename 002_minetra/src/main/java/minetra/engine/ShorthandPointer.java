/*
 * Expression whose value is the node set of elements carrying a fixed id, collected below the
 * current root node.
 */
package minetra.engine;

import java.util.LinkedList;

/**
 * Looks up the elements with the given id below the context root.
 */
public class ShorthandPointer extends ContextualExpression
{
    private String id;

    public ShorthandPointer(String name) throws XPathException
    {
        id = name;
    }

    private final String getId()
    {
        return id;
    }

    private LinkedList lookupIds() throws XPathException
    {
        LinkedList results = new LinkedList();
        // The search runs again on each evaluation, so it follows the root node of the current
        // context.
        IdNodeSet.collectIdElements(rootNode, getId(), results);
        return results;
    }

    @Override
    public AbstractValue evaluateInternal() throws XPathException
    {
        return new NodeSetValue(new ListNodeIterCopy(lookupIds()));
    }
}
