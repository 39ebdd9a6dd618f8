package minetra.engine;

import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraCCIndexIf;
import com.minetra.index.interfaces.MinetraIndexNodeFilterIf;

import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Index over the nodes of a set of documents, with keys supplied by a node
 * filter. Besides the key to node map it keeps (document, key) entries and the
 * modification time of every indexed document.
 */
public final class NodeFilterIndex extends NodeFilterIndexRecord implements MinetraCCIndexIf
{
    public NodeFilterIndex(Page p, int slot)
    {
        super(p, slot);
    }

    /**
     * The argument order differs from the record's create, which takes the name before the filter
     * class name. Swapping them stores the class name as the index name.
     */
    public static NodeFilterIndex create(ContainerNode context,
            String nodeFilterClassName, String name)
    {
        // The stored index is created first, then its root is initialized from the same context.
        NodeFilterIndex index = create(context,
                7, name, nodeFilterClassName);
        index.attachTo(context);
        return index;
    }

    /**
     * Creates one btree of the given key type in the given segment.
     */
    private BtreeKeyIndex createKeyIndex(AbstractSegment segment, int keytype)
    {
        BtreeKeyIndex index = BtreeKeyIndex.create(segment, keytype);
        // Each btree is attached to this index, which owns it.
        index.setContainingIndex(this);
        return index;
    }

    // ////////////////////////////////////////////////////////////////////////////////////
    // Initialization
    // ////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void bindSegment(ContainerNode context, AbstractSegment segment)
    {
        // The rest of this class uses the first ref as key to node, the second as document to
        // modification time, and the third as (document, key) to node.
        setOwnerDocument(context);
        setFirstRef(createKeyIndex(segment, 0));
        setSecondRef(createKeyIndex(segment, 5));
        setThirdRef(createKeyIndex(segment, 6));
    }

    /**
     * Always zero. applyOptions passes this value as the depth of all three btrees.
     */
    public int getOptions()
    {
        return 0;
    }

    /**
     * Index entries hold node object ids. This turns a stored position back into a node under the
     * requested lock.
     */
    @Override
    public PersistentNode fetchNode(long ps, int lockType)
    {
        return PersistentNode.fromPosition(getBaseSession(), ps, lockType);
    }

    // ////////////////////////////////////////////////////////////////////////////////////
    // Document indexing
    // ////////////////////////////////////////////////////////////////////////////////////

    /**
     * Index all nodes of the specified document
     */
    public boolean indexDocument(Document document)
    {
        return indexDocument(document, null);
    }

    /**
     * Without a class loader the session resolves the filter class; otherwise the given loader
     * loads and initializes it. newInstance needs an accessible no-argument constructor. Each
     * failure maps to its own MinetraException code, and only the not-found case carries the class
     * name.
     */
    private MinetraIndexNodeFilterIf loadNodeFilter(ClassLoader cl)
    {
        String nodeFilterClassName = getNodeFilterClassName();
        try
        {
            Class<?> filterClass;
            if (cl == null)
            {
                filterClass = getBaseSession().classForName(nodeFilterClassName);
            }
            else
            {
                filterClass = Class.forName(nodeFilterClassName, true, cl);
            }
            return (MinetraIndexNodeFilterIf) filterClass.newInstance();
        }
        catch (ClassNotFoundException ex)
        {
            throw new MinetraException(MinetraException.USER_CLASS_NOT_FOUND,
                    ex, nodeFilterClassName);
        }
        catch (InstantiationException ex)
        {
            throw new MinetraException(
                    MinetraException.USER_CLASS_INSTANTIATION_FAILED, ex);
        }
        catch (IllegalAccessException ex)
        {
            throw new MinetraException(
                    MinetraException.USER_CLASS_ILLEGAL_ACCESS, ex);
        }
    }

    private TreeWalkerImpl createTreeWalker(DocumentNode document, final MinetraIndexNodeFilterIf filter)
    {
        // The first call offers the document node itself to the filter and returns it if accepted.
        // Later calls, and the first one when rejected, use the normal walk.
        return new TreeWalkerImpl(document, -1, filter, false)
        {
            // The flag belongs to one walker, so each indexDocument call offers its document node
            // to the filter at most once.
            private boolean visited;

            @Override
            public PersistentNode nextNode()
            {
                if (!visited)
                {
                    visited = true;
                    if (filter.acceptNode(document) == NodeFilter.FILTER_ACCEPT)
                    {
                        return document;
                    }
                }
                return super.nextNode();
            }
        };
    }

    /**
     * Index all nodes of the specified document using the specified classloader
     * for loading the indexnodefilter.
     * 
     * @return false if this document is already indexed by the index and has
     *         not been modified since.
     */
    public synchronized boolean indexDocument(Document document, ClassLoader cl)
    {
        BtreeKeyIndex keyNodeMap = getFirstRef();
        BtreeKeyIndex documentTimeMap = getSecondRef();
        BtreeKeyIndex documentKeyMap = getThirdRef();
        DocumentNode doc = (DocumentNode) document;
        // An equal stored timestamp means the document is unchanged since indexing, so nothing is
        // done.
        Stamped indexedDate = documentTimeMap.findEntry(doc, 0);
        // Timestamps are compared in epoch milliseconds, so two changes within the same
        // millisecond compare equal and the second is skipped.
        long modifiedDate = doc.getLastModified().getTime();
        if (indexedDate != null && indexedDate.hasTimestamp())
        {
            // document already added
            if (modifiedDate == indexedDate.getTimestamp())
            {
                return false;
            }
            // document was modified, so remove the old one
            removeDocument(document);
        }
        // add document to index
        documentTimeMap.insertEntry(doc, modifiedDate, 0, true);
        // start from the document, traverse all nodes,
        // if accepted by the filter, add it to the index
        MinetraIndexNodeFilterIf filter = loadNodeFilter(cl);
        // A single pair is reused for every key; only its string changes per key.
        DocumentString ds = new DocumentString();
        ds.document = doc;
        TreeWalkerImpl treeWalker = createTreeWalker(doc, filter);
        for (PersistentNode node = treeWalker.nextNode(); node != null; node = treeWalker.nextNode())
        {
            // A null key list means the node adds no entries.
            List<String> keys = filter.getKeys(node);
            if (keys != null)
            {
                for (int i = 0; i < keys.size(); i++)
                {
                    String keyString = keys.get(i);
                    // Null and empty keys are skipped. Every other key goes into both maps with
                    // the node id.
                    if (keyString != null && !keyString.equals(""))
                    {
                        ds.string = keyString;
                        documentKeyMap.insertEntry(ds, node.getObjectId(), 0, false);
                        keyNodeMap.insertEntry(keyString, node.getObjectId(), 0, false);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Remove all nodes of the specified document from the index.
     */
    public synchronized void removeDocument(final Document document)
    {
        BtreeKeyIndex keyNodeMap = getFirstRef();
        BtreeKeyIndex documentTimeMap = getSecondRef();
        BtreeKeyIndex documentKeyMap = getThirdRef();
        final DocumentNode doc = (DocumentNode) document;
        // A pair with an empty key string is used both as the lookup start and as the prefix that
        // removeWithPrefix clears for this document.
        DocumentString emptystring = new DocumentString();
        emptystring.document = doc;
        emptystring.string = "";
        // retrieve all keys used by the document
        AbstractLongSource keys = documentKeyMap.lookup(emptystring,
                null, false, false, false, false, false);
        while (keys.hasNext())
        {
            DocumentString ds = (DocumentString) keys.next();
            // The scan stops at the first pair that belongs to another document.
            if (!ds.document.equals(doc))
            {
                break;
            }
            // Node ids are removed one by one, so the shared key map loses only this document's
            // nodes.
            Stamped nodes = keys.currentKeyValues();
            while (nodes.hasTimestamp())
            {
                long node = nodes.getTimestamp();
                keyNodeMap.setEntry(ds.string, node, 0);
            }
        }
        // Dropping the pair entries and the time entry makes a later indexDocument treat the
        // document as new.
        documentKeyMap.removeWithPrefix(emptystring);
        documentTimeMap.remove(doc);
    }

    public int getType()
    {
        return 0;
    }

    public boolean isKeySorted()
    {
        return true;
    }

    @Override
    public void applyOptions()
    {
        int options = getOptions();
        // The same options go to all three btrees.
        getFirstRef().setDepth(options);
        getSecondRef().setDepth(options);
        getThirdRef().setDepth(options);
    }

    public void updateStatistics()
    {
        // statistics not supported for documentvalues indexes
    }

    public long getStoragePages()
    {
        // The size covers all three btrees.
        return getFirstRef().getStoragePages()
                + getSecondRef().getStoragePages()
                + getThirdRef().getStoragePages();
    }

    @Override
    public void flushIndex()
    {
        // The btrees are flushed (freed) before the index's own storage.
        getFirstRef().flush();
        getSecondRef().flush();
        getThirdRef().flush();
        super.flushIndex();
    }

    /*
     * simple class to keep both a document and a key string, used in a btree
     */
    static class DocumentString
    {
        /**
         * Together with string, forms the key of the third btree.
         */
        public DocumentNode document;

        public String string;

        public DocumentString()
        {
        }
    }

    public void lock(int mode)
    {
        // Locking, segment, authority, dates and owner all come from the key to node btree, which
        // stands for the whole index.
        getFirstRef().lock(mode);
    }

    public long getLockingContextId()
    {
        return getFirstRef().getLockingContextId();
    }

    @Override
    public MinetraSegmentIf getSegment()
    {
        return getFirstRef().getSegment();
    }

    /**
     * The key to node btree itself serves as the authority object.
     */
    public MinetraAuthorityIf getAuthority()
    {
        return getFirstRef();
    }

    @Override
    public final Date getCreated()
    {
        return getFirstRef().getCreated();
    }

    @Override
    public final Date getLastModified()
    {
        return getFirstRef().getLastModified();
    }

    @Override
    public MinetraUserIf getOwner()
    {
        return getFirstRef().getOwner();
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // XCIndex
    // ///////////////////////////////////////////////////////////////////////////////////

    @Override
    public AbstractLongSource openKeyIterator(Object start, Object end,
            boolean startPrefix, boolean endPrefix, boolean startExclusive,
            boolean endExclusive, boolean descending)
    {
        // Searches only the key to node btree; the time and pair maps are not consulted.
        return getFirstRef().lookup(start, end, startPrefix, endPrefix,
                startExclusive, endExclusive, descending);
    }

    @Override
    public Stamped lookupStamped(Object key, int lockType)
    {
        // Looks only in the key to node btree.
        return getFirstRef().findEntry(key, lockType);
    }

}
// end NodeFilterIndex
