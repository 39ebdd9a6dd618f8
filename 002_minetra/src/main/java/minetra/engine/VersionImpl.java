/*
 * Manages one version of a versioned library child, which is either an XML document or a blob. It
 * covers check-out and check-in, branching, labels, removal and rebuilding the content of past
 * versions. The versions of a branch are linked backwards through getXRef from the branch
 * reference (the head), and the head library child supplies the content from which every older
 * version is rebuilt. Each version above the requested one stores an XUpdate query and a chain of
 * metadata edits, which are applied in turn to a copy of the head; blob versions keep older
 * contents through getLabelRef instead. Checking in the head appends a new head, while checking in
 * any other version starts a new branch.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraMetadataEntryIf;
import com.minetra.dom.interfaces.MinetraMetadataMapIf;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.versioning.interfaces.MinetraBranchIf;
import com.minetra.versioning.interfaces.MinetraVersionIf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * Implementation of a version of a versioned library child.
 */
public final class VersionImpl extends VersionRecord implements MinetraVersionIf, LibraryContainer
{
    /**
     * Original Version constructor.
     */
    public VersionImpl(Page page, int slot)
    {
        super(page, slot);
    }

    /**
     * New orphan version constructor.
     */
    public static VersionImpl create(LibraryChildNode document,String id,
                                              Date date, int userId, VersionSpace versionSpace)
    {
        // The true argument makes the new version visible, as copyToBranch passes the visible flag
        // in the same position. The version takes the document's current encoding and is linked to
        // the version space; createWith attaches a query and edits afterwards when they are given.
        VersionImpl version = VersionRecord.create(document,true,id, date.getTime(), userId,
                document.getEncoding());
        version.setObjectRef(versionSpace);
        return version;
    }
    /**
     * New fully specified version constructor.
     */
    private static VersionImpl createWith(LibraryChildNode document,XUpdateQuery xupdateQuery,
            ChainedEntry metadataEdits, String id,
            Date date, int userId, VersionSpace versionSpace)
            {
        VersionImpl version = create(document,id, date, userId, versionSpace);
        if (xupdateQuery != null)
        {
            version.setVersionRef(xupdateQuery);
        }
        if (metadataEdits != null)
        {
            version.setMetadataRef(metadataEdits);
        }
        return version;
            }

    public LibraryChildNode getHeadLibraryChild()
    {
        return this.loadOwnerLibraryChild();
    }

    private StoredLibrary getOwnerLibrary()
    {
        return this.getHeadLibraryChild().getOwnerLibrary();
    }

    /**
     * Create a close copy of the document that would reflect
     * the versionable state of this version.
     */
    private DocumentNode copyDocument(CatalogDOMImplementation impl, DocumentNode sourceDocument)
    {
        // With no implementation, the copy is a temporary document of the session. Top-level
        // children are imported deeply in their original order, and only the metadata entries
        // marked versionable are carried over.
        DocumentNode targetDocument = null;
        if(impl == null)
        {
            targetDocument = this.getBaseSession().createTemporaryDocument();
        }
        else
        {
            targetDocument = impl.createDocument(null,null,null);
        }
        for (PersistentNode sourceNode = sourceDocument.getFirstChild(); sourceNode != null; sourceNode = sourceNode
                .getNextSibling())
        {
            PersistentNode targetNode = targetDocument.importNode(sourceNode, true);
            targetDocument.appendNode((Node)targetNode);
        }
        // copy the versionable metadata
        targetDocument.getMetadata().putAllVersionable(sourceDocument.getMetadata());
        return targetDocument;
    }

    private static Document copyDocumentWithDoctype(DOMImplementation impl, DocumentNode sourceDocument)
    {
        // The source doctype node is never imported, because the target gets its own doctype built
        // from the source's name and ids. createDocument requires a root element, so a placeholder
        // root is created and removed immediately.
        DocumentType targetDocType = null;
        DocumentType sourceDocType = sourceDocument.getDoctype();
        if (sourceDocType != null)
        {
            targetDocType = impl.createDocumentType(sourceDocType.getName(), sourceDocType
                    .getPublicId(), sourceDocType.getSystemId());
        }
        Document targetDocument = impl.createDocument(null, "dummy", targetDocType);
        targetDocument.removeChild(targetDocument.getDocumentElement());
        // Source children found before the doctype are inserted ahead of the new doctype, and the
        // rest are appended, so the order is kept. Example: a source of [comment, doctype, root]
        // yields comment, doctype, root.
        boolean documentTypePassed = targetDocType == null;
        for (Node sourceNode = sourceDocument.getFirstChild(); sourceNode != null; sourceNode = sourceNode
                .getNextSibling())
        {
            if (sourceNode.getNodeType() != Node.DOCUMENT_TYPE_NODE)
            {
                Node targetNode = targetDocument.importNode(sourceNode, true);
                if (documentTypePassed)
                {
                    targetDocument.appendChild(targetNode);
                }
                else
                {
                    targetDocument.insertBefore(targetNode, targetDocument.getDoctype());
                }
            }
            else
            {
                // the doctype was already created by createDocument
                documentTypePassed = true;
            }
        }
        return targetDocument;
    }

    public boolean isVisible()
    {
        return this.isVisibleFlag();
    }

    /**
     * Delete all resources associated with this version, including
     * its labels, metadata edits and blob contents.
     */
    public void delete()
    {
        XUpdateQuery query = this.getVersionRef();
        if (query != null)
        {
            query.executeAll();
        }
        this.clearLabels();
        for (ChainedEntry metadataEdits = this.getMetadataRef(); metadataEdits != null;)
        {
            // The next link is read before deleteObject, so the walk never reads from an entry
            // that has already been deleted.
            ChainedEntry next = metadataEdits.getReference();
            metadataEdits.deleteObject();
            metadataEdits = next;
        }
        Blob blob = this.getLabelRef();
        if (blob!=null)
            blob.clear();
        this.deleteObject();
    }

    // Removes all the labels associated with this version.
    private void clearLabels()
    {
        // Labels are removed through the iterator one by one as they are passed.
        Iterator<String> i = this.getLabels();
        while (i.hasNext())
        {
            i.next();
            i.remove();
        }
    }

    /**
     * Check out the head library child from the document's library.
     */
    public MinetraLibraryChildIf checkOutLibraryChild()
    {
        StoredLibrary library = this.getHeadLibraryChild().getOwnerLibrary();
        return this.checkOutLibraryChild(library);
    }

    public Document checkOut()
    {
        StoredLibrary library = this.getHeadLibraryChild().getOwnerLibrary();
        return this.checkOut(library);
    }

    public MinetraLibraryChildIf checkOutLibraryChild(MinetraLibraryIf library)
    {
        // The version is marked checked out even when library is null, in which case null is
        // returned; markCheckedOut throws if a check-out is already active.
        this.markCheckedOut();
        if (library == null)
            return null;
        return this.getAsLibraryChild(library);
    }

    public Document checkOut(DOMImplementation impl)
    {
        this.markCheckedOut();
        return this.getAsDocument(impl);
    }

    public void checkOut(OutputStream os) throws IOException
    {
        this.markCheckedOut();
        this.getAsStream(os);
    }

    private void markCheckedOut()
    {
        // The branch step runs before any check-out state is written, so an exception from either
        // of the first two calls leaves the version untouched. The session user id goes into
        // XCount and the time into the checked-out date, and flag bit 16 stays set until check-in
        // or abort clears it.
        this.checkNotCheckedOut();
        this.saveBranchData();
        this.setFlagBit16(true);
        int currentUserId = this.getBaseSession().getUserId();
        this.setXCount(currentUserId);
        this.setCheckedOutDate(System.currentTimeMillis());
    }

    public void checkNotCheckedOut()
    {
        // In this class isDeleted() answers whether the version is checked out: it guards check-in
        // and abort, and it gates getCheckedOutBy and getCheckoutDate. The error names the current
        // holder, or null when no user is returned for the stored id.
        if (this.isDeleted())
        {
            MinetraUserIf user = this.getCheckedOutBy();
            String username = (user == null) ? null : user.getName();
            throw new MinetraException(MinetraException.VERSION_CHECKED_OUT,new String[] {
                    this.getId(), username });
        }
    }

    private void saveBranchData()
    {
        // Only the head version consults the branch, and only when the branch holds typed data.
        BranchImpl branch = this.getBranch();
        if (this.equals(branch.getReference()))
        {
            BranchData data = branch.getTypedRef();
            if (data != null)
            {
                branch.failCheckedOut(data);
            }
        }
    }

    // Fails when the key is checked out on the branch and this version is its head.
    public void clearBranchKey(String key)
    {
        BranchImpl branch = this.getBranch();
        if (this.equals(branch.getReference()))
        {
            branch.assertKeyNotCheckedOut(key);
        }
    }

    public MinetraUserIf getCheckedOutBy()
    {
        MinetraUserIf result = null;
        if (this.isDeleted())
        {
            // XCount holds the user id stored at check-out, which is resolved through the
            // database's user list.
            int id = this.getXCount();
            result = ((UserList) this.getBaseSession().getDatabase().getUserList()).getUserById(id);
        }
        return result;
    }

    public Date getCheckoutDate()
    {
        Date result = null;
        if (this.isDeleted())
        {
            long time = this.getCheckedOutDate();
            result = new Date(time);
        }
        return result;
    }

    private VersionImpl checkInNode(LibraryChildNode newLC)
    {
        // Only a checked-out version can be checked in, and only by the user who checked it out; a
        // session whose user id is 0 is exempt from that match.
        if (!this.isDeleted())
        {
            throw new MinetraException(MinetraException.VERSION_NOT_CHECKED_OUT);
        }
        int currentUserId = this.getBaseSession().getUserId();
        if (currentUserId != 0 && currentUserId != this.getXCount())
        {
            MinetraUserIf user = this.getCheckedOutBy();
            String username = (user == null) ? null : user.getName();
            throw new MinetraException(MinetraException.VERSION_CHECKED_OUT_BY_OTHER_USER,username);
        }
        LibraryChildNode oldLC = this.getHeadLibraryChild();
        // The new content must have the same node type as the head: a document for a document, a
        // blob for a blob.
        this.checkSameType(oldLC, newLC);
        VersionImpl newVersion;
        BranchImpl branch = this.getBranch();
        // Checking in the head extends the branch: the head library child stays the head, and the
        // new version records how to get back to this one. Checking in any other version starts a
        // new branch from newLC instead.
        if (this.equals(branch.getReference()))
        {
            // Compute the difference between the old and the new library child.
            this.setFlagBit(true);
            XUpdateQuery fromTargetToSourceQuery;
            switch (oldLC.getNodeType()) {
            case Node.DOCUMENT_NODE:
            {
                DocumentNode oldDocument = (DocumentNode) oldLC;
                DocumentNode newDocument = (DocumentNode) newLC;
                DocumentDiff diff = new DocumentDiff(oldDocument);
                // buildCopy later runs this query on a copy of the head to rebuild older content,
                // so it leads from the new content back to this version's content.
                fromTargetToSourceQuery = diff.diffDocument(newDocument);
                oldDocument.setEncoding(newDocument.getEncoding());
            }
            break;
            case 203:
            {
                BlobNode oldBlob = (BlobNode)oldLC;
                BlobNode newBlob = (BlobNode)newLC;
                Blob oldContents = oldBlob.getChildRef();

                // A blob check-in allocates fresh contents for the head and keeps the old contents
                // on this version's label reference, where buildBlob and getAsStream look for
                // them; no query is needed.
                Blob newContents = Blob.allocate(oldBlob);
                try
                {
                    InputStream contents = newBlob.getContents();
                    newContents.setContents(contents);
                }
                catch (IOException ioe)
                {
                    throw new MinetraException(MinetraException.INTERNAL_ERROR,ioe);
                }
                this.setLabelRef(oldContents);
                oldBlob.setChildRef(newContents);
                fromTargetToSourceQuery = null;
            }
            break;
            default:
                throw new MinetraException(MinetraException.INTERNAL_ERROR,"Unknown versionable type "
                        + oldLC.getNodeType());
            }
            // Besides returning the reverse edits for the new version, computeMetadataEdits brings
            // the head's metadata up to the new values.
            ChainedEntry metadataEditsT2S = VersionImpl.computeMetadataEdits(oldLC, newLC);
            newVersion = this.createNewVersion(oldLC, fromTargetToSourceQuery,
                    metadataEditsT2S, false);
            newVersion.replaceBlobRef(branch);
            // From here on the new version is the head from which buildCopy, buildBlob and
            // writeNode start.
            branch.setReference(newVersion);
            this.setFlagBit(false);
            newVersion.inheritEncoding(newLC);
        }
        else
        {
            newVersion = this.createVersionFrom(newLC);
        }
        // Ends this version's check-out in both the head and the branching case.
        this.setFlagBit16(false);
        return newVersion;
    }

    private void checkSameType(LibraryChildNode oldLC, LibraryChildNode newLC)
    {
        if (newLC.getNodeType() != oldLC.getNodeType())
        {
            throw new MinetraException(MinetraException.INVALID_PARAMETER,"Checking in incorrect library child type");
        }
    }

    public MinetraBranchIf createBranch()
    {
        // The content as of this version is rebuilt into the owner library and becomes the head of
        // a new branch.
        StoredLibrary ownerLibrary = this.getOwnerLibrary();
        LibraryChildNode newLC = this.getAsLibraryChild(ownerLibrary);
        VersionImpl newVersion = this.createFirstVersion(newLC);
        return newVersion.getBranch();
    }

    public MinetraBranchIf createBranch(MinetraLibraryChildIf libraryChild)
    {
        LibraryChildNode oldLC = this.getHeadLibraryChild();
        LibraryChildNode newLC = (LibraryChildNode)libraryChild;
        // The same type rule as check-in applies; the given child becomes the head of a new branch
        // and is imported first when needed.
        this.checkSameType(oldLC, newLC);
        VersionImpl newVersion = this.createVersionFrom(newLC);
        return newVersion.getBranch();
    }

    private VersionImpl createVersionFrom(LibraryChildNode newLC)
    {
        StoredLibrary lib = this.getOwnerLibrary();
        // A child from another library, or one already tied to a version, is deep-copied into this
        // library, so the new branch gets a head of its own.
        if (!lib.equals(newLC.getOwnerLibrary()) || (newLC.getMinetraVersion() != null))
        {
            newLC = lib.importNode(newLC,true);
        }
        return this.createFirstVersion(newLC);
    }

    private VersionImpl createFirstVersion(LibraryChildNode newLC)
    {
        // The first version of a branch carries no query or metadata edits, because buildCopy
        // applies nothing when the requested version is the head; its id comes from getSuccessorId
        // rather than nextVersionId.
        VersionImpl newVersion = this.createNewVersion(newLC, null, null, true);
        BranchImpl branch = BranchImpl.newBranch(newLC, newVersion, this.getVersionSpace());
        this.getVersionSpace().branches().addBranch(branch);
        newVersion.replaceBlobRef(branch);
        newLC.initVersioning();
        newVersion.inheritEncoding(newLC);
        return newVersion;
    }

    public MinetraVersionIf checkInLibraryChild(MinetraLibraryChildIf libraryChild)
    {
        return this.checkInNode((LibraryChildNode)libraryChild);
    }

    public MinetraVersionIf checkIn(Document document)
    {
        if (!(document instanceof DocumentNode))
            throw new MinetraException(MinetraException.WRONG_DOMIMPLEMENTATION_CHECKIN);
        return this.checkInNode((LibraryChildNode)document);
    }

    public VersionImpl createNewVersion(LibraryChildNode document, XUpdateQuery xupdateQuery,
            ChainedEntry metadataEdits, boolean newBranch)
    {
        // The new version is linked back to this one through its XRef, registered in the version
        // space and set as the document's version. For a check-in on the same branch,
        // VersionMetadata.rebase then runs from this version to the new one.
        int currentUserId = this.getBaseSession().getUserId();
        VersionSpace versionSpace = this.getVersionSpace();
        String id = newBranch ? versionSpace.getSuccessorId(this)
                : versionSpace.nextVersionId(this);
        VersionImpl version = VersionImpl.createWith(document, xupdateQuery, metadataEdits, id,
                new Date(), currentUserId, versionSpace);
        version.setObjectRef(versionSpace);
        version.updateXRef(this);
        this.getVersionSpace().addVersion(version);
        document.setMinetraVersion(version);
        if (!newBranch)
        {
            VersionMetadata.rebase(this, version);
        }
        return version;
    }

    public void abort()
    {
        // Aborting a version that is not checked out does nothing; otherwise the same owner rule
        // as check-in applies, with user id 0 exempt.
        if (!this.isDeleted())
            return;
        int currentUserId = this.getBaseSession().getUserId();
        if (currentUserId != 0 && currentUserId != this.getXCount())
        {
            throw new MinetraException(MinetraException.VERSION_CHECKED_OUT_BY_OTHER_USER,this.getCheckedOutBy());
        }
        this.setFlagBit16(false);
    }

    /**
     * Get this version as a library child with its content.
     */
    public LibraryChildNode getAsLibraryChild()
    {
        return this.getAsLibraryChild(null);
    }

    /**
     * Get this version as a document with its content.
     */
    public Document getAsDocument()
    {
        return this.getAsDocument(null);
    }

    /**
     * Build a copy of the document as it was in this version.
     */
    private DocumentNode buildCopy(CatalogDOMImplementation impl, DocumentNode ownerdoc)
    {
        // Starts from a copy of the head and walks back along XRef from the branch reference,
        // applying each visited version's query and metadata edits and stopping once this version
        // is reached. This version's own edits are therefore not applied. Example: with v1 <- v2
        // <- v3 (head), building v1 applies v3's edits and then v2's.
        DocumentNode result = this.copyDocument(impl, ownerdoc);
        Map<String, String> metadata = result.getMetadata(true);
        VersionImpl version = this.getBranch().getReference();
        while (!this.equals(version))
        {
            version.getVersionRef().executeOn(result);
            VersionImpl.applyEdits(version.getMetadataRef(), metadata);
            version = version.getXRef();
        }
        // The encoding recorded on this version replaces whatever the head copy had.
        result.setEncoding(this.getEncoding());
        return result;
    }

    public BlobNode buildBlob(StoredLibrary library, BlobNode blob)
    {
        BlobNode copy;
        // The copy lives in the given library, or is a temporary blob of the session when library
        // is null.
        if (library == null)
        {
            copy = this.getBaseSession().createTemporaryBlob();
        }
        else
        {
            copy = library.createBlob();
        }
        // Contents saved on this version are used directly. Otherwise the walk from the head
        // overwrites contents at each version that saved some, so the last one seen, the closest
        // to this version, wins. If no version saved any, the head's own contents remain.
        Blob contents = this.getLabelRef();
        if (contents == null)
        {
            contents = blob.getChildRef();
            // take the contents stored by the version closest to this one on the branch
            VersionImpl version = this.getBranch().getReference();
            while (!this.equals(version))
            {
                Blob potentialContents = version.getLabelRef();
                if (potentialContents != null)
                {
                    contents = potentialContents;
                }
                version = version.getXRef();
            }
        }
        try
        {
            copy.setContents(contents.getInputStream());
        }
        catch (IOException ioe)
        {
            throw new MinetraException(MinetraException.INTERNAL_ERROR,ioe);
        }
        MinetraMetadataMapIf metadata = copy.getMetadata(true);
        // The head's versionable metadata is copied first and then rolled back to this version by
        // applyMetadata.
        metadata.putAllVersionable(blob.getMetadata());
        this.applyMetadata(metadata);
        return copy;
    }

    private void applyMetadata(Map<String, String> metadata)
    {
        // Same backward walk as buildCopy, applying only metadata edits.
        VersionImpl version = this.getBranch().getReference();
        while (!this.equals(version))
        {
            VersionImpl.applyEdits(version.getMetadataRef(), metadata);
            version = version.getXRef();
        }
    }

    public LibraryChildNode getAsLibraryChild(MinetraLibraryIf library)
    {
        // A null library yields a temporary copy owned by the session.
        StoredLibrary domLibrary = (StoredLibrary)library;
        LibraryChildNode ownerlc = this.getHeadLibraryChild();
        switch (ownerlc.getNodeType()) {
        case Node.DOCUMENT_NODE:
        {
            DocumentNode doc = (DocumentNode)ownerlc;
            return this.buildCopy(domLibrary, doc);
        }
        case 203:
        {
            BlobNode blob = (BlobNode)ownerlc;
            return this.buildBlob(domLibrary, blob);
        }
        default:
            throw new MinetraException(MinetraException.INTERNAL_ERROR,"Unknown versionable type "
                    + ownerlc.getNodeType());
        }
    }

    public Document getAsDocument(DOMImplementation impl)
    {
        LibraryChildNode ownerlc = this.getHeadLibraryChild();
        if (ownerlc.getNodeType() != Node.DOCUMENT_NODE)
        {
            throw new MinetraException(MinetraException.INVALID_PARAMETER,"Cannot get non-document as document");
        }
        DocumentNode ownerdoc = (DocumentNode)ownerlc;
        return this.buildDocument(impl, ownerdoc);
    }

    public Document buildDocument(DOMImplementation impl, DocumentNode ownerdoc)
    {
        // A null or catalog implementation can hold the rebuilt copy directly. Any other DOM
        // implementation first gets a temporary catalog copy, which is then transferred node by
        // node together with its doctype.
        if (impl == null || impl instanceof CatalogDOMImplementation)
        {
            return this.buildCopy((CatalogDOMImplementation)impl, ownerdoc);
        }
        else
        {
            DocumentNode tempDoc = this.buildCopy(null, ownerdoc);
            return VersionImpl.copyDocumentWithDoctype(impl, tempDoc);
        }
    }

    public void getAsStream(OutputStream os) throws IOException
    {
        LibraryChildNode lc = this.getHeadLibraryChild();
        switch (lc.getNodeType())
        {
        case Node.DOCUMENT_NODE:
            // Documents are serialized into the given stream through the session's temporary DOM
            // implementation.
            DOMImplementationLS impl = this.getBaseSession().getTemporaryDOMImplementation();
            LSSerializer writer = impl.createLSSerializer();
            LSOutput output = impl.createLSOutput();
            output.setByteStream(os);
            this.writeNode(lc, writer, output);
            break;
        case 203:
        {
            // Blobs are written raw from this version's saved contents or, when it has none, from
            // the head's contents.
            Blob blob = this.getLabelRef();
            if (blob == null)
            {
                BlobNode blobNode = (BlobNode)lc;
                blob = blobNode.getChildRef();
            }
            blob.writeTo(os);
        }
        break;
        default:
            throw new MinetraException(MinetraException.INTERNAL_ERROR,"Unknown versionable type " + lc.getNodeType());
        }
    }

    /**
     * Get this versions as a document or library child and serialize with a
     * provided serializer
     * 
     */
    public void writeToSerializer(LSSerializer serializer, LSOutput output)
    {
        LibraryChildNode lc = this.getHeadLibraryChild();
        switch (lc.getNodeType())
        {
        case Node.DOCUMENT_NODE:
            this.writeNode(lc, serializer, output);
            break;
        case 203:
            throw new MinetraException(MinetraException.INVALID_PARAMETER,"Cannot serialize blob");
        default:
            throw new MinetraException(MinetraException.INTERNAL_ERROR,"Unknown versionable type " + lc.getNodeType());
        }
    }

    private void writeNode(LibraryChildNode lc, LSSerializer serializer, LSOutput output)
    {
        // The head's stored child already has this version's content and is written as it is; any
        // other version is rebuilt by getAsDocument first.
        if (this.equals(this.getBranch().getReference()))
        {
            serializer.write(lc, output);
        }
        else
        {
            serializer.write(this.getAsDocument(), output);
        }
    }

    /**
     * Return the metadata associated with this version.
     */
    public Map<String, String> getMetadata()
    {
        return VersionMetadata.getMetadata(this);
    }

    public Date getDate()
    {
        return new Date(this.getDateInternal());
    }

    private LabelList getLabelList()
    {
        return new LabelList(this);
    }

    public String getLabel()
    {
        // Returns only the first label in the list, or null when the version has none.
        LabelList labels = this.getLabelList();
        if (labels.isEmpty())
        {
            return null;
        }
        else
        {
            return labels.get(0).getLabel();
        }
    }

    public MinetraUserIf getCreator()
    {
        int id = this.getCreatorUserId();
        return ((UserList) this.getBaseSession().getDatabase().getUserList()).getUserById(id);
    }

    public VersionImpl getPreviousVersion()
    {
        // Walks back along XRef past versions whose visible flag is off, and returns null when no
        // visible earlier version exists.
        VersionImpl prev = this;
        do
        {
            prev = prev.getXRef();
        }
        while (prev != null && !prev.isVisibleFlag());
        return prev;
    }

    public VersionImpl getPreviousSameHead()
    {
        // The previous version is returned only while it shares this version's head library child,
        // so getSize stops where the head changes.
        VersionImpl prev = this.getXRef();
        if (prev != null && !this.getHeadLibraryChild().equals(prev.getHeadLibraryChild()))
        {
            return null;
        }
        return prev;
    }

    public IterableIterator<VersionImpl> getNextVersions()
    {
        ArrayList<VersionImpl> nextVersions = this.getVersionSpace().getChildVersions(this, true);
        return WrappedIterator.of((nextVersions.iterator()));
    }

    public BranchImpl getBranch()
    {
        return this.getBlobVersion();
    }

    public VersionSpace getVersionSpace()
    {
        return this.getObjectRef();
    }

    public IterableIterator<String> getLabels()
    {
        return new LabelIterator(this.getLabelList().iterator());
    }

    public void addLabel(String newLabel)
    {
        // Uniqueness is checked against every label in the version space before the label is
        // created on the head library child.
        if (newLabel == null)
        {
            throw new IllegalArgumentException();
        }
        if (this.getVersionSpace().hasVersionLabel(newLabel))
        {
            throw new MinetraException(MinetraException.VERSION_LABEL_ALREADY_EXISTS,newLabel);
        }
        LibraryChildNode doc = this.getHeadLibraryChild();
        NodeLabel label = NodeLabel.create(doc,newLabel);
        this.getLabelList().addLabel(label);
    }

    public void inheritEncoding(LibraryChildNode doc)
    {
        // A null encoding leaves the current one in place.
        String encoding = doc.getEncoding();
        if(encoding != null)
        {
            this.setEncoding(encoding);
        }
    }


    /**
     * Copies this version for another branch, rebinding its query, metadata chain, getLibrary
     * chain and saved blob contents to that branch's head library child. Visibility, check-out
     * state, holder id and dates are copied as well. The head's type decides which casts are used:
     * a query requires a document head, and saved blob contents require a blob head.
     */
    public VersionImpl copyToBranch(BranchImpl branch)
    {
        LibraryChildNode libraryChild = branch.getHeadLibraryChild();
        VersionImpl version = VersionImpl.create(libraryChild,
                this.isVisibleFlag(), this.getId(),
                this.getDateInternal(), this.getCreatorUserId(),this.getEncoding());
        version.setFlagBit(this.isFlagSet());
        version.setFlagBit16(this.isDeleted()); // checkedOut
        XUpdateQuery query = this.getVersionRef();
        if (query != null)
        {
            // The query bound to the target document replaces the original one on the copy.
            query = query.bindTo((DocumentNode)libraryChild);
            version.setVersionRef(query);
        }
        version.setObjectRef(branch.getObjectRef());
        version.replaceBlobRef(branch);
        
        version.setXCount(this.getXCount());
        version.setCheckedOutDate(this.getCheckedOutDate());
        ChainedNode head = this.getLibrary();
        if (head != null)
        {
            version.setLibrary(head.deepCopy(libraryChild));
        }
        version.setCheckedOutDate(this.getCheckedOutDate());
        ChainedEntry metadataEdits = this.getMetadataRef();
        if (metadataEdits != null)
        {
            version.setMetadataRef(metadataEdits.copyChain(libraryChild));
        }
        Blob blob = this.getLabelRef();
        if (blob != null)
        {
            // Contents are copied into a blob allocated for the target head rather than shared.
            Blob blobCopy = Blob.allocate((BlobNode)libraryChild);
            try
            {
                blobCopy.setContents(blob.getInputStream());
            }
            catch (IOException ioe)
            {
                throw new MinetraException(MinetraException.INTERNAL_ERROR,ioe);
            }
            version.setLabelRef(blobCopy);
        }
        return version;
    }

    public void updateNamebase(NameBase oldNamebase)
    {
        // Versions without a query, such as blob versions, have nothing to rename.
        XUpdateQuery query = this.getVersionRef();
        if (query != null)
        {
            query.renameNamebase(oldNamebase);
        }
    }

    private static ChainedEntry computeMetadataEdits(LibraryChildNode oldLC, LibraryChildNode newLC)
    {
        // Compares the versionable metadata of the head (old) and the checked-in child (new). It
        // rewrites the head's map to the new values in place and returns a chain that records the
        // previous state, with the newest link first. Non-versionable entries are left untouched
        // in both loops.
        ChainedEntry edits = null;
        MinetraMetadataMapIf mdOld = oldLC.getMetadata(true);
        MinetraMetadataMapIf mdNew = newLC.getMetadata(true);
        // Loop over all old entries, updating those that have been
        // changed/removed; non-versionable entries are ignored.
        for (Iterator<MinetraMetadataEntryIf> itrOld = mdOld.iterator(); itrOld.hasNext();)
        {
            MinetraMetadataEntryIf entry = itrOld.next();
            if (entry.isVersionable())
            {
                String key = entry.getKey();
                String valueOld = entry.getValue();
                if (mdNew.containsKey(key))
                {
                    // 1. New and old are the same; do nothing
                    // 2. New and old are different; record update
                    String valueNew = mdNew.get(key);
                    if (valueOld == null ? valueNew == null : valueOld.equals(valueNew))
                    {
                        continue;
                    }
                    entry.setValue(valueNew);
                }
                else
                {
                    // 3. Something in the old set the new does not have; record removal
                    itrOld.remove();
                }
                // Example: with old {a=1, b=2} and new {a=1, b=3, c=4}, a is skipped, b becomes 3
                // with the link (b, 2, false), and c gets the link (c, null, true). The head ends
                // up as {a=1, b=3, c=4}.
                edits = ChainedEntry.createChained(oldLC, key, valueOld, false, edits);
            }
        }
        // Loop over all new entries, recording all entries that were not
        // touched by the above loop, i.e. these are the new additions.
        for (MinetraMetadataEntryIf entry : mdNew)
        {
            if (entry.isVersionable())
            {
                String key = entry.getKey();
                // Keys kept or updated by the first loop are already in mdOld, so only real
                // additions pass this test.
                if (!mdOld.containsKey(key))
                {
                    mdOld.put(key, entry.getValue());
                    edits = ChainedEntry.createChained(oldLC, key, null, true, edits);
                }
            }
        }
        return edits;
    }

    public static void applyEdits(ChainedEntry edits, Map<String, String> md)
    {
        // Links are applied in chain order: a link whose isDeleted() is true removes its key, and
        // any other link puts its stored value.
        while (edits != null)
        {
            if (edits.isDeleted())
            {
                md.remove(edits.getKeyString());
            }
            else
            {
                md.put(edits.getKeyString(), edits.getValueString());
            }
            edits = edits.getReference();
        }
    }

    public void updateMetadata(String key, String value, boolean add)
    {
        VersionMetadata.update(this, key, value, add);
    }

    public void remove()
    {
        // A checked-out version cannot be removed. Removing the head undoes it on the branch, and
        // keeps undoing while the next head is invisible, so the branch ends on a visible version
        // or on none. Any other version only becomes invisible and drops its labels and saved
        // blob.
        this.checkNotCheckedOut();
        BranchImpl branch = this.getBranch();
        if (this.equals(branch.getReference()))
        {
            this.saveBranchData();
            VersionImpl head = this;
            do
            {
                head = branch.undoHead(head);
            }
            while (head != null && !head.isVisibleFlag());
        }
        else
        {
            this.setVisible(false);
            this.clearLabels();
            Blob blob = this.getLabelRef();
            if (blob != null)
            {
                this.setLabelRef((Blob)null);
                blob.clear();
            }
        }
    }

    public void discard()
    {
        // Undoes this version's query and empties its saved blob contents; unlike delete, the
        // version record itself is not deleted.
        XUpdateQuery query = this.getVersionRef();
        if (query != null)
        {
            query.undoAll();
        }
        Blob blobVersion = this.getLabelRef();
        if (blobVersion != null)
        {
            blobVersion.clear();
        }
    }

    public long getSize()
    {
        // Sums query counts and saved-blob page counts over this version and each earlier version
        // that shares its head library child. Example: a query count of 5 here plus a 2-page saved
        // blob on the previous version gives 7.
        long total = 0;
        VersionImpl version = this;
        do
        {
            XUpdateQuery query = version.getVersionRef();
            if (query != null)
            {
                total += query.totalCount();
            }
            Blob blobVersion = version.getLabelRef();
            if (blobVersion != null)
            {
                total += blobVersion.countPages();
            }
            version = version.getPreviousSameHead();
        }
        while (version != null);
        return total;
    }

    public MinetraSessionIf getSession()
    {
        return super.getBaseSession();
    }

}
