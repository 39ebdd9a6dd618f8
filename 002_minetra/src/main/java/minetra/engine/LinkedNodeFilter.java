/*
 * Selects element nodes that are XLinks referencing a given node and collects them through
 * addElement. test looks only at elements whose isLink is true and walks their referenced
 * resources. It skips null resources and accepts on the first resource equal to the target node.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.util.interfaces.IterableIterator;

import org.w3c.dom.Node;

/**
 * A node filter that matches XLinks pointing to a particular resource.
 *
 */
public class LinkedNodeFilter extends XLinkNodeFilter {

	private final Node linkedNode;

	public LinkedNodeFilter(Node linkedNode) {
		this.linkedNode = linkedNode;
	}

    public boolean test(Node node) {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            ElementNode element = (ElementNode)node;
            if (element.isLink()) {
				IterableIterator<? extends MinetraLocationIf> iter = getReferencedResources(element);
				while (iter.hasNext()) {
					MinetraLocationIf resource = iter.next();
					if (resource != null && resource.equals(linkedNode)) {
                    	return true;
					}
				}
            }
        }
        return false;
    }

    public void process(Node node) {
        // The cast holds only for element nodes, the only kind test accepts.
        addElement((ElementNode)node);
    }

}
