package minetra.engine;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraDeserializeOptionsIf;
import com.minetra.core.interfaces.MinetraFileIf;
import com.minetra.core.interfaces.MinetraGroupListIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserListIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexListIf;
import com.minetra.util.interfaces.IterableIterator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The representation of database on server.
 */
public final class StoredDatabase extends DatabaseRecord
        implements MinetraDatabaseIf
{
    public StoredDatabase(final Page page, final int slot)
    {
        // The page and slot locate this database's record.
        super(page, slot);
    }

    /**
     * Builds a database whose user document has four value indexes, on user and group names and
     * ids. It also has a "root" element whose userid and groupid attributes start at "0".
     * deserializeUsers requires the document element to be named "root".
     */
    public static StoredDatabase createWithUserStore(final AbstractSegment segment)
    {
        final StoredDatabase db = allocateLibrary(segment, false);
        final DocumentNode userdoc = DocumentNode.create(segment, null, 0L, 0);
        userdoc.initialize();
        userdoc.setName("User store");
        final MinetraIndexListIf indexlist = userdoc.getIndexList();
        // Name indexes are added without the trailing 256 argument that the id indexes pass.
        indexlist.addValueIndex("username", null, "user", null, "name");
        indexlist.addValueIndex("userid", null, "user", null, "id",
                256);
        indexlist.addValueIndex("groupname", null, "group", null, "name");
        indexlist.addValueIndex("groupid", null, "group", null, "id",
                256);
        final Element elem = userdoc.createElementNS(null, "root");
        userdoc.appendDocumentChild(elem);
        // The attributes are set only after the element is appended as the root element.
        elem.setAttributeNS(null, "userid", "0");
        elem.setAttributeNS(null, "groupid", "0");
        db.setDoc(userdoc);
        return db;
    }

    /**
     * Returns an identifier of the database's context,
     * which is the database's page number.
     */
    public long getContextId()
    {
        // This is the same value getLockingContextId returns.
        return getPageNumber();
    }

    /**
     * Open in this database a segment with specified name.
     * @param segName Name of segment.
     * @return The segment.
     */
    public AbstractSegment openSegment(final String segName, final boolean create)
    {
        // A segment with exactly this name is never looked up in the session. A new RamSegment is
        // returned on every call, and create is ignored.
        if ("RAM_SEGMENT_NAME".equals(segName))
        {
            return new RamSegment(this, getBaseSession());
        }
        else
        {
            return getBaseSession()
                    .lookupSegment(this, segName, create);
        }
    }

    /**
     * Gets the segment used for temporary data.
     * @return The configured temporary data segment, or the segment of this
     * database's page if none is configured.
     */
    public AbstractSegment getTemporarySegment()
    {
        final String segmentName = getTemporaryDataSegment();
        // Null means no temporary segment is configured. A configured name is opened without
        // creating it.
        if (segmentName == null)
        {
            return getSegmentOfPage();
        }
        else
        {
            return openSegment(segmentName, false);
        }
    }

    /**
     * Creates a user list for this database.
     */
    public UserList createUserList()
    {
        return new UserList(this);
    }

    /**
     * Creates a group list for this database.
     */
    public GroupList createGroupList()
    {
        return new GroupList(this);
    }

    /**
     * Gets a reference to the user's catalog in this database.
     * @return Reference to user-catalog.
     */
    public DocumentNode getUserDocument()
    {
        // Unlike getRoot, this performs no access check.
        return peekDoc();
    }

    /**
     * Delegates the exclusive-access check to the session.
     */
    private void beginExclusive()
    {
        getBaseSession().checkDatabaseWithoutUser();
    }

    /**
     * Delegates the read-access check to the session.
     */
    private void beginRead()
    {
        getBaseSession().checkDatabaseSet();
    }

    /**
     * Delegates the write-access check to the session.
     */
    private void beginWrite()
    {
        getBaseSession().checkNoUser();
    }

    /**
     * Return the database's name.
     * @return Name of database.
     */
    public String getName()
    {
        return getBaseSession().getDatabaseName(this);
    }

    /**
     * Change the database's name.
     * @param newDatabaseName new name for database.
     */
    public void renameDatabase(final String newDatabaseName)
    {
        // The access check runs before argument validation, so a caller failing it gets the
        // session's error even for a null name.
        beginWrite();
        Assert.paramNotNull(newDatabaseName, "newDatabaseName");
        Assert.paramNotEmpty(newDatabaseName, "newDatabaseName");
        getBaseSession().renameSegment(this, newDatabaseName);
    }

    /**
     * Lock the database in the given mode.
     * @param mode the lock mode.
     */
    public void lock(final int mode)
    {
        // No access check is made before setting the lock mode.
        setLockMode(mode);
    }

    /**
     * Returns an identifier suitable for locking this database.
     * @return An identifier that can be used to lock this database.
     */
    public long getLockingContextId()
    {
        return getPageNumber();
    }

    /**
     * Gets the Library object in this database.
     * @return The Library object contained in this Database.
     */
    public StoredLibrary getRoot()
    {
        // The read check runs before the library reference is fetched, so a failed check returns
        // nothing.
        beginRead();

        return getRef();
    }

    /**
     * Gets the list of User objects in this database.
     * @return The MinetraUserListIf of this Database.
     */
    public MinetraUserListIf getUserList()
    {
        // Each call builds a new UserList after the read check.
        beginRead();

        return createUserList();
    }

    /**
     * Gets the list of Group objects in this database.
     * @return The MinetraGroupListIf of this Database.
     */
    public MinetraGroupListIf getGroupList()
    {
        // Each call builds a new GroupList after the read check.
        beginRead();

        return createGroupList();
    }

    /**
     * Creates a new segment in this Database.
     * @param segmentName Name that is given to the new segment.
     * @param pathName Path name of the segment's file.
     * @param maxSize The maximum size (in bytes) of the segment's file.
     * @return A new segment.
     */
    public MinetraSegmentIf createSegment(final String segmentName,
            final String pathName, final long maxSize)
    {
        // The write check runs before the session is asked for the segment.
        beginWrite();

        return getBaseSession()
                .lookupObject(this, segmentName, pathName, maxSize);
    }

    /**
     * Creates a new temporary data segment in this Database.
     * @param segmentName Name for the new segment.
     * @param pathName Path name of the segment's file.
     * @param maxSize The maximum size (in bytes) of the segment's file.
     * @return A new segment.
     */
    public MinetraSegmentIf createTemporaryDataSegment(
            final String segmentName, final String pathName,
            final long maxSize)
    {
        // The write check runs before the session is asked for the segment.
        beginWrite();

        return getBaseSession()
                .createObject(this, segmentName, pathName, maxSize);
    }

    /**
     * Gets the default segment of this database.
     * @return The default Segment.
     */
    public AbstractSegment getDefaultSegment()
    {
        // The default segment is created if it does not yet exist.
        return openSegment("default", true);
    }

    /**
     * Gets the named segment of this Database.
     * @param segmentName name of the segment.
     * @return The named segment.
     */
    public AbstractSegment getSegment(final String segmentName)
    {
        // create is false, so this never asks the session to create the segment.
        final AbstractSegment segment = openSegment(segmentName, false);
        // getDefaultFile is called for the segment before it is returned, and its result is not
        // used.
        segment.getDefaultFile();
        return segment;
    }

    /**
     * Gets the segments of this Database.
     * @return An iterator over this Database's segments.
     */
    public IterableIterator<? extends AbstractSegment> getSegments()
    {
        return getBaseSession().listSegments(this);
    }

    /**
     * Creates a DeserializerOptions using the default values for all options.
     */
    public MinetraDeserializeOptionsIf createDeserializerOptions()
    {
        return new DeserializeOptions();
    }

    public void deserializeRootLibrary(final InputStream input)
            throws IOException
    {
        // With null options, StoredLibrary.deserialize uses this database's default deserializer
        // options.
        deserializeRootLibrary(input, null);
    }

    public void deserializeRootLibrary(final InputStream input,
            final MinetraDeserializeOptionsIf options)
            throws IOException
    {
        // Requires exclusive access and holds the page lock while the root is replaced.
        beginExclusive();
        lockPage();
        try
        {
        // The library argument is null, so a library read here takes a null owner from the empty
        // library stack.
        final LibraryChildNode lc = StoredLibrary.deserialize(input, this, null, options);
        // Only node type 201 is accepted; anything else raises error 200.
        if (lc.getNodeType() != MinetraNodeIf.LIBRARY_NODE)
        {
            // The throw is inside the try, so the page lock is still released.
            throw new MinetraException(MinetraException.SERIALIZED_FORMAT_ERROR);
        }
        // The old root is discarded only after the input has been deserialized and its type
        // checked.
        final StoredLibrary oldroot = getRef();
        oldroot.dispose();
        final StoredLibrary newroot = (StoredLibrary) lc;
        // The new root is prepared before it is installed. A local catalog is added afterwards
        // only if it has none.
        newroot.setDatabaseRef(this);
        setRef(newroot);
        if (!newroot.hasLocalCatalog())
        {
            newroot.addLocalCatalog();
        }
        }
        finally
        {
            // The lock is released whether deserialization, the type check or the swap fails.
            unlockPage();
        }
    }

    public void serializeUsers(final OutputStream out)
            throws IOException
    {
        // Serializing the users requires the same exclusive access as replacing them.
        beginExclusive();
        // No page lock is taken here, unlike in deserializeUsers.
        getDoc().serialize(out);
    }

    public void deserializeUsers(final InputStream input)
            throws IOException
    {
        // With null options, StoredLibrary.deserialize uses this database's default deserializer
        // options.
        deserializeUsers(input, null);
    }

    /**
     * Replaces the user document with a deserialized document whose
     * document element is named "root".
     */
    public void deserializeUsers(final InputStream input,
            final MinetraDeserializeOptionsIf options)
            throws IOException
    {
        beginExclusive();
        lockPage();
        try
        {
        final LibraryChildNode lc = StoredLibrary.deserialize(input, this, null, options);
        // Type 9 is the DOM document node type. The document element must also be named "root", as
        // createWithUserStore makes it.
        if (lc.getNodeType() != Node.DOCUMENT_NODE)
        {
            throw new MinetraException(MinetraException.SERIALIZED_FORMAT_ERROR);
        }
        final DocumentNode doc = (DocumentNode) lc;
        if (!"root".equals(doc.getDocumentElement().getLocalName()))
        {
            throw new MinetraException(MinetraException.SERIALIZED_FORMAT_ERROR);
        }
        // The old user document is discarded only after both checks pass.
        final DocumentNode olddoc = getDoc();
        olddoc.dispose();
        setDoc(doc);
        }
        finally
        {
            // The lock is released whether deserialization, either check or the swap fails.
            unlockPage();
        }
    }

    private static Document createEmptyDocument()
    {
        try
        {
            final DocumentBuilder builder = DocumentBuilderFactory
                    .newInstance().newDocumentBuilder();
            final Document doc = builder.newDocument();
            return doc;
        }
        catch (final ParserConfigurationException e)
        {
            // Returns null when no DocumentBuilder can be configured.
            return null;
        }
    }

    /**
     * Returns an XML document describing the segments and files of this database.
     */
    public Document getConfigurationFile()
    {
        // Output: a comment, then an "minetra-clustering" element with one "segment" element per
        // segment. The default file's max-size and path go on the segment element itself. Every
        // other file becomes a child "file" element. path is written only when non-null.
        beginWrite();
        final Document doc = createEmptyDocument();
        final Element root = doc.createElement("minetra-clustering");
        doc.appendChild(root);
        final Comment comment = doc.createComment(
                "Configuration file of database " + getName() + ".");
        // The comment is inserted before the root element so it comes first in the document.
        doc.insertBefore(comment, root);
        for (final AbstractSegment segment : getSegments())
        {
            final Element segElement = doc.createElement("segment");
            segElement.setAttribute("id", segment.getId());
            segElement.setAttribute("temporary",
                    String.valueOf(segment.isTemporary()));
            @SuppressWarnings("unchecked")
            final MinetraFileIf defaultFile = segment
                    .getDefaultFile();
            for (final AbstractDataFile segFile : (Iterable<AbstractDataFile>) segment
                    .getFiles())
            {
                final Element fileElement;
                // Files are matched to the default file by file name, not by identity.
                if (defaultFile.getFileName().equals(segFile.getFileName()))
                {
                    // Every file named like the default file writes onto the segment element. If
                    // there are several, the last one's values stand.
                    fileElement = segElement;
                }
                else
                {
                    fileElement = doc.createElement("file");
                    segElement.appendChild(fileElement);
                }
                fileElement.setAttribute("max-size",
                        String.valueOf(segFile.getMaxFileSize()));
                if (segFile.getPathName() != null)
                {
                    fileElement.setAttribute("path", segFile.getPathName());
                }
            }
            // The segment element joins the tree only after all of its files have been written.
            root.appendChild(segElement);
        }
        return doc;
    }

    public MinetraSessionIf getSession()
    {
        return super.getBaseSession();
    }
}
