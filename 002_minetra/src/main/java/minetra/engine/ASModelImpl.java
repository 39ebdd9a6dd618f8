package minetra.engine;

import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XSGrammar;
import org.apache.xerces.xs.XSModel;
import org.w3c.dom.Node;
import org.w3c.dom.as.ASModel;

/**
 * A schema document (DTD or XML Schema) seen as an abstract-schema model, with object type 6. The
 * model is named by the catalog id of its document, and its namespace is the target namespace.
 */
public class ASModelImpl extends AbstractASObject implements ASModel {

    public ASModelImpl(Node relatedNode, SchemaDocument asDoc, boolean internalSubsetOnly) {
        // Object type 6 marks this object as a model.
        super((short) 6, relatedNode, asDoc, internalSubsetOnly);
    }

    /** The schema document this model wraps, as stored in a catalog. */
    public SchemaDocument getContainedDocument() {
        return getSchemaDocument();
    }

    @Override
    public String getObjectName() {
        return getSchemaDocument().getPublicId();
    }

    @Override
    public void setObjectName(String name) {
        // A DTD is known by its public id, an XML Schema by its schema id.
        if (getSchemaDocument().isDtd()) {
            getSchemaDocument().setPublicId(name);
        } else {
            getSchemaDocument().setSchemaId(name);
        }
    }

    @Override
    public String getNamespaceURI() {
        return getSchemaDocument().getTargetNamespace();
    }

    public boolean representsXMLSchema() {
        return getSchemaDocument().representsXMLSchema();
    }

    /** The schema components of an XML Schema model, built from its document; null for a DTD. */
    public XSModel getXSModel() {
        SchemaDocument doc = getSchemaDocument();
        // A DTD has no schema components, so null is returned before the catalog is consulted.
        if (!doc.representsXMLSchema()) {
            return null;
        }
        // The grammar is built from the catalog's internal pool on each call; nothing is cached
        // here.
        Grammar grammar = doc.getCatalog().getInternalGrammarPool().buildGrammar(doc);
        // A grammar that is not an XSGrammar also yields null.
        return grammar instanceof XSGrammar ? ((XSGrammar) grammar).toXSModel() : null;
    }
}
