package minetra.engine;

import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.util.interfaces.IterableIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

/**
 * Iterator that finds all documents using the schema pointed to by specified SchemaDocument.
 */
public class SchemaDocumentIterator extends ReadOnlyIterator<DocumentNode> {
    /** The containing library for the SchemaDocument. */
    public StoredLibrary library;

    /** The ids of all schemas using the specified schema document. */
    public List<String> schemaIds;
    /** The SchemaDocument to look for. */
    public SchemaDocument schemaDocument;
    /** The shortcut for the schema id for the SchemaDocument. */
    public String schemaId;
    /** The TreeWalker used for the iteration. */
    public TreeWalker treeWalker;
    /** The current document in the treeWalker. */
    public DocumentNode currentDocument;
    /** Flag indicating the SchemaDocument is a DTD. */
    public boolean usesDoctype;
    /** The schemas already examined while following nested imports and includes. */
    private final Set<SchemaDocument> visitedSchemas = new HashSet<SchemaDocument>();

    public  IterableIterator<? extends MinetraDocumentIf> iterate(
                                                               SchemaDocument schemaDocument1) {
        // Resets the state first, so the iterator can be reused for another schema document.
        initialize(schemaDocument1);
        collectIncludedIds();
        treeWalker =
           library.createTreeWalker(library, -1, new DomASDocumentFilter(), false);
        return this;
    }

    @Override
    public boolean hasNext() {
        // The match found is cached in currentDocument, so repeated hasNext calls do not advance
        // the walker.
        final DocumentNode doc = findNextMatch();
        return doc != null;
    }

    @Override
    public DocumentNode next() {
        final DocumentNode doc = findNextMatch();
        // Clearing the cache makes the following call move on to the next document.
        currentDocument = null;
        if (doc == null) {
            throw new NoSuchElementException();
        }
        return doc;
    }

    private DocumentNode findNextMatch() {
        if (currentDocument != null) {
            return currentDocument;
        }
        while ((currentDocument = (DocumentNode) treeWalker.nextNode()) != null) {
            String id = null;
            if (usesDoctype) {
                // A DTD is matched through the document type public id, not through the referenced
                // schema ids.
                if (currentDocument.getDoctype() != null) {
                    id = currentDocument.getDoctype().getPublicId();
                    if (id != null && isKnownSchemaId(id)) {
                        return currentDocument;
                    }
                }
            } else {
                // get explicitly referenced schema ids
                final Collection<String> schemaIds1 = SchemaLocations.collectSchemaIds(currentDocument);
                // test if any of the schemaIds in the document is in the schemaIds list
                for (final Iterator<String> i = schemaIds1.iterator(); i.hasNext();) {
                    if (isKnownSchemaId(i.next())) {
                        return currentDocument;
                    }
                }
            }
        }
        return null;
    }

    private void collectIncludedIds() {
        if (schemaIds == null) {
            schemaIds = new ArrayList<String>();
        }
        // The target schema always counts as a match itself.
        schemaIds.add(schemaDocument.getSchemaId());

        if (!schemaDocument.isDtd()) {
            final TreeWalker walker1 =
            library.createTreeWalker(library, -1, new DomASLibraryFilter(), false);
            // gather schemaIds from imported schemas
            collectFromCatalog(library.getCatalog());
            MinetraLibraryIf childLib = null;
            while ((childLib = (MinetraLibraryIf)walker1.nextNode()) != null) {
                collectFromCatalog((Catalog)childLib.getCatalog());
            }
        } // dtds have no included dtds
    }


    /**
     * Returns true if the schema imports, includes or redefines the target schema,
     * directly or through nested schemas.
     */
    private boolean importsTargetSchema(final SchemaDocument schemaDoc) {
        if (!visitedSchemas.add(schemaDoc)) {
            return false;
        }
        final Element docElem = schemaDoc.getDocumentElement();
        Node child = docElem.getFirstChild();
        String id = null;
        while (child != null) {
            if (child instanceof Element &&
                "http://www.w3.org/2001/XMLSchema".equals(child.getNamespaceURI())) {
                final Element elem = (Element) child;
                final String localName = elem.getLocalName();
                            
                if ("import".equals(localName)) {
                    // Only the file name part of schemaLocation is compared with schema ids.
                    id = elem.getAttributeNS(null, "schemaLocation");
                    id = SchemaLocations.getFileName(id);
                } else if ("include".equals(localName) || "redefine".equals(localName)) {
                    id = elem.getAttributeNS(null, "schemaLocation");
                    id = SchemaLocations.getFileName(id);
                } 

                // When the child is an XML Schema element other than import, include or redefine,
                // id still holds the value from an earlier sibling, or null.
                if (schemaId.equals(id)) {
                    return true;
                } else {
                    // nested include or import. need to look in those too.
                    final SchemaDocument doc =
                        ((Catalog) schemaDoc.getOwnerLibrary()).findByName(id, true);
                    if (doc != null && importsTargetSchema(doc)) {
                        return true;
                    }
                }
            }
            child = child.getNextSibling();
        }
        return false;
    }

    
    private void collectFromCatalog(final Catalog catalog) {
        for (SchemaDocument schemaDoc =
             (SchemaDocument) catalog.getFirstChild();
            schemaDoc != null;
            schemaDoc = (SchemaDocument) schemaDoc.getNextSibling()) {
            visitedSchemas.clear();
            if (!schemaDoc.isDtd() && importsTargetSchema(schemaDoc)) {
                final String newId = schemaDoc.getSchemaId();
                // Duplicates are skipped, so each schema id appears once in the list.
                if (!schemaIds.contains(newId)) {
                    schemaIds.add(newId);
                }
            }
        }
    }

    /**
     * Returns true if specified id is one of the collected schema ids.
     */
    private boolean isKnownSchemaId(final String id) {
        for (final Iterator<String> i = schemaIds.iterator(); i.hasNext();) {
            if (id.equals(i.next())) {
                return true;
            }
        }
        return false;
    }

    private void initialize(final SchemaDocument aSchemaDocument) {
        // The list is kept and cleared rather than replaced.
        if (schemaIds != null) {
            schemaIds.clear();
        }
        schemaDocument = aSchemaDocument;
        // The library two owners up from the schema document is where the search runs.
        library = aSchemaDocument.getOwnerLibrary().getOwnerLibrary();
        schemaId = aSchemaDocument.getSchemaId();
        usesDoctype = aSchemaDocument.isDtd();
    }


    private class DomASLibraryFilter implements NodeFilter {
        @Override
        public short acceptNode(final Node n) {
            if (n instanceof StoredLibrary) {
                final StoredLibrary lib = (StoredLibrary) n;
                // A library without its own catalog is looked through to reach its children.
                if (!lib.hasLocalCatalog()) {
                    // skip the library but descend into it
                    return NodeFilter.FILTER_SKIP;
                } else if (library.equals(lib) ||
                    lib.getCatalog().findByName(schemaId, false) == null) {
                    return NodeFilter.FILTER_ACCEPT;
                }
            }
            return NodeFilter.FILTER_REJECT;
        }
    }

    private class DomASDocumentFilter extends DomASLibraryFilter {
        @Override
        public short acceptNode(final Node n) {
            if (n instanceof DocumentNode) {
                return NodeFilter.FILTER_ACCEPT;
            }
            if (n instanceof StoredLibrary) {
                // Libraries passing the parent filter are walked through, not returned, so the
                // iterator only ever yields documents.
                if (super.acceptNode(n) != NodeFilter.FILTER_REJECT) {
                    // don't accept the library node itself, but descend to its documents
                    return NodeFilter.FILTER_SKIP;
                }
            }
            return NodeFilter.FILTER_REJECT;
        }
    }
}
