package minetra.engine;

import org.w3c.dom.EntityReference;

/**
 * A stored entity reference.
 */
public class NodeRef extends PageNode implements EntityReference {

	public NodeRef(Page page, int slot) {
		super(page, slot);
	}
}
