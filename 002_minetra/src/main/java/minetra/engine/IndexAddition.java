package minetra.engine;

import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;
import com.minetra.core.interfaces.MinetraNodeIteratorIf;

import java.util.Date;

/**
 * An index definition queued in an IndexAdder. It holds what the index is made from; the stored
 * index is built by createIndex when the adder runs doAddIndexes. Until then nothing is stored,
 * so the key and node lookups are refused.
 */
public abstract class IndexAddition implements MinetraIndexIf {

	/**
	 * The library is fixed for the life of the addition. Session, authority, owner, locks and
	 * segment are all read through it on each call.
	 */
	private final ContainerNode library;

	private String name;

	private final int type;

	private final int options;

	private String description;

	public IndexAddition(ContainerNode library, String name, int type, int options) {
		this.library = library;
		this.name = name;
		this.type = type;
		this.options = options;
	}

	/**
	 * Creates the stored index in the library child that this addition was queued on.
	 */
	public abstract IndexBase createIndex(IndexList indexList);

	public final ContainerNode getLibrary() {
		return library;
	}

	public MinetraSessionIf getSession() {
		return library.getSession();
	}

	public String getName() {
		return name;
	}

	/**
	 * Renaming is allowed until the index is created. The refusal message below uses the current
	 * name.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getType() {
		return type;
	}

	public int getOptions() {
		return options;
	}

	/**
	 * These definition details report null here. The methods are not final, so a subclass can
	 * report its own values.
	 */
	public String getElementURI() {
		return null;
	}

	public String getElementName() {
		return null;
	}

	public String getAttributeURI() {
		return null;
	}

	public String getAttributeName() {
		return null;
	}

	public String[] getSelectedElementIndexNames() {
		return null;
	}

	public String getMetadataKeyName() {
		return null;
	}

	public String getAnalyzerClassName() {
		return null;
	}

	public String getPathIndexPath() {
		return null;
	}

	// The index will live in the library child, under its authority and locks.

	public MinetraAuthorityIf getAuthority() {
		return library.getAuthority();
	}

	public MinetraUserIf getOwner() {
		return library.getAuthority().getOwner();
	}

	public void lock(int mode) {
		library.lock(mode);
	}

	public long getLockingContextId() {
		return library.getLockingContextId();
	}

	public MinetraSegmentIf getSegment() {
		return library.getSegment();
	}

	// Nothing is stored before doAddIndexes, so there are no dates, keys or nodes yet.

	public Date getCreated() {
		return null;
	}

	public Date getLastModified() {
		return null;
	}

	/**
	 * The exception is only built here. Each caller throws it, so the stack trace starts at the
	 * refused method.
	 */
	private MinetraException notCreated() {
		return new MinetraException(MinetraException.INVALID_PARAMETER, "Index " + name + " is not created yet: call doAddIndexes first");
	}

	public MinetraIndexKeyIteratorIf getKeys() {
		throw notCreated();
	}

	public MinetraIndexKeyIteratorIf getKeysFrom(Object key) {
		throw notCreated();
	}

	public MinetraIndexKeyIteratorIf getKeysDescending() {
		throw notCreated();
	}

	public MinetraIndexKeyIteratorIf getKeysDescendingFrom(Object key) {
		throw notCreated();
	}

	public MinetraNodeIteratorIf getNodesByKey(Object key) {
		throw notCreated();
	}

	public MinetraNodeIf getNodeByKey(Object key) {
		throw notCreated();
	}

	/**
	 * Sort order, rebuild, statistics and storage size are refused in the same way as the key and
	 * node lookups.
	 */
	public boolean isKeySorted() {
		throw notCreated();
	}

	public void rebuildIndex() {
		throw notCreated();
	}

	public void updateStatistics() {
		throw notCreated();
	}

	public long getStoragePages() {
		throw notCreated();
	}
}
