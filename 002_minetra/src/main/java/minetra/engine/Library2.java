package minetra.engine;

import com.minetra.dom.interfaces.MinetraLibraryIf;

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
}
