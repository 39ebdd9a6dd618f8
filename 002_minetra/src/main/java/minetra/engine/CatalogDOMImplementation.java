package minetra.engine;

import com.minetra.dom.interfaces.MinetraDOMImplementationIf;

import org.w3c.dom.DocumentType;

/**
 * Catalog-aware version of {@link MinetraDOMImplementationIf}.
 *
 * @see MinetraDOMImplementationIf
 *
 */
public interface CatalogDOMImplementation extends MinetraDOMImplementationIf {

    /**
     * Gets the catalog that is used to resolve
     * the DOCTYPE declareation and external entities.
     *
     * @return Catalog.
     */
    Catalog getCatalog();

    /**
     * Gets the default catalog document.
     *
     * @return the document.
     */
    DocumentNode getDefaultCatalog();

    /**
     * Creates a document with the given document type.
     *
     * @param namespaceURI URI
     * @param qualifiedName name
     * @param doctype DocumentType
     * @return new document with document type
     */
    DocumentNode createDocument(final String namespaceURI,
                             final String qualifiedName,
                             final DocumentType doctype);
}
