/*
 * Walks the descendants of the context node in document order and yields only nodes whose DOM node
 * type equals schemaType, with TEXT_NODE also matching CDATA sections. nextInTree makes one
 * preorder step confined to the context node's subtree. It climbs through getAxisParent until it
 * finds a next sibling or gets back to the context node. getFirstBooleanNode restarts from the
 * context node, and getNextNode continues from cachedNode, so it needs an earlier first call.
 */
package minetra.engine;

import org.w3c.dom.Node;

public class TypedDescendantIterator extends TypedItem
{
	public TypedDescendantIterator(short type) throws XPathException
	{
		super(type);
	}

	@Override
	public PathNode getFirstNode() throws XPathException
	{
		return getFirstBooleanNode();
	}

	@Override
	public PathNode getFirstBooleanNode() throws XPathException
	{
		// currentIndex counts matches yielded so far and is 1 after the first one.
		currentIndex = 0;
		cachedNode = nextInTree(contextNode);

		while (cachedNode != null) {
			short cType = cachedNode.getNodeType();

			// text nodes also match CDATA sections
			if (schemaType == Node.TEXT_NODE) {
				if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
					currentIndex++;
					break;
				}
			}
			else {
				if (cType == schemaType) {
					currentIndex++;
					break;
				}
			}
			cachedNode = nextInTree(cachedNode);
		}
		return cachedNode;
	}

	@Override
	public PathNode getNextNode() throws XPathException
	{
		cachedNode = nextInTree(cachedNode);

		while (cachedNode != null) {
			short cType = cachedNode.getNodeType();

			if (schemaType == Node.TEXT_NODE) {
				if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
					currentIndex++;
					break;
				}
			}
			else {
				if (cType == schemaType) {
					currentIndex++;
					break;
				}
			}
			cachedNode = nextInTree(cachedNode);
		}
		return cachedNode;
	}

	@Override
	public int getSize() throws XPathException
	{
		if (size != -1) return size;
		size = 0;
		// The count uses its own walk with a local node, so cachedNode and the iteration position
		// stay unchanged; -1 in size means not yet counted.
		PathNode cNode = nextInTree(contextNode);
		while (cNode != null) {
			short cType = cNode.getNodeType();

			if (schemaType == Node.TEXT_NODE) {
				if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE)
					size++;
			}
			else {
				if (cType == schemaType)
					size++;
			}
			cNode = nextInTree(cNode);
		}
		return size;
	}

	private PathNode nextInTree(PathNode aNode) throws XPathException
	{
		if (aNode.hasChildNodes())
			return (PathNode) aNode.getFirstChild();
		// For context C with children A and B, where A is a leaf, the step from A returns B. The
		// step from B climbs to C and returns null, so nodes outside C are never visited.
		while (!aNode.equals(contextNode)) {
			if (aNode.getNextSibling() != null)
				return (PathNode) aNode.getNextSibling();
			aNode = aNode.getAxisParent(contextRoot);
		}
		return null;
	}

	@Override
	public XPathNodeIterator copyNodeSet() throws XPathException
	{
		return new TypedDescendantIterator(schemaType);
	}
}
