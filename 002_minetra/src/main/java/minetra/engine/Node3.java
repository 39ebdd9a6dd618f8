package minetra.engine;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;

/**
 * Base of the nodes that are children of a library: libraries, documents and blobs. The records
 * below keep the id, the name, the owner and parent libraries, the link into the parent's list of
 * children, the metadata and the extra permissions; the library child API is built on them.
 */
public abstract class Node3 extends Node2 implements MinetraLibraryChildIf {

	public Node3(Page page, int slot) {
		super(page, slot);
	}

	public static Node3 forSlot(Page page, int slot) {
		return (Node3) Node2.forSlot(page, slot);
	}

	public static Node3 create(Page page, int slot, int type) {
		return (Node3) Node2.create(page, slot, type);
	}

	// Record hooks

	public abstract long getIdInternal();

	public abstract void setIdInternal(long value);

	public abstract String getNameInternal();

	public abstract void setNameInternal(String value);

	public abstract Library2 getOwnerDomLibrary();

	public abstract void setOwnerDomLibrary(Library2 value);

	public abstract Library2 getParentLibraryRef();

	public abstract void setParentLibraryRef(Library2 value);

	public abstract PageTreeNode getLibraryChildContext();

	public abstract void setLibraryChildContext(PageTreeNode value);

	public abstract PageHashMap getMetadataInternal();

	public abstract void setMetadataInternal(PageHashMap value);

	public abstract PageSlotEntry getPermissionsInternal();

	public abstract void setPermissionsInternal(PageSlotEntry value);

	// Library child

	/** Libraries and blobs are in no document; a document overrides this. */
	@Override
	public Document2 getDocument() {
		return null;
	}

	public long getId() {
		return getIdInternal();
	}

	public String getName() {
		return getNameInternal();
	}

	public Library2 getOwnerLibrary() {
		return getOwnerDomLibrary();
	}

	@Override
	public Library2 getParentNode() {
		return getParentLibraryRef();
	}

	@Override
	public Library2 getParent() {
		return getParentLibraryRef();
	}

	@Override
	public void setParent(Node2 value) {
		setParentLibraryRef((Library2) value);
		setOwnerDomLibrary((Library2) value);
	}

	/** The next child of the parent library, through this child's link record. */
	@Override
	public Node3 getNextSibling() {
		PageTreeNode link = getLibraryChildContext();
		return link == null ? null : link.getNextSibling();
	}

	@Override
	public void setNextSibling(Node2 value) {
		getLibraryChildContext().setNextSibling((Node3) value);
	}

	@Override
	public Node3 getPreviousSibling() {
		PageTreeNode link = getLibraryChildContext();
		return link == null ? null : link.getPreviousSibling();
	}

	@Override
	public void setPreviousSibling(Node2 value) {
		getLibraryChildContext().setPreviousSibling((Node3) value);
	}

	public PageHashMap getMetadataMap() {
		return getMetadataInternal();
	}

	public void setMetadataMap(PageHashMap map) {
		setMetadataInternal(map);
	}

	@Override
	public PageSlotEntry getExtraPermissions() {
		return getPermissionsInternal();
	}

	@Override
	public void setExtraPermission(PageSlotEntry entry) {
		setPermissionsInternal(entry);
	}
}
