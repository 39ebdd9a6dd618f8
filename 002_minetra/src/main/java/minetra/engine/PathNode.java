package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A node as seen by path navigation.
 */
public interface PathNode 
	extends MinetraLocationIf
{

	/** Returns the node type. */
	short getNodeType();

	/** Returns the parent node of this node. */
	Node getParentNode();
	/** Returns the first child of this node. */
	Node getFirstChild();
	/** Determines if this node has any child nodes. */
	boolean hasChildNodes();
	/** Returns the previous sibling node. */
	Node getPreviousSibling();
	/** Returns the next sibling node. */
	Node getNextSibling();

	/** Returns the attributes if this node is an element node or null 
	 *	otherwise. */
	NamedNodeMap getAttributes();
	/** Returns the document to which this node belongs. */
	Document getOwnerDocument();
	/** Returns the local name (without prefix) of this element or attribute 
	 *	node. */
	String getLocalName();
	/** Returns the namespace URI of this element or attribute node. */
	String getNamespaceURI();
	/** Returns the prefix of this element or attribute node. */
	String getNodePrefix();
	/**
	 * If this is an attribute, this method returns the owner element of this
	 * attribute. Returns null for all other nodes.
	 */
	Element getOwnerElement();

  /**
   * Takes the two int arguments atd and countAttrs, returning a Node.
   */
  Node getCharNode(int atd, int countAttrs);
   
  BoundaryPoint getLocationStart();
  PersistentNode getLocationEnd();
  PersistentNode getLocationRange();

  /**
   * Navigation upward stops at the node given as the root of the axis.
   */
  PathNode getAxisParent( PathNode me );

  /**
   * Returns the topmost node reachable from this one.
   */
  PathNode getAbsoluteRoot();
  String getStringValue();
  /**
   * The text range spans the node's string value.
   */
  DomRange getTextRange();
  NameBase getLocationInfo();
  /**
   * Location type codes are shorts alongside the DOM node types.
   */
  short getLocationType();
}
