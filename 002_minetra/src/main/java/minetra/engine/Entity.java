package minetra.engine;

/**
 * An entity declared in a stored document type.
 */
public class Entity extends EntityRecord implements org.w3c.dom.Entity {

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
		return getDeclarationAttribute("ext:input-encoding");
	}

	public String getXmlEncoding() {
		return getDeclarationAttribute("ext:xml-encoding");
	}

	public String getXmlVersion() {
		return getDeclarationAttribute("ext:xml-version");
	}

	/** An attribute that DtdHandler stored on this entity's declaration in the document's subset. */
	private String getDeclarationAttribute(String attributeName) {
		DocumentTypeImpl doctype = getDocument().getDoctype();
		// With no doctype or no internal subset, the declaration getters return null.
		SchemaDocument subset = doctype == null ? null : doctype.getIntSubsetSchemaDoc();
		return subset == null ? null : subset.getEntityAttribute(getName(), attributeName);
	}

	public static Entity createEntity(DocumentNode owner, String name, String publicId, String systemId, String notation) {
		// Arguments reach create in its own order, system id before public id, unlike this
		// method's parameters. Type 2 with node type 6, which equals ENTITY_NODE, gives a type
		// byte of 0x86.
		return create(owner, 2, 6, name, systemId, publicId, notation);
	}
}
