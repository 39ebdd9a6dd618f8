package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.util.interfaces.IterableIterator;

import org.w3c.dom.Node;

/**
 * A node filter that finds elements with a location and returns the resources
 * that the elements refer to.
 */
public class ElementLocationFilter extends LinkElementCollector<MinetraLocationIf> {
    /**
     * Set by test and drained by process. The filter keeps state between calls, so one instance
     * serves one traversal at a time.
     */
    private IterableIterator<? extends MinetraLocationIf> iterator;

    /**
     * Returns <code>true</code> iff the passed <code>node</code> is an
     * element node and that element refers to at least one resource with a
     * location.
     * @param node the node to test
     */
    @Override
    public boolean test(Node node) {
        // Element nodes are assumed to be ElementNode instances; any other implementation fails
        // the cast.
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            ElementNode element = (ElementNode) node;
            if (element.isLink()) {
                iterator = getReferencedResources(element);
                return iterator.hasNext();
            }
        }
        return false;
    }

    /**
     * Stores the resources referenced by the element that last passed
     * {@link #test(Node)}.
     * @param node the node to process
     */
    public void process(Node node) {
        // Relies on test having just returned true. The node argument is ignored.
        while (iterator.hasNext()) {
            addElement(iterator.next());
        }
    }
}
