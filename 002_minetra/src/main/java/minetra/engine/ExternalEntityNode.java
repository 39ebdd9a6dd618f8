/*
 * Models an entity declaration as attributes on a related DOM node: "ext:name", "ext:value",
 * "ext:system" and "ext:public". The entity type is not stored; it is derived from whether a value
 * attribute exists. Setting a value removes both identifiers, and setting either identifier
 * removes every child of the related node, so a value and identifiers don't coexist after a value
 * is set.
 */
package minetra.engine;

import org.w3c.dom.Node;
import org.w3c.dom.as.ASEntityDecl;

/**
 * Entity declaration of an abstract schema, backed by a related DOM node.
 */
public class ExternalEntityNode extends AbstractASObject implements ASEntityDecl {

    /**
     * Passes the fixed kind code 4 to the superclass, along with the related node, owning schema
     * document and subset flag.
     */
    public ExternalEntityNode(Node relatedNode, SchemaDocument asDoc, boolean internalSubsetOnly) {
        super((short) 4, relatedNode, asDoc, internalSubsetOnly);
    }

    @Override
    public String getObjectName() {
        return getAttributeOrNull("ext:name");
    }

    @Override
    public void setObjectName(String objectName) {
        setAttribute("ext:name", objectName);
    }

    /**
     * A value of "" still counts as present, so an entity with an empty value reports type 1.
     */
    public short getEntityType() {
        // 1: internal entity (has a value), 2: external entity
        if (getEntityValue() != null) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Any type other than 1 is handled as 2: the value attribute is removed. Choosing 1 stores ""
     * through setEntityValue, which also drops both identifiers and the node's children.
     */
    public void setEntityType(short entityType) {
        if (entityType != getEntityType()) {
            if (entityType == 1) {
                setEntityValue("");
            } else {
                removeAttribute("ext:value");
            }
        }
    }

    public String getEntityValue() {
        return getAttributeOrNull("ext:value");
    }

    public void setEntityValue(String value) {
        setAttribute("ext:value", value);
        // Runs after the value is stored, so a valued entity ends with no identifiers and no child
        // nodes.
        setSystemId(null);
        setPublicId(null);
    }

    public String getSystemId() {
        return getAttributeOrNull("ext:system");
    }

    public void setSystemId(String systemId) {
        // Null removes the attribute rather than storing an empty one; either way the children are
        // cleared below.
        if (systemId == null) {
            removeAttribute("ext:system");
        } else {
            setAttribute("ext:system", systemId);
        }
        clearChildren();
    }

    public String getPublicId() {
        return getAttributeOrNull("ext:public");
    }

    public void setPublicId(String publicId) {
        if (publicId == null) {
            removeAttribute("ext:public");
        } else {
            setAttribute("ext:public", publicId);
        }
        clearChildren();
    }

    private void clearChildren() {
        Node entity = getRelatedNode();
        Node child=entity.getFirstChild();
        while(child!=null){
            // The next sibling is read before removal because a removed DOM node no longer links
            // to its former siblings.
            Node next=child.getNextSibling();
            entity.removeChild(child);
            child=next;
        }
    }

}
