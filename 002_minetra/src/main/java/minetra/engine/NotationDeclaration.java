package minetra.engine;

import org.w3c.dom.Node;
import org.w3c.dom.as.ASNotationDecl;

/**
 * Notation declaration with kind code 3. Its name and its system and public identifiers are kept
 * as string properties under the keys "name", "system" and "public".
 */
public class NotationDeclaration extends AbstractASObject implements ASNotationDecl {

    public NotationDeclaration(Node relatedNode, SchemaDocument asDoc, boolean internalSubsetOnly) {
        super((short) 3, relatedNode, asDoc, internalSubsetOnly);
    }

    @Override
    public String getObjectName() {
        return getStringProperty("name");
    }

    @Override
    public void setObjectName(String objectName) {
        setStringProperty("name", objectName);
    }

    public String getSystemId() {
        return getStringProperty("system");
    }

    public void setSystemId(String systemId) {
        setStringProperty("system", systemId);
    }

    public String getPublicId() {
        return getStringProperty("public");
    }

    public void setPublicId(String publicId) {
        setStringProperty("public", publicId);
    }
}
