package minetra.engine;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.tree.Tree;
import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.XMLDTDHandler;
import org.apache.xerces.xni.XMLLocator;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XMLString;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLDTDSource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Receives the DTD events of a parse and stores the declarations as SchemaDocuments in the
 * element layout that {@link SchemaDocument#buildDtdText()} reads: the internal subset in a
 * document attached to the parsed document, the external subset in a new catalog document.
 * Declarations read from parameter entities are stored flat. An entity whose text comes from the
 * catalog cache is not stored again: the external subset is then left out, and a parameter
 * entity is kept as an ext:pe-ref.
 */
public class DtdHandler implements XMLDTDHandler {
	/**
	 * Declaration elements and attributes whose names lack the "ext:" prefix go into this
	 * namespace, which is the layout SchemaDocument reads.
	 */
	private static final String XS = "http://www.w3.org/2001/XMLSchema";
	private static final String EXT = "http://www.x-hive.com/ns/2001/schema-extension";

	private final CatalogDOMImplementation domImplementation;
	private final XmlDomBuilder contentHandler;
	private final DomParserConfiguration settings;
	private XMLDTDSource dtdSource;
	/**
	 * Once set, this flag is never cleared in this class, so it holds for every later external
	 * subset this handler sees.
	 */
	private boolean onlyInternalSubset;
	private SchemaDocument internalSubset;
	/**
	 * Holds the last external subset that was stored. A cached or skipped external subset leaves
	 * it unchanged.
	 */
	private SchemaDocument externalSubset;
	/** The subset that receives declarations; null while none is stored. */
	private SchemaDocument current;
	/** Set by the entity resolver when the next entity is read from the catalog cache. */
	private boolean cachedEntityPending;
	/** Nesting depth inside a cached parameter entity, whose declarations are not stored. */
	private int cachedDepth;

	public DtdHandler(CatalogDOMImplementation domImplementation, XmlDomBuilder contentHandler,
			DomParserConfiguration settings) {
		this.domImplementation = domImplementation;
		this.contentHandler = contentHandler;
		this.settings = settings;
	}

	/** The external subset is then not stored. */
	public void storeOnlyInternalSubset() {
		onlyInternalSubset = true;
	}

	public SchemaDocument getInternalSubset() {
		return internalSubset;
	}

	public SchemaDocument getExternalSubset() {
		return externalSubset;
	}

	/** The entity resolved next comes from the catalog cache. */
	public void beginCachedEntity() {
		cachedEntityPending = true;
	}

	/** A general entity of the document starts; records its input encoding on its declaration. */
	public void startEntity(String name, String encoding) {
		// Only entities already declared in one of the stored subsets get the encoding. When
		// nothing was stored, for example because the subset was cached, the call does nothing.
		Element decl = findEntity(name);
		if (decl != null) {
			setAttribute(decl, "ext:input-encoding", encoding);
		}
	}

	/** The text declaration of the general entity that was started last. */
	public void textDeclaration(String name, String version, String encoding) {
		Element decl = findEntity(name);
		if (decl != null) {
			if (version != null) {
				setAttribute(decl, "ext:xml-version", version);
			}
			if (encoding != null) {
				setAttribute(decl, "ext:xml-encoding", encoding);
			}
		}
	}

	/**
	 * The content of an entity reference is complete. The first reference gives the declaration
	 * its replacement content, which SchemaDocument.addEntities turns into the Entity's children.
	 */
	public void endEntity(EntityReferenceNode reference) {
		Element decl = findEntity(reference.getNodeName());
		// Only the first reference fills the declaration; later references to the same entity add
		// nothing. importNode copies deeply, so the declaration's document owns the copies and the
		// reference keeps its own children.
		if (decl != null && !decl.hasChildNodes()) {
			Document doc = decl.getOwnerDocument();
			for (Node child = reference.getFirstChild(); child != null; child = child.getNextSibling()) {
				decl.appendChild(doc.importNode(child, true));
			}
		}
	}

	public void startDTD(XMLLocator locator, Augmentations augs) throws XNIException {
		// Every DTD gets a new internal subset attached to the document being built. Declarations
		// go there until the external subset starts.
		internalSubset = SchemaDocument.createDocument(contentHandler.getDocument());
		addRoot(internalSubset);
		current = internalSubset;
	}

	public void startExternalSubset(XMLResourceIdentifier identifier, Augmentations augs) throws XNIException {
		// Storing stops first, so a cached or skipped external subset records nothing, and a
		// declaration arriving after it cannot reach the internal subset.
		current = null;
		// The pending flag is consumed here, so it applies to this one entity only.
		if (cachedEntityPending) {
			cachedEntityPending = false;
		} else if (!onlyInternalSubset) {
			externalSubset = domImplementation.getCatalog().createDocument(1, true);
			addRoot(externalSubset);
			current = externalSubset;
		}
	}

	public void endExternalSubset(Augmentations augs) throws XNIException {
		current = null;
	}

	public void startParameterEntity(String name, XMLResourceIdentifier identifier, String encoding,
			Augmentations augs) throws XNIException {
		// Parameter entities nested in a cached one only deepen the count. Nothing is stored again
		// until the outermost cached entity ends and the depth is back at 0.
		if (cachedDepth > 0) {
			cachedDepth++;
		} else if (cachedEntityPending) {
			// The flag is consumed by the first parameter entity after beginCachedEntity, and that
			// entity opens the cached range.
			cachedEntityPending = false;
			cachedDepth = 1;
			if (current != null) {
				// the name carries its leading '%'
				setAttribute(addDeclaration("ext:pe-ref"), "ext:name", name);
			}
		}
	}

	public void endParameterEntity(String name, Augmentations augs) throws XNIException {
		// Only a depth opened by a cached entity is decremented, so uncached entities never drive
		// it below 0.
		if (cachedDepth > 0) {
			cachedDepth--;
		}
	}

	public void textDecl(String version, String encoding, Augmentations augs) throws XNIException {
		// text declarations of parameter entities and the external subset are not stored
	}

	public void elementDecl(String name, String contentModel, Augmentations augs) throws XNIException {
		if (!storing()) {
			return;
		}
		// The element declaration is appended before the content model is parsed. If parsing
		// fails, the XNIException leaves it in the subset without content.
		Element decl = addDeclaration("element");
		setAttribute(decl, "name", name);
		try {
			ContentSpecParser parser = new ContentSpecParser(new CommonTokenStream(
					new EltDeclarationLexer(new ANTLRStringStream(contentModel))));
			Tree tree = (Tree) parser.contentspec().getTree();
			// The content model is written under decl, inside the subset that is currently
			// receiving declarations.
			new ProductionSchemaWriter(current, tree).generate(decl);
		} catch (Exception e) {
			// Any failure from the lexer, parser or writer is wrapped so that it travels through
			// the XNI callback as an XNIException.
			throw new XNIException(e);
		}
	}

	public void startAttlist(String elementName, Augmentations augs) throws XNIException {
		// each attribute declaration names its element
	}

	public void attributeDecl(String elementName, String attributeName, String type, String[] enumeration,
			String defaultType, XMLString defaultValue, XMLString nonNormalizedDefaultValue, Augmentations augs)
			throws XNIException {
		if (!storing()) {
			return;
		}
		Element decl = addDeclaration("attribute");
		setAttribute(decl, "name", attributeName);
		setAttribute(decl, "ext:element", elementName);
		// Enumerated values become child elements of a simpleType, while NOTATION values are
		// folded into the type text.
		if (type.equals("ENUMERATION")) {
			Element simpleType = createElement("simpleType");
			decl.appendChild(simpleType);
			setAttribute(simpleType, "base", "ENUMERATION");
			// enumeration is read without a null check and is expected whenever the type is
			// ENUMERATION or NOTATION.
			for (String option : enumeration) {
				Element optionElt = createElement("enumeration");
				simpleType.appendChild(optionElt);
				setAttribute(optionElt, "value", option);
			}
		} else if (type.equals("NOTATION")) {
			// For the notations a and b the type text becomes "NOTATION (a|b)".
			StringBuilder notations = new StringBuilder("NOTATION (");
			for (int i = 0; i < enumeration.length; i++) {
				notations.append(i == 0 ? "" : "|").append(enumeration[i]);
			}
			setAttribute(decl, "type", notations.append(')').toString());
		} else {
			setAttribute(decl, "type", type);
		}
		// A null default type is a plain default value with no keyword. #IMPLIED and any other
		// keyword fall through to "optional".
		if (defaultType == null) {
			setAttribute(decl, "use", "default");
		} else if (defaultType.equals("#FIXED")) {
			setAttribute(decl, "use", "fixed");
		} else if (defaultType.equals("#REQUIRED")) {
			setAttribute(decl, "use", "required");
		} else {
			setAttribute(decl, "use", "optional");
		}
		// The value attribute is written only when the parser supplies a default.
		if (defaultValue != null) {
			setAttribute(decl, "value", defaultValue.toString());
		}
	}

	public void endAttlist(Augmentations augs) throws XNIException {
		// nothing is pending after an attribute list
	}

	public void internalEntityDecl(String name, XMLString text, XMLString nonNormalizedText, Augmentations augs)
			throws XNIException {
		if (storing()) {
			Element decl = addDeclaration("ext:entity");
			setAttribute(decl, "ext:name", name);
			setAttribute(decl, "ext:value", text.toString());
		}
	}

	public void externalEntityDecl(String name, XMLResourceIdentifier identifier, Augmentations augs)
			throws XNIException {
		if (storing()) {
			addExternalEntity(name, identifier);
		}
	}

	public void unparsedEntityDecl(String name, XMLResourceIdentifier identifier, String notation,
			Augmentations augs) throws XNIException {
		if (storing()) {
			// An unparsed entity uses the same layout as an external entity, with an added
			// ext:notation child.
			Element decl = addExternalEntity(name, identifier);
			Element notationElt = createElement("ext:notation");
			decl.appendChild(notationElt);
			setAttribute(notationElt, "ref", notation);
		}
	}

	public void notationDecl(String name, XMLResourceIdentifier identifier, Augmentations augs) throws XNIException {
		if (storing()) {
			Element decl = addDeclaration("notation");
			setAttribute(decl, "name", name);
			if (identifier.getPublicId() != null) {
				setAttribute(decl, "public", identifier.getPublicId());
			}
			// The literal system id is preferred, so the stored text matches what the DTD wrote.
			if (systemId(identifier) != null) {
				setAttribute(decl, "system", systemId(identifier));
			}
		}
	}

	public void startConditional(short type, Augmentations augs) throws XNIException {
		// included sections arrive as plain declarations, ignored ones as ignoredCharacters
	}

	public void ignoredCharacters(XMLString text, Augmentations augs) throws XNIException {
		// the content of an IGNORE section declares nothing
	}

	public void endConditional(Augmentations augs) throws XNIException {
		// see startConditional
	}

	public void comment(XMLString text, Augmentations augs) throws XNIException {
		// Comments are stored only when the "comments" setting is true, and only while a subset is
		// receiving declarations.
		if (storing() && settings.getBoolean("comments")) {
			Element documentation = createElement("documentation");
			addDeclaration("annotation").appendChild(documentation);
			// The text node must come from the subset document that owns the annotation.
			documentation.appendChild(((Document) current).createTextNode(text.toString()));
		}
	}

	public void processingInstruction(String target, XMLString data, Augmentations augs) throws XNIException {
		if (storing()) {
			Element decl = addDeclaration("ext:pi");
			setAttribute(decl, "ext:target", target);
			setAttribute(decl, "ext:data", data.toString());
		}
	}

	public void endDTD(Augmentations augs) throws XNIException {
		// Storing stops here, while both subsets stay available through their getters.
		current = null;
	}

	public void setDTDSource(XMLDTDSource source) {
		dtdSource = source;
	}

	public XMLDTDSource getDTDSource() {
		return dtdSource;
	}

	private boolean storing() {
		// Both conditions are needed: a subset must be receiving declarations, and no cached
		// parameter entity may be open.
		return current != null && cachedDepth == 0;
	}

	private Element addExternalEntity(String name, XMLResourceIdentifier identifier) {
		Element decl = addDeclaration("ext:entity");
		setAttribute(decl, "ext:name", name);
		if (identifier.getPublicId() != null) {
			setAttribute(decl, "ext:public", identifier.getPublicId());
		}
		// The system attribute is always written, as an empty string when neither a literal nor an
		// expanded id is known.
		setAttribute(decl, "ext:system", systemId(identifier) == null ? "" : systemId(identifier));
		return decl;
	}

	/** The system id as written in the DTD, else the expanded one. */
	private static String systemId(XMLResourceIdentifier identifier) {
		String literal = identifier.getLiteralSystemId();
		return literal != null ? literal : identifier.getExpandedSystemId();
	}

	/** The first declaration of the named entity: the internal subset's before the external's. */
	private Element findEntity(String name) {
		// The internal subset is searched first, so its declaration wins over one of the same name
		// in the external subset.
		Element decl = findEntity(internalSubset, name);
		return decl != null ? decl : findEntity(externalSubset, name);
	}

	private static Element findEntity(SchemaDocument subset, String name) {
		if (subset != null) {
			// Every child of the root is created by addDeclaration, so each cast to Element holds
			// for declarations this handler stored.
			for (Node decl = ((Document) subset).getDocumentElement().getFirstChild(); decl != null; decl = decl.getNextSibling()) {
				Element elt = (Element) decl;
				if (elt.getTagName().equals("ext:entity") && elt.getAttribute("ext:name").equals(name)) {
					return elt;
				}
			}
		}
		return null;
	}

	private static void addRoot(SchemaDocument subset) {
		Document doc = subset;
		// The root is an XML Schema "schema" element, and all declarations are appended directly
		// below it.
		doc.appendChild(doc.createElementNS(XS, "schema"));
	}

	private Element addDeclaration(String qualifiedName) {
		Element decl = createElement(qualifiedName);
		((Document) current).getDocumentElement().appendChild(decl);
		return decl;
	}

	private Element createElement(String qualifiedName) {
		return ((Document) current).createElementNS(namespaceFor(qualifiedName), qualifiedName);
	}

	private static void setAttribute(Element elt, String qualifiedName, String value) {
		elt.setAttributeNS(namespaceFor(qualifiedName), qualifiedName, value);
	}

	/** Same rule as SchemaNode: "ext:" names are in the extension namespace, others in XML Schema's. */
	private static String namespaceFor(String qualifiedName) {
		// The test is on the literal prefix, so a qualified name must be spelled exactly "ext:..."
		// to land in the extension namespace.
		return qualifiedName.startsWith("ext:") ? EXT : XS;
	}
}
