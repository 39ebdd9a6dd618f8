/*
 * Keeps a library's catalog of DTD and XML Schema documents, stored as SchemaDocument children
 * that are looked up by encoded name, by catalog id or by target namespace. Most lookups can
 * continue into the catalog of the owner library's parent library, so a nearer catalog shadows an
 * ancestor's entry of the same name. Each session keeps two lazily built caches per catalog in
 * SessionLocal maps: a DocTypeCache model pool and a Xerces-backed SchemaGrammarPool. Inserting,
 * replacing or removing children clears the model pool or evicts affected grammars. parseModel
 * chooses the DTD or XML Schema parse path by schema type; both paths end with the new document
 * appended to this catalog.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraGrammarPoolIf;
import com.minetra.dom.interfaces.MinetraCatalogIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.IterableIterator;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.Node;
import org.w3c.dom.as.ASDOMBuilder;
import org.w3c.dom.as.ASException;
import org.w3c.dom.as.ASModel;
import org.w3c.dom.as.DOMASWriter;
import org.w3c.dom.ls.LSInput;
import org.xml.sax.SAXException;

/**
 * <p>
 * Catalogs are used to keep track of schemas and DTDs.
 * </p>
 * <p>
 * Lookups can fall back to the catalogs of the ancestor libraries.
 * </p>
 */
public final class Catalog extends CatalogRecord implements MinetraCatalogIf {
    // session-local pools, one per catalog
    private final static SessionLocal<Map<Catalog, DocTypeCache>> modelPools = new SessionLocal<>();
    /**
     * Per-session map from catalog to its schema grammar pool, filled lazily by
     * getInternalGrammarPool and read by evictGrammar.
     */
    private final static SessionLocal<Map<Catalog, SchemaGrammarPool>> grammarPools = new SessionLocal<>();

    public Catalog(Page page, int slot) {
        super(page, slot);
    }

    /**
     * The owner library of this catalog is provided with this call.
     *
     * @param segment
     *            the segment in which this new catalog has to be created
     * @return a catalog
     */
    public static Catalog create(AbstractSegment segment, StoredLibrary ownerLibrary, int options) {
        // The owner library set here is the one getParentCatalog later climbs through to reach
        // ancestor catalogs.
        Catalog catalog = create(segment, false, 2, 12,
                -1L, options);
        catalog.setOwnerDomLibrary(ownerLibrary);
        catalog.initNamebase(ownerLibrary, false);
        return catalog;
    }

    /**
     * Creates a document in this catalog to store a schema.
     *
     * @param schemaType
     *            the schema type code
     * @param willBeStored
     *            if true, a document ID will be allocated, enabling the document
     *            to be stored into the database
     * @return newly created SchemaDocument
     */
    public SchemaDocument createDocument(int schemaType, boolean willBeStored) {
        // Bit 4 of the catalog's options picks the document option: with catalog options 6 the bit
        // is set and 0 is passed, with options 2 it is clear and 1 is passed.
        int options = ((getOptions() & 4) == 0) ? 1
                : 0;

        // A node id of 0 means no id is allocated, for documents that are only parsed and never
        // stored.
        long nodeId = willBeStored ? allocateId() : 0L;

        SchemaDocument document = SchemaDocument.createInSegment(getSegmentOfPage(),
                nodeId, false, options, schemaType);

        // Owning the document through this catalog is what lets removeASModel find the right
        // catalog again through getOwnerLibrary.
        document.setOwnerDomLibrary(this);
        document.initNamebase(this, false);

        return document;
    }

    @Override
    public Catalog getCatalog() {
        return this;
    }

    /**
     * Gets the parent Catalog if any.
     */
    private Catalog getParentCatalog() {
        // The parent catalog is the catalog of the owner library's own owner library; the root
        // library yields null, which ends every upward walk.
        MinetraLibraryIf parentOfOwnerLibrary = getOwnerLibrary()
                .getOwnerLibrary();

        if (parentOfOwnerLibrary != null) {
            return (Catalog) parentOfOwnerLibrary.getCatalog();
        }
        return null;
    }

    /**
     * Encodes public ID to acceptable form Replaces all '/' characters with '&gt;'.
     *
     * @param input
     *            String to be encoded
     */
    public static String encodeId(String input) {
        // Names are stored in encoded form; for example "a/b/c" becomes "a>b>c", and decodeId
        // turns it back for display.
        if (input == null) {
            return null;
        }

        return input.replace('/', '>');
    }

    /**
     * Decodes public ID to original form <br>
     * Replaces all '&gt;' characters with '/'
     *
     * @param input
     *            String to be decoded
     */
    public static String decodeId(String input) {
        if (input == null) {
            return null;
        }

        return input.replace('>', '/');
    }

    public boolean publicIdExists(String id) {
        return publicIdExists(id, false);
    }

    public boolean idExists(String id, boolean includeHigherLevelCatalogs) {
        // findByName encodes again, which changes nothing because no '/' is left after this call.
        id = encodeId(id);

        if (id == null) {
            return false;
        }

        return findByName(id, includeHigherLevelCatalogs) != null;
    }

    public boolean publicIdExists(String id, boolean includeHigherLevelCatalogs) {
        return idExists(id, includeHigherLevelCatalogs);
    }

    public void setPublicId(String id, ASModel model) {
        // Clearing the pool drops this session's cached models of this catalog so that none is
        // kept under the old id.
        id = encodeId(id);
        SchemaDocument containedDoc = unwrapDocument(model);
        containedDoc.setPublicId(id);
        clearPool();
    }

    public void setSystemId(String id, ASModel model) {
        SchemaDocument containedDoc = unwrapDocument(model);
        containedDoc.setSystemId(id);
    }

    public void setSchemaId(String fileName, ASModel model) {
        // A null file name is rejected with INVALID_PARAMETER before the model is unwrapped.
        if (fileName == null) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER,
                    "fileName");
        }
        SchemaDocument containedDoc = unwrapDocument(model);
        containedDoc.setSchemaId(fileName);
    }

    public void addASModel(ASModel model) {
        SchemaDocument containedDoc = unwrapDocument(model);
        appendNode(containedDoc);
    }

    public void removeASModel(ASModel model) {
        SchemaDocument containedDoc = unwrapDocument(model);
        // Removal goes through the catalog that owns the document, which may be an ancestor, so
        // that catalog's grammars and caches are the ones updated.
        Catalog ownerCatalog = (Catalog) containedDoc.getOwnerLibrary();
        ownerCatalog.removeDocument(containedDoc);
    }

    public IterableIterator<ASModel> getASModels() {
        return getASModels(false);
    }

    public IterableIterator<ASModel> getASModels(boolean includeHigerLevelCatalogs) {
        ArrayList<ASModel> result = new ArrayList<>();
        collectModels(result, includeHigerLevelCatalogs);
        return WrappedIterator.of(result.iterator());
    }

    public void collectModels(ArrayList<ASModel> result,
            boolean includeHigerLevelCatalogs) {
        // Own documents are added first in sibling order, then the parent's; unlike collectIds,
        // entries are not checked for duplicates, and every call wraps each document in a new
        // ASModelImpl.
        SchemaDocument doc = (SchemaDocument) getFirstChild();
        while (doc != null) {
            result.add(new ASModelImpl(doc.getDocumentElement(), doc, false));
            doc = (SchemaDocument) doc.getNextSibling();
        }
        if (includeHigerLevelCatalogs) {
            Catalog parentCatalog = getParentCatalog();
            if (parentCatalog != null) {
                parentCatalog.collectModels(result, includeHigerLevelCatalogs);
            }
        }
    }

    public Node resolveNode(String id) {
        // Lookup order is the id through the ancestor chain, then this catalog's default id
        // through the chain, then the parent's resolveNode with a null id; since findByName(null)
        // returns null, the parent goes straight to its own default id.
        Node result = findByName(id, true);
        if (result == null) {
            String defaultId = getDefaultId();
            result = findByName(defaultId, true);
            if (result == null) {
                Catalog parentCatalog = getParentCatalog();
                if (parentCatalog != null) {
                    return parentCatalog.resolveNode(null);
                }
            }
        }
        return result;
    }

    public SchemaDocument getDocument(String name,
            boolean includeHigherLevelCatalogs) {
        return findByName(name, includeHigherLevelCatalogs);
    }

    /**
     * Find a schema in this catalog (and parent catalog) with the supplied target
     * namespace.
     *
     * @param namespace
     *            the target namespace to match
     * @return the first schema found for the supplied namespace, null if no schema
     *         is found
     */
    public SchemaDocument findByNamespace(String namespace,
            boolean includeHigherLevelCatalogs) {
        // A null or empty namespace never matches; otherwise the first child in sibling order
        // whose targetNamespace attribute equals it wins, and the parent is asked only when none
        // matches here.
        if (namespace == null || "".equals(namespace)) {
            return null;
        }
        SchemaDocument doc = (SchemaDocument) getFirstChild();
        while (doc != null) {
            String targetNamespace = doc.getDocumentElement()
                    .getAttributeNS(null, "targetNamespace");
            if (namespace.equals(targetNamespace)) {
                return doc;
            }
            doc = (SchemaDocument) doc.getNextSibling();
        }
        if (includeHigherLevelCatalogs) {
            Catalog parentCatalog = getParentCatalog();
            if (parentCatalog != null) {
                return parentCatalog.findByNamespace(namespace, true);
            }
            return null;
        }
        return null;
    }

    /**
     * Find a schema document in this catalog (and parent catalog) with the
     * supplied name.
     *
     * @return the first schema found. <code>null</code> if no schema is found
     */
    public SchemaDocument findByName(String name,
            boolean includeHigherLevelCatalogs) {
        if (name == null) {
            return null;
        }
        // The encoded name is what gets passed to the parent as well, so each level looks up the
        // same stored key.
        name = encodeId(name);
        SchemaDocument doc = (SchemaDocument) get(name);
        if (doc == null && includeHigherLevelCatalogs) {
            Catalog parentCatalog = getParentCatalog();
            if (parentCatalog != null) {
                return parentCatalog.findByName(name,
                        includeHigherLevelCatalogs);
            }
            return null;
        }
        return doc;
    }

    private SchemaDocument findByCatalogId(long id,
            boolean includeHigherLevelCatalogs) {
        // Uses the numeric catalog id lookup and climbs to the parent only when this catalog has
        // no match and the flag is set.
        SchemaDocument doc = (SchemaDocument) get(id);
        if (doc == null && includeHigherLevelCatalogs) {
            Catalog parentCatalog = getParentCatalog();
            if (parentCatalog != null) {
                return parentCatalog.findByCatalogId(id,
                        includeHigherLevelCatalogs);
            }
            return null;
        }
        return doc;
    }

    public ASModel getASModelByCatalogId(long id) {
        // Only this catalog is searched; ancestors are never consulted for catalog ids.
        SchemaDocument doc = findByCatalogId(id, false);
        if (doc != null) {
            return new ASModelImpl(doc.getDocumentElement(), doc, false);
        }
        return null;
    }

    public ASModel getASModelByPublicId(String publicId) {
        return getASModelById(publicId, false);
    }

    public ASModel getASModelByPublicId(String publicId,
            boolean includeHigherLevelCatalogs) {
        return getASModelById(publicId, includeHigherLevelCatalogs);
    }

    public ASModel getASModelById(String id, boolean includeHigerLevelCatalogs) {
        SchemaDocument doc = findByName(id, includeHigerLevelCatalogs);
        if (doc != null) {
            // Each call returns a new ASModelImpl wrapper around the stored document.
            return new ASModelImpl(doc.getDocumentElement(), doc, false);
        }
        if (includeHigerLevelCatalogs) {
            Catalog parentCatalog = getParentCatalog();
            if (parentCatalog != null) {
                return parentCatalog.getASModelById(id,
                        includeHigerLevelCatalogs);
            }
            return null;
        }
        return null;
    }

    public IterableIterator<String> getPublicIds() {
        return getPublicIds(false);
    }

    public IterableIterator<String> getPublicIds(
            boolean includeHigherLevelCatalogs) {
        // The DTD schema type string restricts the result to DTD documents.
        return getIds("http://www.w3.org/TR/REC-xml", includeHigherLevelCatalogs);
    }

    public IterableIterator<String> getIds(boolean includeHigherLevelCatalogs) {
        ArrayList<String> result = new ArrayList<>();
        collectIds(result, includeHigherLevelCatalogs, null);
        return WrappedIterator.of(result.iterator());
    }

    public IterableIterator<String> getIds(String schemaType,
            boolean includeHigherLevelCatalogs) {
        ArrayList<String> result = new ArrayList<>();
        collectIds(result, includeHigherLevelCatalogs, schemaType);
        return WrappedIterator.of(result.iterator());
    }

    public void collectIds(ArrayList<String> result,
            boolean includeHigherLevelCatalogs, String schemaType) {
        boolean allTypes = (schemaType == null);
        SchemaDocument doc = (SchemaDocument) getFirstChild();
        while (doc != null) {
            // Names are decoded back to their '/' form; documents with no name are skipped, and
            // contains keeps a decoded id that appears in several catalogs to a single entry.
            String id = decodeId(doc.getName());
            if (id != null && !result.contains(id)
                    && (allTypes || doc.getSchemaType().equals(schemaType))) {
                result.add(id);
            }
            doc = (SchemaDocument) doc.getNextSibling();
        }
        if (includeHigherLevelCatalogs) {
            Catalog parentCatalog = getParentCatalog();
            if (parentCatalog != null) {
                parentCatalog.collectIds(result, includeHigherLevelCatalogs,
                        schemaType);
            }
        }
    }

    private static SchemaDocument unwrapDocument(ASModel model) {
        // A null model passes through as null; any ASModel not built by this package is rejected
        // with CATALOG_INCORRECT_VARIABLE.
        if (model == null) {
            return null;
        }
        if (!(model instanceof ASModelImpl)) {
            throw new MinetraException(MinetraException.CATALOG_INCORRECT_VARIABLE);
        }
        return ((ASModelImpl) model).getContainedDocument();
    }

    private boolean isSchemaDocument(Node node) {
        return node instanceof SchemaDocument;
    }

    @Override
    public PersistentNode appendNode(Node newChild) {
        // Only SchemaDocument nodes may become children of a catalog; every DOM insertion route
        // below applies the same check.
        if (!isSchemaDocument(newChild)) {
            throw new MinetraException(MinetraException.CATALOG_INCORRECT_VARIABLE);
        }
        return super.appendNode(newChild);
    }

    @Override
    public PersistentNode insertNodeBefore(Node newChild, Node refChild) {
        if (!isSchemaDocument(newChild)) {
            throw new MinetraException(MinetraException.CATALOG_INCORRECT_VARIABLE);
        }
        // The model pool is cleared before the child list changes.
        clearPool();
        return super.insertNodeBefore(newChild, refChild);
    }

    @Override
    public PersistentNode replaceNode(Node newChild, Node oldChild) {
        if (!isSchemaDocument(newChild)) {
            throw new MinetraException(MinetraException.CATALOG_INCORRECT_VARIABLE);
        }
        clearPool();
        return super.replaceNode(newChild, oldChild);
    }

    @Override
    public PersistentNode removeNode(Node oldChild) {
        if (!isSchemaDocument(oldChild)) {
            throw new MinetraException(MinetraException.CATALOG_INCORRECT_VARIABLE);
        }
        // Removal is routed through removeDocument so the session caches are updated first.
        return removeDocument((SchemaDocument) oldChild);
    }

    private PersistentNode removeDocument(SchemaDocument oldChild) {
        // Removing an XML Schema evicts grammars for its target namespace from the session pools
        // that can see it; removing any other type, such as a DTD, just clears this catalog's
        // model pool.
        if (oldChild.getSchemaType().equals("http://www.w3.org/2001/XMLSchema")) {
            evictGrammar(oldChild.getSchemaId(),
                    oldChild.getTargetNamespace());
        } else {
            clearPool();
        }
        return super.removeNode(oldChild);
    }

    /**
     * This method tries to remove all grammars that are possibly influenced by the
     * modified or removed Schema. This is done by traversing all grammar pools and
     * checking all schemas for target namespace and schemaId.
     *
     * @param schemaId
     *            the schemaId
     * @param targetNamespace
     *            the targetNamespace
     */
    public void evictGrammar(String schemaId, String targetNamespace) {
        BaseSession session = getSession();
        // get administration of grammar pool map
        Map<Catalog, SchemaGrammarPool> poolTable = grammarPools
                .getLocal(session);
        // With no grammar pools in this session there is nothing cached to evict.
        if (poolTable == null) {
            return;
        }
        // The description carries only the target namespace, so every grammar for that namespace
        // in a matching pool is the target.
        XSDDescription descr = new XSDDescription();
        descr.setTargetNamespace(targetNamespace);
        // evict all grammars that depends or shadows current Schema
        for (Map.Entry<Catalog, SchemaGrammarPool> entry : poolTable
                .entrySet()) {
            Catalog catalog = entry.getKey();
            // Pools of catalogs that reach this one without an intervening catalog holding the
            // same schema id are affected; a closer catalog with that id shadows this schema.
            if (isVisibleFrom(catalog, schemaId)) {
                SchemaGrammarPool pool = entry.getValue();
                pool.removeGrammar(descr);
            }
        }
    }

    private boolean isVisibleFrom(Catalog catalog, String schemaId) {
        // Walks from the given catalog up through owner libraries. For example, with a child
        // catalog C whose parent is this catalog: if C holds an entry named schemaId the result is
        // false, otherwise the walk reaches this catalog and returns true. Libraries without a
        // catalog are passed over, and reaching the root returns false.
        StoredLibrary library = catalog.getOwnerDomLibrary();
        while (true) {
            if (catalog != null) {
                if (this.equals(catalog)) {
                    return true;
                }
                Object obj = catalog.get(schemaId);
                if (obj != null) {
                    return false;
                }
            }
            library = library.getOwnerLibrary();
            if (library == null) {
                return false;
            }
            catalog = library.getCatalogNode();
        }
    }

    public ASDOMBuilder createASDOMBuilder() {
        return createLSParser();
    }

    public DOMASWriter createDOMASWriter() {
        // The serializer from createLSSerializer is cast to the DOM AS writer type.
        return (DOMASWriter) createLSSerializer();
    }

    public ASModel parseModel(String uri, String schemaType, DomConfig config)
            throws SAXException, IOException {
        return parseModel(uri, null, schemaType, config);
    }

    public ASModel parseModel(LSInput dis, String schemaType,
            DomConfig config) throws SAXException, IOException {
        return parseModel(null, DOMInputSource.toXMLInputSource(dis), schemaType,
                config);
    }

    public ASModel parseModel(String uri, XMLInputSource is, String schemaType,
            DomConfig config) throws SAXException, IOException {
        // A null schema type fails the assertion before any parsing.
        Assert.notNull(schemaType, 100);
        final SchemaDocument result;
        if (schemaType.equals("http://www.w3.org/2001/XMLSchema")) {
            result = parseXmlSchema(uri, is, config);
        } else if (schemaType.equals("http://www.w3.org/TR/REC-xml")) {
            // DTD documents are appended here and then resolvePublicId is called; the XML Schema
            // path appends inside parseXmlSchema instead.
            result = parseDtd(uri, is);
            appendNode(result);
            result.resolvePublicId();
        } else {
            // Any other schema type is rejected with an ASException of code 2.
            throw new ASException((short) 2, "schema type error");
        }
        return new ASModelImpl(result.getDocumentElement(), result, false);
    }

    private void clearPool() {
        getModelPool().clear();
    }

    public DocTypeCache getModelPool() {
        return getModelPool(this);
    }

    /**
     * @return the parsed schema
     */
    public SchemaDocument parseDtd(String uri, XMLInputSource is) throws SAXException {
        XmlLoader parser = new XmlLoader(this);
        SchemaDocument dtdDoc = parser.parseDtd(uri, is);
        // The system id is set only when a URI was given and the parse returned a document.
        if (dtdDoc != null && uri != null) {
            dtdDoc.setSystemId(uri);
        }
        return dtdDoc;
    }

    /**
     * @param willBeStored
     *            if true, a document ID will be allocated
     * @return the parsed schema
     */
    public SchemaDocument parseSchema(String uri, XMLInputSource is,
            String schemaId, boolean willBeStored)
            throws MalformedURLException, SAXException {
        // A URI that is not a valid URL fails here with MalformedURLException before any document
        // is created.
        URL url = (uri != null) ? new URL(uri) : null;
        SchemaDocument result = createDocument(2,
                willBeStored);
        XmlLoader parser = new XmlLoader(this);
        parser.setTargetDocument(result);
        // parse a the schema itself.
        result = (SchemaDocument) parser.parseWithOptions(url, is,
                3);
        String systemId = (url != null) ? url.toString() : is.getSystemId();
        if (schemaId == null) {
            // Without an explicit schema id, the name is taken from the system id through
            // SchemaLocations.getFileName; both the name and the system id are then set to that
            // value.
            schemaId = SchemaLocations.getFileName(systemId);
        }
        result.setName(schemaId);
        result.setSystemId(schemaId);
        if (!isSchemaDocument(result)) {
            throw new ASException((short) 2, "schema type error");
        }
        return result;
    }

    /**
     * @return the parsed schema
     */
    private SchemaDocument parseXmlSchema(String uri, XMLInputSource is,
            DomConfig config) throws SAXException, IOException {
        // willBeStored is true, so the schema receives a document id.
        SchemaDocument doc = parseSchema(uri, is, null, true);
        config.setParameter("minetra-store-schema", Boolean.TRUE);

        // modify system id
        if (uri == null) {
            // Without a URI the grammar pool gets a fresh reader over the parsed document's text,
            // keeping the original system and base ids, since the first input was already read by
            // parseSchema.
            String systemId = null;
            String baseURI = null;
            if (is != null) {
                systemId = is.getSystemId();
                baseURI = is.getBaseSystemId();
            }

            is = new XMLInputSource(null, systemId, baseURI, new StringReader(
                    doc.toString()), null);
        }

        // The grammar is preparsed into the grammar pool of the configuration's catalog, which may
        // differ from this one, and only afterwards is the document appended.
        config.getCatalog().getInternalGrammarPool().preparseGrammar(uri, is, config);
        appendNode(doc);
        return doc;
    }

    /**
     * write a catalog
     */
    public static void writeModel(OutputStream destination, ASModel model,
            String encoding) throws IOException {
        SchemaDocument containedDoc = unwrapDocument(model);
        writeDocument(destination, containedDoc, encoding);
    }

    /**
     * Write a catalog node.
     *
     * @param encoding
     *            may be null, default encoding will be used.
     */
    public static void writeDocument(OutputStream destination,
            SchemaDocument node, String encoding) throws IOException {
        if (node != null) {
            // DTDs are written as plain text; for example, with encoding "ISO-8859-1" an XML
            // declaration naming it comes first and the bytes use that charset, while a null
            // encoding gives no declaration and UTF-8 bytes.
            if (node.isDtd()) {
                String output;
                if (encoding == null) {
                    output = node.toDtdString();
                } else {
                    output = "<?xml encoding=\"" + encoding + "\"?>\n"
                            + node.toDtdString();
                }
                byte[] outputBytes = output.getBytes(encoding == null ? "UTF-8"
                        : encoding);
                destination.write(outputBytes);
            } else {
                OutputStreamWriter writer = new OutputStreamWriter(destination,
                        encoding == null ? "UTF-8" : encoding);
                DomSerializer serializer = new DomSerializer(writer, true);
                serializer.setEncoding(encoding);
                serializer.serialize(node);
                // The writer is flushed but not closed, so the caller's stream stays open.
                writer.flush();
            }
        }
    }

    /**
     * Searches for PublicID attribute on provided document. If it is empty range of
     * PublicIDs are consulted until something unique is found.
     */
    public void assignPublicId(SchemaDocument doc) {
        if (doc.getPublicId() == null) {
            // Candidate ids are tried with offsets 1, 2, 3 and so on; if the ids for offsets 1 and
            // 2 already exist in this catalog or an ancestor, the document gets the one for offset
            // 3. The loop ends once setPublicId makes the public id non-null.
            int offset = 1;
            while (doc.getPublicId() == null) {
                String publicId = "-//X-HIVE/Generated Public ID " + offset
                        + "//EN";
                if (getDocument(publicId, true) == null) {
                    doc.setPublicId(encodeId(publicId));
                }
                offset++;
            }
        }
    }

    public String getDefaultId() {
        return getDefaultCatalogItem();
    }

    public void setDefaultId(String defaultCatalogItem) {
        setDefaultCatalogItem(defaultCatalogItem);
    }

    public void setDefaultASModel(ASModel model) {
        // A null model clears the default id.
        if (model == null) {
            setDefaultId(null);
        } else {
            SchemaDocument containedDoc = unwrapDocument(model);
            // The document's public id must lead back to this same document through the ancestor
            // chain, and XML Schema documents are refused; only other schema types, such as DTDs,
            // can be the default.
            String id = containedDoc.resolvePublicId();
            if (!containedDoc.equals(findByName(id, true))) {
                throw new MinetraException(MinetraException.CATALOG_INCORRECT_VARIABLE);
            }
            if (containedDoc.getSchemaType().equals("http://www.w3.org/2001/XMLSchema")) {
                throw new MinetraException(MinetraException.AS_DEFAULT_MODEL_ERROR);
            }
            setDefaultId(id);
        }
    }

    public ASModel getDefaultASModel() {
        // The default id is resolved through the ancestor catalogs as well.
        String id = getDefaultId();
        return getASModelById(id, true);
    }

    public IterableIterator<? extends MinetraDocumentIf> getDocumentsUsingASModel(ASModel model) {
        Assert.notNull(model, 100);
        return new SchemaDocumentIterator().iterate(unwrapDocument(model));
    }

    /**
     * @return the pool
     */
    public static DocTypeCache getModelPool(Catalog catalog) {
        // The per-session map and the cache for this catalog are created on first use, so the same
        // cache is returned to every later caller in that session.
        BaseSession session = catalog.getSession();
        Map<Catalog, DocTypeCache> poolTable = modelPools.getLocal(session);
        if (poolTable == null) {
            poolTable = new HashMap<>();
            modelPools.setLocal(session, poolTable);
        }
        DocTypeCache pool = poolTable.get(catalog);
        if (pool == null) {
            pool = new DocTypeCache();
            poolTable.put(catalog, pool);
        }
        return pool;
    }

    /**
     * @return the Catalogs grammar pool
     */
    @Override
    public MinetraGrammarPoolIf getGrammarPool() {
        // Each call builds a new wrapper over this session's grammar pool and model pool for this
        // catalog.
        return new GrammarPoolWrapper(getInternalGrammarPool(), getModelPool());
    }

    /**
     * @return the session's Xerces grammar pool of this catalog
     */
    public SchemaGrammarPool getInternalGrammarPool() {
        // Follows the same lazy per-session pattern as getModelPool, using the grammarPools map
        // that evictGrammar scans.
        BaseSession session = getSession();
        Map<Catalog, SchemaGrammarPool> poolTable = grammarPools
                .getLocal(session);
        if (poolTable == null) {
            poolTable = new HashMap<>();
            grammarPools.setLocal(session, poolTable);
        }
        SchemaGrammarPool pool = poolTable.get(this);
        if (pool == null) {
            pool = new SchemaGrammarPool();
            poolTable.put(this, pool);
        }
        return pool;
    }

    @Override
    public MinetraNodeIf appendChild(Node newChild) {
        // The standard DOM mutation methods delegate to the overrides above, so their type checks
        // and cache upkeep also apply.
        return appendNode(newChild);
    }

    @Override
    public MinetraNodeIf removeChild(Node oldChild) {
        return removeNode(oldChild);
    }

    @Override
    public MinetraNodeIf replaceChild(Node newChild, Node oldChild) {
        return replaceNode(newChild, oldChild);
    }

    @Override
    public MinetraNodeIf insertBefore(Node newChild, Node refChild) {
        return insertNodeBefore(newChild, refChild);
    }
}
