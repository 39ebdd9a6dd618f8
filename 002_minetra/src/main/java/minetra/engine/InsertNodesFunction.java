package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The function form of insert. The insert type is fixed per instance, and each call queues one
 * InsertModification built from its two arguments.
 */
public class InsertNodesFunction extends TypedFunction
{
	/**
	 * A pending insert that is recorded during evaluation and performed later by apply(). The
	 * constructor checks the anchor, so type errors are raised when the modification is created,
	 * before anything changes.
	 */
	static class InsertModification implements Updatable
	{
		// 0: insert before, 1: insert after, 3: insert into
		private final short mode;
		/**
		 * For modes 0 and 1 this is the anchor's parent. For mode 3 it is the anchor itself, an
		 * element or document node.
		 */
		private final PersistentNode target;
		/**
		 * Not final because apply advances it in mode 1. A second apply would then start after the
		 * last inserted node instead of the anchor.
		 */
		private PersistentNode reference;
		/**
		 * Stored as passed, not copied. Both callers build a fresh list for each modification.
		 */
		private final Collection<PersistentNode> nodes;
		private final SourceInfo info;

		public InsertModification(SourceInfo info, short type, PersistentNode location, Collection<PersistentNode> nodes)
		{
			this.info = info;
			this.nodes = nodes;
			// Type 2 (as first child) is rewritten to mode 0 and then falls through into case 3.
			// It is inserted before the current first child, with the anchor as the parent. The
			// reference is null when the anchor has no children.
			switch(type)
			{
			case 2:
				// insert as first child: insert before the current first child
				reference = location.getFirstChild();
				type = 0;
			case 3:
				switch(location.getNodeType())
				{
				case Node.DOCUMENT_NODE:
				case Node.ELEMENT_NODE: 
					target = location;
					break;
				default:
					throw new MinetraXQueryErrorException(info, "XUTY0005", "Can only insert into a single element or document node.");
				}
				break;
			default:
				// For before and after, the parent becomes the target and the anchor becomes the
				// reference, so the anchor must have a parent.
				switch(location.getNodeType())
				{
				case Node.ELEMENT_NODE: 
				case Node.TEXT_NODE: 
				case Node.PROCESSING_INSTRUCTION_NODE:
				case Node.COMMENT_NODE:
					target = location.getParent();
					if (target == null)
					{
						throw new MinetraXQueryErrorException(info, "XPTY0004", "First argument to upd:insert-after() or upd:insert-before() does not have a parent node. The argument must be owned by another node and must not be an attribute.");
					}
					// Mode 1 inserts before reference.getNextSibling(), so the reference has to
					// stay a child of target.
					reference = location;
					break;
				default:
					// Type 2 never reaches this branch, so any type other than 0 is reported as
					// after.
					throw new MinetraXQueryErrorException(info, "XUTY0006", "Can only insert "+(type == 0? "before":"after")+" a single element, text, comment, or processing instruction node.");
				}
			}
			// After the rewrite, the mode is only ever 0, 1 or 3.
			mode = type;
		}

		public void apply()
		{
			switch(mode)
			{
			case 0:
				for(Iterator<PersistentNode> it=nodes.iterator(); it.hasNext(); )
				{
					PersistentNode node = it.next();
					if (node.getNodeType() == Node.ATTRIBUTE_NODE)
					{
						if (target.getNodeType() != Node.ELEMENT_NODE)
							throw new MinetraXQueryErrorException(info, "XUDY0030", "Can not insert attributes before a child of a document node.");
						if (target.getNodeType() != Node.ELEMENT_NODE)
							throw new MinetraXQueryErrorException(info, "XPTY0004", "Can only insert attributes into element nodes.");
						// Attributes are set by name in the element's attribute map, so the
						// reference position does not apply to them. An attribute with the same
						// name is replaced.
						NamedNodeMap attributes = target.getAttributes();
						attributes.setNamedItem(node);
					}
					else
					{
						// Every node goes before the same reference, which keeps sequence order.
						// Inserting a, b before r gives a, b, r.
						target.insertNodeBefore((Node) node, (Node) reference);
					}
				}
				break;
			case 1:
				for(Iterator<PersistentNode> it=nodes.iterator(); it.hasNext(); )
				{
					PersistentNode node = it.next();
					if (node.getNodeType() == Node.ATTRIBUTE_NODE)
					{
						if (target.getNodeType() != Node.ELEMENT_NODE)
							throw new MinetraXQueryErrorException(info, "XUDY0030", "Can not insert attributes after a child of a document node.");
						if (target.getNodeType() != Node.ELEMENT_NODE)
							throw new MinetraXQueryErrorException(info, "XPTY0004", "Can only insert attributes into element nodes.");
						NamedNodeMap attributes = target.getAttributes();
						attributes.setNamedItem(node);
					}
					else
					{
						target.insertNodeBefore((Node) node, reference.getNextSibling());
						// Moving the reference forward keeps sequence order. Inserting a, b after
						// r gives r, a, b; without this line it would give r, b, a.
						reference = node;
					}
				}
				break;
			case 3:
				for(Iterator<PersistentNode> it=nodes.iterator(); it.hasNext(); )
				{
					PersistentNode node = it.next();
					if (node.getNodeType() == Node.ATTRIBUTE_NODE)
					{
						if (target.getNodeType() != Node.ELEMENT_NODE)
							throw new MinetraXQueryErrorException(info, "XPTY0004", "Can only insert attributes into element nodes.");
						NamedNodeMap attributes = target.getAttributes();
						attributes.setNamedItem(node);
					}
					else
					{
						// Appending each node in turn keeps sequence order. Inserting a, b into an
						// element whose last child is x gives x, a, b.
						target.appendNode((Node) node);
					}
				}
			}
			// Called once, after all nodes are placed.
			target.normalize();
		}

		public Collection<? extends PersistentNode> getNodes()
		{
			// Reports only the target as changed. For before and after, that is the anchor's
			// parent.
			return Collections.singleton(target);
		}

	}

	/**
	 * Type code handed to every InsertModification: 0 before, 1 after, 2 as first child, 3 into.
	 */
	private final short type;
	/**
	 * Exactly one node, then any sequence.
	 */
	private SequenceType[] signature = {SequenceType.NODE_ONE, SequenceType.ITEM_STAR};

	public InsertNodesFunction(short type)
	{
		this.type = type;
	}

	@Override
	public ResultSequence callTyped(SourceInfo info, QueryContext context, boolean ordered, ResultSequence[] args)
	{
		// Only the first item of the first argument is used. An empty sequence raises XUDY0027.
		XQueryValue value = args[0].getNext();
		if (value == null)
			throw new MinetraXQueryErrorException(info, "XUDY0027", "Can not insert into an empty sequence.");
		PersistentNode anchor = value.asPersistentNode();
		DocumentNode ownerDocument = anchor.getDocument();
		// New content is built against the anchor's owner document.
		ElementConstructor.ElementContentResult exprContentRes = new ElementConstructor.ElementContentResult(context, args[1], ownerDocument, true);
		ArrayList<PersistentNode> nodes = new ArrayList<PersistentNode>();
		// Content is gathered in full before the modification is queued.
		for(PersistentNode node = exprContentRes.getNext(); node != null; node = exprContentRes.getNext())
		{
			nodes.add(node);
		}
		context.addModification(new InsertModification(info, type, anchor, nodes), info);
		// An updating expression yields no value; the change happens when the modification is
		// applied.
		return new ConstantValueResult(info, null);
	}

	public boolean checkNargs(int argc)
	{
		return argc == 2;
	}

	@Override
	public boolean isUpdating()
	{
		return true;
	}

	public SequenceType getType()
	{
		return SequenceType.ITEM_STAR;
	}

	@Override
	public SequenceType[] getTypes(int argc)
	{
		// The same array is returned for every argc, and checkNargs accepts only 2.
		return signature;
	}

}
