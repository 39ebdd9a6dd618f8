package minetra.engine;

/**
 * An entity declared in a stored document type.
 */
public class Entity extends DocumentType3 implements org.w3c.dom.Entity {

	public Entity(Page page, int slot) {
		super(page, slot);
	}

	public String getNodeName() {
		return getName();
	}

	public short getNodeType() {
		return ENTITY_NODE;
	}

	public String getInputEncoding() {
		return null;
	}

	public String getXmlEncoding() {
		return null;
	}

	public String getXmlVersion() {
		return null;
	}

	public static Entity createEntity(Document2 owner, String name, String publicId, String systemId, String notation) {
		return create(owner, 2, 6, name, systemId, publicId, notation);
	}
}
