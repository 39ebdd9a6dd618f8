package minetra.engine;

import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.io.IOException;
import java.io.OutputStream;

import org.w3c.dom.traversal.NodeFilter;

/**
 * Base of the nodes that are children of a library: libraries, documents and blobs. The records
 * below keep the id, the name, the owner and parent libraries, the link into the parent's list of
 * children, the metadata and the extra permissions; the library child API is built on them.
 */
public abstract class LibraryChildNode extends PersistentNode implements MinetraLibraryChildIf, MinetraAuthorityIf {

	public LibraryChildNode(Page page, int slot) {
		super(page, slot);
	}

	public static LibraryChildNode forSlot(Page page, int slot) {
		return (LibraryChildNode) PersistentNode.forSlot(page, slot);
	}

	public static LibraryChildNode create(Page page, int slot, int type) {
		return (LibraryChildNode) PersistentNode.create(page, slot, type);
	}

	// Record hooks

	public abstract long getIdInternal();

	public abstract void setIdInternal(long value);

	public abstract String getNameInternal();

	public abstract void setNameInternal(String value);

	public abstract StoredLibrary getOwnerDomLibrary();

	public abstract void setOwnerDomLibrary(StoredLibrary value);

	public abstract StoredLibrary getParentLibraryRef();

	public abstract void setParentLibraryRef(StoredLibrary value);

	public abstract PageTreeNode getLibraryChildContext();

	public abstract void setLibraryChildContext(PageTreeNode value);

	public abstract PageHashMap getMetadataInternal();

	public abstract void setMetadataInternal(PageHashMap value);

	public abstract PageSlotEntry getPermissionsInternal();

	public abstract void setPermissionsInternal(PageSlotEntry value);

	/** The version of a versionable child, else null. */
	public abstract VersionImpl getMinetraVersion();

	public abstract void setMinetraVersion(VersionImpl version);

	// Library child

	/** Libraries and blobs are in no document; a document overrides this. */
	@Override
	public DocumentNode getDocument() {
		return null;
	}

	public long getId() {
		return getIdInternal();
	}

	public String getName() {
		return getNameInternal();
	}

	public StoredLibrary getOwnerLibrary() {
		return getOwnerDomLibrary();
	}

	@Override
	public StoredLibrary getParentNode() {
		return getParentLibraryRef();
	}

	@Override
	public StoredLibrary getParent() {
		return getParentLibraryRef();
	}

	@Override
	public void setParent(PersistentNode value) {
		// Parent and owner library are always set together to the same value. A value that isn't a
		// StoredLibrary throws ClassCastException.
		setParentLibraryRef((StoredLibrary) value);
		setOwnerDomLibrary((StoredLibrary) value);
	}

	/** The next child of the parent library, through this child's link record. */
	@Override
	public LibraryChildNode getNextSibling() {
		PageTreeNode link = getLibraryChildContext();
		return link == null ? null : link.getNextSibling();
	}

	@Override
	public void setNextSibling(PersistentNode value) {
		// Unlike the getter, this has no null check, so the child must already have a link record.
		getLibraryChildContext().setNextSibling((LibraryChildNode) value);
	}

	@Override
	public LibraryChildNode getPreviousSibling() {
		PageTreeNode link = getLibraryChildContext();
		return link == null ? null : link.getPreviousSibling();
	}

	@Override
	public void setPreviousSibling(PersistentNode value) {
		getLibraryChildContext().setPreviousSibling((LibraryChildNode) value);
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

	/** The names of the libraries from the root down, each after a slash; the root is "/". */
	public String getFullPath() {
		StoredLibrary owner = getOwnerLibrary();
		if (owner == null) {
			return "/";
		}
		String path = owner.getFullPath();
		// With owner path "/" and name "a" this gives "/a"; with "/a" and "b" it gives "/a/b". A
		// child with no owner is "/" whatever its name.
		return (path.endsWith("/") ? path : path + "/") + getName();
	}

	public LibraryChildNode getByPath(String path) {
		return XPointerResolver.resolvePath(this, path);
	}

	/** A child of a library is keyed again in the library's name index. */
	public void setName(String name) {
		StoredLibrary parent = getParent();
		if (parent != null) {
			// The entry is removed under the old name and added again under the new one; otherwise
			// the index would keep the old key.
			parent.updateChildIndexes(this, false);
		}
		setNameInternal(name);
		if (parent != null) {
			parent.updateChildIndexes(this, true);
		}
	}

	/** The permissions are kept in the object itself. */
	public MinetraAuthorityIf getAuthority() {
		return this;
	}

	/** Option bit 1: the child is locked together with its parent. */
	public boolean locksWithParent() {
		return (getOptions() & 0x01) != 0;
	}

	private LibraryChildNode lockingContext() {
		StoredLibrary owner = getOwnerLibrary();
		// Climbs while option bit 1 is set, and stops at the first ancestor without that bit or
		// without an owner.
		return locksWithParent() && owner != null ? ((LibraryChildNode) owner).lockingContext() : this;
	}

	public long getLockingContextId() {
		return lockingContext().getObjectId();
	}

	public void lock(int mode) {
		// Children that lock with their parent share the lock on that ancestor's page.
		lockingContext().getPage().getDataWithLock(mode);
	}

	public EntryList getMetadata() {
		return getMetadata(false);
	}

	public EntryList getMetadata(boolean isVersionable) {
		return PageHashMap.createEntryList(this, isVersionable);
	}

	public VersionImpl makeVersionable() {
		// The version space is created only once; later calls return the existing version.
		if (getMinetraVersion() == null) {
			VersionSpace.createVersionSpace(this);
		}
		return getMinetraVersion();
	}

	// Metadata change hooks of PageHashMap. The version sets its flag while it rewrites the head
	// itself (check-in, VersionMetadata), so only other changes are checked or logged here.

	/** A key that is checked out on the head branch can't be changed. */
	public void checkKey(String key) {
		VersionImpl version = getMinetraVersion();
		if (version != null && !version.isFlagSet()) {
			version.clearBranchKey(key);
		}
	}

	/** A versionable entry of a checked-out head can't be changed. */
	public void markVersionedChange() {
		VersionImpl version = getMinetraVersion();
		if (version != null && !version.isFlagSet()) {
			version.checkNotCheckedOut();
		}
	}

	/** A non-versionable entry holds in every version, so the cached older versions see it too. */
	public void logNonVersionedChange(String key, String value, boolean add) {
		VersionImpl version = getMinetraVersion();
		if (version != null && !version.isFlagSet()) {
			version.updateMetadata(key, value, add);
		}
	}

	/** Updates the metadata indexes of the child's library and its ancestors. */
	public void logEntryChange(HashEntry entry, boolean add) {
		// A container updates its own indexes and anything else uses its owner library's. A child
		// with no owner updates none.
		ContainerNode libraryChild = this instanceof ContainerNode ? (ContainerNode) this : getOwnerLibrary();
		if (libraryChild != null) {
			TreeModifier.applyToEntry(libraryChild, entry, add);
		}
	}

	/** Deletes the child: its own clean-up first, then every page it owns. */
	public void dispose() {
		// Children are released before this child's own pages are freed.
		onRelease();
		freeAllPages();
	}

	/** A library deletes its children with it; the nodes of a document are on its own pages. */
	public void onRelease() {
		PersistentNode child = getFirstChild();
		while (child instanceof LibraryChildNode) {
			// The next sibling is read before dispose frees the child. The loop stops at the first
			// child that isn't a library child.
			PersistentNode next = child.getNextSibling();
			((LibraryChildNode) child).dispose();
			child = next;
		}
	}

	/** The format version written after the stream header; from 1 on, blobs carry their version data. */
	public static final int SERIALIZATION_VERSION = 1;

	/** Writes the child in the binary form that deserialize reads. */
	public void serialize(OutputStream outputStream) throws IOException {
		Serializer serializer = new Serializer(outputStream);
		// The version int goes before the node.
		serializer.writeInt(SERIALIZATION_VERSION);
		serializer.writeNode(this);
		serializer.close();
	}

	public NodeIteratorImpl createNodeIterator(org.w3c.dom.Node root, int whatToShow, NodeFilter filter, boolean entityReferenceExpansion) {
		if (root == null) {
			throw new org.w3c.dom.DOMException(org.w3c.dom.DOMException.NOT_SUPPORTED_ERR, "no root node");
		}
		// A root that isn't a PersistentNode throws ClassCastException.
		return new NodeIteratorImpl((PersistentNode) root, whatToShow, filter, entityReferenceExpansion);
	}

	public TreeWalkerImpl createTreeWalker(org.w3c.dom.Node root, int whatToShow, NodeFilter filter, boolean entityReferenceExpansion) {
		if (root == null) {
			throw new org.w3c.dom.DOMException(org.w3c.dom.DOMException.NOT_SUPPORTED_ERR, "no root node");
		}
		return new TreeWalkerImpl((PersistentNode) root, whatToShow, filter, entityReferenceExpansion);
	}

	/** Only documents carry an encoding; other library children have none. */
	public String getEncoding() {
		return null;
	}

	/** The child heads the branch of its first version: the branch's head is that version. */
	public void initVersioning() {
		VersionImpl version = getMinetraVersion();
		// A version must already be set; with none, this throws NullPointerException.
		version.getBranch().setReference(version);
	}

	/** A copy starts unversioned; the copied history is attached to it afterwards. */
	public void prepareAfterCopy() {
		if (getMinetraVersion() != null) {
			setMinetraVersion(null);
		}
	}

	/** The document of a version space in a concurrent library takes the head version of its own branch. */
	public void updateVersionSpace() {
		for (BranchImpl branch : getMinetraVersion().getVersionSpace().getBranches()) {
			// Every branch is checked, and if several match, the last one's reference is kept.
			if (equals(branch.getHeadLibraryChild())) {
				setMinetraVersion(branch.getReference());
			}
		}
	}

	/** Copies the child, with its content and name, into a new child of the target library. */
	public LibraryChildNode copyToLibrary(StoredLibrary targetLibrary) {
		return targetLibrary.importNode(this, true);
	}
}
