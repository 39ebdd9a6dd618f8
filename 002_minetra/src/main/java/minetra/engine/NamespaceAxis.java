package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * This class implements evaluation of namespace axes.
 *
 */
public class NamespaceAxis extends NamedTest {

    /**
     * Vector with NamespaceNode objects in scope of a context node.
     */
    private transient Vector nodeList;

    /**
     * Enumeration of object in NodeList
     */
    private transient Iterator nodeIterator;

    public NamespaceAxis(QualifiedName name) throws XPathException {
        super(name);
    }


    /**
     * Checks that Vector contains a NamespaceNode with the same name (prefix) as NamespaceNode in arguments.
     */
    private boolean containsName(NamespaceNode namespace,
                                 Vector collection) throws XPathException {
        // Two namespaces match when their names are equal, or when both names are null.
        NamespaceNode node;
        Iterator i;
        for (i = collection.iterator(); i.hasNext();) {
            node = (NamespaceNode) i.next();

            if (node.getNodeName() != null) {
                if (node.getNodeName().equals(namespace.getNodeName()))
                    return true;
            } else {
                if (namespace.getNodeName() == null)
                    return true;
            }
        }

        return false;
    }

    /**
     * Collects all namespaces that are in scope of a context node and returns them in Vector.
     */
    private Vector collectNamespaces() throws XPathException {
        Iterator i;
        PathNode node;
        Vector collectList = new Vector();
        Vector unsortedList = new Vector();

        // Node types 301 and 302 are resolved to a location end node before walking; their meaning
        // is not shown here.
        if (contextNode.getNodeType() == MinetraLocationIf.POINT) {
            node = contextNode.getLocationEnd();
        } else if (contextNode.getNodeType() == MinetraLocationIf.RANGE) {
            node = contextNode.getLocationStart().getLocationEnd();
        } else {
            node = contextNode;
        }

        // traverse tree from context node to root and collect NamespaceNode-s
        while (node.getNodeType() != Node.DOCUMENT_NODE) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                //getting enumaration of declared namespaces for element node
                i = ((ElementNode) node).getNamespaceNodes();

                //preinserting namespaces in reverse order to preserve top-down order
                while (i.hasNext()) {
                    NamespaceNode ns = (NamespaceNode) i.next();
                    // Skip prefixes already bound by a nearer element.
                    if (!containsName(ns, unsortedList)) {
                        // Insert at beggining of List to get items from root node first.
                        unsortedList.insertElementAt(ns, 0);
                    }
                }
            }

            node = (PathNode) node.getParentNode();
        }


        // remove duplicate NamespaceNode
        for (i = unsortedList.iterator(); i.hasNext();) {
            node = (PathNode) i.next();
            if (!containsName((NamespaceNode) node, collectList)) {
                collectList.add(node);
            }
        }

        return collectList;
    }

    @Override
    public PathNode getFirstNode() throws XPathException {
        return getFirstBooleanNode();
    }

    @Override
    public PathNode getFirstBooleanNode() throws XPathException {
        // Name ids are resolved before filtering, because localNameId is compared against each
        // declaration index.
        resolveNameIds(contextNode.getLocationInfo());

        // currentIndex counts the matches returned since this reset.
        currentIndex = 0;

        nodeList = collectNamespaces();
        // getNextNode continues from this iterator, so getFirstBooleanNode must run before it.
        nodeIterator = nodeList.iterator();

        while (nodeIterator.hasNext()) {
            cachedNode = (PathNode) nodeIterator.next();

            if (((NamespaceNode) cachedNode).getDeclarationIndex() == localNameId) {
                currentIndex++;
                return cachedNode;
            }
        }

        cachedNode = null;

        return cachedNode;
    }

    @Override
    public PathNode getNextNode() throws XPathException {
        while (nodeIterator.hasNext()) {
            cachedNode = (PathNode) nodeIterator.next();
            if (((NamespaceNode) cachedNode).getDeclarationIndex() == localNameId) {
                currentIndex++;
                return cachedNode;
            }
        }

        cachedNode = null;

        return cachedNode;
    }


    /**
     * Returns number of namespace with given name.
     */
    @Override
    public int getSize() throws XPathException {
        // The size is computed once and cached; -1 means not yet computed.
        if (size != -1) {
            return size;
        }

        // get id of the namespace prefix from the Document object
        int npfCode = contextNode.getLocationInfo().get(qname.getLocalPart());
        // The result of this lookup is not used.
        contextNode.getLocationInfo().get(qname.getNamespaceUri());

        Vector uList = collectNamespaces();
        Iterator i = uList.iterator();
        size = 0;

        // get only namespaces with reqested prefix
        while (i.hasNext()) {
            PathNode cNode = (PathNode) i.next();
            if (((NamespaceNode) cNode).getDeclarationIndex() == npfCode) {
                size++;
            }
        }

        return size;
    }

    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException {
        // The copy starts over from the same name, with no iteration state.
        return new NamespaceAxis(qname);
    }

}
