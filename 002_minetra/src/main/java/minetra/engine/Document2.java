package minetra.engine;

import com.minetra.dom.interfaces.MinetraDocumentIf;

/**
 * A stored XML document.
 */
public class Document2 extends DocumentNodeRecord implements MinetraDocumentIf {

	public Document2(Page page, int slot) {
		super(page, slot);
	}

	/** The document stored in the given slot. */
	public static Document2 get(Page page, int slot) {
		return (Document2) Node2.forSlot(page, slot);
	}

	public static Document2 create(Page page, int slot, int type) {
		return (Document2) Node2.create(page, slot, type);
	}

	/** Creates an empty XML 1.0 document on a new page of the segment, owned by the library. */
	public static Document2 create(AbstractSegment segment, Library2 owner, long id, int options) {
		Document2 document = allocateRecord(segment, segment.isTemporary(), 2, 3, id, options, true);
		if (owner != null) {
			document.setOwnerDomLibrary(owner);
		}
		return document;
	}

	@Override
	public Document2 getDocument() {
		return this;
	}

	/** A document has no owner document. */
	@Override
	public Document2 getOwnerDocument() {
		return null;
	}
}
