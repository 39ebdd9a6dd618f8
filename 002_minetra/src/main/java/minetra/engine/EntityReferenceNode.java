package minetra.engine;

import org.w3c.dom.EntityReference;

/**
 * A stored entity reference.
 */
public class EntityReferenceNode extends PageNode implements EntityReference {

	public EntityReferenceNode(Page page, int slot) {
		super(page, slot);
	}

	/** The entity name is the stored content. */
	public String getNodeName() {
		return getContent();
	}

	/**
	 * Always reports ENTITY_REFERENCE_NODE, whatever the stored content holds.
	 */
	public short getNodeType() {
		return ENTITY_REFERENCE_NODE;
	}
}
