package minetra.engine;

import com.minetra.core.interfaces.MinetraDeserializeOptionsIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.versioning.interfaces.MinetraVersionSpaceIf;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.BlockingQueue;

import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.DOMException;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A stored library: a named container of documents, blobs and other libraries.
 */
public class StoredLibrary extends LibraryRecord implements MinetraLibraryIf, CatalogDOMImplementation {

	public StoredLibrary(Page page, int slot) {
		super(page, slot);
	}

	/** The library stored in the given slot. */
	public static StoredLibrary get(Page page, int slot) {
		return (StoredLibrary) PersistentNode.forSlot(page, slot);
	}

	/**
	 * The node is created for the given type and cast to a library.
	 */
	public static StoredLibrary create(Page page, int slot, int type) {
		return (StoredLibrary) PersistentNode.create(page, slot, type);
	}

	/** Creates an empty library on a new page of the segment, in the database and owner library. */
	public static StoredLibrary create(AbstractSegment segment, StoredDatabase database, StoredLibrary owner, long id, int options) {
		StoredLibrary library = create(segment, segment.isTemporary(), 2, 2, id, options);
		library.setDatabaseRef(database);
		// A library without an owner, such as a root, gets no owner link.
		if (owner != null) {
			library.setOwnerDomLibrary(owner);
		}
		return library;
	}

	/** The DOM features the store supports, in versions 1.0 to 3.0; getFeature also takes "+feature". */
	public static boolean isFeatureSupported(String feature, String version, boolean forGetFeature) {
		// The leading plus is stripped only for getFeature. So hasFeature("+Core", "2.0") is
		// false, while getFeature accepts it.
		String name = forGetFeature && feature.startsWith("+") ? feature.substring(1) : feature;
		boolean known = name.equalsIgnoreCase("Core") || name.equalsIgnoreCase("XML") || name.equalsIgnoreCase("LS")
			|| name.equalsIgnoreCase("Traversal") || name.equalsIgnoreCase("Range");
		// Feature names match in any case, but versions must match exactly. A null or empty
		// version matches all three, so hasFeature("core", null) is true.
		return known && (version == null || version.length() == 0 || version.equals("1.0") || version.equals("2.0") || version.equals("3.0"));
	}

	/** Only synchronous parsers, for XML Schema or DTD, can be made. */
	public static void checkLSParserArguments(short mode, String schemaType) {
		if (mode != DOMImplementationLS.MODE_SYNCHRONOUS) {
			throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "only synchronous parsers are supported");
		}
		// A null schema type is accepted. Other types must be exactly one of these two URIs.
		if (schemaType != null && !schemaType.equals("http://www.w3.org/2001/XMLSchema")
				&& !schemaType.equals("http://www.w3.org/TR/REC-xml")) {
			throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "schema type " + schemaType);
		}
	}

	public short getNodeType() {
		return LIBRARY_NODE;
	}

	public String getNodeName() {
		return getName();
	}

	/** Libraries are not versioned. */
	public VersionImpl getMinetraVersion() {
		return null;
	}

	public void setMinetraVersion(VersionImpl version) {
		throw new MinetraException(MinetraException.INTERNAL_ERROR, "A library cannot be versioned");
	}

	public long getStoragePages() {
		return getPageCount();
	}

	public int getNumChildren() {
		return getChildCount();
	}

	public LibraryChildNode get(long id) {
		// This is a linear scan of the children that returns the first child with the id, or null.
		for (LibraryChildNode child = getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getId() == id) {
				return child;
			}
		}
		return null;
	}

	/** The child of that name, as XPointerResolver and DocumentLoader look a path step up. */
	public LibraryChildNode get(String name) {
		for (LibraryChildNode child = getFirstChild(); child != null; child = child.getNextSibling()) {
			// name must be non-null, and a child without a name never matches.
			if (name.equals(child.getName())) {
				return child;
			}
		}
		return null;
	}

	public boolean nameExists(String name) {
		return get(name) != null;
	}

	public StoredDatabase getDatabase() {
		return getDatabaseRef();
	}

	/** The local catalog, else the one of the nearest library up that has one. */
	public Catalog getCatalog() {
		// The search climbs owner libraries and returns null when none up to the top has a
		// catalog.
		for (StoredLibrary library = this; library != null; library = library.getOwnerLibrary()) {
			if (library.hasLocalCatalog()) {
				return library.getCatalogRef();
			}
		}
		return null;
	}

	public boolean hasLocalCatalog() {
		return getCatalogRef() != null;
	}

	/** A child gets its link record in this library before it is linked in. */
	@Override
	public PersistentNode insertNodeBefore(org.w3c.dom.Node newChild, org.w3c.dom.Node refChild) {
		LibraryChildNode child = (LibraryChildNode) newChild;
		// An existing link record is kept, so a child that already has one does not get a second.
		if (child.getLibraryChildContext() == null) {
			child.setLibraryChildContext(PageTreeNode.create(this));
		}
		// The index keys are added only after the link succeeds, so a failed insert leaves the
		// indexes untouched.
		PersistentNode inserted = super.insertNodeBefore(newChild, refChild);
		updateChildIndexes(child, true);
		return inserted;
	}

	/** A child leaves the id and name indexes of this library before it is unlinked. */
	@Override
	public PersistentNode removeNode(Node oldChild) {
		LibraryChildNode child = (LibraryChildNode) oldChild;
		// The indexes change only if this library is the child's parent. The removal itself is
		// still delegated either way.
		if (equals(child.getParent())) {
			updateChildIndexes(child, false);
		}
		return super.removeNode(oldChild);
	}

	/** Adds (add true) or drops the keys of a child in the library id and name indexes of this library. */
	public void updateChildIndexes(LibraryChildNode child, boolean add) {
		IndexList indexes = indexListIfAny();
		// A library without an index list has nothing to update.
		if (indexes == null) {
			return;
		}
		AbstractLibraryIndex[] libraryIndexes = { indexes.getValueIndex(), indexes.getPathIndex() };
		for (AbstractLibraryIndex index : libraryIndexes) {
			// A missing index, or a child with no key for that index, is skipped.
			Object key = index == null ? null : index.keyOf(child);
			if (key != null) {
				if (add) {
					index.insert(key, child);
				} else {
					index.remove(key, child);
				}
			}
		}
	}

	/** Option bit 128: children may be added and taken by several sessions at once. */
	public boolean isConcurrent() {
		return (getOptions() & CONCURRENT_LIBRARY) != 0;
	}

	/** The next id of a child of this library; ids start at 1. */
	public long allocateId() {
		// The new last id is stored before it is returned. Removing a child does not lower it, so
		// ids are not handed out again here.
		long id = getLastId() + 1;
		setLastId(id);
		return id;
	}

	/** The segment named by the child segment id, else the segment this library is in. */
	private AbstractSegment childSegment() {
		String segmentId = getChildSegmentId();
		// A named child segment is looked up without creating it.
		return segmentId == null ? getSegmentOfPage() : getDatabase().getSegment(segmentId);
	}

	/** Documents and blobs lock with this library unless its option bit 4 says otherwise. */
	private int childOptions() {
		return (getOptions() & DOCUMENTS_DO_NOT_LOCK_WITH_PARENT) == 0 ? LOCK_WITH_PARENT : 0;
	}

	// Creating children (they are not added: the caller appends them)

	public StoredLibrary createLibrary() {
		return createLibrary(0);
	}

	public StoredLibrary createLibrary(int options) {
		// Arguments are evaluated left to right, so if childSegment throws, no id is used up.
		StoredLibrary library = create(childSegment(), getDatabase(), this, allocateId(), options);
		library.initialize();
		return library;
	}

	public DocumentNode createDocument(String namespaceURI, String qualifiedName, DocumentType doctype) {
		return createDocument(namespaceURI, qualifiedName, doctype, false);
	}

	public DocumentNode createDocumentPSVI(String namespaceURI, String qualifiedName, DocumentType doctype) {
		return createDocument(namespaceURI, qualifiedName, doctype, true);
	}

	private DocumentNode createDocument(String namespaceURI, String qualifiedName, DocumentType doctype, boolean psvi) {
		// Arguments are evaluated left to right, so if childSegment throws, no id is used up.
		DocumentNode document = DocumentNode.create(childSegment(), this, allocateId(), childOptions());
		document.initialize();
		if (psvi) {
			// The PSVI parameter is set after initialize and before any content is added.
			document.getDomConfig().setParameter("minetra-psvi", true);
		}
		if (doctype != null) {
			document.attachDoctype(doctype);
		}
		if (qualifiedName != null) {
			// With a null qualified name, no document element is made and namespaceURI is ignored.
			document.appendDocumentChild(document.createElementNS(namespaceURI, qualifiedName));
		}
		return document;
	}

	/** An empty document of this library, without document element. */
	public DocumentNode createDocument() {
		return createDocument(null, null, null);
	}

	public DocumentNode getDefaultCatalog() {
		// Each call returns a new empty document, not a stored catalog.
		return createDocument();
	}

	public BlobNode createBlob() {
		BlobNode blob = BlobNode.createBlob(childSegment(), this, allocateId(), childOptions());
		blob.initialize();
		return blob;
	}

	/**
	 * Copies a document, library or blob into a new child of this library, with the same name; the
	 * content (the children) is copied only when deep.
	 */
	public LibraryChildNode importNode(Node imported, boolean deep) {
		LibraryChildNode copy;
		switch (imported.getNodeType()) {
			case Node.DOCUMENT_NODE: {
				DocumentNode document = createDocument();
				if (deep) {
					for (Node child = imported.getFirstChild(); child != null; child = child.getNextSibling()) {
						if (child.getNodeType() == Node.DOCUMENT_TYPE_NODE) {
							// A doctype is attached rather than appended. Every other child is
							// copied through the new document's own importNode.
							document.attachDoctype((DocumentType) child);
						} else {
							document.appendNode(document.importNode(child, true));
						}
					}
				}
				copy = document;
				break;
			}
			case LIBRARY_NODE: {
				// Options are copied only when the source is a LibraryChildNode. Otherwise they
				// are 0.
				StoredLibrary library = createLibrary(imported instanceof LibraryChildNode ? ((LibraryChildNode) imported).getOptions() : 0);
				if (deep) {
					for (Node child = imported.getFirstChild(); child != null; child = child.getNextSibling()) {
						library.appendNode(library.importNode(child, true));
					}
				}
				copy = library;
				break;
			}
			case BLOB_NODE:
				// A blob copy is made empty, even when deep is true.
				copy = createBlob();
				break;
			default:
				throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "cannot import " + imported.getNodeName() + " into a library");
		}
		// The name is copied only when the source has one. The copy is returned without being
		// added here.
		if (imported instanceof MinetraLibraryChildIf && ((MinetraLibraryChildIf) imported).getName() != null) {
			copy.setName(((MinetraLibraryChildIf) imported).getName());
		}
		return copy;
	}

	/** Takes a child over from another library of the database: it leaves that library and is not yet added here. */
	public LibraryChildNode adoptNode(Node source) {
		LibraryChildNode child = (LibraryChildNode) source;
		if (child.getParent() != null) {
			// The child is unlinked from its old parent before it takes this library as owner.
			child.getParent().removeNode(child);
		}
		child.setOwnerDomLibrary(this);
		return child;
	}

	// Parsing

	public DomParser createLSParser() {
		return createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);
	}

	public DomParser createLSParser(short mode, String schemaType) {
		checkLSParserArguments(mode, schemaType);
		return new DomParser(this, schemaType);
	}

	public LSSerializer createLSSerializer() {
		return new XmlSerializer();
	}

	public LSInput createLSInput() {
		return new DOMInputSource();
	}

	public LSOutput createLSOutput() {
		return new DomOutput();
	}

	public boolean hasFeature(String feature, String version) {
		return isFeatureSupported(feature, version, false);
	}

	/** Parses without validation and with namespaces, the options the catalog also uses. */
	public DocumentNode parseDocument(URL url) throws SAXException {
		return parseDocument(url, PARSER_NO_VALIDATION | PARSER_NAMESPACES_ENABLED);
	}

	public DocumentNode parseDocument(URL url, int parserOptions) throws SAXException {
		return new XmlLoader(this).parseWithOptions(url, null, parserOptions);
	}

	public DocumentNode parseDocument(InputSource source) throws SAXException {
		return parseDocument(source, PARSER_NO_VALIDATION | PARSER_NAMESPACES_ENABLED);
	}

	public DocumentNode parseDocument(InputSource source, int parserOptions) throws SAXException {
		// The base system id is null. Byte stream, character stream and encoding are copied as
		// given, including nulls.
		XMLInputSource input = new XMLInputSource(source.getPublicId(), source.getSystemId(), null);
		input.setByteStream(source.getByteStream());
		input.setCharacterStream(source.getCharacterStream());
		input.setEncoding(source.getEncoding());
		return new XmlLoader(this).parseWithOptions(null, input, parserOptions);
	}

	// Catalogs

	/** The catalog of this library itself, or null. */
	public Catalog getCatalogNode() {
		return getCatalogRef();
	}

	public void addLocalCatalog() {
		addLocalCatalog(0);
	}

	public void addLocalCatalog(int catalogOptions) {
		if (hasLocalCatalog()) {
			// An existing catalog is never replaced. It must be removed first.
			throw new MinetraException(MinetraException.INTERNAL_ERROR, "Library " + getFullPath() + " already has a local catalog");
		}
		// The catalog goes in this library's own segment, not in the child segment.
		setCatalogRef(Catalog.create(getSegmentOfPage(), this, catalogOptions));
	}

	public void removeLocalCatalog() {
		Catalog catalog = getCatalogRef();
		if (catalog != null) {
			// The reference is cleared before the catalog is disposed.
			setCatalogRef(null);
			catalog.dispose();
		}
	}

	// Children

	public LibraryChildNode get(long id, int jvmId) {
		// Children carry no jvm id in this store: the id alone picks the child.
		return get(id);
	}

	public LibraryChildNode get(String gid, int jvmId) {
		return get(gid);
	}

	/** Appends a document, library or blob to this library. */
	public LibraryChildNode addChild(Node child) {
		return (LibraryChildNode) appendNode(child);
	}

	/** Unlinks a child from this library; the child itself stays. */
	public LibraryChildNode detachChild(Node child) {
		return (LibraryChildNode) removeNode(child);
	}

	/** Unlinks a child from this library and deletes it. */
	public void removeEntry(Node child) {
		// The child is deleted only after it has left this library and its indexes.
		detachChild(child).dispose();
	}

	/** PersistentNode's walk over the children, which in a library are all LibraryChildNode. */
	@SuppressWarnings("unchecked")
	public IterableIterator<LibraryChildNode> getChildIterator() {
		return (IterableIterator<LibraryChildNode>) (IterableIterator<?>) getChildren();
	}

	/**
	 * Takes the first child out of the library. A negative wait returns at once, 0 waits until a
	 * child comes, a positive wait gives up after that many milliseconds (null).
	 */
	public LibraryChildNode pollChild(long millis) {
		// A wait near Long.MAX_VALUE overflows end to a negative value, so the call returns null
		// after one look.
		long end = System.currentTimeMillis() + millis;
		while (true) {
			LibraryChildNode child = getFirstChild();
			if (child != null) {
				return detachChild(child);
			}
			if (millis < 0 || (millis > 0 && System.currentTimeMillis() >= end)) {
				return null;
			}
			try {
				// The library is checked every 50 ms. A 120 ms wait looks at about 0, 50, 100 and
				// 150 ms, so it can end up to one step late.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// The interrupt flag is set again for the caller, and the wait ends with null.
				Thread.currentThread().interrupt();
				return null;
			}
		}
	}

	public BlockingQueue<MinetraLibraryChildIf> asBlockingQueue() {
		return new LibraryChildQueue(this);
	}

	/** Children are in the order of the library: negative when node1 comes first. */
	public int compareChildren(PersistentNode node1, PersistentNode node2) {
		if (node1.equals(node2)) {
			return 0;
		}
		// Only siblings after node1 are searched. If node2 is not among them, 1 is returned, even
		// when node2 is not a child at all.
		for (PersistentNode node = node1.getNextSibling(); node != null; node = node.getNextSibling()) {
			if (node.equals(node2)) {
				return -1;
			}
		}
		return 1;
	}

	// Version spaces

	public IterableIterator<VersionSpace> getVersionSpaces() {
		// A new VersionSpaceSet is made on every call, over this library.
		return new VersionSpaceSet(this).iterator();
	}

	public void addVersionSpace(VersionSpace versionSpace) {
		new VersionSpaceSet(this).addVersion(versionSpace);
	}

	public VersionSpace importVersionSpace(MinetraVersionSpaceIf space) {
		// The space must be a VersionSpace, or the cast fails.
		return ((VersionSpace) space).copyToLibrary(this);
	}

	// Serialization

	/** The children follow the record as a null-ended list. */
	@Override
	public void writeExtra(Serializer serializer) throws IOException {
		writeChildren(serializer);
	}

	/**
	 * The library joins the library being read and the database and takes a name table, as a new
	 * library does, then reads its children into itself.
	 */
	@Override
	public void readExtra(BinaryDeserializer deserializer) throws IOException {
		// The owner is taken from the stack before this library is pushed, so the children read
		// next see this library as theirs.
		setOwnerDomLibraryRaw(deserializer.peekLibrary());
		setDatabaseRef(deserializer.getDatabase());
		initialize();
		deserializer.pushLibrary(this);
		readChildren(deserializer);
		// The pop runs only when readChildren returns normally.
		deserializer.popLibrary();
	}

	public MinetraDeserializeOptionsIf createDeserializerOptions() {
		return getDatabase().createDeserializerOptions();
	}

	public LibraryChildNode deserialize(InputStream in) throws IOException {
		return deserialize(in, null);
	}

	/** Reads a child written by serialize; it belongs to this library but is not added. */
	public LibraryChildNode deserialize(InputStream in, MinetraDeserializeOptionsIf options) throws IOException {
		// This library becomes the owner, but the child is not added to it.
		return deserialize(in, getDatabase(), this, options);
	}

	/**
	 * Reads the library child written by LibraryChildNode.serialize (header, format version, node, trailer)
	 * into the database, as a child of the given library (or none).
	 */
	public static LibraryChildNode deserialize(InputStream in, StoredDatabase database, StoredLibrary library, MinetraDeserializeOptionsIf options) throws IOException {
		BinaryDeserializer deserializer = new BinaryDeserializer(in, database,
			options == null ? database.createDeserializerOptions() : options);
		// The format version int is read before the type byte.
		deserializer.setVersion(deserializer.readInt());
		deserializer.pushLibrary(library);
		int type = deserializer.readByte();
		if (type == -128) {
			throw new MinetraException(MinetraException.SERIALIZED_FORMAT_ERROR);
		}
		// The child is created from the type byte alone, before its content is read into it.
		LibraryChildNode child = LibraryChildNode.create(null, 0, type);
		deserializer.readObject(child);
		deserializer.popLibrary();
		// The library is popped and the deserializer closed only when reading succeeds.
		deserializer.close();
		return child;
	}
}
