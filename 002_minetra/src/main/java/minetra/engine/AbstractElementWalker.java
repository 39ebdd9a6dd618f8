package minetra.engine;

import com.minetra.dom.interfaces.MinetraTreeWalkerIf;

/**
 * Abstract implementation of the {@link MinetraTreeWalkerIf} interface that is intended to simplify the navigation in trees
 * which consists mainly of elements.
 * Much of the functionality builds on the abstract methods advance() and currentElement(), which need to be implemented.
 */
public abstract class AbstractElementWalker implements MinetraTreeWalkerIf {
    // Root node of the walk.
    public PersistentNode rootNode;

    // Name code for the name
    public int nameCode;

    // Name code for the namespace
    public int namespaceCode;

    // The name we are looking for
    public String name;

    // The namespace uri we are looking for.
    public String namespaceURI;

    // Prepares the walker to start from the beginning
    public abstract void init();

    /**
     * Create an ElementWalker child-visitor
     * @param rootNode the root node of the walk
     * @param name Name of the children that are to be considered.
     * @param namespaceURI Namespace URI of the children that are to be considered.
     */
    public AbstractElementWalker (PersistentNode rootNode, String name, String namespaceURI) {
        this.rootNode		= rootNode;
        this.name			= name;
        this.namespaceURI	= namespaceURI;
        initCodes ();
    }

    public final PersistentNode getRoot () {
        return rootNode;
    }

    /**
     * Name codes come from the root's name base. Call this again if the name or namespace changes.
     */
    public final void initCodes () {
        NameBase nameBase = rootNode.getNameTable ();
        nameCode = nameBase.get (name);
        namespaceCode = nameBase.get (namespaceURI);
    }

    /**
     * Indicates whether the name we are looking for is known to the name base.
     * @return true if the name is known
     */
    public final boolean isNameKnown () {
        // A code of -2 means the name base does not know the name, so no element can match by
        // code.
        return nameCode != (-2);
    }

    public final boolean matchesElement (ElementNode element) {
        return (element.getLocalNameCode () == nameCode) && matchesNamespaceCode (element.getNamespaceCode ());
    }

    /**
     * An element code of -1 means no namespace, and it matches only when namespaceURI is null. A
     * non-negative code must equal namespaceCode.
     */
    public final boolean matchesNamespaceCode (int elemNamespaceURICode) {
        return (elemNamespaceURICode == (-1)) && namespaceURI == null
                || (elemNamespaceURICode != (-1)) && elemNamespaceURICode == namespaceCode;
    }

    /**
     * Compares strings instead of codes. Without a namespace the full node name, prefix included,
     * must equal name; with a namespace the local name and URI must match.
     */
    public final boolean matchesNameAndNamespace (ElementNode element) {
        return namespaceURI == null && element.getNodeName ().equals (name)
                || namespaceURI != null && name.equals (element.getLocalName ())
                        && namespaceURI.equals (element.getNamespaceURI ());
    }

    /**
     * Moves forward by one match through advance().
     */
    public final PersistentNode nextNode () {
        PersistentNode nextNode = advance ();
        return nextNode;
    }

    /**
     * Move to the next element that matches, if possible.
     * @return A non-null node if a match has been found.
     */
    public abstract PersistentNode advance ();

    /**
     * Returns the current element considered by the iterator, if any.
     */
    public abstract ElementNode currentElement ();

    /**
     * Consumes the rest of the walk, so the walker ends exhausted. Returns the current element
     * when nothing follows, or null if there was no match.
     */
    public final PersistentNode lastNode () {
        PersistentNode lastElement = currentElement ();
        while (nextNode () != null)
            lastElement = currentElement ();
        return lastElement;
    }

    /**
     * Resets the walk with init() before taking the first match.
     */
    public final PersistentNode firstNode () {
        init ();
        return nextNode ();
    }

    public final PersistentNode currentNode () {
        return currentElement ();
    }

    public abstract PersistentNode previousNode ();
}
