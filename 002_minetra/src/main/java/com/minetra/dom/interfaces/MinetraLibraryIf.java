package com.minetra.dom.interfaces;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraDeserializeOptionsIf;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.versioning.interfaces.MinetraVersionSpaceIf;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.BlockingQueue;

import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;
import org.w3c.dom.as.DOMImplementationAS;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.traversal.DocumentTraversal;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * X-Hive Libraries are collections of {@link MinetraLibraryChildIf}s. The
 * LibraryChild interface of Libraries has been extended with the DOM
 * {@link org.w3c.dom.DOMImplementation} interface. Libraries can be nested.
 */
public interface MinetraLibraryIf extends MinetraLibraryChildIf,
        MinetraDOMImplementationIf, DocumentTraversal, DOMImplementationAS {

    /**
     * Enum for {@link MinetraLibraryChildIf#getOptions()} of a library.
     */
    public static final short LOCK_WITH_PARENT             = 1 << 0;

    /**
     * Enum for {@link MinetraLibraryChildIf#getOptions()} of a library.
     */
    public static final short DOCUMENTS_DO_NOT_LOCK_WITH_PARENT = 1 << 2;

    
    /**
     * Library option bit, value 64, to be OR-ed with the other option bits passed to
     * createLibrary(int). It sits beside the LOCK_WITH_PARENT (1) and
     * DOCUMENTS_DO_NOT_LOCK_WITH_PARENT (4) bits, and each option must keep its own bit so that
     * getOptions() can be tested with a bitwise AND.
     */
    public static final short CONCURRENT_NAMEBASE = 1 << 6;

    /**
     * Library option bit, value 128. Like the other option constants it is a short power of two,
     * so combinations such as CONCURRENT_NAMEBASE | CONCURRENT_LIBRARY (192) still fit the int
     * options argument without clashing.
     */
    public static final short CONCURRENT_LIBRARY = 1 << 7;

	/** Disable validation. */
    public static final int PARSER_NO_VALIDATION = 1 << 0;

	/** Enable namespaces. */
	public static final int PARSER_NAMESPACES_ENABLED = 1 << 1;

	/** Keep whitespaces */
	public static final int PARSER_KEEP_WHITESPACES = 1 << 2;

	/** Normalize document. */
	public static final int PARSER_NORMALIZE = 1 << 3;

	/**
	 * Do not lookup URLs using publicId
	 */
	public static final int PARSER_IGNORE_PUBLIC_ID = 1 << 4;

	/**
	 * Ignore the catalog; same value as PARSER_IGNORE_PUBLIC_ID.
	 */
	public static final int PARSER_IGNORE_CATALOG = 1 << 4;

	/** Omit entity reference nodes */
	public static final int PARSER_OMIT_ENTITY_REFERENCES = 1 << 5;

	/** Generate PSVI infoset */
	public static final int PARSER_PSVI = 1 << 6;

    /**
     * Factory method to create a new library.
     * 
     * @return the newly created library
     */
    public MinetraLibraryIf createLibrary();

    /**
     * factory method to create a new library and set the options defined here
     * by LOCK_WITH_PARENT and DOCUMENTS_DO_NOT_LOCK_WITH_PARENT.
     * 
     * @param options the library options
     * @return the newly created library
     */
    public MinetraLibraryIf createLibrary(int options);

    /**
     * Creates an MinetraDocumentIf node that contains PSVI info.
     */
    public MinetraDocumentIf createDocumentPSVI(String namespaceURI,
            String qualifiedName, DocumentType doctype);

    /**
     * Returns the catalog this library uses to resolve public, system and schema ids to ASModels.
     * Check hasLocalCatalog to learn whether the library owns that catalog.
     */
    public MinetraCatalogIf getCatalog();
    
    /**
     * True only when this library has its own catalog, as added by addLocalCatalog. Otherwise
     * getCatalog does not return a catalog owned by this library.
     */
    public boolean hasLocalCatalog();

    /**
     * Gives this library its own catalog. This is the no-argument form of addLocalCatalog(int).
     */
    public void addLocalCatalog();

    /**
     * Gives this library its own catalog, created with the given catalog option bits.
     */
    public void addLocalCatalog(int catalogOptions);

    /**
     * Removes the local catalog of this library. Afterwards hasLocalCatalog returns false.
     */
    public void removeLocalCatalog();


    /**
     * Returns the library child with the given id.
     * 
     * @param id the id of the library child to get
     * @return the library child node with the given id
     */
    public MinetraLibraryChildIf get(long id);

    /**
     * returns a library child with the matching id and jvm id
     * 
     * @param id
     * @param jvmId
     * @return the libraryChild
     */
    public MinetraLibraryChildIf get(long id, int jvmId);

    /**
     * Looks up a library child by its name, as a path step names it. Use get(String, int) when the
     * jvm id must match as well.
     */
    public MinetraLibraryChildIf get(String gid);

    /**
     * @param gid
     * @param jvmId 
     * @return the libraryChild
     */
    public MinetraLibraryChildIf get(String gid, int jvmId);

    /**
     * get the number of top level children in the library. 
     * 
     * @return the number of top level children in this library.
     */
    public int getNumChildren();
    
    /**
     * Returns the database this library is in.
     * @return the owner database of this library 
     */
    public MinetraDatabaseIf getDatabase();
    
    /**
     * Imports a node from another document into this document
     * 
     * @see org.w3c.dom.Document#importNode(org.w3c.dom.Node, boolean) {Document.importNode()}
     */
    public MinetraNodeIf importNode(Node imported,
            boolean deep);

    /**
     * <em>Experimental</em>. Adopts a node into this library.
     */
    public MinetraLibraryChildIf adoptNode(Node source);

	/**
	 * Parse the given XML file URL and returns its document.
	 * 
	 * @param url
	 *            URL of an XML file.
	 * @return XML document for the parsed file. The document is not added
	 *         automatically
	 */
	public MinetraDocumentIf parseDocument(URL url) throws SAXException;

    /**
     * This method provides basic interface to the Xerces parser. The document
     * node is created but not added into the xDB.
     * 
     * @param url
     * @param parserOptions
     *            The parser options, e.g. &quot;MinetraLibraryIf.PARSER_PSVI |
     *            MinetraLibraryIf.PARSER_IGNORE_PUBLIC_ID&quot;.
     * @return XML document for the parsed file. The document is not added
     *         automatically
     * @throws SAXException
     */
    public MinetraDocumentIf parseDocument(URL url, int parserOptions)
            throws SAXException;

    /**
     * This method provides basic interface to the Xerces parser. The document
     * node is created but not added into the xDB.
     * 
     * @param source
     *            The input source.
     * @return XML document for the parsed file. The document is not added
     *         automatically
     * @throws SAXException
     */
    public MinetraDocumentIf parseDocument(InputSource source)
            throws SAXException;

    /**
     * This method provides basic interface to the Xerces parser. The document
     * node is created but not added into the xDB.
     * 
     * @param source
     *            The input source.
     * @param parserOptions
     *            The parser options, e.g. &quot;MinetraLibraryIf.PARSER_PSVI |
     *            MinetraLibraryIf.PARSER_IGNORE_PUBLIC_ID&quot;.
     * @return XML document for the parsed file. The document is not added
     *         automatically
     * @throws SAXException
     */
    public MinetraDocumentIf parseDocument(InputSource source,
            int parserOptions) throws SAXException;

	/**
	 * Creates a parser that parses a document into this library.
	 */
	public LSParser createLSParser();

	/**
	 * checks if a name exists as a child in this library. 
	 * 
	 * @param name the name of the library child to look for
	 * @return true if the child exists
	 */
	public boolean nameExists(String name);
	
	/**
	 * @return a new blob node
	 */
	MinetraBlobNodeIf createBlob();

	/**
	 * @return the version spaces of this library
	 */
    IterableIterator<? extends MinetraVersionSpaceIf> getVersionSpaces();

    /**
     * @param space
     */
    MinetraVersionSpaceIf importVersionSpace(MinetraVersionSpaceIf space);

    /**
     * Determines the segment that new Libraries and documents created in this
     * library are allocated on.
     * 
     * @return the segment name
     */
    String getChildSegmentId();

    /**
     * Sets the name of the segment that childs created in this library will get.
     * 
     * @param segment
     */
    void setChildSegmentId(String segment);
    
    /**
     * Creates an options object to pass to deserialize(InputStream, MinetraDeserializeOptionsIf),
     * which controls how serialized content is restored into this library.
     */
    public MinetraDeserializeOptionsIf createDeserializerOptions();

	/**
	 * Reads a serialized library child from the stream into this library, using default options.
	 * An IOException from the stream is passed on to the caller.
	 */
	MinetraLibraryChildIf deserialize(InputStream in) throws IOException;

	/**
	 * Same as deserialize(InputStream), but with options made by createDeserializerOptions. An
	 * IOException from the stream is passed on to the caller.
	 */
	MinetraLibraryChildIf deserialize(InputStream in, MinetraDeserializeOptionsIf options) throws IOException;

	/**
	 * Presents the children of this library as a java.util.concurrent BlockingQueue of library
	 * children.
	 */
	BlockingQueue<MinetraLibraryChildIf> asBlockingQueue();

	/**
	 * Covariant form of the first child that returns a library child instead of a DOM node; it is
	 * null when the library is empty.
	 */
	MinetraLibraryChildIf getFirstChild();

	/**
	 * Covariant form of the last child that returns a library child; it is null when the library
	 * is empty.
	 */
	MinetraLibraryChildIf getLastChild();
}
