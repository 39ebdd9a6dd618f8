package minetra.engine;

import com.minetra.dom.interfaces.MinetraNamedNodeMapIf;
import com.minetra.dom.interfaces.MinetraNodeListIf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.xerces.xs.XSNotationDeclaration;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

import com.minetra.dom.interfaces.MinetraElementIf;

/**
 * A stored element.
 */
public class ElementNode extends ElementRecord implements MinetraElementIf,
		com.minetra.dom.xlink.interfaces.MinetraExtendedLinkIf, com.minetra.dom.xlink.interfaces.MinetraArcIf,
		com.minetra.dom.xlink.interfaces.MinetraResourceIf, com.minetra.dom.xlink.interfaces.MinetraLocatorIf {

	public ElementNode(Page page, int slot) {
		super(page, slot);
	}

	public short getNodeType() {
		return ELEMENT_NODE;
	}

	public String getTagName() {
		return getNodeName();
	}

	// The five node references of the record: parent, next and previous sibling, first and last
	// child.

	@Override
	public PersistentNode getParent() {
		// The parent is the first ref, the only one without a null flag; it stores null as 0.
		return getRef();
	}

	@Override
	public void setParent(PersistentNode value) {
		setRef(value);
	}

	@Override
	public PersistentNode getNextSibling() {
		return getSecondRef();
	}

	@Override
	public void setNextSibling(PersistentNode value) {
		setSecondRef(value);
	}

	@Override
	public PersistentNode getPreviousSibling() {
		return getThirdRef();
	}

	@Override
	public void setPreviousSibling(PersistentNode value) {
		setThirdRef(value);
	}

	@Override
	public PersistentNode getFirstChild() {
		// The first child is the fourth ref, which takes no bytes when the child's id is this
		// element's id + 1.
		return getFourthRef();
	}

	@Override
	public void setFirstChild(PersistentNode value) {
		setFourthRef(value);
	}

	@Override
	public PersistentNode getLastChild() {
		return getFifthRef();
	}

	@Override
	public void setLastChild(PersistentNode value) {
		setFifthRef(value);
	}

	// Attributes, kept as a chain from the typed reference

	public AttributeNode getFirstAttribute() {
		return getTypedRef();
	}

	@Override
	public boolean hasAttributes() {
		return getFirstAttribute() != null;
	}

	/** The namespace declarations of the element: its attributes in the xmlns namespace. */
	public Iterator<NamespaceNode> getNamespaceNodes() {
		// This is a snapshot: the list is built once, so declarations added after the call are not
		// returned.
		List<NamespaceNode> nodes = new ArrayList<NamespaceNode>();
		for (AttributeNode attr = getFirstAttribute(); attr != null; attr = attr.getNextAttribute()) {
			if ("http://www.w3.org/2000/xmlns/".equals(attr.getNamespaceURI())) {
				nodes.add(new NamespaceNode(attr));
			}
		}
		return nodes.iterator();
	}

	/**
	 * The namespace that prefix (null for the default namespace) is bound to here: by the
	 * element's own name, by its declarations, or else in its parent element.
	 */
	@Override
	public String lookupNamespaceURI(String prefix) {
		// The binding of the element's own name is checked before its declarations, so a
		// declaration of the same prefix does not override it.
		if (getNamespaceURI() != null && (prefix == null ? getPrefix() == null : prefix.equals(getPrefix()))) {
			return getNamespaceURI();
		}
		for (Iterator<NamespaceNode> declarations = getNamespaceNodes(); declarations.hasNext();) {
			NamespaceNode ns = declarations.next();
			if (prefix == null ? ns.getPrefix() == null : ns.getPrefix() != null && prefix.equals(ns.getNodeName())) {
				// A declaration with an empty value unbinds the prefix: the result is null and the
				// parent is not asked.
				return ns.getNamespaceURI().length() == 0 ? null : ns.getNamespaceURI();
			}
		}
		Node parent = getParentNode();
		// Only element parents are asked, so the search stops at the document.
		return parent != null && parent.getNodeType() == ELEMENT_NODE ? parent.lookupNamespaceURI(prefix) : null;
	}

	@Override
	public MinetraNamedNodeMapIf getAttributes() {
		// The map is new on each call but reads the chain on every access, so it follows later
		// changes.
		return new AttributeMap();
	}

	public AttributeNode getAttributeNode(String name) {
		for (AttributeNode attr = getFirstAttribute(); attr != null; attr = attr.getNextAttribute()) {
			if (name.equals(attr.getNodeName())) {
				return attr;
			}
		}
		return null;
	}

	public AttributeNode getAttributeNodeNS(String namespaceURI, String localName) {
		for (AttributeNode attr = getFirstAttribute(); attr != null; attr = attr.getNextAttribute()) {
			// Attributes without a local name match by their full node name. A null namespaceURI
			// matches only attributes that have no namespace.
			String local = attr.getLocalName() == null ? attr.getNodeName() : attr.getLocalName();
			String uri = attr.getNamespaceURI();
			if (localName.equals(local) && (namespaceURI == null ? uri == null : namespaceURI.equals(uri))) {
				return attr;
			}
		}
		return null;
	}

	public String getAttribute(String name) {
		AttributeNode attr = getAttributeNode(name);
		// A missing attribute reads as "", the same as an empty value.
		return attr == null ? "" : attr.getValue();
	}

	public String getAttributeNS(String namespaceURI, String localName) {
		AttributeNode attr = getAttributeNodeNS(namespaceURI, localName);
		return attr == null ? "" : attr.getValue();
	}

	public boolean hasAttribute(String name) {
		return getAttributeNode(name) != null;
	}

	public boolean hasAttributeNS(String namespaceURI, String localName) {
		return getAttributeNodeNS(namespaceURI, localName) != null;
	}

	public void setAttribute(String name, String value) {
		AttributeNode attr = getAttributeNode(name);
		if (attr != null) {
			// An existing attribute keeps its place in the chain; only its value changes.
			attr.setValue(value);
		} else {
			setAttributeNode(AttributeNode.create(getDocument(), false, null, name, value));
		}
	}

	public void setAttributeNS(String namespaceURI, String qualifiedName, String value) {
		// The match is by namespace and local name; an existing attribute takes the new prefix and
		// value.
		AttributeNode attr = getAttributeNodeNS(namespaceURI, extractLocalName(qualifiedName));
		if (attr != null) {
			attr.setPrefix(extractPrefix(qualifiedName));
			attr.setValue(value);
		} else {
			setAttributeNodeNS(AttributeNode.create(getDocument(), true, namespaceURI, qualifiedName, value));
		}
	}

	/** Links the attribute in first, replacing an attribute of the same name. */
	public AttributeNode setAttributeNode(Attr newAttr) {
		return linkAttribute((AttributeNode) newAttr, getAttributeNode(newAttr.getName()));
	}

	public AttributeNode setAttributeNodeNS(Attr newAttr) {
		String local = newAttr.getLocalName() == null ? newAttr.getName() : newAttr.getLocalName();
		return linkAttribute((AttributeNode) newAttr, getAttributeNodeNS(newAttr.getNamespaceURI(), local));
	}

	private AttributeNode linkAttribute(AttributeNode attr, AttributeNode old) {
		// All checks run before any change, in this order: read-only element, foreign document,
		// then an attribute owned by another element. An attribute already owned by this element
		// passes.
		if (getReadOnly()) {
			throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, getNodeName() + " is read-only");
		}
		if (!getDocument().equals(attr.getDocument())) {
			throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, attr.getNodeName() + " belongs to another document");
		}
		if (attr.getOwnerElement() != null && !equals(attr.getOwnerElement())) {
			throw new DOMException(DOMException.INUSE_ATTRIBUTE_ERR, attr.getNodeName() + " is in use");
		}
		// Setting the attribute that is already present under that name changes nothing and
		// returns null.
		if (attr.equals(old)) {
			return null;
		}
		if (old != null) {
			// The old attribute is unlinked first, so when it was the first attribute, the head
			// read below no longer points at it.
			removeAttributeNode(old);
		}
		// New attributes go to the head. The new one points at the current first attribute before
		// the typed ref is moved to it.
		attr.setNodeRefLocked(getFirstAttribute());
		attr.setObjectRefLocked(this);
		setTypedRef(attr);
		return old;
	}

	public AttributeNode removeAttributeNode(Attr oldAttr) {
		AttributeNode attr = (AttributeNode) oldAttr;
		AttributeNode prev = null;
		for (AttributeNode a = getFirstAttribute(); a != null; prev = a, a = a.getNextAttribute()) {
			if (a.equals(attr)) {
				if (prev == null) {
					setTypedRef(attr.getNextAttribute());
				} else {
					prev.setNodeRefLocked(attr.getNextAttribute());
				}
				// Both next and owner are cleared, so the attribute passes the in-use check when
				// linked to another element.
				attr.setNodeRefLocked(null);
				attr.setObjectRefLocked(null);
				return attr;
			}
		}
		// This is reached only when the attribute is not in this element's chain.
		throw new DOMException(DOMException.NOT_FOUND_ERR, oldAttr.getName() + " is not an attribute of " + getNodeName());
	}

	public void removeAttribute(String name) {
		// A missing name is ignored here, while removeNamedItem throws NOT_FOUND_ERR.
		AttributeNode attr = getAttributeNode(name);
		if (attr != null) {
			removeAttributeNode(attr);
		}
	}

	public void removeAttributeNS(String namespaceURI, String localName) {
		AttributeNode attr = getAttributeNodeNS(namespaceURI, localName);
		if (attr != null) {
			removeAttributeNode(attr);
		}
	}

	public void setIdAttribute(String name, boolean isId) {
		setIdAttributeNode(getAttributeNode(name), isId);
	}

	public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) {
		setIdAttributeNode(getAttributeNodeNS(namespaceURI, localName), isId);
	}

	/** An ID attribute has attribute type 1; clearing it makes the attribute CDATA again. */
	public void setIdAttributeNode(Attr idAttr, boolean isId) {
		// A null attribute, such as a lookup that found nothing, is reported as NOT_FOUND_ERR.
		if (idAttr == null || !equals(idAttr.getOwnerElement())) {
			throw new DOMException(DOMException.NOT_FOUND_ERR, "not an attribute of " + getNodeName());
		}
		((AttributeNode) idAttr).setAttrType(isId ? 1 : 0);
	}

	@Override
	public Node getCharNode(int postfixCode, int namespaceURICode) {
		// Matches by stored name codes, not by strings.
		for (AttributeNode attr = getFirstAttribute(); attr != null; attr = attr.getNextAttribute()) {
			if (attr.getPostfixCode() == postfixCode && attr.getUriCode() == namespaceURICode) {
				return attr;
			}
		}
		return null;
	}

	public MinetraNodeListIf getElementsByTagName(String name) {
		return new TreeWalkerNodeList(getElementsByTagNameWalker(name));
	}

	public MinetraNodeListIf getElementsByTagNameNS(String namespaceURI, String localName) {
		return new TreeWalkerNodeList(getElementsByTagNameWalkerNS(localName, namespaceURI));
	}

	/** Element changes are made on the page of the record. */
	public void beginEdit() {
		// beginEdit and endEdit must be paired; they lock and unlock the record's page.
		lockPage();
	}

	public void endEdit() {
		unlockPage();
	}

	// Element PSVI: an element in the store has no schema validation outcome of its own.

	public boolean getNil() {
		return false;
	}

	public XSNotationDeclaration getNotation() {
		return null;
	}

	public XSModel getSchemaInformation() {
		return null;
	}

	/** The global declaration of the node's name in the schema of its document. */
	public org.apache.xerces.xs.XSElementDeclaration getElementDeclaration() {
		XSModel model = getXSModel();
		// Only global declarations are looked up; a name without a local part uses its node name.
		String localName = getLocalName() == null ? getNodeName() : getLocalName();
		return model == null ? null : model.getElementDeclaration(localName, getNamespaceURI());
	}

	public XSTypeDefinition findTypeDefinition() {
		XSModel model = getXSModel();
		if (model == null) {
			return null;
		}
		org.apache.xerces.xs.XSElementDeclaration declaration = getElementDeclaration();
		return declaration == null ? null : declaration.getTypeDefinition();
	}

	/** The attributes as a live map. */
	private final class AttributeMap implements MinetraNamedNodeMapIf {

		public int getLength() {
			int count = 0;
			// The chain is counted on each call, so getLength and item take time linear in the
			// number of attributes.
			for (AttributeNode attr = getFirstAttribute(); attr != null; attr = attr.getNextAttribute()) {
				count++;
			}
			return count;
		}

		public AttributeNode item(int index) {
			AttributeNode attr = getFirstAttribute();
			// An index past the end yields null because the walk runs off the chain; a negative
			// index also yields null.
			for (int i = 0; attr != null && i < index; i++) {
				attr = attr.getNextAttribute();
			}
			return index < 0 ? null : attr;
		}

		public AttributeNode getNamedItem(String name) {
			return getAttributeNode(name);
		}

		public AttributeNode getNamedItemNS(String namespaceURI, String localName) {
			return getAttributeNodeNS(namespaceURI, localName);
		}

		public AttributeNode setNamedItem(Node arg) {
			return setAttributeNode((Attr) arg);
		}

		public AttributeNode setNamedItemNS(Node arg) {
			return setAttributeNodeNS((Attr) arg);
		}

		public AttributeNode removeNamedItem(String name) {
			AttributeNode attr = getAttributeNode(name);
			if (attr == null) {
				throw new DOMException(DOMException.NOT_FOUND_ERR, name);
			}
			return removeAttributeNode(attr);
		}

		public AttributeNode removeNamedItemNS(String namespaceURI, String localName) {
			AttributeNode attr = getAttributeNodeNS(namespaceURI, localName);
			if (attr == null) {
				throw new DOMException(DOMException.NOT_FOUND_ERR, localName);
			}
			return removeAttributeNode(attr);
		}
	}

	// XLink: the link members read the element's attributes in the xlink namespace; a missing
	// attribute reads as "".

	private String getXLinkAttribute(String name) {
		return getAttributeNS(com.minetra.dom.xlink.interfaces.MinetraXLinkIf.XLINK_URI, name);
	}

	/** The xlink:type, "" for an element that takes no part in a link. */
	@Override
	public String getLinkType() {
		return getXLinkAttribute("type");
	}

	/** Simple and extended links are the link elements; the others are parts of a link. */
	@Override
	public boolean isLink() {
		String type = getLinkType();
		// Other types, and "" when there is no xlink:type, are not links.
		return type.equals("simple") || type.equals("extended");
	}

	public String getHRef() {
		return getXLinkAttribute("href");
	}

	public String getShow() {
		return getXLinkAttribute("show");
	}

	public String getLabel() {
		return getXLinkAttribute("label");
	}

	public String getActuate() {
		return getXLinkAttribute("actuate");
	}

	public String getTitle() {
		return getXLinkAttribute("title");
	}

	public String getRole() {
		return getXLinkAttribute("role");
	}

	public String getArcRole() {
		return getXLinkAttribute("arcrole");
	}

	public String getFrom() {
		return getXLinkAttribute("from");
	}

	public String getTo() {
		return getXLinkAttribute("to");
	}

	/** The arcs, resources and locators of an extended link are its children of that xlink:type. */
	public com.minetra.util.interfaces.IterableIterator<ElementNode> getArcs() {
		return WrappedIterator.of(getLinkParts("arc").iterator());
	}

	public com.minetra.util.interfaces.IterableIterator<ElementNode> getResources() {
		return WrappedIterator.of(getLinkParts("resource").iterator());
	}

	public com.minetra.util.interfaces.IterableIterator<ElementNode> getLocators() {
		return WrappedIterator.of(getLinkParts("locator").iterator());
	}

	/**
	 * The locators, resources and arcs with the attribute namespace:name equal to value; an empty
	 * namespace, name or value matches any.
	 */
	public com.minetra.util.interfaces.IterableIterator<ElementNode> getLinkElements(String namespace, String name, String value) {
		List<ElementNode> elements = new ArrayList<ElementNode>();
		for (ElementNode part : getLinkParts(null)) {
			String type = part.getLinkType();
			if (!type.equals("locator") && !type.equals("resource") && !type.equals("arc")) {
				continue;
			}
			org.w3c.dom.NamedNodeMap attributes = part.getAttributes();
			// With all three criteria empty, every locator, resource and arc matches; otherwise a
			// single attribute must meet all three at once. namespace, name and value must not be
			// null.
			boolean match = namespace.length() == 0 && name.length() == 0 && value.length() == 0;
			for (int i = 0; !match && i < attributes.getLength(); i++) {
				org.w3c.dom.Node attribute = attributes.item(i);
				// An attribute without a namespace compares as "", so it matches only an empty
				// namespace criterion.
				String uri = attribute.getNamespaceURI() == null ? "" : attribute.getNamespaceURI();
				String localName = attribute.getLocalName() == null ? attribute.getNodeName() : attribute.getLocalName();
				match = (namespace.length() == 0 || namespace.equals(uri)) && (name.length() == 0 || name.equals(localName))
						&& (value.length() == 0 || value.equals(attribute.getNodeValue()));
			}
			if (match) {
				elements.add(part);
			}
		}
		return WrappedIterator.of(elements.iterator());
	}

	/**
	 * A simple link or a locator references what its href names: a library child by its path,
	 * relative to this document, narrowed by an "xpointer(...)" fragment or by an ID fragment; an
	 * href of only a fragment stays in this document. An extended link references what its
	 * locators reference.
	 */
	public com.minetra.util.interfaces.IterableIterator<? extends com.minetra.dom.interfaces.MinetraLocationIf> getReferencedResources()
			throws java.net.MalformedURLException, org.xml.sax.SAXException {
		String type = getLinkType();
		List<com.minetra.dom.interfaces.MinetraLocationIf> resources = new ArrayList<com.minetra.dom.interfaces.MinetraLocationIf>();
		if (type.equals("extended")) {
			// Each locator is resolved by the simple/locator branch below, and the results are
			// joined in child order.
			for (ElementNode locator : getLinkParts("locator")) {
				com.minetra.util.interfaces.IterableIterator<? extends com.minetra.dom.interfaces.MinetraLocationIf> i = locator.getReferencedResources();
				while (i.hasNext()) {
					resources.add(i.next());
				}
			}
		} else if ((type.equals("simple") || type.equals("locator")) && getHRef().length() > 0) {
			String href = getHRef();
			// Example: "doc.xml#intro" gives path "doc.xml" and ID fragment "intro";
			// "#xpointer(/a)" gives an empty path, so the query runs on this document.
			int hash = href.indexOf('#');
			String path = hash < 0 ? href : href.substring(0, hash);
			LibraryChildNode target = path.length() == 0 ? getDocument() : getDocument().getByPath(path);
			if (hash < 0) {
				resources.add(target);
			} else {
				String fragment = href.substring(hash + 1);
				if (fragment.startsWith("xpointer(")) {
					com.minetra.core.interfaces.MinetraLocationIteratorIf i = target.executeXPointerQuery(fragment).getLocationSetValue();
					while (i.hasNext()) {
						resources.add(i.next());
					}
				} else if (target instanceof DocumentNode) {
					ElementNode element = ((DocumentNode) target).getElementById(fragment);
					if (element != null) {
						resources.add(element);
					}
				}
			}
		}
		return WrappedIterator.of(resources.iterator());
	}

	/** The resources of the parent link whose label is the arc's xlink:from; all of them without one. */
	public com.minetra.util.interfaces.IterableIterator<ElementNode> getStartingResources() {
		return getArcEnds(getFrom());
	}

	/** The resources of the parent link whose label is the arc's xlink:to; all of them without one. */
	public com.minetra.util.interfaces.IterableIterator<ElementNode> getEndingResources() {
		return getArcEnds(getTo());
	}

	private com.minetra.util.interfaces.IterableIterator<ElementNode> getArcEnds(String label) {
		List<ElementNode> ends = new ArrayList<ElementNode>();
		PersistentNode link = getParent();
		// An arc whose parent is not an element has no ends.
		if (link instanceof ElementNode) {
			for (ElementNode part : ((ElementNode) link).getLinkParts(null)) {
				String type = part.getLinkType();
				// An empty label, as on an arc without xlink:from or xlink:to, selects every
				// locator and resource of the parent link.
				if ((type.equals("locator") || type.equals("resource"))
						&& (label.length() == 0 || label.equals(part.getLabel()))) {
					ends.add(part);
				}
			}
		}
		return WrappedIterator.of(ends.iterator());
	}

	/** The child elements of the given xlink:type, or all child elements when type is null. */
	private List<ElementNode> getLinkParts(String type) {
		List<ElementNode> parts = new ArrayList<ElementNode>();
		for (PersistentNode child = getFirstChild(); child != null; child = child.getNextSibling()) {
			// Only direct children count; text and other non-element children are skipped.
			if (child instanceof ElementNode && (type == null || type.equals(((ElementNode) child).getLinkType()))) {
				parts.add((ElementNode) child);
			}
		}
		return parts;
	}

	/** The children of an element follow its record (and its attributes) in the stream. */
	@Override
	public void writeExtra(Serializer serializer) throws IOException {
		writeChildren(serializer);
	}

	@Override
	public void readExtra(BinaryDeserializer deserializer) throws IOException {
		readChildren(deserializer);
	}
}
