/*
 * Returns the ancestor elements of the context node whose local name and namespace match qname,
 * outermost first. Names are compared as integer codes looked up in a node's location info, and
 * the codes are looked up again from the parent's info whenever the walk leaves a library child
 * that does not lock with its parent. getFirstBooleanNode gathers all matches into a list that
 * getNextNode then walks, while getSize repeats the walk and only counts.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLocationIf;

import java.util.Iterator;
import java.util.Vector;
import org.w3c.dom.Node;

/** A node iterator returning the ancestor elements with a given name, outermost first. */

public class NamedAncestorIterator extends NamedTest
{
    /**
     * Matches of the current walk, outermost at index 0; rebuilt on each getFirstBooleanNode call.
     */
    private transient Vector matches;
    private transient Iterator matchIterator;

    public NamedAncestorIterator(QualifiedName name) throws XPathException
    {
        super(name);
    }

    @Override
    public PathNode getFirstNode() throws XPathException
    {
        return getFirstBooleanNode();
    }

    @Override
    public PathNode getFirstBooleanNode() throws XPathException
    {
        matches = new Vector();
        PathNode cNode = null;

        // For points and ranges the end location itself is tested as well; for other nodes testing
        // starts at the parent, so the context node is never included.
        if (contextNode.getNodeType() == MinetraLocationIf.POINT)
            cNode = contextNode.getLocationEnd();
        else if (contextNode.getNodeType() == MinetraLocationIf.RANGE)
            cNode = contextNode.getLocationStart().getLocationEnd();
        else
            cNode = contextNode.getAxisParent(contextRoot);

        if (cNode != null) {
            // Sets localNameId and namespaceUriId, the codes compared in the loop below.
            resolveNameIds(cNode.getLocationInfo());
        }

        while (cNode != null) {
            // Inserting at the front reverses the upward walk, so the outermost match comes first.
            if (cNode.getNodeType() == Node.ELEMENT_NODE
                    && ((ElementNode) cNode).getLocalNameCode() == localNameId
                    && ((ElementNode) cNode).getUriCode() == namespaceUriId)
                matches.insertElementAt(cNode, 0);

            PathNode oldNode = cNode;
            cNode = cNode.getAxisParent(contextRoot);

            // Past such a child the parent's names use its own location info, so the codes are
            // looked up again there.
            if (cNode != null && oldNode instanceof MinetraLibraryChildIf &&
                    !((MinetraLibraryChildIf) oldNode).locksWithParent())
                resolveNameIds(cNode.getLocationInfo());
        }
        // currentIndex counts down from the number of matches. Example: three matches give the
        // outermost 3, the next 2 and the innermost 1, so the innermost has position 1.
        currentIndex = 0;

        matchIterator = matches.iterator();
        cachedNode = null;
        if (matchIterator.hasNext())
            cachedNode = (PathNode) matchIterator.next();
        if (cachedNode != null)
            currentIndex = matches.size();
        return cachedNode;
    }

    @Override
    public PathNode getNextNode() throws XPathException
    {
        if (matchIterator.hasNext()) {
            cachedNode = (PathNode) matchIterator.next();
            // Keeps the countdown started in getFirstBooleanNode.
            currentIndex--;
            return cachedNode;
        }
        cachedNode = null;
        return cachedNode;
    }

    @Override
    public int getSize() throws XPathException
    {
        // A size of -1 means not yet counted; later calls reuse the cached count.
        if (size != -1) return size;

        size = 0;
        PathNode cNode = null;

        // Local codes instead of the fields, so counting leaves the codes used by an open
        // iteration untouched.
        int npfCode = 0, nnsCode = 0;

        if (contextNode.getNodeType() == MinetraLocationIf.POINT)
            cNode = contextNode.getLocationEnd();
        else if (contextNode.getNodeType() == MinetraLocationIf.RANGE)
            cNode = contextNode.getLocationStart().getLocationEnd();
        else
            cNode = contextNode.getAxisParent(contextRoot);

        if (cNode != null) {
            // The same lookup as resolveNameIds, done here with the qname parts directly.
            npfCode = cNode.getLocationInfo().get(qname.getLocalPart());
            nnsCode = cNode.getLocationInfo().get(qname.getNamespaceUri());
        }

        while (cNode != null) {
            if (cNode.getNodeType() == Node.ELEMENT_NODE
                    && ((ElementNode) cNode).getLocalNameCode() == npfCode
                    && ((ElementNode) cNode).getUriCode() == nnsCode) size++;

            PathNode oldNode = cNode;
            cNode = cNode.getAxisParent(contextRoot);

            if (cNode != null && oldNode instanceof MinetraLibraryChildIf &&
                    !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
                npfCode = cNode.getLocationInfo().get(qname.getLocalPart());
                nnsCode = cNode.getLocationInfo().get(qname.getNamespaceUri());
            }
        }
        return size;
    }

    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException
    {
        // A new iterator for the same name, with no matches or position carried over.
        return new NamedAncestorIterator(qname);
    }
}
