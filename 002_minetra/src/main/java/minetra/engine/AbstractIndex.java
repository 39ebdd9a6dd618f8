/*
 * Base for index objects that belong to a library container. It holds the name, type, option bits,
 * a creation time and a description, and passes session, owner and segment lookups through to the
 * container. All key and node lookups answer empty (empty iterators, a null node), and the
 * descriptive getters return null. Locking does nothing and rebuilding always throws, so a
 * subclass must supply openCursor and may override the getters that are not final.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;

import java.util.Date;

public abstract class AbstractIndex implements MinetraIndexIf {
    
    private final ContainerNode library;
    private String name;
    private final int type;
    private final int options;
    /**
     * Set once at construction; getCreated and getLastModified both return this same Date, so the
     * two times are always equal.
     */
    private final Date timestamp = new Date();
    private String description;
    
    public AbstractIndex(ContainerNode libraryChild, String name, int type, int options) {
        this.library = libraryChild;
        this.name = name;
        this.type = type;
        this.options = options;
    }
    
    /**
     * The only abstract method here; each subclass builds its cursor over the given index list.
     */
    public abstract IndexBase openCursor(IndexList indexList);

    public ContainerNode getLibraryChild() {
        return this.library;
    }

    public MinetraSessionIf getSession() {
        return this.library.getSession();
    }

    public final int getType() {
        return this.type;
    }

    /**
     * Final and always empty, as are the From and Descending variants, whatever key they are
     * given.
     */
    public final MinetraIndexKeyIteratorIf getKeys() {
        return new EmptyIndexKeyIterator();
    }

    public final MinetraIndexKeyIteratorIf getKeysFrom(Object key) {
        return new EmptyIndexKeyIterator();
    }

    public final MinetraIndexKeyIteratorIf getKeysDescending() {
        return new EmptyIndexKeyIterator();
    }

    public final MinetraIndexKeyIteratorIf getKeysDescendingFrom(Object key) {
        return new EmptyIndexKeyIterator();
    }

    public final MinetraNodeIteratorIf getNodesByKey(Object key) {
        return new EmptyDocumentNodeIterator();
    }

    /**
     * Returns null for every key rather than throwing, which matches the empty iterator from
     * getNodesByKey.
     */
    public final MinetraNodeIf getNodeByKey(Object key) {
        return null;
    }

    public final int getOptions() {
        return this.options;
    }

    public final boolean isKeySorted() {
        return true;
    }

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

    /**
     * Always throws INVALID_PARAMETER; being final, a subclass cannot enable rebuilding through
     * this method.
     */
    public final void rebuildIndex() {
        throw new MinetraException(MinetraException.INVALID_PARAMETER, "Can only rebuild existing index");
    }

    public final MinetraAuthorityIf getAuthority() {
        return null;
    }

    public final Date getCreated() {
        return this.timestamp;
    }

    public final String getDescription() {
        return this.description;
    }

    public final Date getLastModified() {
        return this.timestamp;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * Looked up through the container's session on each call, not stored in the index.
     */
    public final MinetraUserIf getOwner() {
        return this.library.getSession().getUser();
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    /**
     * The constructor stores its name argument without this check; only later renames must be
     * non-empty.
     */
    public final void setName(String name) {
        Assert.paramNotEmpty(name, "name");
        this.name = name;
    }

    /**
     * Does nothing; together with a locking context id of 0 this index takes part in no locking.
     */
    public final void lock(int lockType) {
    }

    public final long getLockingContextId() {
        return 0L;
    }

    public final MinetraSegmentIf getSegment() {
        return this.library.getSegment();
    }

    /**
     * Non-final defaults: there are no statistics to update and zero storage pages are reported.
     */
    public void updateStatistics() {
    }

    public long getStoragePages() {
        return 0L;
    }
}
