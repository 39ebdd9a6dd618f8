/*
 * DOM implementation whose created documents are all temporary documents of one session; parsers,
 * serializers and LS input and output objects are made directly. Feature queries and catalog
 * lookup go through the session's database root library.
 */
package minetra.engine;

import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * DOM implementation bound to a session.
 */

public class TemporaryDOMImplementation implements CatalogDOMImplementation
{
    private final BaseSession session;

    public TemporaryDOMImplementation(BaseSession session)
    {
        this.session = session;
    }

    public boolean hasFeature(String feature, String version)
    {
        return StoredLibrary.isFeatureSupported(feature, version, false);
    }

    public DocumentTypeImpl createDocumentType(String qualifiedName, String publicId, String systemId)
    {
        // The name is checked before any document is made, and the doctype is owned by a fresh
        // temporary document.
        ContainerNode.checkQualifiedName(qualifiedName, true);
        return DocumentTypeImpl.create(session.createTemporaryDocument(), qualifiedName, publicId, systemId);
    }

    public DocumentNode getDefaultCatalog()
    {
        // Each call makes a new temporary document rather than returning a shared one.
        return session.createTemporaryDocument();
    }

    public DocumentNode createDocument(String namespaceURI, String qualifiedName, DocumentType doctype)
    {
        DocumentNode newDoc = session.createTemporaryDocument();

        // The doctype is attached before the root element is added; a null qualified name yields a
        // document without a document element.
        if (doctype != null)
            newDoc.attachDoctype(doctype);
        if (qualifiedName != null)
            newDoc.appendDocumentChild((Node) newDoc.createElementNS(namespaceURI, qualifiedName));

        return newDoc;
    }

    /**
     * Returns this implementation if the feature is supported.
     */

    public Object getFeature(String feature, String version)
    {
        if (StoredLibrary.isFeatureSupported(feature, version, true))
            return this;
        else
            return null;
    }

    public DomParser createLSParser(short mode, String schemaType)
    {
        // The arguments are checked first, so invalid ones throw before a parser exists.
        StoredLibrary.checkLSParserArguments(mode, schemaType);
        return new DomParser(this, schemaType);
    }

    public LSSerializer createLSSerializer()
    {
        return new XmlSerializer();
    }

    public LSInput createLSInput()
    {
        return new DOMInputSource();
    }

    public LSOutput createLSOutput()
    {
        return new DomOutput();
    }

    /**
     * Gets the catalog associated with the database.
     *
     * @return The catalog associated with the database.
     */
    public Catalog getCatalog()
    {
        return session.getDatabase().getRoot().getCatalog();
    }
}
