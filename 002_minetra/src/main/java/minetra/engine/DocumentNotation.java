/*
 * Represents a DocumentType notation backed by a record on a Page. The factories store the name
 * with optional public and system ids; create takes the systemId before the publicId. The node is
 * always read-only with a null value, and its base URI is always the owning document's, whatever
 * flag is passed. cloneToDocument copies the name and both ids into a new record for the given
 * document.
 */
package minetra.engine;

import org.w3c.dom.Node;
import org.w3c.dom.Notation;

/** Notations in the DocumentType. */
public class DocumentNotation extends NotationRecord implements Notation {
    public DocumentNotation(Page page, int root) {
        super(page, root);
    }

    static public DocumentNotation createNotation(DocumentNode doc, String name, String systemId) {
        return createNotationFull(doc, name, null, systemId);
    }

    static public DocumentNotation createNotationFull(DocumentNode doc, String name, String publicId, String systemId) {
        return create(doc, 2, 8, name, systemId, publicId);
    }

    @Override
    public short getNodeType() {
        return Node.NOTATION_NODE;
    }

    public String resolveBaseURI(boolean useDocumentURI) {
        return getDocument().getBaseURI();
    }

    public DocumentNotation cloneToDocument(DocumentNode doc) {
        return DocumentNotation.createNotationFull(doc, getName(), getPublicId(), getSystemId());
    }

    @Override
    public String getNodeName() {
        return getName();
    }

    @Override
    public boolean getReadOnly() {
        return true;
    }

    @Override
    public DocumentNode getDocument() {
        return super.getDocument();
    }

    @Override
    public String getNodeValue() {
        return null;
    }
}
