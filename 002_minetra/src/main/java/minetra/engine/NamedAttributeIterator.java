/*
 * Iterates over the attributes of the context node whose local-name code and namespace code match
 * this test's resolved ids. getFirstBooleanNode restarts the scan and returns the first match.
 * getNextNode resumes after the last examined position, so it must follow a getFirstBooleanNode
 * call. getSize counts matches separately and caches the count.
 */
package minetra.engine;

import org.w3c.dom.NamedNodeMap;

public class NamedAttributeIterator extends NamedTest
{

	public NamedAttributeIterator(QualifiedName name) throws XPathException
	{
		super(name);
	}

	/**
	 * Attribute map of the current context node, captured by getFirstBooleanNode and reused by
	 * getNextNode.
	 */
	private transient NamedNodeMap attributes;

	/**
	 * Position of the last attribute examined; getNextNode starts one past it, so a match at index
	 * 2 makes the next scan begin at 3.
	 */
	private int lastIndex;

	@Override
	public PathNode getFirstNode() throws XPathException
	{
		return getFirstBooleanNode();
	}

	@Override
	public PathNode getFirstBooleanNode() throws XPathException
	{
		// Name ids are resolved against the context node on each restart, before any comparison
		// uses localNameId or namespaceUriId.
		resolveNameIds(contextNode.getLocationInfo());
		currentIndex = 0;
		lastIndex = 0;
		attributes = contextNode.getAttributes();
		if (attributes == null)
		{
			return cachedNode = null;
		}
		for (int i = 0; i < attributes.getLength(); i++)
		{
			lastIndex = i;
			cachedNode = (PathNode) attributes.item(i);
			if (((AttributeNode) cachedNode).getLocalNameCode() == localNameId && ((AttributeNode) cachedNode).getUriCode() == namespaceUriId)
			{
				// currentIndex counts the matches returned so far in this pass.
				currentIndex++;
				return cachedNode;
			}
		}
		return cachedNode = null;
	}

	@Override
	public PathNode getNextNode() throws XPathException
	{
		for (int i = lastIndex + 1; i < attributes.getLength(); i++)
		{
			lastIndex = i;
			cachedNode = (PathNode) attributes.item(i);
			if (((AttributeNode) cachedNode).getLocalNameCode() == localNameId && ((AttributeNode) cachedNode).getUriCode() == namespaceUriId)
			{
				currentIndex++;
				return cachedNode;
			}
		}
		// End of iterator
		return cachedNode = null;
	}

	@Override
	public int getSize() throws XPathException
	{
		resolveNameIds(contextNode.getLocationInfo());
		// A size other than -1 is a cached count, returned without rescanning; ids are still
		// resolved first.
		if (size != -1)
		{
			return size;
		}
		size = 0;
		// Reads the attributes afresh rather than the iteration field, so the count does not
		// disturb an ongoing iteration.
		NamedNodeMap attrs = contextNode.getAttributes();
		if (attrs == null)
			return size = 0;
		for (int i = 0; i < attrs.getLength(); i++)
		{
			PathNode cNode = (PathNode) attrs.item(i);
			if (((AttributeNode) cNode).getLocalNameCode() == localNameId && ((AttributeNode) cNode).getUriCode() == namespaceUriId)
			{
				size++;
			}
		}
		return size;
	}

	@Override
	public XPathNodeIterator copyNodeSet() throws XPathException
	{
		return new NamedAttributeIterator(qname);
	}
}
