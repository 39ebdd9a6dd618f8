package minetra.engine;

import com.minetra.dom.interfaces.MinetraLibraryIf;

/**
 * A stored library: a named container of documents, blobs and other libraries.
 */
public class Library2 extends StoredNode3 implements MinetraLibraryIf, CatalogDOMImplementation {

	public Library2(Page page, int slot) {
		super(page, slot);
	}
}
