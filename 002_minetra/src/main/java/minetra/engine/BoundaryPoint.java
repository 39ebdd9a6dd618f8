package minetra.engine;

import com.minetra.dom.interfaces.MinetraPointIf;

import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A position inside a container. Kind 0 is a character offset into the container's string value.
 * Kind 1 is a child index. The left and right nodes are found lazily and cached.
 */
public class BoundaryPoint implements PathNode, MinetraPointIf
{
	private PersistentNode container;
	private int index;
	private short kind;

	private PersistentNode leftNode;
	private PersistentNode rightNode;

	/**
	 * Create a new BoundaryPoint
	 * 
	 * @param containerNode the parent node which cannot be null
	 * @param index the index of the child node or the offset into the node's string
	 *            value
	 */
	public BoundaryPoint(PersistentNode containerNode, int index)
	{
		// Index must be at least 0. The upper bound depends on the kind.
		if (index < 0)
		{
			throw new XPathException(22,
					"INVALID POINT: INDEX MUST BE GREATER THAN OR EQUAL TO ZERO");

		}
		this.container = containerNode;
		this.index = index;

		// set the kind which can be one of the following:
		// 0: a point that is used to index text within the container node
		// 1: a point that is used to index the child nodes of the container node

		switch (containerNode.getNodeType())
		{
			case Node.ATTRIBUTE_NODE:
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
			case Node.PROCESSING_INSTRUCTION_NODE:
			case Node.COMMENT_NODE:
			case Node.DOCUMENT_TYPE_NODE:
			case Node.NOTATION_NODE:
			case 202:
				kind = 0;
				String stringValue = containerNode.getStringValue();
				// The index may equal the length: for "abc", offsets 0 to 3 are valid, and 3 lies
				// after the last character.
				if (index > stringValue.length())
				{
					throw new XPathException(22,
							"INVALID POINT: INDEX MUST BE LESS THAN OR EQUAL TO NUMBER OF CHARACTERS");

				}
				break;
			default:
				// can be child of document, element, entity reference,
				// or document fragment
				kind = 1;
				// we allow the index to be up to the number of children
				if (index > containerNode.getChildCount())
				{
					throw new XPathException(22,
							"INVALID POINT: INDEX MUST BE LESS THAN OR EQUAL TO NUMBER OF CHILDREN");

				}
		}
	}

	public PersistentNode getLocationEnd()
	{
		return this.container;
	}

	public int getIndex()
	{
		return index;
	}

	public BoundaryPoint getLocationStart()
	{
		return null;
	}

	public short getKind()
	{
		return kind;
	}

	/**
	 * At index 0 in an element, this gives the last attribute, else the last namespace node, else
	 * the container. Otherwise it gives the child just before the index. A null result is not
	 * cached, so it is looked up again on the next call.
	 */
	public PersistentNode getLeftNode()
	{
		if (leftNode != null)
		{
			return leftNode;
		}
		// find the node directly to the left of this point
		PersistentNode containerNode = getLocationEnd();
		if (getKind() == 1)
		{
			int position = getIndex();
			if (position == 0)
			{
				// might be attribute nodes or namespace nodes preceding me
				if (containerNode.getNodeType() == Node.ELEMENT_NODE)
				{
					if (((ElementNode) containerNode).hasAttributes())
					{
						NamedNodeMap attributes = ((ElementNode) containerNode).getAttributes();

						int length = attributes.getLength();

						leftNode = (PersistentNode) attributes.item(length - 1);
						return leftNode;
					}
					else
					{
						Iterator<NamespaceNode> namespaces = ((ElementNode) containerNode)
								.getNamespaceNodes();
						if (namespaces.hasNext())
						{
							NamespaceNode namespace = null;
							while (namespaces.hasNext())
							{
								namespace = namespaces.next();
							}
							leftNode = namespace;
							return leftNode;
						}
					}
				}

				leftNode = containerNode;
				return leftNode;
			}
			if (containerNode.hasChildNodes())
			{
				PersistentNode child = containerNode.getFirstChild();
				// Advances position-1 times from the first child, so position 3 gives the third
				// child, which is the one just left of the point.
				for (int i = 1; i < position; i++)
				{
					child = child.getNextSibling();
					if (child == null)
					{
						break;
					}
				}
				leftNode = child;
				return leftNode;
			}
		}
		else
		{
			leftNode = containerNode;
			return leftNode;
		}
		return null;
	}

	/**
	 * Gives the child at the index. When the index equals the child count, it gives the next
	 * sibling of the container or of its nearest ancestor below the document. Text-kind points and
	 * childless containers use the next node after the container within its root.
	 */
	public PersistentNode getRightNode()
	{
		if (rightNode != null)
		{
			return rightNode;
		}

		PersistentNode containerNode = getLocationEnd();
		Node root;
		// A document node is its own root.
		if (containerNode.getNodeType() == Node.DOCUMENT_NODE)
		{
			root = containerNode;
		}
		else
		{
			root = containerNode.getTreeRoot();
		}

		if (getKind() == 1)
		{

			int position = getIndex();
			if (containerNode.hasChildNodes())
			{
				rightNode = containerNode.getFirstChild();
				// Steps position times, so position 0 gives the first child, and the child count
				// gives null.
				for (int i = 0; i < position; i++)
				{
					rightNode = rightNode.getNextSibling();
				}
			}
			else
			{
				rightNode = containerNode.getNextNodeIn(root);
				return rightNode;
			}
			// A document has nothing after its last child, so null is returned there.
			if (rightNode == null && containerNode.getNodeType() != Node.DOCUMENT_NODE)
			{
				// we have dropped off the end of our children

				if (containerNode.getNextSibling() != null)
				{
					// the container has a next sibling
					rightNode = containerNode.getNextSibling();
					return rightNode;
				}

				// look for the next sibling of one of my ancestors
				PersistentNode parent = containerNode.getParentElement();
				while (parent != null && parent.getNodeType() != Node.DOCUMENT_NODE)
				{
					if (parent.getNextSibling() != null)
					{
						// one of my ancestors has another child
						rightNode = parent.getNextSibling();
						return rightNode;
					}
					parent = parent.getParentElement();
				}
			}
		}
		else
		{
			rightNode = containerNode.getNextNodeIn(root);
			return rightNode;
		}
		return rightNode;
	}

	public short getNodeType()
	{
		// Callers check this type code to recognise points; getLocationType reports the same
		// value.
		return 301;
	}

	public Node getParentNode()
	{
		return null;
	}

	public boolean hasChildNodes()
	{
		return false;
	}

	public Node getFirstChild()
	{
		return null;
	}

	public Node getPreviousSibling()
	{

		return null;
	}

	public Node getNextSibling()
	{
		return null;
	}

	public NamedNodeMap getAttributes()
	{
		return null;
	}

	public Document getOwnerDocument()
	{
		return null;
	}

	public String getLocalName()
	{
		return null;
	}

	public String getNamespaceURI()
	{
		return null;
	}

	public String getNodePrefix()
	{
		return null;
	}

	public Element getOwnerElement()
	{
		return null;
	}

	public Node getCharNode(int postfixCode, int namespaceURICode)
	{
		return null;
	}

	public PersistentNode getLocationRange()
	{
		return null;
	}

	public String getStringValue()
	{
		return "";
	}

	/**
	 * Points are equal when their containers are equal and their indexes match. Cached neighbours
	 * are ignored, and hashCode uses the same two fields.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o == null)
			return false;

		if (o == this)
			return true;

		if (o instanceof BoundaryPoint)
		{
			BoundaryPoint oPoint = (BoundaryPoint) o;
			if (oPoint.getLocationEnd().equals(this.getLocationEnd())
					&& oPoint.getIndex() == this.getIndex())
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		return this.getLocationEnd().hashCode() ^ this.getIndex();
	}

	public DomRange getTextRange()
	{
		// A collapsed range whose start and end are both this point.
		return new DomRange(this, this);
	}

	public PathNode getAbsoluteRoot()
	{
		return null;
	}


	public PathNode getAxisParent(PathNode absoluteRoot)
    {
    	return null;
    }

	public short getLocationType()
	{
		return getNodeType();
	}

	public PersistentNode getContainerNode()
	{
		return this.getLocationEnd();
	}

	public NameBase getLocationInfo()
	{
		return null;
	}

}
