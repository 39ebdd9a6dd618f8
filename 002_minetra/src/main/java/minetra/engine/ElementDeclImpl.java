/*
 * Presents an element declaration stored in a schema DOM through the ASElementDecl interface,
 * reading and writing the declaration node directly. A text-only declaration carries
 * type="string"; any other content kind is held in a first child complexType whose "content"
 * attribute records empty, mixed or elementOnly, and getContentType and setContentType translate
 * between those attributes and short codes. Attribute declarations are not children of this node:
 * additions append them to the root element and tag them with an "ext:element" attribute naming
 * this element, and lookups find them by that name. buildEltDeclCache compiles the content model
 * into an EltDeclCache, which the static validateContent uses to check a list of child names.
 */
package minetra.engine;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.as.ASAttributeDecl;
import org.w3c.dom.as.ASContentModel;
import org.w3c.dom.as.ASDataType;
import org.w3c.dom.as.ASElementDecl;
import org.w3c.dom.as.ASException;
import org.w3c.dom.as.ASNamedObjectMap;
import org.w3c.dom.as.ASObject;

public final class ElementDeclImpl extends AbstractASObject
  implements ASElementDecl {
  public ElementDeclImpl(
    Node relatedNode,
    SchemaDocument asDoc,
    boolean internalSubsetOnly) {
    super((short) 1, relatedNode, asDoc, internalSubsetOnly);
  }

  @Override
  public String getObjectName() {
    // The element's name is the declaration's "name" attribute, so renaming rewrites that
    // attribute in the schema tree.
    return this.getAttributeOrNull("name");
  }

  @Override
  public void setObjectName(String objectName) {
    this.setAttribute("name", objectName);
  }

  /**
   * Always reports false whatever the setter was asked to do.
   */
  public boolean getStrictMixedContent() {
    return false;
  }

  public void setStrictMixedContent(boolean strictMixedContent) {
    this.unsupported();
  }

  /**
   * Picks one of two fixed data types by whether the declaration is text-only, so the result
   * follows the "type" attribute.
   */
  public ASDataType getElementType() {
    if (this.getIsPCDataOnly())
      return new SimpleASDataType((short) 1);
    return new SimpleASDataType((short) 1001);
  }

  public void setElementType(ASDataType elementType) {
    unsupported();
    boolean isPCDataOnly = getIsPCDataOnly();
    if (isPCDataOnly != getIsPCDataOnly()) {
      Element declaration = (Element) this.getRelatedNode();
      if (isPCDataOnly) {
        declaration.setAttribute("type", "string");
        declaration.removeAttribute("content");
      }
      else {
        declaration.removeAttribute("type");
        declaration.setAttribute("content", "unknown");
        Node child = declaration.getFirstChild();
        if (child != null)
          removeNonAttributeChildren(child);
      }
    }
  }

  /**
   * Removes every child of the given node except those named "attribute", so particles go but
   * attribute declarations stay; for example [sequence, attribute, choice] becomes [attribute].
   */
  private void removeNonAttributeChildren(Node complexType) {
    Node child = complexType.getFirstChild();
    while (child != null) {
      // The next sibling is read before any removal because a detached child no longer links into
      // this list.
      Node nextChild = child.getNextSibling();
      if (!child.getLocalName().equals("attribute")) {
        child.getParentNode().removeChild(child);
      }
      child = nextChild;
    }
  }

  public boolean getIsPCDataOnly() {
    // Text-only exactly when the "type" attribute is "string"; comparing from the literal also
    // covers an absent attribute.
    return "string".equals(this.getAttributeOrNull("type"));
  }

  public void setIsPCDataOnly(boolean isPCDataOnly) {
    if (isPCDataOnly) {
      // Without a child there is no content model to discard, so setting the type is enough.
      if (!this.getRelatedNode().hasChildNodes()) {
        this.setAttribute("type", "string");
        return;
      }
      else {
        Element complexType =
          (Element) this.getRelatedNode().getFirstChild();
        // A complexType that still has children, attribute declarations included, is refused
        // rather than silently dropped; only an empty one is removed.
        if (complexType.hasChildNodes()) {
          throw new ASException(
            (short) 5000,
            "Content-type is incompatible with PCData, please "
              + "remove the current content model first");
        }
        else
          this.getRelatedNode().removeChild(complexType);
        this.setAttribute("type", "string");
      }
    }
    else {
      // Going to "empty" first is needed: a text-only declaration already reports the mixed code,
      // so setContentType with the mixed code alone would return early; the empty step creates the
      // complexType and the mixed step then relabels it.
      if ("string".equals(this.getAttributeOrNull("type"))) {
        setContentType((short) 1);
        setContentType((short) 3);
      }
    }

  }

  public short getContentType() {
    // The first child is taken as the complexType, so the declaration node must hold no other
    // leading child.
    Element complexType = (Element) this.getRelatedNode().getFirstChild();
    if (complexType == null) {
      String typeAttr =
        ((Element) this.getRelatedNode()).getAttribute("type");
      // With no complexType, a text-only declaration reports the same code as mixed content (3)
      // and anything else reports empty (1).
      if (typeAttr.equals("string"))
        return 3;
      else
        return 1;
    }
    else {
      // DOM getAttribute yields "" for a missing attribute, so a complexType with no or an unknown
      // "content" value falls to code 2.
      String contentAttr = complexType.getAttribute("content");
      if (contentAttr.equals("mixed"))
        return 3;
      else if (contentAttr.equals("empty"))
        return 1;
      else if (contentAttr.equals("elementOnly"))
        return 4;
      else
        return 2;
    }
  }

  public void setContentType(short contentType) {
    // Returning early when the code already matches keeps the tree untouched and avoids stripping
    // children needlessly.
    if (contentType == this.getContentType())
      return;
    Element complexType = (Element) this.getRelatedNode().getFirstChild();
    switch (contentType) {
      case 1 :
        {
          // Empty content keeps attribute declarations but drops every particle.
          if (complexType != null)
            removeNonAttributeChildren(complexType);
          else {
            removeQualifiedAttribute(
              (Element) this.getRelatedNode(),
              "type");
            complexType = this.createElement("complexType");
            this.getRelatedNode().appendChild(complexType);
          }
          createQualifiedAttribute(complexType, "content", "empty");
          break;
        }
      case 2 :
        {
          // Removing the "content" attribute is what makes getContentType report code 2 for this
          // case afterwards.
          if (complexType != null) {
            removeNonAttributeChildren(complexType);
            complexType.removeAttribute("content");
          }
          else {
            removeQualifiedAttribute(
              (Element) this.getRelatedNode(),
              "type");
            complexType = this.getDocument().createElement("complexType");
            this.getRelatedNode().appendChild(complexType);
          }
          break;
        }
      case 3 :
        {
          // Mixed content keeps existing particles and clears the text-only "type" in every case,
          // not only when a complexType is created.
          removeQualifiedAttribute(
            (Element) this.getRelatedNode(),
            "type");
          if (complexType == null) {
            complexType = this.createElement("complexType");
            this.getRelatedNode().appendChild(complexType);
          }
          createQualifiedAttribute(complexType, "content", "mixed");
          break;
        }
      case 4 :
        {
          // Element-only content keeps any existing particles and only relabels the complexType.
          if (complexType == null) {
            removeQualifiedAttribute(
              (Element) this.getRelatedNode(),
              "type");
            complexType = this.createElement("complexType");
            this.getRelatedNode().appendChild(complexType);
          }
          createQualifiedAttribute(complexType, "content", "elementOnly");
          break;
        }
      default :
        {
          // Any code other than 1 to 4 is rejected with ASException code 2 before the tree
          // changes.
          throw new ASException(
            (short) 2,
            "Unknown content type");
        }
    }
  }

  public ASContentModel getASContentModel() {
    // With no complexType child, the model wraps the declaration node itself.
    Node child = this.getRelatedNode().getFirstChild();
    if (child != null)
      return new ContentModelDecl(
        child,
        this.getSchemaDocument(),
        this.internalSubsetOnly);
    else
      return new ContentModelDecl(
        this.getRelatedNode(),
        this.getSchemaDocument(),
        this.internalSubsetOnly);
  }

  public void setASContentModel(ASContentModel asContentModel) {
    ContentModelDecl cm = (ContentModelDecl) asContentModel;
    Element currentComplexType =
      (Element) this.getRelatedNode().getFirstChild();
    // A null model leaves the complexType in place with only its attribute declarations.
    if (cm == null) {
      // set the content-model to nothing
      if (currentComplexType != null)
        removeNonAttributeChildren(currentComplexType);
    }
    else {
      Element relatedCMNode = (Element) cm.getRelatedNode();
      if (relatedCMNode.getLocalName().equals("complexType")) {
        // the new content model is a complexType
        Node relatedCMNodeCopy;
        // A node not yet in any tree is inserted as is; one already placed elsewhere is
        // deep-copied so its current position stays intact.
        if (relatedCMNode.getParentNode() == null) {
          // not inside the tree yet, so don't clone it.
          relatedCMNodeCopy = relatedCMNode;
        }
        else {
          relatedCMNodeCopy = relatedCMNode.cloneNode(true);
        }
        // Occurrence bounds are stripped so the inserted complexType carries no minOccurs or
        // maxOccurs.
        removeQualifiedAttribute(
          (Element) relatedCMNodeCopy,
          "minOccurs");
        removeQualifiedAttribute(
          (Element) relatedCMNodeCopy,
          "maxOccurs");
        if (currentComplexType != null) {
          // Replacement happens first; the old complexType, though detached, still holds its
          // attribute declarations, which are then moved over so they are not lost.
          this.getRelatedNode().replaceChild(
            relatedCMNodeCopy,
            currentComplexType);
          // do not forget to move the attributeDecls
          moveAttributeDecls(currentComplexType, relatedCMNodeCopy);
        }
        else
          this.getRelatedNode().appendChild(relatedCMNodeCopy);
        this.removeAttribute("type");
      }
      else {
        // the content model is a simple type
        if (currentComplexType != null) {
          // Any other model node makes the declaration text-only: the complexType is dropped and
          // type="string" is set.
          this.getRelatedNode().removeChild(currentComplexType);
        }
        createQualifiedAttribute(
          (Element) this.getRelatedNode(),
          "type",
          "string");
      }
    }
  }

  /**
   * Moves each "attribute" child from source to target; appendChild detaches it from the source,
   * so the next sibling is saved beforehand.
   */
  private void moveAttributeDecls(
    Node sourceComplexType,
    Node targetComplexType) {
    Node possibleAttribute = sourceComplexType.getFirstChild();
    while (possibleAttribute != null) {
      Node nextNode = possibleAttribute.getNextSibling();
      if (possibleAttribute.getLocalName().equals("attribute"))
        targetComplexType.appendChild(possibleAttribute);
      possibleAttribute = nextNode;
    }
  }

  /**
   * Live map view: getItemMap rebuilds from the document on each call, keyed by each declaration's
   * "name" attribute, so a later duplicate name replaces an earlier one.
   */
  private class GetASAttributeDeclsNamedObjectMap
    extends NamedItemMap {

    @Override
    public Map<String, ASObject> getItemMap() {
      Iterator<ElementNode> attributes =
        findAttributeDeclarations(getObjectName());
      Map<String, ASObject> result = new HashMap<>();
      while (attributes.hasNext()) {
        ElementNode attDecl = attributes.next();
        String name = attDecl.getAttribute("name");
        result.put(name, new AttributeDeclImpl(attDecl, getSchemaDocument(), internalSubsetOnly));
      }
      return result;
    }

    @Override
    public ASObject removeItem(String name) {
      return detachAttributeDecl(name);
    }

    @Override
    public ASObject addItem(ASObject item) {
      Element attDecl =
        (Element) ((AttributeDeclImpl) item).getRelatedNode();
      String attName = attDecl.getAttribute("name");
      // An existing declaration with the same name for this element is detached first, so the map
      // holds one per name.
      removeItem(attName);
      Element root = getRootElement();
      root.appendChild(attDecl);
      ElementDeclImpl.this.createQualifiedAttribute(
        attDecl,
        "ext:element",
        getObjectName());
      return item;
    }
  }

  public ASNamedObjectMap getASAttributeDecls() {
    return new GetASAttributeDeclsNamedObjectMap();
  }

  public void setASAttributeDecls(ASNamedObjectMap asAttributeDecls) {
    // Only adds; declarations already linked to this element but absent from the map are left in
    // place.
    for (int i = 0; i < asAttributeDecls.getLength(); i++) {
      addASAttributeDecl((ASAttributeDecl) asAttributeDecls.item(i));
    }
  }

  public void addASAttributeDecl(ASAttributeDecl attributeDecl) {
    AttributeDeclImpl attributeDeclImpl =
      (AttributeDeclImpl) attributeDecl;
    Element attributeElt =
      (Element) attributeDeclImpl.getRelatedNode();
    String attrName = getQualifiedAttribute(attributeElt, "name");
    // Detaching a same-named declaration first keeps one declaration per attribute name for this
    // element.
    detachAttributeDecl(attrName);
    // The node is appended to the root only when it is not already in a tree.
    if (attributeElt.getParentNode() == null)
      attributeDeclImpl.getRootElement().appendChild(attributeElt);
    createQualifiedAttribute(
      attributeElt,
      "ext:element",
      this.getObjectName());
  }

  public ASAttributeDecl removeASAttributeDecl(ASAttributeDecl attributeDecl) {
    AttributeDeclImpl attributeDeclImpl =
      (AttributeDeclImpl) attributeDecl;
    Element attributeElt =
      (Element) attributeDeclImpl.getRelatedNode();
    // Only the "ext:element" link is removed; the declaration node stays in the document.
    removeQualifiedAttribute(attributeElt, "ext:element");
    return attributeDecl;
  }

  public ASObject detachAttributeDecl(String attrName) {
    // Takes the first declaration of this element whose "name" matches, removes it from its parent
    // and returns it wrapped; null when none matches.
    Iterator<ElementNode> attributes = findAttributeDeclarations(this.getObjectName());
    while (attributes.hasNext()) {
      ElementNode attDecl = attributes.next();
      String attName = attDecl.getAttribute("name");
      if (attrName.equals(attName)) {
        attDecl.getParent().removeNode(attDecl);
        return new AttributeDeclImpl(attDecl, this.getSchemaDocument(), this.internalSubsetOnly);
      }
    }
    return null;
  }

  public EltDeclCache buildEltDeclCache() {
    String elementName = getObjectName();
    Element prodElt =
      (Element) this.getRelatedNode().getFirstChild();
    // No complexType means text-only content, cached as kind 5 with no names or automaton.
    if (prodElt == null) {
      return new EltDeclCache(
        elementName,
        5,
        null,
        null);
    }
    else {
      ContentModelBuilder builder = new ContentModelBuilder();
      // The builder collects the declaration kind, the names allowed in mixed content and a
      // child-sequence automaton from the complexType.
      SchemaDocument.appendContentModel(prodElt, builder);
      int prodType = builder.getDeclKind();
      Set<String> names = builder.getMixedNames();
      ChildSequenceValidator regexp = builder.getAutomaton();
      return new EltDeclCache(
        elementName,
        prodType,
        names,
        regexp);
    }
  }

  /**
   * Returns null when the children fit the cached model, otherwise a message; "#PCDATA" entries
   * stand for text children.
   */
  public static String validateContent(
    List<String> childNames,
    EltDeclCache eltDeclCache) {
    int prodType = eltDeclCache.getProdType();
    String objectName = eltDeclCache.getElementName();
    switch (prodType) {
      case 1 :
        {
          if (!childNames.isEmpty())
            return "Element "
            + objectName
            + " has children where none where expected";
          else
            return null;
        }
      case 2 :
        {
          return null;
        }
      // Mixed content checks membership only and ignores order: with names {b, c}, [b, #PCDATA, c,
      // b] passes while [d] fails naming 'd'.
      case 3 :
        {
          Set<String> names = eltDeclCache.getNames();
          for (String name : childNames) {
            if (!names.contains(name) && !"#PCDATA".equals(name)) {
              return "Children of "
              + objectName
              + " do not match content model: Unexpected child: '"
              + name
              + "'";
            }
          }
          return null;
        }

      case 4 :
        {
          ChildSequenceValidator regexp =
            eltDeclCache.getRegexp();
          // An element-only model without an automaton cannot be checked and yields a message
          // instead of passing.
          if (regexp != null) {
            String reason = regexp.validateChildren(childNames);
            if (reason == null)
              return null;
            else
              return "Children of "
              + objectName
              + " do not match content model: "
              + reason;
          }
          else {
            return "No correct content model for validation"
            + " checking of element "
            + objectName;
          }
        }
      // Text-only content accepts a list made only of "#PCDATA", including an empty one.
      case 5 :
        {
          if (containsOnlyPCData(childNames))
            return null;
          else
            return "Element "
            + objectName
            + " has subelements where only text expected";
        }
      default :
        {
          return "Error during checking";
        }
    }
  }

  /**
   * True for an empty list, since no entry breaks the rule.
   */
  private static boolean containsOnlyPCData(
    List<String> pcdataStrings) {
    for (int i = 0; i < pcdataStrings.size(); i++) {
      if (!pcdataStrings.get(i).equals("#PCDATA")) {
        return false;
      }
    }
    return true;
  }
}
