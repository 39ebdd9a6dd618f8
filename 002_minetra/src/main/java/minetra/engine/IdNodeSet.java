package minetra.engine;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Node set of the element nodes that have an ID value matching one of the IDREF values given by the evaluated
 * expression.
 */
public class IdNodeSet extends XPathNodeIterator {
	private ContextualExpression expression;
	private AbstractValue currentValue;
	/**
	 * Created only by getFirstBooleanNode, so that call must come before nextNode.
	 */
	private transient Iterator nodeIterator;

	public IdNodeSet(ContextualExpression expression) throws XPathException {
		this.expression = expression;
	}

	@Override
	public void reset(XPathContext context, PathNode aNode, int aPosition, XPathNodeIterator aNodeSet,
			PathNode aRoot) throws XPathException {
		super.reset(context, aNode, aPosition, aNodeSet, aRoot);
		expression.setContext(context, contextNode, contextPosition, contextNodeSet, contextRoot);
		// Evaluated once per init. Every later collection tokenizes this same value again.
		currentValue = expression.evaluateInternal();
	}

	private String evaluateToString() throws XPathException {
		String string = "";
		// Expression could be without node set, so evaluate it
		if (currentValue.getType() == 1) {
			XPathNodeIterator nodeSet = currentValue.toSequence();
			// Concatenate textvalues of all selected nodes
			for (PathNode node = nodeSet.getFirstBooleanNode(); node != null; node = nodeSet.getNextNode()) {
				// Values are joined with a space, so nodes with values "a" and "b" give the
				// separate ids "a" and "b".
				string += node.getStringValue() + " ";
			}
		} else
			// Just convert the value to string
			string = currentValue.getStringValue();

		return string;
	}

	private static final ContainerNode toDocument(PathNode absoluteRoot) {
		return absoluteRoot instanceof ContainerNode ? (ContainerNode) absoluteRoot : (ContainerNode) absoluteRoot
				.getOwnerDocument();
	}

	/**
	 * Collect elements in/under absoluteRoot element.
	 */
	public static final void collectIdElements(PathNode absoluteRoot, String id, LinkedList result) {
		// Get key tree walker over id's
		ContainerNode context = toDocument(absoluteRoot);
		KeyTreeWalker walker = new KeyTreeWalker(context, id, 3);

		// Walk over key nodes
		PersistentNode node = null;
		while ((node = walker.nextNode()) != null) {
			// A fragment node set (absoluteRoot is not a document) ?
			if (context != absoluteRoot)
				// And key node not in absoluteRoot ? Skip it
				if (!NodeUtils.isWithin((PersistentNode) absoluteRoot, node))
					continue;

			// result size = 0 or node document order position > last one
			Comparator comparator = DocumentOrderComparator.getInstance();
			// Appending when the node follows the current last one is the fast path. Any other
			// node, including one that compares equal, is placed with a sorted insert to keep
			// document order.
			if (result.size() == 0 || comparator.compare(node, result.getLast()) == 1) {
				result.add(node);
			} else {
				// Insert node into result at ordered location
				NodeMerger.insertSorted(node, result.listIterator(), DocumentOrderComparator.getInstance());
			}
		}
	}

	/**
	 * Collect id elements in result nodeset.
	 */
	private List collectIds() throws XPathException {
		LinkedList results = new LinkedList();
		// Collect id elements for all given id's
		StringTokenizer tokenizer = new StringTokenizer(evaluateToString());
		while (tokenizer.hasMoreTokens()) {
			collectIdElements(contextRoot, tokenizer.nextToken(), results);
		}

		return results;
	}

	@Override
	public PathNode getFirstNode() throws XPathException {
		// Collects afresh on every call and leaves the iterator used by nextNode untouched.
		List results = collectIds();

		return (PathNode) (results.size() > 0 ? results.get(0) : null);
	}

	/**
	 * Return the next collected node, or null when there are no more.
	 */
	public PathNode nextNode() {
		if (nodeIterator.hasNext()) {
			currentIndex++;
			return (PathNode) nodeIterator.next();
		}

		return null;
	}

	@Override
	public PathNode getFirstBooleanNode() throws XPathException {
		currentIndex = 0;
		// Restarting collects the ids again, so the result reflects the current contents of the
		// store.
		nodeIterator = collectIds().iterator();
		return nextNode();
	}

	@Override
	public PathNode getNextNode() throws XPathException {
		return nextNode();
	}

	@Override
	public int getSize() throws XPathException {
		// -1 means not yet computed. After the first computation the size is cached and not
		// recomputed.
		if (size == -1) {
			size = collectIds().size();
		}
		return size;
	}

	@Override
	public XPathNodeIterator copyNodeSet() throws XPathException {
		// The copy shares the expression but not the evaluated state, so it must be initialized
		// again before use.
		return new IdNodeSet(expression);
	}

}
