package minetra.engine;

import com.minetra.dom.interfaces.MinetraSchemaDocIf;
import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.as.ASModel;

import minetra.engine.ContentModelHandler.DeclType;
import minetra.engine.ContentModelHandler.MultType;
import minetra.engine.ContentModelHandler.SeqType;

/**
 * A document with schema content: a DTD, an XML Schema or a RELAX NG schema.
 */
public final class SchemaDocument extends SchemaDocumentRecord implements MinetraSchemaDocIf
{
	/**
	 * Per-session DTD caches.
	 */
	private final static SessionLocal<Map<SchemaDocument, DtdCache>> sessionCaches
		= new SessionLocal<Map<SchemaDocument, DtdCache>>();
	
	
	/**
	 * Creates an SchemaDocument in a specified Page.
	 */
	public SchemaDocument(Page page, int slot) {
		super (page, slot);
	}

	/**
	 * Returns the schema language used in this <code>MinetraSchemaDocIf</code>.
	 * <p>
	 * The following values are returned, depending on the schema language used as
	 * specified in the table below.
	 *
	 * <table border="1">
	 * <tbody><tr>
	 *		<th>Returned value</th>
	 *		<th>Schema language</th>
	 *	</tr>
	 *	<tr>
	 *		<td>http://www.w3.org/TR/REC-xml</td>
	 *		<td>XML Document Type Definition (DTD)</td>
	 *	</tr>
	 *	<tr>
	 *		<td>http://www.w3.org/2001/XMLSchema</td>
	 *		<td>XML Schema</td>
	 *	</tr>
	 *	<tr>
	 *		<td>http://relaxng.org/ns/structure/1.0</td>
	 *		<td>RELAX NG</td>
	 *	</tr>
	 * </tbody></table>
	 *
	 * @see MinetraSchemaDocIf
	 * @return an Object representing which schema language is used
	 */
	public String getSchemaType() {
		// Content type 1 is a DTD, 2 an XML Schema and 3 RELAX NG; any other value is rejected
		// with error code 2 rather than mapped to a default language.
		int contentType = getContentType();
		switch (contentType) {
			case 1:
				return "http://www.w3.org/TR/REC-xml"; //$NON-NLS-1$
			case 2:
				return "http://www.w3.org/2001/XMLSchema"; //$NON-NLS-1$
			case 3:
				return "http://relaxng.org/ns/structure/1.0"; //$NON-NLS-1$
			default:
				throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown content type " + contentType);
		}
	}

	/**
	 * Returns whether this <code>MinetraSchemaDocIf</code> is a DTD. Returns
	 * <code>true</code> if it is a DTD, returns <code>false</code> if if it is
	 * a XML Schema or RELAX NG document.
	 *
	 * @see #getSchemaType()
	 * @return the flag indicating if this <b>SchemaDocument</b> is a DTD
	 */
	public boolean isDtd() {
		int contentType = getContentType();
		return contentType == 1;
	}

	/**
	 * Gets the targetnamespace for XML Schema.
	 *
	 * @return a String specifying the targetnamespace. Return <code>null</code>
	 * if the targetNamespace attribute of the '&lt;xs:schema&gt;' element has
	 * been omitted.
	 * @see com.minetra.dom.interfaces.MinetraSchemaDocIf#getTargetNamespace()
	 */
	public String getTargetNamespace() {
		Element elem = getDocumentElement();
		if (elem != null) {
			String value = elem.getAttributeNS(null, "targetNamespace"); //$NON-NLS-1$
			// An empty attribute value is reported as null, so an omitted targetNamespace and one
			// set to the empty string look the same to callers.
			return value.equals("") ? null : value;
		} else {
			return null;
		}
	}

	// Constructors, administrative methods

	/**
	 * Create an internal subset.
	 */
	public static SchemaDocument createDocument(final DocumentNode associatedDocument) {
		// Bit 8 of the associated document's options marks it as temporary; the internal subset
		// inherits that flag so it lives in the same kind of storage.
		final boolean temporary = (associatedDocument.getOptions()&8) != 0;
		int options = 1;
		// The subset is created with id 0 in the associated document's segment, with options 1 and
		// schema type 1, so an internal subset is always a DTD.
		SchemaDocument internalSubset = createInSegment(associatedDocument.getSegmentOfPage(), 0L, temporary, options, 1);
		// The subset is marked internal before it is attached, so the library setup in attachTo
		// already sees it as internal.
		internalSubset.setHidden(true);
		internalSubset.attachTo(associatedDocument);
		return internalSubset;
	}

	/**
	 * Creates a schema document in the given segment.
	 */
	public static SchemaDocument createInSegment(AbstractSegment segment, long id, boolean temporary, int options,
			int schemaType) {
		if (temporary) {
			// Bit 8 of the options is set for temporary documents, the same bit that
			// createDocument tests on the associated document.
			options |= 8;
		}
		SchemaDocument doc = createNode(segment, temporary, 2, 11, id, options,
				schemaType, true);
		// Every document made here is registered with WriteGuard; dispose unregisters it and load
		// registers it again after reading.
		WriteGuard.markPending(doc);
		return doc;
	}

	/** Initialize the document. */
	private void attachTo(DocumentNode associatedDocument) {
		StoredLibrary documentLib = associatedDocument.getOwnerLibrary();
		setOwnerDomLibrary(documentLib);
		initNamebase(documentLib, false);
		// If the associated document has no owner library, its name table is used as the library
		// instead, so a subset of a free-standing document still has a name table.
		if (documentLib == null) {
			assert getNameTable() == null;
			setNamebase(associatedDocument.getNameTable());
		}
	}

	/**
	 * Gets the public ID of the document.
	 */
	@Override
	public String getPublicId() {
		return Catalog.decodeId(getName());
	}

	/**
	 * Sets the public ID in the document.
	 */
	@Override
	public void setPublicId(String id) {
		id = Catalog.encodeId(id);
		setName(id);
		if (!isExternalSubset())
		{
			// A new public ID can change the DTD text, so the text cached in the doctype store is
			// cleared; external subsets do not use that store for their text.
			getStore().clear();
		}
	}

	/**
	 * Gets the schema location of the document.
	 *
	 * @return the schema location of the document.
	 */
	@Override
	public String getSchemaId() {
		return Catalog.decodeId(getName());
	}

	/**
	 * Sets the schema location of the document.
	 *
	 * @see MinetraSchemaDocIf#setSchemaId(String)
	 * @param id String identifying the location of the schema
	 */
	@Override
	public void setSchemaId(String id) {
		id = Catalog.encodeId(id);
		setName(id);
	}

	/**
	 * Gets the system ID for this <code>MinetraSchemaDocIf</code>
	 *
	 * @return a String specifying the system ID.
	 * @see MinetraSchemaDocIf#getSystemId()
	 */
	@Override
	public String getSystemId() {
		return getStringOrNull();
	}

	/**
	 * Sets the system ID for this <code>MinetraSchemaDocIf</code>
	 *
	 * @param id a String specifying the system ID.
	 * @see MinetraSchemaDocIf#setSystemId(String)
	 */
	@Override
	public void setSystemId(String id) {
		setNullableString(id);
	}

	public String resolveSystemFileName() {
		String sysId = getSystemId();
		if (sysId != null) {
			// Keep only the last path segment, splitting on both slash kinds.
			StringTokenizer systemIdParts = new StringTokenizer(sysId, "/\\"); //$NON-NLS-1$
			while (systemIdParts.hasMoreTokens()) {
				sysId = systemIdParts.nextToken();
			}
		}
		return sysId;
	}

	public String resolvePublicId() {
		// A non-external subset without a public ID asks the catalog to assign one through
		// addDoctype; the ID is then read again so the assigned value is returned.
		if ((getPublicId() == null) && !isExternalSubset()) {
			Catalog catalog = getCatalog();
			catalog.assignPublicId(this);
		}
		return getPublicId();
	}

	/**
	 * Deallocate this MinetraSchemaDocIf.
	 */
	@Override
	public void dispose() {
		// Only external subsets keep a per-session DtdCache and a link to a doctype, so only they
		// are evicted and unlinked before the base class releases the document.
		if (isExternalSubset()) {
			evictCache();
			final DocumentTypeImpl linkedDoctype = getReference();
			if (linkedDoctype != null) {
				// The doctype drops its reference to this subset first, and then this side clears
				// its own link, so neither object points at a disposed document.
				linkedDoctype.detachSubset(); // disconnect doctype from subset
				setLink((DocumentTypeImpl) null);
			}
		}
		// WriteGuard is unregistered before super.dispose(), while the document is still valid.
		WriteGuard.evict(this);
		super.dispose();
	}

	public boolean isExternalSubset() {
		return isHidden();
	}
	
	/**
	 * Link this document's doctype.
	 */
	public void setDoctype(final DocumentTypeImpl docType) {
		setLink(docType);
	}

	/**
	 * Returns the linked doctype.
	 */
	public DocumentTypeImpl getDoctype() {
		return getReference();
	}

	/**
	 * Returns the schema document of the linked doctype, or <code>null</code>
	 * if there is no linked doctype.
	 *
	 * @return the owning document of this <code>MinetraSchemaDocIf</code>
	 */
	public SchemaDocument getOwningDocument() {
		DocumentTypeImpl doctype = getReference();
		if (doctype != null) {
			return doctype.getOwningDocument();
		} else {
			return null;
		}
	}

	/**
	 * Returns whether a schema is empty.
	 *
	 * @return true if this schema contains no declarations.
	 */
	public boolean isEmpty() {
		Element root = getDocumentElement();
		if (root == null) {
			return true;
		} else {
			Node firstElement = root.getFirstChild();
			// Any first child counts as a declaration, so a root that holds only an annotation or
			// a text node still makes the schema non-empty.
			return (firstElement == null);
		}
	}

	
	/**
	 * Returns an Iterator over all declarations in the schema, in the order as
	 * they occur in the document. Unless internalSubsetOnly is
	 * set to true, the declarations of the external subset are included.
	 * The Iterator provides values of type ElementNode, representing the schema declarations.
	 */
	public Iterator<ElementNode> getDeclarations(boolean internalSubsetOnly) {
		List<ElementNode> result = new ArrayList<ElementNode>();
		collectDeclarations(this, result, internalSubsetOnly);
		return result.iterator();
	}

	/** Add all declarations of the doc and recursively of the external subset to result. */
	private void collectDeclarations(final SchemaDocument doc, final List<ElementNode> result, boolean internalSubsetOnly) {
		// The document element is assumed to be present here; the loop casts every child to
		// ElementNode, so a non-element child would fail the cast.
		for (ElementNode declaration = (ElementNode) doc.getDocumentElement().getFirstChild(); declaration != null; declaration = (ElementNode) declaration.getNextSibling()) {
			result.add(declaration);
		}
		// An external subset also walks the declarations of its owning document, so the returned
		// order is this document's declarations first and then the owning document's.
		if (doc.isExternalSubset() && !internalSubsetOnly) {
			SchemaDocument externalDoc = doc.getOwningDocument();
			if (externalDoc != null) {
				collectDeclarations(externalDoc, result, internalSubsetOnly);
			}
		}
	}

	/**
	 * Returns an Iterator over all declarations in the schema with a
	 * given element name, in the order as they occur in the document.
	 */
	private Iterator<ElementNode> getDeclarationsNamed(final String eltName, boolean internalSubsetOnly) {
		List<ElementNode> result = new ArrayList<ElementNode>();
		Iterator<ElementNode> declIterator = getDeclarations(internalSubsetOnly);
		while (declIterator.hasNext()) {
			ElementNode declElement = declIterator.next();
			if (declElement.getTagName().equals(eltName)) {
				result.add(declElement);
			}
		}
		return result.iterator();
	}

	/**
	 * Returns this SchemaDocument as an ASModel
	 *
	 * @see  org.w3c.dom.as.ASModel
	 * @return this SchemaDocument within a ASModel interface
	 */
	public ASModel asASModel(final boolean internalSubsetOnly) {
		Element root = getDocumentElement();
		return new ASModelImpl(root, this, internalSubsetOnly);
	}

	/**
	 * Adds all notations in this Schema file to the specified list.
	 */
	public void addNotations(List<DocumentNotation> notationList, DocumentNode ownerDocument) {
		// External subset declarations are included (false), so notations declared in either
		// subset are listed.
		Iterator<ElementNode> notationElts = getDeclarationsNamed("notation", false);
		while (notationElts.hasNext()) {
			ElementNode notationElt = notationElts.next();
			String name = notationElt.getAttribute("name");
			String publicId;
			if (notationElt.hasAttribute("public")) {
				publicId = notationElt.getAttribute("public");
			} else {
				publicId = null;
			}
			String systemId;
			if (notationElt.hasAttribute("system")) {
				systemId = notationElt.getAttribute("system");
			} else {
				systemId = null;
			}
			DocumentNotation notation = DocumentNotation.createNotationFull(ownerDocument, name, publicId, systemId);
			notation.setReadOnly(true);
			notationList.add(notation);
		}
	}

	/**
	 * Adds all entities in this Schema file to the specified list.
	 */
	public void addEntities(List<Entity> entityList, DocumentNode ownerDocument) {
		// Names already seen are skipped, so when an entity is declared more than once only the
		// first declaration in document order is used.
		List<String> processed = new ArrayList<String>();
		Iterator<ElementNode> entityElts = getDeclarationsNamed("ext:entity", false);
		while (entityElts.hasNext()) {
			boolean childIsNotation = false;
			ElementNode entityElt = entityElts.next();
			String name = entityElt.getAttribute("ext:name");
			// getAttribute returns "" for a missing attribute, so an empty public or system ID is
			// turned into null below.
			String publicId = entityElt.getAttribute("ext:public");
			String systemId = entityElt.getAttribute("ext:system");
			String value = entityElt.getAttribute("ext:value");
			String notation = null;
			PersistentNode firstChild = entityElt.getFirstChild();
			if ((firstChild != null) && (firstChild.getNodeType() == PersistentNode.ELEMENT_NODE)) {
				ElementNode possibleNotation = (ElementNode) firstChild;
				if (possibleNotation.getTagName().equals("ext:notation")) {
					notation = possibleNotation.getAttribute("ref");
					childIsNotation = true;
				}
			}
			if (publicId.equals("")) {
				publicId = null;
			}

			if (systemId.equals("")) {
				systemId = null;
			}

			if (!processed.contains(name)) {
				processed.add(name);
				Entity entity = Entity.createEntity(ownerDocument, name, publicId, systemId, notation);
				// A literal value is used when the declaration has no children or only a notation
				// child; otherwise the children are imported as the replacement content.
				if (!entityElt.hasChildNodes() || childIsNotation) {
					if (entityElt.hasAttribute("ext:value")) {
						TextNode valueNode = ownerDocument.createTextNode(value);
						entity.appendNode((Node) valueNode);
						valueNode.setReadOnly(true);
					}
				} else {
					PersistentNode entityChild = firstChild;
					while (entityChild != null) {
						PersistentNode importedEntityChild = ownerDocument.importNode(entityChild);
						entity.appendNode((Node) importedEntityChild);
						// Each imported child is made read-only, and the entity itself is made
						// read-only after all its children have been appended.
						importedEntityChild.setReadOnly(true);
						entityChild = entityChild.getNextSibling();
					}
				}
				entity.setReadOnly(true);
				entityList.add(entity);
			}
		}
	}

	/**
	 * Gets an attribute of the named entity declaration.
	 * @return the attribute value. Returns <code>null</code> if the value is
	 * empty or the entity is not declared.
	 */
	public String getEntityAttribute(String entityName, String attributeName) {
		Iterator<ElementNode> entityElts = getDeclarationsNamed("ext:entity", false);
		while (entityElts.hasNext()) {
			ElementNode entityElt = entityElts.next();
			String name = entityElt.getAttribute("ext:name");
			if (entityName.equals(name)) {
				String expandedSystemId = entityElt.getAttribute(attributeName);
				// An attribute that is missing and one that is present but empty both give null,
				// and so does an entity that is not declared.
				if (expandedSystemId.length() == 0) {
					return null;
				} else {
					return expandedSystemId;
				}
			}
		}
		return null;   // Entity not found.
	}

	/**
	 * Serializes this document: as DTD text for a DTD, otherwise as its string form.
	 *
	 * @return returns the serialized forms of the shown part of the MinetraSchemaDocIf
	 */
	@Override
	public String serializeToString() {
		if (isDtd()) {
			return toDtdString();
		} else {
			return toString();
		}
	}

	/**
	 * Whether this subset document represents an XML Schema.
	 */
	public boolean representsXMLSchema() {
		return !isDtd();
	}

	/** Returns the DTD text of this document; cached in the store unless this is an external subset. */
	public String toDtdString() {
		String result;
		if (isExternalSubset()) {
			// External subsets skip the store cache because setPublicId clears it only for
			// non-external subsets, so a cached text could go stale; their DTD text is rebuilt on
			// every call.
			result = WriteGuard.getDtd(this);
		} else {
			DocTypeCache pool = getStore();
			result = pool.lookup(this);
			// On a cache miss the text is built once and stored, so later calls return it until
			// setPublicId clears the store.
			if (result == null) {
				result = WriteGuard.getDtd(this);
				pool.store(this, result);
			}
		}
		return result;
	}
	
	/**
	 * Returns the <code>DtdCache</code> of this document; per session for
	 * external subsets, otherwise from the <code>DocTypeCache</code>.
	 */
	public DtdCache getCache() {
		if (isExternalSubset()) {
			Map<SchemaDocument, DtdCache> cache = getSessionCache();
			DtdCache result = cache.get(this);
			// This is a lazy per-session cache. It builds on the store's cache of the owning
			// document, or on no base cache if there is no owning document.
			if (result == null) {
				SchemaDocument externalSubset = getOwningDocument();
				DtdCache baseCache;
				if (externalSubset == null) {
					baseCache = null;
				} else {
					// getStore() goes through the owning document's catalog here, so an external
					// subset without an owning document would get a null store; the branch above
					// avoids that.
					baseCache = getStore().getCached(externalSubset);
				}
				result = new DtdCache(this, baseCache);
				cache.put(this, result);
			}
			return result;
		} else {
			return getStore().getCached(this);
		}
	}

	/**
	 * Returns this session's DTD cache for external subsets.
	 */
	private Map<SchemaDocument, DtdCache> getSessionCache() {
		final BaseSession session = getSession();

		// Each session gets its own map, created on first use, so external-subset caches are never
		// shared between sessions.
		Map<SchemaDocument, DtdCache> cache = sessionCaches.getLocal(session);
		if (cache == null) {
			cache = new HashMap<SchemaDocument, DtdCache>();
			sessionCaches.setLocal(session, cache);
		}
		return cache;
	}

	
	/**
	 * Returns the main doctype store for this document.
	 */
	public DocTypeCache getStore() {
		SchemaDocument baseDoc;
		if (isExternalSubset()) {
			baseDoc = getOwningDocument();
		} else {
			baseDoc = this;
		}
		// An external subset with no owning document has no store, and null is returned; callers
		// such as setPublicId and toDtdString assume a store exists.
		if (baseDoc != null) {
			return Catalog.getModelPool(baseDoc.getCatalog());
		} else {
			return null;
		}
	}

	private static void appendCharRef(final StringBuilder output, final char ch) {
		output.append("&#x");
		// Hex digits are written in upper case, with a fixed locale so the case change does not
		// depend on the default locale. For example tab (0x9) becomes "&#x9;" and 0x85 becomes
		// "&#x85;".
		output.append(Integer.toHexString(ch).toUpperCase(Locale.ENGLISH));
		output.append(';');
	}

	/**
	 * Outputs the contents of the specified display string field to the
	 * specified string buffer, but substitutes all special chars for the
	 * appropriate escape sequences.
	 */
	private static void appendEscaped(final StringBuilder output, final String value, boolean entity) {
		final int length = value.length();
		for (int i = 0; i < length; i++) {
			char ch = value.charAt(i);
			// All control characters from 0x00 to 0x1F, including tab and newline, are written as
			// character references so the value keeps them in the quoted literal.
			if (ch <= 0x1F) {
				appendCharRef(output, ch);
			} else if (ch <= '~') {
				// Inside an entity value, '&', '"' and '%' are written as character references so
				// they are not taken as references or as the end of the literal; '<' is left as it
				// is.
				if (entity) {
					switch (ch) {
						case '&':
						case '"':
						case '%':
							appendCharRef(output, ch);
							break;

						default:
							output.append(ch);
					}
				} else {
					switch (ch) {
						case '&':
							output.append("&amp;");
							break;

						case '"':
							output.append("&quot;");
							break;

						case '<':
							output.append("&lt;");
							break;

						default:
							output.append(ch);
					}
				}
			} else if (ch <= 0x9F || ch == (char) 0x2028) {
				appendCharRef(output, ch);
			} else {
				output.append(ch);
			}
		}
	}
	
	public String buildDtdText() {
		StringBuilder output = new StringBuilder();
		List<String> attListedElementNames = new ArrayList<String>();
		// Declarations are written in document order, but all attributes of one element are
		// gathered into the first ATTLIST for that element.
		for (ElementNode declElement = (ElementNode) getDocumentElement().getFirstChild(); declElement != null; declElement = (ElementNode) declElement.getNextSibling()) {
			String eltName = declElement.getTagName();
			if (eltName.equals("element")) { //$NON-NLS-1$
				output.append("<!ELEMENT " + declElement.getAttribute("name") + " "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// An element declaration with no content model child is written as (#PCDATA).
				if (declElement.getFirstChild() == null) {
					output.append("(#PCDATA)"); //$NON-NLS-1$
				} else {
					ContentModelPrinter printer = new ContentModelPrinter();
					appendContentModel((ElementNode) declElement.getFirstChild(), printer);
					output.append(printer.getText());
				}

				output.append(">\n"); //$NON-NLS-1$
			} else if (eltName.equals("attribute")) {
				String attElement = declElement.getAttribute("ext:element");
				// attListedElementNames records elements already written, so later attribute
				// declarations for the same element are skipped here because they were already
				// merged below.
				if (!attListedElementNames.contains(attElement)) {
					output.append("<!ATTLIST " + attElement);
					ElementNode attributeDecl = declElement;
					boolean moreAttributesOfThisElement = true;
					while (moreAttributesOfThisElement) {
						output.append("\n    " + attributeDecl.getAttribute("name") + " ");
						String attType = "";
						if (attributeDecl.hasAttribute("type")) {
							attType = attributeDecl.getAttribute("type");
						}
						// An enumeration child replaces any type attribute. For example options a
						// and b give "(a|b)"; an enumeration with no options gives just ")".
						if (attributeDecl.getFirstChild() != null) {
							attType = "";
							ElementNode enumeration = (ElementNode) attributeDecl.getFirstChild().getFirstChild();
							while (enumeration != null) {
								String option = enumeration.getAttribute("value");
								if (attType.equals("")) {
									attType = "(" + option;
								} else {
									attType = attType + "|" + option;
								}
								enumeration = (ElementNode) enumeration.getNextSibling();
							}
							attType = attType + ")";
						}
						output.append(attType);
						String use = attributeDecl.getAttribute("use");
						String defaultValue = attributeDecl.getAttribute("value");
						if (use.equals("required")) {
							output.append(" #REQUIRED");
						} else if (use.equals("fixed")) {
							output.append(" #FIXED \"");
							appendEscaped(output, defaultValue, false);
							output.append('"');
						} else if (use.equals("default")) {
							output.append(" \"");
							appendEscaped(output, defaultValue, false);
							output.append('"');
						} else {
							output.append(" #IMPLIED");
						}

						moreAttributesOfThisElement = false;
						attributeDecl = (ElementNode) attributeDecl.getNextSibling();
						// This scans forward to the next attribute declaration of the same
						// element, skipping declarations that belong to other elements.
						while ((moreAttributesOfThisElement == false) && (attributeDecl != null)) {
							if (attributeDecl.getTagName().equals("attribute") && attributeDecl.getAttribute("ext:element").equals(attElement)) {
								moreAttributesOfThisElement = true;
							} else {
								attributeDecl = (ElementNode) attributeDecl.getNextSibling();
							}
						}
					}

					output.append("\n>\n");
					attListedElementNames.add(attElement);
				}
			} else if (eltName.equals("ext:entity")) {
				output.append("<!ENTITY ");
				String attName = declElement.getAttribute("ext:name");
				// A name starting with '%' is a parameter entity: "%foo" is written as "% foo".
				if (attName.startsWith("%")) {
					output.append("% " + attName.substring(1));
				} else {
					output.append(attName);
				}
				// Precedence is ext:value, then PUBLIC, then SYSTEM. Public and system IDs are
				// written without escaping, while the entity value is escaped in entity mode.
				if (declElement.hasAttribute("ext:value")) {
					output.append(" \"");
					appendEscaped(output, declElement.getAttribute("ext:value"), true);
					output.append('"');
				} else if (declElement.hasAttribute("ext:public")) {
					output.append(" PUBLIC \"" + declElement.getAttribute("ext:public") + "\"");
					if (!declElement.getAttribute("ext:system").equals("")) {
						output.append(" \"" + declElement.getAttribute("ext:system") + "\"");
					}
				} else {
					output.append(" SYSTEM \"" + declElement.getAttribute("ext:system") + "\"");
				}

				if (declElement.getFirstChild() instanceof ElementNode) {
					ElementNode possibleNotation = (ElementNode) declElement.getFirstChild();
					if (possibleNotation.getTagName().equals("ext:notation")) {
						output.append(" NDATA " + possibleNotation.getAttribute("ref"));
					}
				}
				output.append(">\n");
			} else if (eltName.equals("notation")) {
				output.append("<!NOTATION " + declElement.getAttribute("name") + " ");
				if (declElement.hasAttribute("public")) {
					output.append("PUBLIC \"" + declElement.getAttribute("public") + "\"");
					if (!declElement.getAttribute("system").equals("")) {
						output.append(" \"" + declElement.getAttribute("system") + "\"");
					}
				} else {
					output.append("SYSTEM \"" + declElement.getAttribute("system") + "\"");
				}
				output.append(">\n");
			} else if (eltName.equals("annotation")) {
				Node child = declElement.getFirstChild();
				if (child != null) {
					child = child.getFirstChild();
					if (child instanceof Text) {
						// Only the first text child of the annotation's first child is written, as
						// a DTD comment.
						output.append("<!--" + ((Text) child).getData() + "-->\n");
					}
				}
			} else if (eltName.equals("ext:pe-ref")) {
				String name = declElement.getAttribute("ext:name");
				// The stored name is written with only ';' added, so it must already contain the
				// leading '%'.
				output.append(name);
				output.append(";\n");
			} else if (eltName.equals("ext:pi")) {
				String target = declElement.getAttribute("ext:target");
				String data = declElement.getAttribute("ext:data");
				output.append("<?");
				output.append(target);
				output.append(' ');
				output.append(data);
				output.append("?>\n");
			}
		}

		return output.toString();
	}

	/** Appends the content model of a given element declaration. */
	public static void appendContentModel(Element declElement, ContentModelHandler builder) {
		assert ("complexType".equals(declElement.getTagName()));
		String content = declElement.getAttribute("content");
		// No content attribute means ANY content. An unknown content value writes nothing at all.
		if (content.equals("")) {
			builder.startDeclaration(DeclType.ANY);
			builder.endDeclaration(DeclType.ANY);
		} else if (content.equals("empty")) {
			builder.startDeclaration(DeclType.EMPTY);
			builder.endDeclaration(DeclType.EMPTY);
		} else if (content.equals("mixed")) {
			builder.startDeclaration(DeclType.MIXED);
			for (Element eltChild = (Element) declElement.getFirstChild(); eltChild != null; eltChild = (Element) eltChild.getNextSibling()) {
				String name = eltChild.getAttribute("name");
				// In mixed content every child is reported with multiplicity ONE and first=false.
				builder.startNamedElement(name, MultType.ONE, false);
			}
			builder.endDeclaration(DeclType.MIXED);
		} else if (content.equals("elementOnly")) {
			builder.startDeclaration(DeclType.ELEMENT_CONTENT);
			appendParticle((Element) declElement.getFirstChild(), builder, true);
			builder.endDeclaration(DeclType.ELEMENT_CONTENT);
		}
	}

	/** Appends the given particle. */
	private static void appendParticle(Element declElement, ContentModelHandler builder, boolean first) {
		final String eltName = declElement.getTagName();
		if (eltName.equals("element")) {
			MultType multiplicity = getMultiplicity(declElement);
			String name = declElement.getAttribute("ref");
			builder.startNamedElement(name, multiplicity, first);
		} else if (eltName.equals("choice")) {
			appendGroup(declElement, builder, first, SeqType.CHOICE);
		} else if (eltName.equals("sequence")) {
			appendGroup(declElement, builder, first, SeqType.SEQUENCE);
		} else {
			assert (false) : eltName;
		}
	}
	
	private static void appendGroup(final Element declElement, final ContentModelHandler builder,
			final boolean first, final SeqType type) {
		MultType multiplicity = getMultiplicity(declElement);
		builder.startSequence(type, multiplicity, first);
		Element option = (Element) declElement.getFirstChild();
		// Only the first particle of a group gets first=true, so the builder can tell where a
		// separator is needed. A group with no children would fail on the null option.
		appendParticle(option, builder, true);
		option = (Element) option.getNextSibling();
		while (option != null) {
			appendParticle(option, builder, false);
			option = (Element) option.getNextSibling();
		}
		builder.addSequence(type, multiplicity);
	}

	private static MultType getMultiplicity(Element elt) {
			String minOccurs = elt.getAttribute("minOccurs");
			String maxOccurs = elt.getAttribute("maxOccurs");
			// Only exact strings are recognised. minOccurs "0" makes the particle optional and
			// maxOccurs "unbounded" makes it repeatable; other numbers, such as maxOccurs "5",
			// fall back to ONE or ZERO_OR_ONE.
			if (minOccurs.equals("0")) {
				if (maxOccurs.equals("unbounded")) {
					return MultType.ZERO_OR_MORE;
				} else {
					return MultType.ZERO_OR_ONE;
				}
			} else if (maxOccurs.equals("unbounded")) {
				return MultType.ONE_OR_MORE;
			} else {
				return MultType.ONE;
			}
	}

	/** Evicts the DTD cache, or the owning catalog's grammars of the schema. */
	@Override
	public void onChanged() {
		if (isDtd()) {
			evictCache();
		} else {
			// A schema that is not owned by a catalog is not registered anywhere.
			final Catalog catalog = getParent() instanceof Catalog ? (Catalog) getParent() : null;
			if (catalog == null) {
				return;
			}
			final String id = getSchemaId();
			final String ns = getTargetNamespace();
			// The grammars built from the schema are evicted on every change, so a change to its
			// location or target namespace reaches the catalog.
			catalog.evictGrammar(id, ns);
		}
	}

	/** Removes DTD cache for this document. */
	public void evictCache() {
		BaseSession session = getSession();
		Map<SchemaDocument, DtdCache> cache = sessionCaches.getLocal(session);
		if (cache != null) {
			cache.remove(this);
		}
	}

	/**
	 * Reads the contents of this schema document from the specified
	 * Deserializer.
	 */
	@Override
	public void readExtra(final BinaryDeserializer deserializer) throws IOException {
		// The document is registered before the base class loads it, matching the registration
		// done at creation.
		WriteGuard.markPending(this);
		super.readExtra(deserializer);
	}

}
