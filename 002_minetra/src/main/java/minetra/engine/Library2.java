package minetra.engine;

import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;

import org.w3c.dom.DOMException;
import org.w3c.dom.ls.DOMImplementationLS;

/**
 * A stored library: a named container of documents, blobs and other libraries.
 */
public class Library2 extends StoredNode3 implements MinetraLibraryIf, CatalogDOMImplementation {

	public Library2(Page page, int slot) {
		super(page, slot);
	}

	/** The library stored in the given slot. */
	public static Library2 get(Page page, int slot) {
		return (Library2) Node2.forSlot(page, slot);
	}

	public static Library2 create(Page page, int slot, int type) {
		return (Library2) Node2.create(page, slot, type);
	}

	/** Creates an empty library on a new page of the segment, in the database and owner library. */
	public static Library2 create(AbstractSegment segment, Database2 database, Library2 owner, long id, int options) {
		Library2 library = create(segment, segment.isTemporary(), 2, 2, id, options);
		library.setDatabaseRef(database);
		if (owner != null) {
			library.setOwnerDomLibrary(owner);
		}
		return library;
	}

	/** The DOM features the store supports, in versions 1.0 to 3.0; getFeature also takes "+feature". */
	public static boolean isFeatureSupported(String feature, String version, boolean forGetFeature) {
		String name = forGetFeature && feature.startsWith("+") ? feature.substring(1) : feature;
		boolean known = name.equalsIgnoreCase("Core") || name.equalsIgnoreCase("XML") || name.equalsIgnoreCase("LS")
			|| name.equalsIgnoreCase("Traversal") || name.equalsIgnoreCase("Range");
		return known && (version == null || version.length() == 0 || version.equals("1.0") || version.equals("2.0") || version.equals("3.0"));
	}

	/** Only synchronous parsers, for XML Schema or DTD, can be made. */
	public static void checkLSParserArguments(short mode, String schemaType) {
		if (mode != DOMImplementationLS.MODE_SYNCHRONOUS) {
			throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "only synchronous parsers are supported");
		}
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
		throw new MinetraException(2, "A library cannot be versioned");
	}

	public long getStoragePages() {
		return getPageCount();
	}

	public int getNumChildren() {
		return getChildCount();
	}

	public Node3 get(long id) {
		for (Node3 child = getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getId() == id) {
				return child;
			}
		}
		return null;
	}

	public Node3 get(String gid) {
		return get(Long.parseLong(gid));
	}

	public boolean nameExists(String name) {
		for (Node3 child = getFirstChild(); child != null; child = child.getNextSibling()) {
			if (name.equals(child.getName())) {
				return true;
			}
		}
		return false;
	}

	public Database2 getDatabase() {
		return getDatabaseRef();
	}

	/** The local catalog, else the one of the nearest library up that has one. */
	public Catalog getCatalog() {
		for (Library2 library = this; library != null; library = library.getOwnerLibrary()) {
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
	public Node2 insertNodeBefore(org.w3c.dom.Node newChild, org.w3c.dom.Node refChild) {
		Node3 child = (Node3) newChild;
		if (child.getLibraryChildContext() == null) {
			child.setLibraryChildContext(PageTreeNode.create(this));
		}
		return super.insertNodeBefore(newChild, refChild);
	}
}
