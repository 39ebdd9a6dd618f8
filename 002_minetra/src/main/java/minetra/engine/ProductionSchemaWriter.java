/*
 * Turns the parse tree of one DTD element content model into XML Schema nodes and appends them
 * under a given element declaration. generate hands the root to buildContentModel, which picks one
 * of five outcomes from the root's token type and the presence of character data. Two root types
 * give a bare complexType and a complexType with content="empty". Character data alone becomes a
 * string type, and character data mixed with names gives a mixed complexType. Anything else is
 * walked recursively by buildParticle. Every node is created through the DTD document in the XML
 * Schema namespace, so the declaration element passed in must belong to that same document.
 */
package minetra.engine;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.tree.Tree;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * Builds XML Schema declarations from the parse tree<br>
 * of a DTD element content model.<br>
 */
public class ProductionSchemaWriter
{
    /**
     * Factory for every element and attribute this writer creates.
     */
    private DocumentNode dtdDocument;

    private Tree productionTree;

    public ProductionSchemaWriter(DocumentNode dtdDoc, Tree productionTree)
    {
        this.dtdDocument = dtdDoc;
        this.productionTree = productionTree;
    }

    public void generate(Element eltDeclaration) throws Exception
    {
        buildContentModel(this.productionTree, eltDeclaration);
    }

    /**
     * The order of the checks matters: any tree that contains a character data node (token 7)
     * anywhere is handled as mixed before the element-only branch is reached. buildParticle
     * therefore never meets token 7, which it would reject.
     */
    private void buildContentModel(Tree root, Element eltDeclaration) throws Exception
    {
        int rootType = root.getType();
        if (rootType == 5)
        {
            eltDeclaration.appendChild(this.createElement("complexType"));
        }
        else if (rootType == 4)
        {
            Element typeElt = this.createElement("complexType");
            eltDeclaration.appendChild(typeElt);
            this.setAttribute(typeElt, "content", "empty");
        }
        else if (rootType == 7)
        {
            // character data only
            this.setAttribute(eltDeclaration, "type", "string");
        }
        else if (this.findNodes(root, 7).size() != 0)
        {
            // character data mixed with the named elements
            Element typeElt = this.createElement("complexType");
            eltDeclaration.appendChild(typeElt);
            this.setAttribute(typeElt, "content", "mixed");
            // Each named-element node found anywhere in the tree, in depth-first order, becomes a
            // name (not ref) declaration directly under the complexType, so a name that occurs
            // twice is declared twice.
            for (Tree node1 : this.findNodes(root, 6))
            {
                String eltName = (node1).getText();
                Element mixedElt = this.createElement("element");
                typeElt.appendChild(mixedElt);
                this.setAttribute(mixedElt, "name", eltName);
            }
        }
        else
        {
            Element typeElt = this.createElement("complexType");
            eltDeclaration.appendChild(typeElt);
            this.setAttribute(typeElt, "content", "elementOnly");
            // -1 matches none of the token cases, so the top-level particle gets no occurrence
            // attributes.
            this.buildParticle(root, typeElt, -1);
        }
    }

    /**
     * Depth-first preorder search that returns every node of the given type, the root included, or
     * an empty list when none match.
     */
    private List<Tree> findNodes(Tree root, int type)
    {
        List<Tree> result = new ArrayList<Tree>();
        this.collectNodes(root, type, result);
        return result;
    }

    private void collectNodes(Tree node, int type, List<Tree> result)
    {
        if (node.getType() == type)
        {
            result.add(node);
        }
        for (int i = 0; i < node.getChildCount(); i++)
        {
            this.collectNodes(node.getChild(i), type, result);
        }
    }

    /**
     * Emits one particle for node under declaration, then recurses into its children with this
     * node's type, possibly adjusted, as their parentType. Occurrence tokens 9, 10 and 11 create
     * no element; they only pass their kind down so that the child particle receives
     * minOccurs/maxOccurs. Example: sequence(a, one-or-more(b)) yields <sequence><element
     * ref="a"/><element ref="b" maxOccurs="unbounded"/></sequence>.
     */
    private void buildParticle(Tree node, Element declaration, int parentType) throws Exception
    {
        int nodeType = node.getType();
        switch (nodeType)
        {
        case 8: // choice
            // A choice directly inside a choice adds no new element, so its alternatives join the
            // outer one; sequences are flattened the same way below.
            if (parentType != 8)
            {
                Element choiceElt = this.createElement("choice");
                declaration.appendChild(choiceElt);
                declaration = choiceElt;
            }
            break;
        case 9: // zero or more
            break;
        case 10: // optional
            // Example: an optional inside a one-or-more passes 9 down, so its child gets
            // minOccurs=0 and maxOccurs=unbounded rather than only maxOccurs.
            if (parentType == 11
                    || parentType == 9)
                // combined with the parent's suffix this means zero or more
                nodeType = 9;
            break;
        case 11: // one or more
            if (parentType == 10
                    || parentType == 9)
                // combined with the parent's suffix this means zero or more
                nodeType = 9;
            break;
        case 12: // sequence
            if (parentType != 12)
            {
                Element seqElt = this.createElement("sequence");
                declaration.appendChild(seqElt);
                declaration = seqElt;
            }
            break;
        case 6: // element reference
            Element eltElt = this.createElement("element");
            declaration.appendChild(eltElt);
            this.setAttribute(eltElt, "ref", node.getText());
            declaration = eltElt;
            break;
        default:
            // Any other token type, including character data, aborts generation with the node's
            // text as the message.
            throw new Exception(node.getText());
        }

        // This test only matters when an occurrence token sits directly under the complexType,
        // because such a token leaves declaration unchanged; the complexType itself never takes
        // occurrence attributes.
        if (!declaration.getTagName().equals("complexType"))
        {
            // Apply the occurrence suffix of the parent
            if (parentType == 9)
            {
                this.setAttribute(declaration, "minOccurs", "0");
                this.setAttribute(declaration, "maxOccurs", "unbounded");
            }
            if (parentType == 11)
            {
                this.setAttribute(declaration, "maxOccurs", "unbounded");
            }
            if (parentType == 10)
            {
                this.setAttribute(declaration, "minOccurs", "0");
            }
        }

        for (int i = 0; i < node.getChildCount(); i++)
        {
            this.buildParticle(node.getChild(i), declaration, nodeType);
        }
    }

    /**
     * Creates the attribute in the XML Schema namespace under the given unprefixed name and
     * attaches it with setAttributeNodeNS, which replaces any attribute that has the same
     * namespace and local name.
     */
    private Attr setAttribute(Element elt, String qualifiedName, String value)
    {
        Attr attribute = this.dtdDocument.createAttributeNS("http://www.w3.org/2001/XMLSchema",
                qualifiedName);
        attribute.setValue(value);
        elt.setAttributeNodeNS(attribute);
        return attribute;
    }

    /**
     * Elements use the same namespace and take the bare name, with no prefix.
     */
    private Element createElement(String qualifiedName)
    {
        Element elt = this.dtdDocument.createElementNS("http://www.w3.org/2001/XMLSchema",
                qualifiedName);
        return elt;
    }
}
