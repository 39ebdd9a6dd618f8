package minetra.engine;

import com.minetra.error.MinetraException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Wraps one DOM node of a schema document and routes edits through namespace and cache handling.
 */
public class SchemaNode {
	private Node		relatedNode;	// the model from which the wrapper is created 
	private SchemaDocument		document;		// the Document of the associated model
	
	
	// passed on when the declarations of the document are collected
	public boolean internalSubsetOnly;	

	
/** SchemaNode constructor.
 * Creates a new SchemaNode object based on the given model.
 *
 * @param	aNode A DOM node that is wrapped.
 * @param	anAsDoc A document that holds the node being wrapped.
 * @param	internal value for internalSubsetOnly
 * @see SchemaDocument
 */
	public SchemaNode(Node aNode, SchemaDocument anAsDoc, boolean internal) {
		relatedNode = aNode;
		document = anAsDoc;
		internalSubsetOnly = internal;
	}

	public static void unsupported() {
		throw new MinetraException(MinetraException.AS_UNSUPPORTED_METHOD);
	}


	/** getter methods.
	* Return the wrapped node or the document of that node.
	*
	* @return the wrapped node or the document of that node.
	*/
	public Node getRelatedNode() {
		return relatedNode;
	}

	public SchemaDocument getDocument() {
		return document;
	}

	public SchemaDocument getSchemaDocument() {
		return document;
	}


	/** setter methods.
	* Set the wrapped node or the document of that node to the supplied value.
	*
	* @param: aNode The node to wrap.
	* @param: anAsDoc A document that contains (and must hold) the wrapped node.
	*/
	public void setRelatedNode(Node aNode) {
		relatedNode = aNode;
	}

	public void setDocument(SchemaDocument anAsDoc) {
		document = anAsDoc;
	}


	// invalidates the cached data of this document
	public void invalidate() {
		// Marks the document's DTD text for rebuilding before the cached declarations are dropped.
		WriteGuard.markPending(document);
		DocTypeCache pool = document.getStore();
		if (pool != null) pool.clear();
	}



	public String getAttributeOrNull(String attrName) {
		if (relatedNode != null) {
			// The cast assumes the wrapped node is an Element; any other node type throws
			// ClassCastException. A missing attribute yields null rather than the DOM's empty
			// string.
			if (((Element)relatedNode).hasAttribute(attrName))
				return (((Element)relatedNode).getAttribute(attrName));
			else
				return null;
		}
		else
		 	return null;
	}

	public void setAttribute(String name, String value) {
		// Every mutator invalidates first, so the declaration cache is cleared even when
		// relatedNode is null and nothing else changes.
		invalidate();
		if (relatedNode != null) {
			((Element)relatedNode).setAttributeNS(namespaceFor(name), name, value);
		}
	}
	

	public void removeAttribute(String name) { 
		invalidate();
		removeQualifiedAttribute((Element)getRelatedNode(), name);
	}
	
	
	// multiple SchemaNode's can point to 1 DOM element
	public boolean equals(Object baseObj) {
		if (this == baseObj)
			return true;
			
		if (baseObj  instanceof SchemaNode) {
			// Equality follows the wrapped DOM node, so two wrappers of one element are equal; a
			// null relatedNode on this side throws NullPointerException, unlike hashCode.
			return relatedNode.equals(((SchemaNode) baseObj).getRelatedNode());
		}
		else
			return false;
	}
	
	public int hashCode() {
		if (relatedNode != null)
			return relatedNode.hashCode();
		else
			return super.hashCode();
	}
	
	
	private String namespaceFor(String qualifiedName) {
		// Names with the "ext:" prefix go to the extension namespace; every other name, prefixed
		// or not, is placed in the XML Schema namespace.
		if (qualifiedName.startsWith("ext:"))
			return "http://www.x-hive.com/ns/2001/schema-extension";
		else
			return "http://www.w3.org/2001/XMLSchema";
	}
	

	public Element createElement(String qualifiedName) {
		invalidate();
		Element elt = getDocument().createElementNS(namespaceFor(qualifiedName), qualifiedName);
		return elt;
	}
	
	
	public Attr createQualifiedAttribute(Element elt, String qualifiedName, String value) {
 		invalidate();
 		Attr attribute = getDocument().createAttributeNS(namespaceFor(qualifiedName), qualifiedName);
 		attribute.setValue(value);
 		elt.setAttributeNodeNS(attribute);
 		return attribute;
	}

	
	public void removeQualifiedAttribute(Element elt, String qualifiedName) {
		invalidate();
		String localName = qualifiedName.substring(qualifiedName.indexOf(':') + 1);
		if (elt.hasAttributeNS(namespaceFor(qualifiedName), localName))
			elt.removeAttributeNS(namespaceFor(qualifiedName), localName);
		else if (elt.hasAttribute(qualifiedName))
			elt.removeAttribute(qualifiedName);
	}
	
	
	public String getQualifiedAttribute(Element elt, String qualifiedName) {
		// The namespaced lookup is tried first, then a plain-name lookup, so attributes set
		// without a namespace are still found.
		if (elt.hasAttributeNS(namespaceFor(qualifiedName), qualifiedName))
			return elt.getAttributeNS(namespaceFor(qualifiedName), qualifiedName);
		else if (elt.hasAttribute(qualifiedName))
			return elt.getAttribute(qualifiedName); 
		else
			return null;
	}
	
	
	// get root Element from the Document
	public Element getRootElement() {
		Document doc = getDocument();
		Element elt;
		if (doc != null) {
			elt = doc.getDocumentElement();
		}
		else  {
			elt = null;
		}
		return elt;
	}


	public Element findElementDeclaration(String eltName) {	
		Iterator<ElementNode> declIterator = getDeclarations();
		
		while (declIterator.hasNext()) {
			Element declaration = declIterator.next();
			// Matches on the unprefixed tag "element"; returns the first match in declaration
			// order, or null.
			if (declaration.getTagName().equals("element"))
				if (declaration.getAttribute("name").equals(eltName))
					return declaration;
		}
		return null;
	}
	
	
	public Iterator<ElementNode> findAttributeDeclarations(String eltName) {
		List<ElementNode> result = new ArrayList<ElementNode>();
		Iterator<ElementNode> declIterator = getDeclarations();
		
		while (declIterator.hasNext()) {
			ElementNode declaration = declIterator.next();
			if (declaration.getTagName().equals("attribute"))
				if (declaration.getAttribute("ext:element").equals(eltName))
					result.add(declaration);
		}
		return result.iterator();
	}


	public Iterator<ElementNode> getDeclarations() {
		SchemaDocument schemaDoc = getDocument();
		// Whether only the internal subset is searched depends on the flag given at construction.
		return schemaDoc.getDeclarations(internalSubsetOnly);
	}

	
	// collects the given Element and all its descendant Elements, in document order
	public Iterator<Element> getDescendants(Element root) {
		List<Element> result = new ArrayList<Element>();
		if (root != null) {
			collectDescendants(root, result);
		}
		return result.iterator();
	}
		

	
	private void collectDescendants(Element root, List<Element> result) {
		// The root is added before its children, which gives document order; non-Element children
		// are skipped.
		result.add(root);
		Node child = root.getFirstChild();
		while (child != null) {
			if (child instanceof Element)
				// recurse on children that are Elements
				collectDescendants((Element) child, result);
			child = child.getNextSibling();
		}
	}
	

	public String toString() {
		if (getRelatedNode() != null)
			return getClass().getName() + ": [model " + getRelatedNode().toString() + "]";
		else
			return super.toString();
	}
}
