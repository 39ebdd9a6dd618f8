/*
 * Provides the shared base for schema objects that are each backed by a DOM node of a
 * SchemaDocument and tagged with a numeric object type. The type code, fixed at construction,
 * drives cloneASObject: it deep- or shallow-clones the backing node and wraps the clone in the
 * class that matches the code. Naming goes through the abstract getObjectName and setObjectName,
 * which the local-name accessors forward to. Prefix and namespace are always null, and their
 * setters ignore their input.
 */
package minetra.engine;

import org.w3c.dom.Node;
import org.w3c.dom.as.ASException;
import org.w3c.dom.as.ASModel;
import org.w3c.dom.as.ASObject;

public abstract class AbstractASObject extends SchemaNode implements ASObject {
  /**
   * The -1 is always replaced by the constructor argument.
   */
  private short objectType = -1;

  public AbstractASObject(short objtype, Node relatedNode,
      SchemaDocument sdoc, boolean internal) {
    super(relatedNode, sdoc, internal);
    objectType = objtype;
  }

  public short getASObjectType() {
    return objectType;
  }

  public ASModel getOwnerASModel() {
    // Builds a new ASModelImpl around the root element on each call, so two calls never return the
    // same instance.
    return new ASModelImpl(getRootElement(), getSchemaDocument(),
        internalSubsetOnly);
  }

  public ASObject cloneASObject(boolean deep) {
    // The clone keeps this object's SchemaDocument and internalSubsetOnly flag; only the backing
    // node is copied.
    Node clonedNode=getRelatedNode().cloneNode(deep);

    switch (getASObjectType()) {
    case 1:
      return new ElementDeclImpl(clonedNode, getSchemaDocument(),
          internalSubsetOnly);
    case 2:
      return new AttributeDeclImpl(clonedNode, getSchemaDocument(),
          internalSubsetOnly);
    case 3:
      return new NotationDeclaration(clonedNode, getSchemaDocument(),
          internalSubsetOnly);
    case 4:
      return new ExternalEntityNode(clonedNode, getSchemaDocument(),
          internalSubsetOnly);
    case 5:
      return new ContentModelDecl(clonedNode, getSchemaDocument(),
          internalSubsetOnly);
    case 6:
      return new ASModelImpl(clonedNode, getSchemaDocument(),
                        internalSubsetOnly);
    default:
      // Any code outside 1 to 6, such as the initial -1, ends here with an ASException carrying
      // code 5000.
      throw new ASException((short) 5000, "Unknown ASObject type");
    }
  }

  public abstract String getObjectName();

  public abstract void setObjectName(String name);

  public final String getPrefix() {
    return null;
  }

  public final void setPrefix(String prefix) {
  }

  public final String getLocalName() {
    return getObjectName();
  }

  public final void setLocalName(String lName) {
    setObjectName(lName);
  }

  /**
   * Unlike the other namespace accessors this one is not final, so a subclass may return a real
   * URI.
   */
  public String getNamespaceURI() {
    return null;
  }

  public final void setNamespaceURI(String uri) {
  }
}
