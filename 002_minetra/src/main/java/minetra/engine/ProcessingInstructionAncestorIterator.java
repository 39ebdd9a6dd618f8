/*
 * Walks up the ancestor axis from the context node's parent, or from the end point of a POINT or
 * RANGE location, and keeps each processing instruction whose target equals the literal with its
 * quotes removed. getFirstBooleanNode does the walk and must run before getNextNode, which only
 * steps through the stored list. getSize repeats the same walk just to count, and caches the
 * result in size.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;
import java.util.Iterator;
import java.util.Vector;
import org.w3c.dom.Node;

import org.w3c.dom.ProcessingInstruction;

/**
 * Iterates over the processing instruction nodes whose target matches the literal, collecting them in a Vector first.
 */
public class ProcessingInstructionAncestorIterator extends NamedTest
{
	/**
	 * Filled nearest ancestor first, so matches are returned in upward order.
	 */
	private transient Vector matches;
	private transient Iterator matchIterator;

	public ProcessingInstructionAncestorIterator(final String target)
			throws XPathException
	{
		super(target);
	}

	@Override
	public PathNode getFirstNode()
			throws XPathException
	{
		return getFirstBooleanNode();
	}

	@Override
	public PathNode getFirstBooleanNode()
			throws XPathException
	{
		matches = new Vector();

		PathNode cNode = null;

		// Get node
		if (contextNode.getNodeType() == MinetraLocationIf.POINT)
			cNode = contextNode.getLocationEnd();
		else if (contextNode.getNodeType() == MinetraLocationIf.RANGE)
			cNode = contextNode.getLocationStart().getLocationEnd();
		else
			cNode = contextNode.getAxisParent(contextRoot);

		// For a POINT or RANGE the location end itself is tested first. For any other node,
		// testing starts at the parent, so the context node is never a match.
		while (cNode != null)
		{
			// collect matching processing instructions
			if (cNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
					&& NodeUtils.stripQuotes(literal).equals(((ProcessingInstruction) cNode).getTarget()))
			{
				matches.add(cNode);
			}
			cNode = cNode.getAxisParent(contextRoot);
		}

		currentIndex = 0; // Reset the index in case of a previous call
		matchIterator = matches.iterator();
		cachedNode = null;

		if (matchIterator.hasNext()) cachedNode = (PathNode) matchIterator.next();
		// currentIndex starts at the match count and getNextNode lowers it by one per step, so
		// three matches give 3, then 2, then 1.
		if (cachedNode != null) currentIndex = matches.size();
		return cachedNode;
	}

	@Override
	public PathNode getNextNode()
			throws XPathException
	{
		if (matchIterator.hasNext())
		{
			cachedNode = (PathNode) matchIterator.next();
			currentIndex--;
		}
		else
			cachedNode = null;
		return cachedNode;
	}

	@Override
	public int getSize()
			throws XPathException
	{
		// A size of -1 means not yet counted. Once counted, the value is reused on later calls
		// without walking again.
		if (size != -1) return size;// we already calculated the size
		size = 0;

		PathNode cNode = null;

		// Get node
		if (contextNode.getNodeType() == MinetraLocationIf.POINT)
			cNode = contextNode.getLocationEnd();
		else if (contextNode.getNodeType() == MinetraLocationIf.RANGE)
			cNode = contextNode.getLocationStart().getLocationEnd();
		else
			cNode = contextNode.getAxisParent(contextRoot);

		while (cNode != null)
		{
			if (cNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
					&& NodeUtils.stripQuotes(literal).equals(((ProcessingInstruction) cNode).getTarget()))
			{
				size++;
			}
			cNode = cNode.getAxisParent(contextRoot);
		}
		return size;
	}

	@Override
	public XPathNodeIterator copyNodeSet()
			throws XPathException
	{
		// The copy carries only the literal. Its match list and iterator are built when
		// getFirstBooleanNode runs on it.
		return new ProcessingInstructionAncestorIterator(literal);
	}
}
