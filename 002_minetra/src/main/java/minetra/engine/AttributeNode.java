package minetra.engine;

import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSTypeDefinition;

import org.w3c.dom.DOMException;

import com.minetra.dom.interfaces.MinetraAttrIf;

/**
 * A stored attribute.
 */
public class AttributeNode extends StoredAttr implements MinetraAttrIf {

	public AttributeNode(Page page, int slot) {
		super(page, slot);
	}

	/** The DTD attribute types by their stored code; 15 stands for any other type. */
	private static final String[] TYPE_NAMES = {
		"CDATA", "ID", "IDREF", "IDREFS", "ENTITY", "ENTITIES", "NMTOKEN", "NMTOKENS", "NOTATION", "ENUMERATION"};

	/**
	 * Returns the index in TYPE_NAMES, so "CDATA" gives 0 and "ID" gives 1. The match is
	 * case-sensitive. An unknown name or null gives 15.
	 */
	public static int typeCodeFor(String typeName) {
		for (int i = 0; i < TYPE_NAMES.length; i++) {
			if (TYPE_NAMES[i].equals(typeName)) {
				return i;
			}
		}
		return 15;
	}

	public static String typeNameOf(int typeCode) {
		// Any code outside the table, including 15, reads back as CDATA. So
		// typeNameOf(typeCodeFor(x)) is "CDATA" for every unlisted name.
		return typeCode >= 0 && typeCode < TYPE_NAMES.length ? TYPE_NAMES[typeCode] : "CDATA";
	}

	/** A specified CDATA attribute; a qualified one is made by the namespace aware calls. */
	public static AttributeNode create(DocumentNode owner, boolean qualified, String namespaceURI, String qualifiedName, String value) {
		NameBase names = owner.getNameTable();
		String prefix = extractPrefix(qualifiedName);
		String localName = extractLocalName(qualifiedName);
		// Code -1 stands for a null namespace or an absent prefix. Only names that are present get
		// a code in the name table.
		return create(owner, qualified, true, 0, names.getOrAddCode(localName),
			namespaceURI == null ? -1 : names.getOrAddCode(namespaceURI),
			prefix == null ? -1 : names.getOrAddCode(prefix), -1, -1, value);
	}

	public short getNodeType() {
		return ATTRIBUTE_NODE;
	}

	public String getName() {
		return getNodeName();
	}

	public String getValue() {
		return getAttrValue();
	}

	public void setValue(String value) {
		if (getReadOnly()) {
			throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, getNodeName() + " is read-only");
		}
		// Index entries are removed under the old value before the change and added back under the
		// new one. Keeping this order around setStringValue stops the old value's entries from
		// staying behind.
		updateIndexes(this, false);
		setStringValue(value);
		updateIndexes(this, true);
	}

	@Override
	public String getNodeValue() {
		return getValue();
	}

	@Override
	public void setNodeValue(String value) {
		setValue(value);
	}

	@Override
	public String getTextContent() {
		return getValue();
	}

	@Override
	public void setTextContent(String text) {
		setValue(text);
	}

	@Override
	public String getStringValue() {
		return getValue();
	}

	public int getAttributeType() {
		return getAttrType();
	}

	public boolean isId() {
		// Code 1 is "ID" in TYPE_NAMES.
		return getAttrType() == 1;
	}

	public ElementNode getOwnerElement() {
		return getObjectRef();
	}

	/** The element owns the attribute; an attribute has no parent in the DOM. */
	@Override
	public PersistentNode getParent() {
		return null;
	}

	public AttributeNode getNextAttribute() {
		return getNodeRef();
	}

	/** Attribute changes are made on the page of the record. */
	public void beginEdit() {
		lockPage();
	}

	public void endEdit() {
		unlockPage();
	}
	/** The global declaration of the node's name in the schema of its document. */
	public org.apache.xerces.xs.XSAttributeDeclaration getAttributeDeclaration() {
		XSModel model = getXSModel();
		// Without a local name, the whole node name is used for the lookup.
		String localName = getLocalName() == null ? getNodeName() : getLocalName();
		return model == null ? null : model.getAttributeDeclaration(localName, getNamespaceURI());
	}

	public XSTypeDefinition findTypeDefinition() {
		XSModel model = getXSModel();
		if (model == null) {
			return null;
		}
		org.apache.xerces.xs.XSAttributeDeclaration declaration = getAttributeDeclaration();
		return declaration == null ? null : declaration.getTypeDefinition();
	}

}
