/*
 * Notation declaration whose name, system id and public id are kept as the attributes name, system
 * and public, read through getAttributeOrNull and written through setAttribute.
 */
package minetra.engine;

import org.w3c.dom.Node;
import org.w3c.dom.as.ASNotationDecl;

public class NotationDeclaration extends AbstractASObject implements ASNotationDecl {

    /**
     * Hands the related node, owning schema document and internal-subset flag to the base class.
     */
    public NotationDeclaration(Node relatedNode, SchemaDocument asDoc, boolean internalSubsetOnly) {
        super((short) 3, relatedNode, asDoc, internalSubsetOnly);
    }

    @Override
    public String getObjectName() {
        return getAttributeOrNull("name");
    }

    @Override
    public void setObjectName(String objectName) {
        setAttribute("name", objectName);
    }

    public String getSystemId() {
        return getAttributeOrNull("system");
    }

    public void setSystemId(String systemId) {
        setAttribute("system", systemId);
    }

    public String getPublicId() {
        return getAttributeOrNull("public");
    }

    public void setPublicId(String publicId) {
        setAttribute("public", publicId);
    }
}
