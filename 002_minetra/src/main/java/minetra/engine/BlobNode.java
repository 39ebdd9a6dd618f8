/*
 * Stores a node's binary contents in a separate store held as the node's child reference, which
 * createBlob or readExtra creates and onRelease clears. Reads, writes, size queries, writeTo and
 * asString all forward to that store, so it must exist before any of them run. Child-changing DOM
 * calls and query calls throw instead of acting. Serialization writes the byte count, the raw
 * bytes and then the version data, and readExtra reads them back in that same order.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.query.interfaces.MinetraXQueryParam;
import com.minetra.query.interfaces.MinetraXQueryPolicyIf;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.interfaces.IterableIterator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * Node holding binary contents; it cannot have children and cannot be queried.
 */
public final class BlobNode extends NodeRecord implements MinetraBlobNodeIf {

    public BlobNode(Page page, int slot) {
        super(page, slot);
    }
    
    /**
     * Bit 8 of options marks the node as temporary, and the full options value is also passed on
     * unchanged; for example options 12 has bit 8 set, so the node is temporary. The owner library
     * is set first, and then the contents store is allocated for the new node.
     */
    public static BlobNode createBlob(AbstractSegment segment, StoredLibrary ownerLibrary, long id, int options) {
        boolean temporary = (options & 8) != 0;
        BlobNode blob = createNode(segment, temporary, 2, 10, id, options);
        blob.setOwnerDomLibraryRaw(ownerLibrary);
        blob.setChildRef(Blob.allocate(blob));
        return blob;
    }
    
    /** A new blob needs only its contents store, which createBlob makes. */
    public void initialize() {
        if (getChildRef() == null) {
            setChildRef(Blob.allocate(this));
        }
    }

    @Override
    public void onRelease() {
        // The contents store is cleared before the base release runs, while the node still holds
        // its reference.
        getChildRef().clear();
        super.onRelease();
    }
    
    /**
     * A blob has no children, so every structural change fails with HIERARCHY_REQUEST_ERR;
     * appendChild, removeChild, replaceChild and insertBefore below all forward to these methods.
     */
    @Override
    public PersistentNode insertNodeBefore(Node newChild, Node refChild) {
        throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "This node cannot have any children.");
    }
    
    @Override
    public PersistentNode replaceNode(Node newChild, Node oldChild) {
        throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "This node cannot have any children.");
    }
    
    @Override
    public PersistentNode removeNode(Node oldChild) {
        throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "This node cannot have any children.");
    }
    
    @Override
    public PersistentNode appendNode(Node newChild) {
        throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "This node cannot have any children.");
    }
    
    @Override
    public IndexList getIndexList() {
        throw new MinetraException(MinetraException.INDEX_LIST_NOT_SUPPORTED,
                "Indexlists are only supported on libraries and documents");
    }
    
    public MinetraIndexAdderIf getIndexAdder() {
        throw new MinetraException(MinetraException.INDEX_LIST_NOT_SUPPORTED,
                "Index adders are only supported on libraries and documents");
    }
    
    public IterableIterator<? extends MinetraLocationIf> executeFullPathXPointerQuery(String query) {
        // Returns null rather than an empty iterator or an exception, so callers must check for
        // null.
        return null;
    }
    
    public long getStoragePages() {
        // Sums the node's own pages, the pages of the contents store and, when a version exists,
        // its size; for example 1 + 4 + 2 gives 7.
        long total = getPageCount();
        total += getChildRef().countPages();
        VersionImpl version = getMinetraVersion();
        if (version != null) {
            total += version.getSize();
        }
        return total;
    }
    
    public void setContents(InputStream blobInputStream)
        throws IOException {
        // Fails before any change if the session is not writable, and the page stays locked while
        // the store copies the stream.
        getBaseSession().checkWritable();
        lockPage();
        getChildRef().setContents(blobInputStream);
        unlockPage();
    }
    
    public OutputStream setContents() {
        // Unlike the stream variant above, this one runs no writable check and takes no page lock.
        return getChildRef().setContents();
    }
    
    public InputStream getContents() {
        return getChildRef().getInputStream();
    }
    
    public long getSize() {
        return getChildRef().getSize();
    }
    
    public void writeTo(OutputStream out)
        throws IOException {
        getChildRef().writeTo(out);
    }
    
    public short getNodeType() {
        return 203;
    }
    
    public String getNodeName() {
        return "#blob";
    }
    
    @Override
    public IterableIterator<? extends MinetraXQueryValueIf> executeXQuery(String query, MinetraXQueryParam[] params,
            MinetraDocumentIf creationDocument) {
        throw new MinetraException(MinetraException.XQUERY_UNSUPPORTED, "Cannot execute queries on DomBlobNodes");
    }
    
    @Override
    public XQueryExecutable prepareQuery(String query, MinetraXQueryPolicyIf policy) {
        throw new MinetraException(MinetraException.XQUERY_UNSUPPORTED, "Cannot execute queries on DomBlobNodes");
    }
    
    public void unlockFromParent(boolean concurrentNamebase) {
        // nothing
    }
    
    public void setNamebase(NameBase namebase) {
        // nothing
    }
    
    @Override
    public void writeExtra(Serializer serializer)
        throws IOException {
        // The layout is the byte count as a long, then exactly that many raw bytes, then the
        // version data; readExtra relies on this order.
        long size = getSize();
        serializer.writeLong(size);
        writeTo(serializer.getOutputStream());
        VersionSpace.serialize(serializer, this);
    }
    
    @Override
    public void readExtra(BinaryDeserializer deserializer)
        throws IOException {
        // A fresh store is allocated before the contents are read, and setContents here runs the
        // same writable check and page lock. Version data is read only when the stream version is
        // at least 1.
        setOwnerDomLibraryRaw(deserializer.peekLibrary());
        setChildRef(Blob.allocate(this));
        long size = deserializer.readLong();
        InputStream contents = deserializer.openRawStream(size);
        setContents(contents);
        if (deserializer.getVersion() >= 1) {
            VersionSpace.deserialize(deserializer, this);
        }
    }
    
    public BlobNode copyToLibrary(StoredLibrary targetLibrary) {
        BlobNode blob;
        // The deep import makes the new node; options, name, description and the bytes are then
        // copied onto it explicitly.
        blob = (BlobNode) targetLibrary.importNode(this, true);
        blob.setOptions(getOptions());
        blob.setNameInternal(getNameInternal());
        blob.setDescription(getDescription());
        copyChildrenTo(blob);
        return blob;
    }

    /** A blob's only content is its bytes, so those are what a copy takes over. */
    private void copyChildrenTo(BlobNode blob) {
        try {
            blob.setContents(getContents());
        } catch (IOException e) {
            // An I/O failure while copying is rethrown unchecked as XQUERY_INTERNAL_ERROR.
            throw new MinetraException(MinetraException.XQUERY_INTERNAL_ERROR, e, "Internal error when copying the blob storage field.");
        }
    }
    
    @Override
    public String asString() {
        try {
            // The builder is presized to the byte count cast to int. The bytes are then decoded as
            // UTF-8 in chunks of 2048 chars, and any Throwable, including running out of memory,
            // becomes a MinetraException.
            StringBuilder result = new StringBuilder((int) getChildRef().getSize());
            char[] buf = new char[2048];
            Reader reader = new InputStreamReader(getContents(), "UTF-8");
            try {
                int count;
                while ((count = reader.read(buf)) != -1) {
                    result.append(buf, 0, count);
                }
            } finally {
                // The reader is closed in finally, so the stream is released even when decoding
                // fails.
                reader.close();
            }
            return result.toString();
        } catch (Throwable e) {
            throw new MinetraException(MinetraException.XQUERY_INTERNAL_ERROR, e,
                    "Internal error when trying to convert a blob storage field into a string - the blob might be too big or not encoded in UTF-8.");
        }
    }

    @Override
    public MinetraNodeIf appendChild(Node newChild) {
        // Forwards to appendNode, which always throws.
        return appendNode(newChild);
    }

    @Override
    public MinetraNodeIf removeChild(Node refChild) {
        return removeNode(refChild);
    }

    @Override
    public MinetraNodeIf replaceChild(Node newChild, Node oldChild) {
        return replaceNode(newChild, oldChild);
    }

    @Override
    public MinetraNodeIf insertBefore(Node newChild, Node refChild) {
        return insertNodeBefore(newChild, refChild);
    }  

    @Override
    public MinetraXQueryQueryIf createXQuery(String query, MinetraXQueryPolicyIf policy) {
        // Forwards to prepareQuery, so it throws XQUERY_UNSUPPORTED as well.
        return prepareQuery(query, policy);
    }  
}
