package minetra.engine;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.versioning.interfaces.MinetraBranchIf;
import com.minetra.versioning.interfaces.MinetraCheckoutIf;
import com.minetra.versioning.interfaces.MinetraVersionIf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;

/**
 * Actual Branch implementation.
 */
public class BranchImpl extends BranchRecord implements MinetraBranchIf, LibraryContainer {   

    /**
     * Constructor.
     * @param page the page that this branch resides on.
     * @param slot the slot on that page which this branch occupies.
     */
    public BranchImpl(Page page, int slot) {
        super(page,slot);
    }

    /**
     * Creates a new Branch, that holds a single Document.
     * @param document the document that this branch will contain.
     * @return the new Branch.
     */
    public static BranchImpl newBranch(LibraryChildNode document, VersionImpl version, VersionSpace versionSpace) {
        // The head version is stored through setReference and the owning version space through
        // setObjectRef.
        BranchImpl branch = allocate(document);
        branch.setReference(version);
        branch.setObjectRef(versionSpace);
        return branch;
    }

    //------------------------------------------------------------
    // MinetraBranchIf
    //------------------------------------------------------------     
    /**
     * Gets the head document of this branch.
     * @return the head revision of the contained document.
     */
    public DocumentNode getHeadDocument() {
        LibraryChildNode owner = getHeadLibraryChild();
        // A branch whose head library child is not a document, for example a blob, has no head
        // document.
        if (owner.getNodeType()==Node.DOCUMENT_NODE) {
            return (DocumentNode) owner;
        }
        else {
            throw new MinetraException(MinetraException.INVALID_PARAMETER,"Branch has no head document");
        }
    }
    
    public LibraryChildNode getHeadLibraryChild() {
        return getRecord();
    }

    /**
     * Gets an iterator over all revisions in the version history of the document held in this branch.
     * @param onlyThisBranch if true then only get the revisions within this branch;
     * otherwise, get the revisions in all branches.
     * @return an iterator over all revisions in this branch.
     */
    public IterableIterator<VersionImpl> getVersions(final boolean onlyThisBranch) {
        // Walks from the head version back through previous versions. With onlyThisBranch, the
        // walk stops at the first version whose library child differs, which is the fork point.
        return new ReadOnlyIterator<VersionImpl>() {
            // p is the version next will return. q is the version returned last, and remove acts
            // on it.
            private VersionImpl p = getReference();
            private VersionImpl q;

            @Override
            public boolean hasNext() {
                return p!=null;
            }

            @Override
            public VersionImpl next() {
                if (hasNext()) {
                    q = p;
                    // p is advanced before q is returned, so calling remove on q does not break
                    // the walk.
                    p = p.getPreviousVersion();
                    if (p!=null) {
                        // Only the version just reached is tested. Once the walk leaves this
                        // branch's library child it ends, even if older versions share that child
                        // again.
                        if (onlyThisBranch && !getHeadLibraryChild().equals(p.getHeadLibraryChild())) {
                            p = null;
                        }
                    }
                    return q;
                }
                else {
                    throw new NoSuchElementException();
                }
            }

            @Override
            public void remove() {
                if (q==null) {
                    throw new IllegalStateException();
                }
                q.remove();
            }
        };
    }
    
    public IterableIterator<VersionImpl> getVersions() {
        return getVersions(false);
    }
    
    /**
     * Finds the version in this branch with a date closest to the specified date.
     * @param date the date.
     * @return the version of this branch which has a date closest to the specified date.
     */
    public VersionImpl getVersionByDate(Date date) {
        // getVersions() is getVersions(false), so versions before the fork point are searched too.
        // With no versions the result is null.
        Iterator<VersionImpl> versionPointer = getVersions();
        long timeGap = Long.MAX_VALUE;
        VersionImpl result = null;
        while (versionPointer.hasNext()) {
            VersionImpl pointer = versionPointer.next();
            // The comparison is strict, so on a tie the version reached first (nearer the head) is
            // kept. For a date of 10:00 with versions at 10:10 and 9:50, both gaps are 10 minutes
            // and 10:10 wins.
            if (Math.abs(date.getTime() - pointer.getDate().getTime()) < timeGap) {
                timeGap = Math.abs(date.getTime() - pointer.getDate().getTime());
                result = pointer;
            }
        }
        return result;
    }

    /**
     * String dump of the objects. This is an unformatted representation.
     * <p>
     * The result is useful for trace dumps.
     * @return a string representation of the objects.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("****************** Branch *******************");
        result.append("\nid             :  "+getId());
        Iterator<VersionImpl> versionPointer = getVersions();
        while (versionPointer.hasNext()) {
            result.append("\n"+ versionPointer.next());
        }
        result.append( "\n************** /Branch ***********************" );
        return result.toString();
    }
    
    /**
     * Gets the id of this branch.
     * @return the id of this branch.
     */
    public String getId() {
        // The branch id is derived from the id of its head version.
        return VersionSpace.getParentVersionId(getReference().getId());
    }
    
    public ChainedNode getLibrary() {
        return getValueRef();
    }

    public void setLibrary(ChainedNode labels) {
        setValueRef(labels);
    }

    private LabelList labels() {
        return new LabelList(this);
    }

    /**
     * Returns the labels of this branch.
     * @return an iterator over the labels of this branch.
     */
    public IterableIterator<String> getLabels() {
        // clearBranch deletes labels through the remove of this iterator.
        return new LabelIterator(labels().iterator());
    }
    
    /**
     * Add branch label.
     * @param newLabel the label to add.
     */
    public void addLabel(String newLabel) {
        if (newLabel==null) {
            // A null label is rejected before the uniqueness check across the version space.
            throw new IllegalArgumentException();
        }
        // Labels must be unique across the whole version space, not just this branch. A duplicate
        // raises 5003.
        if (!getObjectRef().hasBranchLabel(newLabel)) {
            LibraryChildNode doc = getHeadLibraryChild();
            NodeLabel label = NodeLabel.create(doc, newLabel);
            labels().addLabel(label);
        } else {
            throw new MinetraException(MinetraException.VERSION_LABEL_ALREADY_EXISTS, newLabel);
        }
    }

    /**
     * Checks out a node.
     * <p>
     * The node must be in the library child that is currently held in this branch. A node cannot be
     * checked out while it, one of its ancestors or one of its descendants is checked out.
     * @param nodeToCheckOut the node to check out.
     * @param copyOwner the object where the newly created node copy should be made import-compatible
     * with. The latter must be an instance of org.w3c.dom.DOMImplementation for a document node,
     * an X-Hive/DB library for a blob node, and of org.w3c.dom.Document
     * for all other nodes. If null, no copy is made.
     * @return a checkout record holding the copy of the checked out node.
     */
    public MinetraCheckoutIf checkOutNode(Node nodeToCheckOut, Object copyOwner) {
        // Fails if the head version itself is checked out.
        flushHead();
        if (!(nodeToCheckOut instanceof PersistentNode)) {
            // Only persistent nodes can be walked up and recorded. Any other DOM node fails with
            // INVALID_PARAMETER.
            throw new MinetraException(MinetraException.INVALID_PARAMETER, "Node to check out must be an X-Hive/DB node");
        }
        PersistentNode node = (PersistentNode) nodeToCheckOut;
        LibraryChildNode owner = getHeadLibraryChild();
        PersistentNode ancestor = node;
        // Collects the node and its ancestors up to the library child, stopping below a type 201
        // parent or at the top. The topmost collected node must be this branch's head library
        // child.
        Collection<PersistentNode> ancestors = new ArrayList<PersistentNode>();
        while (true) {
            ancestors.add(ancestor);
            PersistentNode nextAncestor = ancestor.getParent();
            if (nextAncestor==null) {
                break;
            }
            if (nextAncestor.getNodeType() == MinetraNodeIf.LIBRARY_NODE) {
                break;
            }
            ancestor = nextAncestor;
        }
        // For a node outside any library, the walk ends at its topmost ancestor. That fails this
        // test unless it is the head child itself.
        if (!owner.equals(ancestor)) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER, "Node to check out must be in versioned library child of this branch");
        }
        // check all currently checked out nodes

        BranchData firstCheckoutData = getTypedRef();
        // Only type 1 entries are node checkouts. It is a conflict if the checked-out node is this
        // node or one of its ancestors, or if this node is an ancestor of it. failCheckedOut
        // always throws.
        for (BranchData data = firstCheckoutData; data != null; data = data.getNextCheckout()) {
            if (data.getType() == 1) {
                PersistentNode checkedOutNode = data.getNextLink();
                // ancestors includes the node itself, so checking out the same node a second time
                // fails here.
                if (ancestors.contains(checkedOutNode)) {
                    failCheckedOut(data);
                }
                while ((checkedOutNode = checkedOutNode.getParent()) != null) {
                    if (node.equals(checkedOutNode)) {
                        failCheckedOut(data);
                    }
                }
            }
        }

        // The copy is made before anything is recorded, so an owner of the wrong type fails
        // without leaving a checkout behind.
        Node nodeCopy = copyNodeFor(copyOwner, node);

        // The new entry is prepended: it points at the previous head of the checkout chain and
        // becomes the new head.
        long id = nextCheckoutId();
        BranchData newData = BranchData.createByNode(owner, id, node, firstCheckoutData);
        setTypedRef(newData);
        return new CheckoutRecord(this, newData, nodeCopy);
    }
    
    /**
     * Copy the checked out node to the requested target. 
     * 
     * @param copyOwner the owner of the checked out target node
     * @param node the checked out node
     * @return the checked out copy of node
     */
    private Node copyNodeFor(Object copyOwner, PersistentNode node) {
        if (copyOwner == null) {
            // no owner given, so no copy is made
            return null;
        }

        switch (node.getNodeType()) {
        case Node.DOCUMENT_NODE:
            if (!(copyOwner instanceof DOMImplementation)) {
                throw new MinetraException(MinetraException.INVALID_PARAMETER, "Owner of copy of document must be instance of org.w3c.dom.DOMImplementation");
            }
            // A document is built through the head version rather than imported.
            return getReference().buildDocument((DOMImplementation) copyOwner, (DocumentNode) node);
        // A type 203 node is cast to BlobNode and built through the head version into the given
        // library.
        case 203:
            if (!(copyOwner instanceof StoredLibrary)) {
                throw new MinetraException(MinetraException.INVALID_PARAMETER, "Owner of copy of blob must be X-Hive/DB library");
            }
            return getReference().buildBlob((StoredLibrary) copyOwner, (BlobNode) node);
        default:
            if (!(copyOwner instanceof Document)) {
                throw new MinetraException(MinetraException.INVALID_PARAMETER, "Owner of copy of node must be instance of org.w3c.dom.Document");
            }
            // import node
            if (copyOwner instanceof DocumentNode) {
                // A DocumentNode target uses its own importNode. Any other Document gets a deep
                // import through the standard DOM call.
                return ((DocumentNode) copyOwner).importNode(node);
            }
            else {
                return ((Document) copyOwner).importNode(node, true);
            }
        }
    }

    /**
     * Checks out a field of metadata.
     * The keys of metadata fields are Strings.
     * @param key the key to check out
     * @return a checkout record, allowing the checked out value to be set later on.
     */
    public MinetraCheckoutIf checkOutMetadataField(String key) {
        // A null key fails here, before any checkout state is read.
        Assert.paramNotNull(key, "key");
        flushHead();
        // A metadata key can be checked out only once at a time.
        assertKeyNotCheckedOut(key);
        LibraryChildNode owner = getHeadLibraryChild();
        long id = nextCheckoutId();
        // As with node checkouts, the new entry is put in front of the chain and becomes its head.
        BranchData newData = BranchData.createByKey(owner, id, key, getTypedRef());
        setTypedRef(newData);
        return new CheckoutRecord(this, newData, null);
    }
    
    public void assertKeyNotCheckedOut(String key) {
        BranchData data = getTypedRef();
        while (data != null) {
            // Type 2 entries are metadata-key checkouts.
            if (data.getType() == 2) {
                if (key.equals(data.getMetadataKey())) {
                    failCheckedOut(data);
                }
            }
            data = data.getNextCheckout();
        }
    }
    
    /**
     * Always throws error 5000 with the branch id and the name of the user holding the checkout.
     */
    public void failCheckedOut(BranchData data) {
        // This record is made only to read the user name; it is not stored.
        String username = new CheckoutRecord(this, data, null).getCheckedOutUserName();
        throw new MinetraException(MinetraException.VERSION_CHECKED_OUT, new String[] {getId(), username});
    }

    
    /**
     * Gets the next (unused) id to identify checkouts of this branch.
     * @return an unused id.
     */
    private long nextCheckoutId() {
        // The counter lives in the slot's long value. A stored 7 returns 7 and stores 8.
        // copyToLibrary copies this counter along with the checkout chain.
        long id = getLongValue();
        setLongValue(id+1);
        return id;
    }

    /**
     * This is called before making another checkout. 
     * <p>
     * Checks that the head version of this branch is not checked out.
     */
    private void flushHead() {
        getReference().checkNotCheckedOut();
    }
    
    /**
     * Returns a list of the checkout records for this branch.
     * @return an iterator over the checkout records for this branch.
     */
    public IterableIterator<CheckoutRecord> getCheckouts() {
        return new ReadOnlyIterator<CheckoutRecord>() {
            private BranchData nextCheckout = getTypedRef();
            private CheckoutRecord current;
            @Override
            public boolean hasNext() {
                return nextCheckout != null;
            }
            @Override
            public CheckoutRecord next() {
                if (hasNext()) {
                    current = new CheckoutRecord(BranchImpl.this, nextCheckout, null);
                    // The next link is read before current is returned. Aborting current through
                    // remove therefore does not lose the rest of the chain.
                    nextCheckout = nextCheckout.getNextCheckout();
                    return current;
                } 
                else {
                    throw new NoSuchElementException();
                }
            }
            @Override
            public void remove() {
                if (current==null) {
                    throw new IllegalStateException();
                }
                // Aborts the checkout returned last. current is cleared, so a second remove
                // throws.
                current.abort();
                current = null;
            }
        };
    }

    /**
     * Checks in the checked Nodes out for this Branch
     * and a Version for the specified document is created.
     * @param nodes a map containing the nodes to be replaced in this versioned
     * library child.
     * @param metadata optional metadata
     * @param options the options of the new version that is created
     * @return the Version that is created.
     */
    public MinetraVersionIf checkInNodesAndMetadata(Map<? extends Node, ? extends Node> nodes, Map<String, String>metadata, int options) {
        
        // Paired with the unlockPage before the return. Everything in between runs with the page
        // locked.
        lockPage();
        VersionImpl head = getReference();
        // A checked-out head version stops the check-in before any checkout is aborted.
        head.checkNotCheckedOut();
        // Checkouts are aborted one by one while the diff and the metadata edits are built, so the
        // chain is copied into a list first.
        Collection<CheckoutRecord> checkouts = new ArrayList<CheckoutRecord>();
        Iterator<CheckoutRecord> itr = getCheckouts();
        while (itr.hasNext()) {
            checkouts.add(itr.next());
        }

        XUpdateQuery fromTargetToSourceQuery;
        ChainedEntry metadataEditsT2S = null;

        LibraryChildNode oldLC = getHeadLibraryChild();
        // The modifying flag is set across the content and metadata changes and cleared once the
        // new version exists.
        head.setFlagBit(true);
        
        switch (oldLC.getNodeType()) {
        
        case Node.DOCUMENT_NODE: {
            DocumentNode oldDocument = (DocumentNode) oldLC;
            // verifyCheckout ends each node checkout as it is matched. The diff is computed only
            // after every entry has passed.
            fromTargetToSourceQuery = buildDocumentDiff(oldDocument, checkouts, nodes);
            break;
        }

        case 203: {
            BlobNode oldBlob = (BlobNode) oldLC;
            // A blob has no diff query; its old contents are kept on the current head version
            // instead.
            replaceBlob(oldBlob, checkouts, nodes, head);
            fromTargetToSourceQuery = null;
            break;
        }
                    
        default:
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown versionable type " + oldLC.getNodeType());
        }

        // Apply metadata edits
        metadataEditsT2S = buildMetadataEdits(oldLC, checkouts, metadata);
        
        // The new version receives the target-to-source query and the metadata edits with old
        // values, which is what undoHead replays to go back.
        VersionImpl newVersion = head.createNewVersion(oldLC, fromTargetToSourceQuery,metadataEditsT2S, false);
        // setReference moves the branch head to the new version before the modifying flag on the
        // old head is cleared.
        newVersion.replaceBlobRef(this);
        setReference(newVersion);
        head.setFlagBit(false);
        newVersion.inheritEncoding(oldLC);
        head.setFlagBit16(false);

        unlockPage();
        return newVersion;
    }
    
    private XUpdateQuery buildDocumentDiff(DocumentNode oldDocument, Collection<CheckoutRecord> checkouts, Map<? extends Node, ? extends Node> nodes) {
        // Every key must have a node checkout held by the current user, and that checkout is
        // ended. A null map yields a diff over no replacements.
        Map<PersistentNode, PersistentNode> newNodes = new HashMap<PersistentNode, PersistentNode>();
        
        if (nodes != null) {
            // temporary doc used to collect nodes that are not X-Hive/DB nodes
            DocumentNode tempDoc = null;

            for (Map.Entry<? extends Node, ? extends Node> entry : nodes.entrySet()) {
                Node key = entry.getKey();
                CheckoutRecord nodeCheckout = null;
                for (CheckoutRecord co : checkouts) {
                    // Keys are matched with equals against the checked-out node. A key with no
                    // match leaves nodeCheckout null, and verifyCheckout raises the
                    // not-checked-out error.
                    if (co.getType() == 1 && co.getCheckedOutNode().equals(key)) {
                        nodeCheckout = co;
                        break;
                    }
                }
                verifyCheckout(nodeCheckout);
                PersistentNode domKey = (PersistentNode) key;
                // The key must be a node of the live document being checked in.
                if (!oldDocument.equals(domKey.getDocument())) {
                    throw new MinetraException(MinetraException.INVALID_PARAMETER, "Node checked in does not belong to document being checked in");
                }
                Node value = entry.getValue();
                PersistentNode domValue;
                // A document can only be replaced by a document. A non-X-Hive/DB document is
                // rebuilt through copyNodeTree, and only an X-Hive/DB document passes its XML
                // encoding on.
                if (domKey.getNodeType()==Node.DOCUMENT_NODE) {
                    if (value.getNodeType()!=Node.DOCUMENT_NODE) {
                        throw new MinetraException(MinetraException.INVALID_PARAMETER, "Can only replace document by new document");
                    }
                    if (value instanceof DocumentNode) {
                        DocumentNode newDocument = (DocumentNode) value;
                        oldDocument.setXmlEncoding(newDocument.getXmlEncoding());
                        domValue = newDocument;
                    }
                    else {
                        domValue = copyNodeTree(value);
                    }
                }
                else {
                    switch (value.getNodeType()) {
                    case Node.DOCUMENT_NODE:
                    case 201:
                    // Inside a document, nodes can't be replaced by a document or by a type 201 or
                    // 203 node.
                    case 203:
                        throw new MinetraException(MinetraException.INVALID_PARAMETER, "Cannot replace node in document by library child");
                    default:
                        if (value instanceof PersistentNode) {
                            domValue = (PersistentNode) value;
                        }
                        else {
                            // A single temporary document is created on first need and shared by
                            // all non-X-Hive/DB replacement values.
                            if (tempDoc==null) {
                                tempDoc = getBaseSession().createTemporaryDocument();
                            }
                            // make copy import compatible
                            domValue = tempDoc.importNode(value, true);
                        }
                        break;
                    }
                }
                newNodes.put(domKey, domValue);
            }
        }
        DocumentDiff diff = new DocumentDiff(oldDocument);
        return diff.diff(newNodes);
    }
    
    /**
     * Copies a foreign document child by child into the default document of the session's
     * temporary DOM implementation. Each child except a document type is imported deeply.
     */
    private PersistentNode copyNodeTree(Node value)
    {
        CatalogDOMImplementation impl = getBaseSession().getTemporaryDOMImplementation();
        DocumentNode copiedDocument = impl.getDefaultCatalog();
        Node pointer = value.getFirstChild();
        while (pointer!=null) {
            Node copy;
            // Document type nodes are recreated from their name, public id and system id instead
            // of being imported.
            if (pointer.getNodeType()==Node.DOCUMENT_TYPE_NODE) {
                DocumentType docType = (DocumentType) pointer;
                copy = impl.createDocumentType(docType.getName(), docType.getPublicId(), docType.getSystemId()); 
            }
            else {
                copy = copiedDocument.importNode(pointer,true);
            }
            copiedDocument.appendNode(copy);
            pointer = pointer.getNextSibling();
        }
        return copiedDocument;
    }

    private void replaceBlob(BlobNode oldBlob, Collection<CheckoutRecord> checkouts, Map<? extends Node, ? extends Node> nodes, VersionImpl head) {
        // Nothing happens unless the map has an entry for this blob. The replacement must itself
        // be a type 203 node.
        if (nodes != null && nodes.containsKey(oldBlob)) {
            CheckoutRecord nodeCheckout = null;
            for (CheckoutRecord co : checkouts) {
                if (co.getType() == 1 && co.getCheckedOutNode().equals(oldBlob)) {
                    nodeCheckout = co;
                    break;
                }
            }
            verifyCheckout(nodeCheckout);
            Node newNode = nodes.get(oldBlob);
            if (newNode.getNodeType() != MinetraNodeIf.BLOB_NODE) {
                throw new MinetraException(MinetraException.INVALID_PARAMETER, "Can only replace blob by new blob");
            }
            Blob newContents = Blob.allocate(oldBlob);
            BlobNode newBlob = (BlobNode) newNode;
            try {
                newContents.setContents(newBlob.getContents());
            } catch (IOException ioe) {
                // An I/O failure reading the new contents is raised as error 2 before anything is
                // swapped.
                throw new MinetraException(MinetraException.INTERNAL_ERROR, ioe);
            }
            Blob oldContents = oldBlob.getChildRef();
            // The previous contents move to the current head version, which becomes the previous
            // version after check-in. undoHead restores them from there.
            head.setLabelRef(oldContents);
            oldBlob.setChildRef(newContents);
        }
    }

    /**
     * Each key needs a type 2 checkout by the current user, even when its value turns out
     * unchanged. Edits keep the old value and are chained newest first. For old {a:1} and new
     * {a:2, b:3}, the edits are (a, "1", existing) and (b, null, added).
     */
    private ChainedEntry buildMetadataEdits(LibraryChildNode oldLC, Collection<CheckoutRecord> checkouts, Map<String, String> metadata) {
        ChainedEntry edits = null;
        if (metadata != null) {
            // oldMD is changed in place as each entry is handled.
            Map<String, String> oldMD = oldLC.getMetadata(true);
            for (Map.Entry<String, String> entry : metadata.entrySet()) {
                 String key = entry.getKey();
                 CheckoutRecord metadataCheckout = null;
                 for (CheckoutRecord co : checkouts) {
                     if (co.getType() == 2 && co.getCheckedOutMetadataKey().equals(key)) {
                         metadataCheckout = co;
                         break;
                     }
                 }
                 verifyCheckout(metadataCheckout);
                 String valueNew = entry.getValue();
                 String valueOld;
                 if (oldMD.containsKey(key)) {
                     // remove-or-update
                     valueOld = oldMD.get(key);
                     // This is an identity comparison, so only the DELETE_METADATA_FIELD constant
                     // itself deletes a field; an equal string is stored as a value.
                     if (valueNew == MinetraCheckoutIf.DELETE_METADATA_FIELD) {
                         oldMD.remove(key);
                     } 
                     else if (valueOld == null ? valueNew == null : valueOld.equals(valueNew)) {
                         continue; // no change, skip
                     }
                     else {
                         oldMD.put(key, valueNew);
                     }
                     edits = ChainedEntry.createChained(oldLC, key, valueOld, false, edits);
                 }
                 else {
                     // add, but only if there is a new field
                     if (valueNew != MinetraCheckoutIf.DELETE_METADATA_FIELD) {
                         oldMD.put(key, valueNew);
                         edits = ChainedEntry.createChained(oldLC, key, null, true, edits);
                     }
                 }
            }
        }
        return edits;
    }        

    /**
     * Checks that the checkout exists and belongs to the current user
     * (or that the current user is the superuser), and ends it.
     */
    private void verifyCheckout(CheckoutRecord checkout) {
        if (checkout == null) {
            throw new MinetraException(MinetraException.VERSION_NOT_CHECKED_OUT);
        }
        int currentUserId = getBaseSession().getUserId();
        // User id 0 bypasses the owner check. Any other user must hold the checkout.
        if (currentUserId != 0 && currentUserId != checkout.getCheckedOutUserId()) {
            String username = checkout.getCheckedOutUserName();
            throw new MinetraException(MinetraException.VERSION_CHECKED_OUT_BY_OTHER_USER, username);
        }
        // The checkout ends as soon as it is verified, before the caller changes anything.
        checkout.abort();
    }

    /**
     * Removes the branch.
     * If this branch holds the document of the versionspace, the entire
     * versionspace is removed.
     */
    public void removeBranch() {
        VersionSpace versionSpace = getObjectRef();
        // The branch holding the version space's document takes the whole version space with it.
        if (getHeadLibraryChild().equals(versionSpace.getDocument())) {
            // remove entire versioned library child,
            // including all versions and branches
            versionSpace.remove();
            // The branch is cleared only after the version space has been removed.
            clearBranch(true);
        }
        else {
          
            // remove branches that are forked from this branch
            removeForkedBranches();

            VersionImpl pointer = getReference();
            while (pointer != null) {
                // The previous version is read before the current one is removed.
                VersionImpl previousVersion = pointer.getPreviousSameHead();
                versionSpace.removeVersion(pointer);
                pointer = previousVersion;
            }
            clearBranch(false);
        }
    }

    public void removeForkedBranches()
    {
        Iterator<BranchImpl> itr = getObjectRef().getBranches();
        while (itr.hasNext()) {
            BranchImpl branch = itr.next();
            if (isAncestorOf(branch)) {
                itr.remove();
            }
        }
    }

    private boolean isAncestorOf(BranchImpl branch)
    {
        // Only a branch forked directly from this one matches. Parent versions still in the fork's
        // own library child are skipped, and the first parent outside it decides.
        LibraryChildNode thisOwner = getHeadLibraryChild();
        LibraryChildNode branchOwner = branch.getHeadLibraryChild();
        if (thisOwner.equals(branchOwner)) {
            // this is the original branch, not a fork
            return false;
        }
        VersionImpl version = branch.getReference();
        while (true) {
            // getXRef gives the parent version. If the chain reaches null without leaving the
            // fork's library child, the fork did not come from this branch.
            version = version.getXRef();
            if (version==null) {
                return false;
            }
            LibraryChildNode versionOwner = version.getHeadLibraryChild();
            if (versionOwner.equals(branchOwner)) {
                continue;
            }
            return (versionOwner.equals(thisOwner));
        }
    }
    
    public void clearBranch(boolean isHeadBranch) {
        // Labels are deleted first, then the checkout entries, and only then the branch object
        // itself.
        Iterator<String> itr = getLabels();
        while (itr.hasNext()) {
            itr.next();
            itr.remove();
        }
        // The next entry is read before the current one is deleted.
        BranchData checkoutData = getTypedRef();
        //removing checked out nodes
        while (checkoutData != null) {
            BranchData next = checkoutData.getNextCheckout();
            checkoutData.deleteObject();
            checkoutData = next;
        }
        LibraryChildNode owner = getHeadLibraryChild();
        // The library child is detached from its version before the branch is deleted.
        owner.setMinetraVersion((VersionImpl) null);
        // The branch object is on its library child's pages, so it is deleted before the child.
        deleteObject();
        StoredLibrary ownerLibrary;
        // The library child is deleted directly only if it has no parent library and either this
        // is not the head branch, or its owner library exists and is not concurrent.
        if (owner.getParent() == null && (
            !isHeadBranch ||
            (ownerLibrary = owner.getOwnerLibrary()) != null && !ownerLibrary.isConcurrent())) {
            // Delete library child directly
            owner.dispose();
        }
    }
    
    /**
     * Undoes the head version of this branch: the previous version becomes
     * the new head. If there is no previous version, the branch is deleted.
     */
    public VersionImpl undoHead(VersionImpl head) {
        LibraryChildNode owner = getHeadLibraryChild();

        VersionImpl previousVersion = head.getPreviousSameHead();
        
        // Undoing the only version of a branch deletes the branch and returns null.
        if (previousVersion==null) {
            // This only releases the branch from the version space's branch list. The head version
            // is not removed here.
            delete();
            return null;
        }
        else {  
            VersionSpace versionSpace = getObjectRef();
            // Versions that followed the head are relinked to the previous version before the head
            // is removed.
            for (VersionImpl next : versionSpace.getChildVersions(head, false)) {
                next.setXRef(previousVersion);
            }
            
            // As in check-in, the modifying flag is set on head while content and metadata are
            // restored.
            head.setFlagBit(true);
            switch (owner.getNodeType()) {
            case Node.DOCUMENT_NODE:
                DocumentNode document = (DocumentNode) owner;
                // The head's reverse query turns the document back into the previous version, and
                // the previous encoding is restored.
                head.getVersionRef().executeOn(document);
                document.setEncoding(previousVersion.getEncoding());
                break;
                
            case 203:
                BlobNode blob = (BlobNode) owner;
                Blob blobVersion = previousVersion.getLabelRef();
                // The saved contents become the live blob and are detached from the previous
                // version, so no blob is shared by both. Without saved contents, the current blob
                // is kept.
                if (blobVersion!=null) {
                    Blob oldBlob = blob.getChildRef();
                    // The current contents are cleared before the saved contents take their place.
                    oldBlob.clear();
                    previousVersion.setLabelRef((Blob)null);
                    blob.setChildRef(blobVersion);
                }
                break;
                
            default:
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown versionable type " + owner.getNodeType());
            }
         
            Map<String, String>metadata = owner.getMetadata();
            // Replays the head's metadata edits to restore the previous metadata.
            VersionImpl.applyEdits(head.getMetadataRef(), metadata);
            head.setFlagBit(false);
            
            // The library child and the branch both point at previousVersion before head is
            // removed.
            owner.setMinetraVersion(previousVersion);

            setReference(previousVersion);
            versionSpace.removeVersion(head);
            return previousVersion;
        }
    }  

    /**
     * Deletes the branch.
     */
    public void delete() {
        getObjectRef().branches().releaseElement(this);
    }

    /**
     * Copies a branch to the given library.
     */
    public BranchImpl copyToLibrary(StoredLibrary targetLibrary, VersionSpace vs) {
        VersionImpl oldHead = getReference();
        LibraryChildNode oldDocument = oldHead.getHeadLibraryChild();

        // The library child is copied first. The new branch, version space, labels and checkouts
        // are attached to this copy.
        LibraryChildNode newDocument = oldDocument.copyToLibrary(targetLibrary);
        newDocument.prepareAfterCopy();
        BranchImpl branch = BranchImpl.allocate(newDocument);
        // Without a target version space, a new one is created with the current space's name.
        if (vs == null) {
            String name = getObjectRef().getName();
            vs = VersionSpace.createNamed(newDocument, name);
        }
        branch.setObjectRef(vs);
        
        ChainedNode value = getValueRef();
        if (value!=null) {
            // Labels are deep-copied onto the new document.
            branch.setValueRef(value.deepCopy(newDocument));
        }
        // Copying the counter keeps new checkout ids from colliding with the ids of the copied
        // checkout entries.
        branch.setLongValue(getLongValue());
        
        BranchData checkoutData = getTypedRef();
        if (checkoutData != null) {
            // Open checkout entries are copied along with the branch.
            branch.setTypedRef(checkoutData.copyFor(newDocument));
        }

        VersionImpl firstNewVersion=null;
        VersionImpl lastOldVersion=null;
        // create version history
        VersionImpl lastNewVersion=null;
        // Copies the history from head to oldest, linking each new version to the copy of the
        // version just older than it. The head copy becomes the new head.
        for (VersionImpl version=oldHead; version!=null; version=version.getPreviousSameHead()) {
            VersionImpl newVersion=version.copyToBranch(branch);
            if (firstNewVersion==null) {
                firstNewVersion=newVersion;
            }
            if (lastNewVersion != null) {
                lastNewVersion.setXRef(newVersion);
            }
            vs.addVersion(newVersion);
            lastOldVersion = version;
            lastNewVersion = newVersion;
        }
        // The oldest copied version is linked to the version in the target space that has its
        // parent's id, so the copy keeps its fork point. The head always exists, so lastOldVersion
        // is never null here.
        VersionImpl prev = lastOldVersion.getXRef();
        if (prev!=null) {
            VersionImpl v = vs.findVersion(prev.getId(), false);
            lastNewVersion.setXRef(v);
        }
        // The copied child and the branch both take the copy of the old head.
        newDocument.setMinetraVersion(firstNewVersion);
        branch.setReference(firstNewVersion);
        
        return branch;
    }
    
    /**
     * Collect all slots that are part of this structure.
     * @param seen those slots that have been seen, to be updated with any additional slots under this one.
     * @param todo to be updated with any additional slots under this one.
     */
    @Override
    public void collectChildren(Set<Long> seen, Collection<PersistentObject> todo) {
        // Only the head library child is collected under this slot.
        collectObject(seen, todo, getHeadLibraryChild());
    }

    public MinetraSessionIf getSession() {
        return super.getBaseSession();
    }

}
