package minetra.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.as.ASContentModel;
import org.w3c.dom.as.ASElementDecl;
import org.w3c.dom.as.ASException;
import org.w3c.dom.as.ASObject;
import org.w3c.dom.as.ASObjectList;

public final
class ContentModelDecl
    extends AbstractASObject
    implements ASContentModel
{
    public ContentModelDecl(Node relatedNode, SchemaDocument asDoc,
                            boolean internalSubsetOnly) {
        super((short) 5, relatedNode, asDoc, internalSubsetOnly);
    }

    public String getObjectName() {
        return getAttributeOrNull("name");
    }

    public void setObjectName(String objectName) {
        setAttribute("name", objectName);
    }

    /**
     * Codes: choice 1, sequence 0, anything else 3.
     */
    public short getListOperator() {
        String declName = getDeclElement().getTagName();
        if (declName.equals("choice")) {
            return 1;
        } else if (declName.equals("sequence")) {
            return 0;
        } else
            // element ref etc.
            return 3;
    }

    /**
     * Sets the list operator of this sub-model. If there was no group yet,
     * the declaration is wrapped in a new group; if the group type changes,
     * the group element is replaced; if the operator is set to none, the
     * group is removed.
     */
    public void setListOperator(short listOperator) {
        short currentOperator = getListOperator();
        // if not change, do nothing
        if (listOperator != currentOperator) {
            Element decl = getDeclElement();

            // At most one of insertNew, replace and remove is true for any change of operator.
            boolean insertNew = 
                (currentOperator == 3) &&
                (listOperator != 3);

            boolean replace =
                (currentOperator == 0 ||
                 currentOperator == 1) &&
                (listOperator == 0 ||
                 listOperator == 1);

            boolean remove =
                (currentOperator != 3) &&
                (listOperator == 3);

            if (insertNew)
                wrapInNewGroup(decl, listOperator);

            if (replace)
                changeGroupType(decl, listOperator);

            if (remove)
                removeGroup(decl);
        }
    }

    private void wrapInNewGroup(Element decl, short listOperator) {
        String eltName;
        if (listOperator == 1) {
            eltName = "choice";
        } else {
            eltName = "sequence";
        }
        Element iteratorElt = 
            createElement(eltName);
        Node parent = decl.getParentNode();
        // The group takes the declaration's place in the parent, then the declaration moves inside
        // it, so document order is kept.
        parent.replaceChild(iteratorElt, decl);
        iteratorElt.appendChild(decl);
        // if the related node was the declElement, it has changed after 
        // wrapping
        if (decl.equals(getRelatedNode()))
            setRelatedNode(iteratorElt);
    }

    private void changeGroupType(Element decl, short listOperator) {
        String eltName;
        if (listOperator == 1) {
            eltName = "choice";
        } else {
            eltName = "sequence";
        }
        Element iteratorElt = 
            createElement(eltName);
        // Occurrence limits move to the new group element so they are not lost when the old one is
        // replaced.
        if (decl.hasAttribute("minOccurs"))
            createQualifiedAttribute(iteratorElt, "minOccurs", 
                                     decl.getAttribute("minOccurs"));
        if (decl.hasAttribute("maxOccurs"))
            createQualifiedAttribute(iteratorElt, "maxOccurs", 
                                     decl.getAttribute("maxOccurs"));
        // The next sibling is read before appending, because appending moves the child and changes
        // its siblings.
        Node nextChild;
        for (Node child = decl.getFirstChild();
             child != null; child = nextChild) {
            nextChild = child.getNextSibling();
            iteratorElt.appendChild(child);
        }
        Node parent = decl.getParentNode();
        parent.replaceChild(iteratorElt, decl);

        // if the related node was the declElement, it has changed now
        if (decl.equals(getRelatedNode()))
            setRelatedNode(iteratorElt);
    }

    private void removeGroup(Element decl) {
        // find out if we have at most one child
        Element
            child1 = (Element) decl.getFirstChild(),
            child2 = null;
        if (child1 != null)
            child2 = (Element) child1.getNextSibling();
        if (child2 == null) {
            // no or one children are the easy case
            Node parent = decl.getParentNode();
            if (child1 != null) {
                parent.replaceChild(child1, decl);
                // The related node follows whatever replaced the group, or the parent when the
                // group is removed.
                setRelatedNode(child1);
            } else {
                parent.removeChild(decl);
                setRelatedNode(parent);
            }
        } else {
            // with more children we have to do something now, but we
            // don't
            unsupported();
        }
    }

    public int getMinOccurs() {
        return getOccurs("minOccurs");
        
    }

    public int getMaxOccurs() {
        return getOccurs("maxOccurs");
    }

    private int getOccurs(String whatOccurs) {
        Element decl = getDeclElement();
        String occurs =  
            getQualifiedAttribute(decl, whatOccurs);
        // An absent attribute means the default of 1.
        if (occurs == null)
            return 1;
        // "unbounded" maps to Integer.MAX_VALUE; any other text must parse as an int or
        // NumberFormatException is thrown.
        if ("unbounded".equalsIgnoreCase(occurs))
            return Integer.MAX_VALUE;
        else
            return Integer.parseInt(occurs);
    }

    public void setMinOccurs(int minOccurs) {
        setOccurs("minOccurs", minOccurs);
    }

    public void setMaxOccurs(int maxOccurs) {
        setOccurs("maxOccurs", maxOccurs);
    }

    private void setOccurs(String whatOccurs, int occurs) {
        String occursString = String.valueOf(occurs);
        // Integer.MAX_VALUE writes back as "unbounded", mirroring getOccurs.
        if (occurs == Integer.MAX_VALUE)
            occursString = "unbounded";
        Element decl = getDeclElement();
        // The old attribute is always removed first, so setting 1 leaves no attribute.
        removeQualifiedAttribute(decl, whatOccurs);
        // 1 is the default value, so the attribute is only written
        // for other values
        if (occurs != 1)
            createQualifiedAttribute(decl, whatOccurs, occursString);
    }

    public ASObjectList getSubModels() {
        return new GetSubModelsASObjectList();
    }

    public void setSubModels(ASObjectList subModels) {
        invalidate();
        // Only lists made by getSubModels are accepted, since their top element is needed.
        if (!(subModels instanceof GetSubModelsASObjectList))
            throw new ASException((short) 2,
                                  "This is not a list of submodels");
        Element otherContentModel = ((GetSubModelsASObjectList) subModels).getTopElement();
        Element thisContentModel = getDeclElement();
        boolean otherIsComplex = "complexType".
            equals(otherContentModel.getLocalName());
        boolean thisIsComplex = "complexType".
            equals(thisContentModel.getLocalName());
        boolean otherHasParent =
            otherContentModel.getParentNode() != null;
        // a complexType replaces this content model: remove this content
        // model from its parent
        if (otherIsComplex && 
            !thisIsComplex &&
            thisContentModel.getParentNode() != null) {
            // This model is detached but not replaced here; the other model is not inserted in
            // this case.
            thisContentModel.getParentNode().removeChild(thisContentModel);
        }
        // we just add a sub-model to this element
        if (!otherIsComplex && thisIsComplex) {
            // we clone the other submodel if it has a parent, so it
            // isn't moved away from there
            if (otherHasParent) {
                // A deep clone leaves the source tree unchanged.
                otherContentModel = 
                    (Element) otherContentModel.cloneNode(true);
            }
            thisContentModel.appendChild(otherContentModel);
        }
        // we simply replace this content model by the new sub-model
        if (!otherIsComplex &&
            !thisIsComplex) {
            if (otherHasParent) {
                otherContentModel =
                    (Element) otherContentModel.cloneNode(true);
            }
            // A detached model becomes the other one by changing the related node only.
            if (thisContentModel.getParentNode() == null)
                setRelatedNode(otherContentModel);
            else {
                thisContentModel.getParentNode().
                    replaceChild(otherContentModel, thisContentModel);
                setRelatedNode(otherContentModel);
            }

        }
    }

    public void removesubModel(ASObject oldObject) {
        invalidate();
        Node oldNode = resolveNode(oldObject, false);
        if (oldNode.getNodeName().equals("element")) {
            // possibly turn element into element reference
            oldNode = findSubModel(oldNode);
        }
        // remove the node
        Node parentNode = getParentOf(oldNode);
        // Only direct children of the related node or decl element can be removed; anything else
        // throws code 5000.
        if (parentNode != null)
            parentNode.removeChild(oldNode);
        else
            throw new ASException((short) 5000,
                                  "This sub-model was not not found " +
                                  "as a submodel of this item");
    }

    private Node findSubModel(Node oldNode) {
        Node parent = oldNode;
        // Walks up the ancestors to see if the node lies inside this model.
        while (parent != null && !parent.equals(getRelatedNode())) {
            parent = parent.getParentNode();
        }
        if (parent != null) {
            // element is sub-model
            return oldNode;
        } else {
            if (oldNode.getNodeName().equals("element")) {
                // maybe can find element reference as sub-model?
                String eltName =
                    getQualifiedAttribute(((Element)oldNode), "name");
                if (eltName != null) {
                    Element child = 
                        (Element)getRelatedNode().getFirstChild();
                    while (child != null) {
                        // The casts on siblings assume every child is an element.
                        if (!child.getNodeName().equals("element")) {
                            child = (Element) child.getNextSibling();
                            continue;
                        }
                        // Matches on either ref or name.
                        if (eltName.equals(getQualifiedAttribute(child, "ref"))
                            ||
                            eltName.equals(getQualifiedAttribute(child, "name"))
                            )
                            return child;
                        child = (Element) child.getNextSibling();
                    }
                }
            }
        }
        return null;
    }

    public ASObject insertBeforeSubModel(ASObject newObject,
                                         ASObject refObject) {
        invalidate();
        Node newNode = resolveNode(newObject, true);
        Node refNode = resolveNode(refObject, false);
        Node parentNode = getDeclElement();
        // For a single element reference the new sub-model goes into the element's parent instead.
        if (parentNode != null && parentNode.getNodeName().equals("element"))
            parentNode = parentNode.getParentNode();
        if (parentNode != null)
            parentNode.insertBefore(newNode, refNode);
        // Runs even when parentNode is null, which then fails in prepareContent.
        prepareContent((Element)parentNode, newObject);
        if (newObject instanceof ASContentModel)
            ((AbstractASObject)newObject).setRelatedNode(newNode);
        return newObject;
    }

    public int appendsubModel(ASObject newObject) {
        invalidate();
        Node newNode = resolveNode(newObject, true);
        Node parentNode = getDeclElement();
        if (parentNode != null && parentNode.getNodeName().equals("element"))
            parentNode = parentNode.getParentNode();
        if (parentNode != null)
            parentNode.appendChild(newNode);

        // convert to group etc. if necessary
        prepareContent((Element)parentNode, newObject);
        if (newObject instanceof ASContentModel)
            ((AbstractASObject)newObject).setRelatedNode(newNode);
        // Returns the new number of sub-models, which builds the list again.
        return getSubModels().getLength();
    }

    /**
     * Gets the node to insert or delete from the DOM depending on the
     * parameter. An insertion mode is useful because if
     * <code>newObject</code> is an ElementDecl, we have to check if the
     * related node is an editable declaration directly, or an element
     * reference.
     * @param asObject an element declaration or a content model 
     * declaration. In the former case, the related node might actually be
     * an element declaration (=editable) or an element reference (if the
     * element has been globally defined somewhere else.
     * @param makeCopy Indicates exactly that: make a copy of the node or
     * not.
     * @return  The correct node depending on the arguments. In most cases,
     * it is just the related node, but when the argument is an
     * ElementDecl representing a global element declaration, makeCopy is
     * used to know whether the element declaration or a reference should
     * be returned.
     */
    private Node resolveNode(ASObject asObject, boolean makeCopy) {
        Node result = null;
        if (asObject instanceof ElementDeclImpl) {
            result = ((ElementDeclImpl)asObject).getRelatedNode();
            if (makeCopy) {
                Element element = (Element)result;
                // We might have an element reference here, representing
                // the global element declaration. If we do, clone it,
                // otherwise create a reference to the declaration.
                if (getQualifiedAttribute(element, "ref") != null) {
                    // either an element reference
                    result = result.cloneNode(true);
                } else {
                    // or turn it into one
                    result = createElement("element");
                    // A global declaration is referenced by its name.
                    createQualifiedAttribute((Element)result,
                                             "ref",
                                             getQualifiedAttribute(element, 
                                                                   "name"));
                }
            }
            // check if we have an element reference for a mixed element type
            // if so, replace it
            String contentType = getAttributeOrNull("content");
            // For mixed content the reference becomes a name attribute with the same value.
            if ("mixed".equals(contentType)) {
                String name = getQualifiedAttribute((Element)result, "ref");
                createQualifiedAttribute((Element)result, "name", name);
                removeQualifiedAttribute((Element)result, "ref");
            }
        } else if (asObject instanceof ContentModelDecl) {
            result = ((ContentModelDecl)asObject).getDeclElement();
            if (makeCopy && result.getParentNode() != null) {
                // if we have a parent already, we need a copy
                Node original = result;
                result = result.cloneNode(true);
            	copyOccursAttributes(result, original);
            }
        } else {
            throw new ASException((short) 2,
                                  "Arguments should be either an " +
                                  "ASContentModel or an ASElementDecl");
        }
        return result;
    }

    /**
     * Copy minOccurs and maxOccurs from the parent node if the given node's
     * parent is a complexType.
     */
    private void copyOccursFromParent(Node node) {
        copyOccursAttributes(node, node);
    }

    /**
     * Copy minOccurs and maxOccurs from the parent node of the original node
     * if the original node's
     * parent is a complexType.
     */
    private void copyOccursAttributes(Node result, Node original) {
        // Applies only to an element whose parent is a complexType.
        if (original.getParentNode() != null &&
            original.getNodeName().equals("element") &&
            original.getParentNode().getNodeName().equals("complexType"))
        {
            // copy minOccurs/maxOccurs from parent, if present
            Element
                complexType = (Element) original.getParentNode(),
                resultElt = (Element) result;
            String
                minOccurs =
                getQualifiedAttribute(complexType, "minOccurs"),
                maxOccurs =
                getQualifiedAttribute(complexType, "maxOccurs");
            if (minOccurs != null)
                createQualifiedAttribute(resultElt, "minOccurs",
                                         minOccurs);
            if (maxOccurs != null)
                createQualifiedAttribute(resultElt, "maxOccurs",
                                         maxOccurs);
        }
    }

    private void prepareContent(Element contentModelNode,
                                ASObject newObject) {
        String localName = contentModelNode.getLocalName();
        if (localName.equals("element")) {
            // don't see when this would happen, maybe for an empty element?
           System.out.println("\nAdded submodel on empty element declaration\n");
            if (newObject instanceof ASElementDecl) {
                // move children into a new complexType
                Element complexType = createElement("complexType");
                createQualifiedAttribute(complexType, "content",
                                         "elementsOnly");
                moveChildren(contentModelNode, complexType);
            } else {
                // some content model decl, check for empty complex type
                ContentModelDecl cm = (ContentModelDecl)newObject;
                Node cmNode = cm.getRelatedNode();
                // A complexType is built here only when the new model is not already one.
                if (!cmNode.getLocalName().equals("complexType")) {
                    Element complexType = createElement("complexType");
                    moveChildren(contentModelNode, complexType);
                }
            }
        }
        if (localName.equals("complexType")) {
            String content =
                getQualifiedAttribute(contentModelNode, "content");
            if (content == null)
                content = "";
            if (newObject instanceof ASElementDecl) {
                // ElementDecl
                if (content.equals("mixed") ||
                    content.equals("elementOnly") ||
                    content.equals("elementsOnly"))
                    // don't do anything
                    ;
                else if (content.equals("empty")) {
                    // directly set the attribute
                    createQualifiedAttribute(contentModelNode, "content",
                                             "elementsOnly");
                } else {
                    // unspecified
                    if (contentModelNode.getChildNodes().getLength() == 1) {
                        // only have one child
                        Node parent = contentModelNode.getParentNode();
                        Node child = contentModelNode.getFirstChild();
                        if (parent != null &&
                            child.getNodeName().equals("element") &&
                            (parent.getNodeName().equals("choice") ||
                             parent.getNodeName().equals("sequence"))) {
                            // an element child of choice or sequence: attach
                            // it to the parent in stead
                            copyOccursFromParent
                                (contentModelNode.getFirstChild());
                            // The child takes the complexType's place in the choice or sequence,
                            // after the occurrence limits are copied onto it.
                            parent.replaceChild(child, contentModelNode);
                        } else {
                            // elements only content
                            createQualifiedAttribute(contentModelNode,
                                                     "content",
                                                     "elementsOnly");
                        }
                    } else {
                        // turn into sequence model, copying existing children
                        // into new sequence as children
                        Element sequence = createElement("sequence");
                        // Several children are wrapped into one new sequence.
                        moveChildren(contentModelNode, sequence);
                    }
                }
            } else {
                // ContentModel
                // remove "content" attribute and create new sequence element
                removeQualifiedAttribute(contentModelNode, "content");
                Element sequence = createElement("sequence");
                moveChildren(contentModelNode, sequence);
            }
        }

    }

    private void moveChildren(Node contentModelNode, Node newChild) {
        Node child = contentModelNode.getFirstChild();
        while (child != null) {
            // The sibling is saved before moving, as appendChild detaches the child.
            Node nextChild = child.getNextSibling();
            newChild.appendChild(child);
            child = nextChild;
        }
        // The new element ends up as the only child of the source node.
        contentModelNode.appendChild(newChild);
    }

    private Node getParentOf(Node refNode) {
        if (refNode == null)
            return null;
        Node parent = refNode.getParentNode();
        // A node counts only if its parent is the related node or the decl element.
        if (parent != null && (parent.equals(getRelatedNode()) ||
                               parent.equals(getDeclElement()))) {
            return parent;
        }
        return null;
    }

    public Element getDeclElement() {
        return findGroupElement((Element)getRelatedNode());
    }

    /**
     * Descends through first children to the first choice, sequence or element, or to a leaf.
     */
    private Element findGroupElement(Element elt) {
        String tagName = elt.getTagName();

        if (tagName.equals("choice") ||
            tagName.equals("sequence") ||
            tagName.equals("element"))
            return elt;
        
        // Assumes the first child is an element; text there would throw ClassCastException.
        Element child = (Element) elt.getFirstChild();
        if (child == null) {
            return elt;
        }
        return findGroupElement(child);
    }

    /**
     * The sub-models of this content model: the referenced element
     * declaration for an element reference, else one content model per
     * child of the group element.
     */
    private class GetSubModelsASObjectList extends AbstractASObjectList
    {
        @Override
        public List<AbstractASObject> getItems() {
            Element currentTop = ContentModelDecl.this.getDeclElement();
            String tagName = currentTop.getTagName();
            // An element reference yields one sub-model, the global declaration it names.
            if (tagName.equals("element")) {
                Element element =
                    ContentModelDecl.this.findElementDeclaration(currentTop.getAttribute("ref"));
                ElementDeclImpl elementDecl =
                    new ElementDeclImpl(element,
                                        ContentModelDecl.this.getSchemaDocument(),
                                        ContentModelDecl.this.internalSubsetOnly);
                return Collections.<AbstractASObject>singletonList(elementDecl);
            }
            List<AbstractASObject> result = new ArrayList<AbstractASObject>();
            for (Node child = currentTop.getFirstChild();
                 child != null; child = child.getNextSibling()) {
                result.add(new ContentModelDecl(child,
                                                ContentModelDecl.this.getSchemaDocument(),
                                                ContentModelDecl.this.internalSubsetOnly));
            }
            return result;
        }

        private Element getTopElement() {
            return ContentModelDecl.this.getDeclElement();
        }
    }
}
