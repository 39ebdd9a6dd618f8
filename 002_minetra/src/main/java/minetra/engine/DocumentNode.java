package minetra.engine;

import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraNodeListIf;

import java.io.IOException;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A stored XML document.
 */
public class DocumentNode extends DocumentNodeRecord implements MinetraDocumentIf {

	public DocumentNode(Page page, int slot) {
		super(page, slot);
	}

	/** The document stored in the given slot. */
	public static DocumentNode get(Page page, int slot) {
		return (DocumentNode) PersistentNode.forSlot(page, slot);
	}

	public static DocumentNode create(Page page, int slot, int type) {
		return (DocumentNode) PersistentNode.create(page, slot, type);
	}

	/** Creates an empty XML 1.0 document on a new page of the segment, owned by the library. */
	public static DocumentNode create(AbstractSegment segment, StoredLibrary owner, long id, int options) {
		// The record is temporary exactly when the segment is; the id and options are passed
		// through unchanged.
		DocumentNode document = allocateRecord(segment, segment.isTemporary(), 2, 3, id, options, true);
		// With a null owner no library is set on the new document.
		if (owner != null) {
			document.setOwnerDomLibrary(owner);
		}
		return document;
	}

	@Override
	public DocumentNode getDocument() {
		return this;
	}

	/** A document has no owner document. */
	@Override
	public DocumentNode getOwnerDocument() {
		return null;
	}

	/** Option bit that keeps the standalone declaration of the document. */
	private static final int XML_STANDALONE = 1 << 16;

	public String getNodeName() {
		return "#document";
	}

	public short getNodeType() {
		return DOCUMENT_NODE;
	}

	public ElementNode getDocumentElement() {
		return (ElementNode) getFirstChildByType(ELEMENT_NODE);
	}

	public DocumentTypeImpl getDoctype() {
		return (DocumentTypeImpl) getFirstChildByType(DOCUMENT_TYPE_NODE);
	}

	public DOMImplementation getImplementation() {
		// A new implementation object is built on every call, bound to this document's session.
		return new TemporaryDOMImplementation(getSession());
	}

	// Node factories

	public ElementNode createElement(String tagName) {
		return createElement(false, null, tagName);
	}

	public ElementNode createElementNS(String namespaceURI, String qualifiedName) {
		return createElement(true, namespaceURI, qualifiedName);
	}

	private ElementNode createElement(boolean qualified, String namespaceURI, String qualifiedName) {
		// The name is checked before any code is added to the name table, so a rejected name
		// leaves the table as it was.
		ContainerNode.checkQualifiedName(qualifiedName, qualified);
		NameBase names = getNameTable();
		String prefix = MinetraSchemaNode.extractPrefix(qualifiedName);
		// Names are stored as codes in the document's name table, and unknown strings are added to
		// it; a missing namespace or prefix is coded as -1.
		return ElementRecord.allocate(this, 0, qualified, names.getOrAddCode(MinetraSchemaNode.extractLocalName(qualifiedName)),
			namespaceURI == null ? -1 : names.getOrAddCode(namespaceURI), prefix == null ? -1 : names.getOrAddCode(prefix), -1, -1);
	}

	public AttributeNode createAttribute(String name) {
		ContainerNode.checkQualifiedName(name, false);
		return AttributeNode.create(this, false, null, name, "");
	}

	public AttributeNode createAttributeNS(String namespaceURI, String qualifiedName) {
		ContainerNode.checkQualifiedName(qualifiedName, true);
		return AttributeNode.create(this, true, namespaceURI, qualifiedName, "");
	}

	public AttributeNode createIDAttribute(String name) {
		AttributeNode attr = createAttribute(name);
		attr.setAttrType(1);
		return attr;
	}

	public AttributeNode createIDAttributeNS(String namespaceURI, String qualifiedName) {
		AttributeNode attr = createAttributeNS(namespaceURI, qualifiedName);
		attr.setAttrType(1);
		return attr;
	}

	public TextNode createTextNode(String data) {
		return TextNode.createText(this, data);
	}

	public CommentNode createComment(String data) {
		return CommentNode.createComment(this, data);
	}

	public CDataSectionNode createCDATASection(String data) {
		return CDataSectionNode.create(this, data);
	}

	public StoredProcessingInstruction createProcessingInstruction(String target, String data) {
		return ProcessingInstructionNode.create(this, 2, 7, target, data);
	}

	public EntityReferenceNode createEntityReference(String name) {
		return createEntityReference(name, true);
	}

	/** With content, the reference gets a copy of the children of the declared entity. */
	public EntityReferenceNode createEntityReference(String name, boolean withContent) {
		EntityReferenceNode reference = PageNode.createNode(this, 2, 5, name);
		DocumentTypeImpl doctype = withContent ? getDoctype() : null;
		Node entity = doctype == null ? null : doctype.getEntities().getNamedItem(name);
		if (entity != null) {
			for (Node child = entity.getFirstChild(); child != null; child = child.getNextSibling()) {
				// Each child of the declared entity is deep-imported, so the reference holds
				// copies and not the entity's own nodes.
				reference.appendNode(importNode(child, true));
			}
			// Made read-only only when the entity was found; a reference to an undeclared entity,
			// or one made without content, stays empty and editable.
			reference.setReadOnly(true);
		}
		return reference;
	}

	public DocumentFragmentNode createDocumentFragment() {
		return ParentNodeRecord.createNode(this, 2, 9);
	}

	/** Copies a node of any document into this one. */
	public PersistentNode importNode(Node imported, boolean deep) {
		PersistentNode copy;
		switch (imported.getNodeType()) {
			case ELEMENT_NODE: {
				// A node without a local name is treated as made by the non-namespace DOM methods
				// and is copied the same way.
				ElementNode element = imported.getLocalName() == null ? createElement(imported.getNodeName())
					: createElementNS(imported.getNamespaceURI(), imported.getNodeName());
				NamedNodeMap attributes = imported.getAttributes();
				for (int i = 0; i < attributes.getLength(); i++) {
					Attr attr = (Attr) attributes.item(i);
					// Only attributes with getSpecified true are copied; this loop runs even when
					// deep is false.
					if (attr.getSpecified()) {
						element.setAttributeNodeNS((AttributeNode) importNode(attr, true));
					}
				}
				copy = element;
				break;
			}
			case ATTRIBUTE_NODE: {
				AttributeNode attr = imported.getLocalName() == null ? createAttribute(imported.getNodeName())
					: createAttributeNS(imported.getNamespaceURI(), imported.getNodeName());
				attr.setValue(imported.getNodeValue());
				// Attributes return early with their value set from getNodeValue, so the deep flag
				// does not apply to them.
				return attr;
			}
			// Leaf kinds return directly and never reach the child loop below.
			case TEXT_NODE:
				return createTextNode(imported.getNodeValue());
			case CDATA_SECTION_NODE:
				return createCDATASection(imported.getNodeValue());
			case COMMENT_NODE:
				return createComment(imported.getNodeValue());
			case PROCESSING_INSTRUCTION_NODE:
				return createProcessingInstruction(imported.getNodeName(), imported.getNodeValue());
			case ENTITY_REFERENCE_NODE:
				// An entity reference is rebuilt from this document's doctype, not copied from the
				// source node's children.
				return createEntityReference(imported.getNodeName(), true);
			case DOCUMENT_FRAGMENT_NODE:
				copy = createDocumentFragment();
				break;
			// Documents, document types, entities and notations all land here and cannot be
			// imported.
			default:
				throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "cannot import " + imported.getNodeName());
		}
		// Only elements and fragments reach this point; with deep set, their children are imported
		// recursively.
		if (deep) {
			for (Node child = imported.getFirstChild(); child != null; child = child.getNextSibling()) {
				copy.appendNode(importNode(child, true));
			}
		}
		return copy;
	}

	public PersistentNode importNode(Node imported) {
		return importNode(imported, true);
	}

	/** Only nodes of this document can be taken over: they are detached from their parent. */
	public PersistentNode adoptNode(Node source) {
		PersistentNode node = (PersistentNode) source;
		// A node of another document gives null and is left untouched; the cast means a node from
		// another DOM implementation throws ClassCastException.
		if (!equals(node.getDocument())) {
			return null;
		}
		// Attributes hang on their owner element rather than a parent, so they are detached
		// through removeAttributeNode.
		if (node.getNodeType() == ATTRIBUTE_NODE) {
			AttributeNode attr = (AttributeNode) node;
			if (attr.getOwnerElement() != null) {
				attr.getOwnerElement().removeAttributeNode(attr);
			}
		} else if (node.getParent() != null) {
			node.getParent().removeNode(node);
		}
		return node;
	}

	public PersistentNode renameNode(Node node, String namespaceURI, String qualifiedName) {
		short type = node.getNodeType();
		// Only elements and attributes of this document can be renamed; anything else raises
		// NOT_SUPPORTED_ERR before any name changes.
		if ((type != ELEMENT_NODE && type != ATTRIBUTE_NODE) || !equals(((PersistentNode) node).getDocument())) {
			throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "cannot rename " + node.getNodeName());
		}
		((MinetraSchemaNode) node).initializeNames(this, namespaceURI, qualifiedName);
		return (PersistentNode) node;
	}

	public MinetraNodeListIf getElementsByTagName(String tagName) {
		return new TreeWalkerNodeList(getElementsByTagNameWalker(tagName));
	}

	public MinetraNodeListIf getElementsByTagNameNS(String namespaceURI, String localName) {
		// The walker takes the local name before the namespace, the reverse of the DOM method's
		// parameter order.
		return new TreeWalkerNodeList(getElementsByTagNameWalkerNS(localName, namespaceURI));
	}

	/** The first element, in document order, with an ID attribute of the value. */
	public ElementNode getElementById(String elementId) {
		// The walk starts at the document element, so a document without one gives null at once; a
		// repeated ID value returns the earliest match.
		for (PersistentNode node = getDocumentElement(); node != null; node = (PersistentNode) node.getNextNodeInDocOrder(null)) {
			if (node.getNodeType() == ELEMENT_NODE) {
				for (AttributeNode attr = ((ElementNode) node).getFirstAttribute(); attr != null; attr = attr.getNextAttribute()) {
					if (attr.isId() && elementId.equals(attr.getValue())) {
						return (ElementNode) node;
					}
				}
			}
		}
		return null;
	}

	// Declaration and configuration

	public String getXmlEncoding() {
		return getEncoding();
	}

	public void setXmlEncoding(String value) {
		setEncoding(value);
	}

	/** The stored flag tells an XML 1.0 document from an XML 1.1 one. */
	public String getXmlVersion() {
		return isReserved() ? "1.0" : "1.1";
	}

	public void setXmlVersion(String xmlVersion) {
		if (!"1.0".equals(xmlVersion) && !"1.1".equals(xmlVersion)) {
			throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "XML version " + xmlVersion);
		}
		// The reserved flag is set for 1.0 and cleared for 1.1; any other value is rejected before
		// the flag changes.
		setReserved("1.0".equals(xmlVersion));
	}

	public boolean getXmlStandalone() {
		return (getOptions() & XML_STANDALONE) != 0;
	}

	public void setXmlStandalone(boolean standalone) {
		// Only the standalone bit is touched; every other option bit is kept.
		setOptions(standalone ? getOptions() | XML_STANDALONE : getOptions() & ~XML_STANDALONE);
	}

	public String getDocumentURI() {
		return getDocumentUri();
	}

	public void setDocumentURI(String documentURI) {
		setDocumentUri(documentURI);
	}

	public DocumentConfiguration getDomConfig() {
		return new DocumentConfiguration(this);
	}

	@Deprecated
	public DocumentConfiguration getConfig() {
		return getDomConfig();
	}

	@Deprecated
	public void setErrorHandler(DOMErrorHandler errorHandler) {
		getDomConfig().setParameter("error-handler", errorHandler);
	}

	public boolean getStrictErrorChecking() {
		// Always true, matching setStrictErrorChecking, which accepts only true.
		return true;
	}

	/** Error checking is always strict in the store. */
	public void setStrictErrorChecking(boolean strictErrorChecking) {
		if (!strictErrorChecking) {
			throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "error checking cannot be turned off");
		}
	}

	public void normalizeDocument() {
		normalize();
	}

	/** The pages of the document and of its versions. */
	public long getStoragePages() {
		long total = getPageCount();
		VersionImpl version = getMinetraVersion();
		if (version != null) {
			// Version pages are added only when the document has a version.
			total += version.getSize();
		}
		return total;
	}

	/** Validates the document against its document type or schema. */
	@Deprecated
	public boolean validateDocument() {
		// A null result from validation means the document is valid.
		return ValidateExpression.validateDocument(this, true) == null;
	}

	/** Node numbers are storage addresses, which don't follow document order, so the tree decides. */
	public boolean usesDocumentOrder() {
		return true;
	}

	/** Called before the tree of the document changes; a schema document drops what it derived from it. */
	public void onChanged() {
	}

	/** Makes a relative system id of the document type absolute against the base URI. */
	public boolean fixupDoctypeIds(String baseURI) {
		DocumentTypeImpl doctype = getDoctype();
		String systemId = doctype == null ? null : doctype.getSystemId();
		if (systemId == null || baseURI == null) {
			return false;
		}
		// URI.create throws IllegalArgumentException for a malformed base URI; an already absolute
		// system id resolves to itself, and then nothing is changed.
		String resolved = java.net.URI.create(baseURI).resolve(systemId).toString();
		if (resolved.equals(systemId)) {
			return false;
		}
		doctype.setSystemId(resolved);
		return true;
	}

	/** Gives the document a doctype with the name and ids of the given one, before its other children. */
	public void attachDoctype(DocumentType doctype) {
		// A new doctype node is created in this document; the passed doctype is only read for its
		// name and ids.
		insertNodeBefore(createDocumentType(doctype.getName(), doctype.getPublicId(), doctype.getSystemId()), getFirstChild());
	}

	public PersistentNode appendDocumentChild(Node child) {
		return appendNode(child);
	}

	/** The catalog of the library of the document, else the one of the root library. */
	public Catalog getCatalog() {
		StoredLibrary library = getOwnerLibrary();
		return library != null ? library.getCatalog() : getSession().getDatabase().getRoot().getCatalog();
	}

	// The content follows the record: the name table the element names are coded in, then the
	// children as a null-ended list.

	@Override
	public void writeExtra(Serializer serializer) throws IOException {
		// The name table must be written before the children, because readExtra reads them in that
		// order.
		serializer.writeNamebase(getNamebase());
		writeChildren(serializer);
	}

	/**
	 * The document belongs to the library being read and takes its name table as a new document
	 * does; the names of each child are moved to it from the table of the stream, then the child
	 * is entered in the indexes.
	 */
	@Override
	public void readExtra(BinaryDeserializer deserializer) throws IOException {
		setOwnerDomLibraryRaw(deserializer.peekLibrary());
		initialize();
		NameBase previous = deserializer.readNamebase();
		readChildren(deserializer);
		for (PersistentNode child = getFirstChild(); child != null; child = child.getNextSibling()) {
			child.updateNamebase(deserializer.getCurrentNamebase());
			insertNode(child, true);
		}
		// previous is the name table that was current before this document's table was read; it is
		// restored only after every child has been moved.
		deserializer.setCurrentNamebase(previous);
	}
}
