/*
 * Keeps node operations in paged slots and runs passes over them. Most passes walk the slots
 * through operationIterator, which stops at the first empty slot, while bindTo scans every slot up
 * to capacity.
 */
package minetra.engine;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**************************************************************************
Paged list of node operations
*************************************************************************/
public class XUpdateQuery extends PagedObjectList {

public XUpdateQuery(Page p,int slot) { super(p,slot); }

public static XUpdateQuery createFrom( DocumentNode doc,List<NodeOperation> operations)
{
	XUpdateQuery query = allocate(doc);
	final int size = operations.size(); int index = 0;
	// Capacity is reserved up front so slots 0..size-1 can be set by index in list order.
	query.ensureCapacity(size);
	for (Iterator<NodeOperation> itr = operations.iterator(); itr.hasNext(); )
		{
		NodeOperation op = itr.next();
		assert(index < size);
		query.setItem(index++,op);
		}
	return query;
}

public Iterator<NodeOperation> operationIterator()
{
	return new ReadOnlyIterator<NodeOperation>()
		{
		public int index; public final int count = getCapacity();
		public NodeOperation pending;

		public boolean hasNext()
		{
			// pending caches the item already fetched, so repeated hasNext calls do not skip
			// slots.
			if (pending != null) return true;
			// A null slot ends iteration here, so operations stored after an empty slot are not
			// visited.
			if (index >= count) return false;
			pending = getItem(index++);
			return pending != null;
		}

		public NodeOperation next()
		{
			if (!hasNext()) throw new NoSuchElementException();
			NodeOperation retval = pending; pending = null; return retval;
		}
		};
}

public void executeAll()
{
	for (Iterator<NodeOperation> editOperations = operationIterator();
		 editOperations.hasNext(); )
		{
		NodeOperation operation = editOperations.next();
		operation.finish();
		}
	// deleteObject runs only after every visited operation's finish call has returned.
	deleteObject();
}

/** Runs every operation on the given document, which rolls it back to the previous version. */
public void executeOn(DocumentNode doc)
{
	for (Iterator<NodeOperation> itr = operationIterator(); itr.hasNext();)
		itr.next().execute(doc);
}

public String toString()
{
	StringBuilder result = new StringBuilder();
	result.append("\n**************  XUpdateQuery *****************");
	for (Iterator<NodeOperation> i = operationIterator(); i.hasNext(); )
		result.append(i.next().toString());
		result.append("\n************** /XUpdateQuery *****************");
	return result.toString();
}

public XUpdateQuery bindTo(DocumentNode doc)
{
	XUpdateQuery query = allocate(doc);
	final int size = getCapacity();

	query.ensureCapacity(size);

	// Every slot is scanned, including those past a null one, and each non-null operation is
	// rebound with forOwner at its same index, so slots 0 and 2 filled stay at 0 and 2.
	for (int i = 0; i < size; i++)
		{
		NodeOperation op = getItem(i);
		if (op != null) query.setItem(i,op.forOwner(doc));
		}
	return query;
}

public void renameNamebase(NameBase oldNamebase)
{
	for (Iterator<NodeOperation> itr = operationIterator(); itr.hasNext();)
    {
    NodeOperation op = itr.next();
    op.applyRecord(oldNamebase);
	}
}

public void undoAll()
{
	for (Iterator<NodeOperation> itr = operationIterator(); itr.hasNext();)
    {
    NodeOperation op = itr.next();
    // Each operation is undone in stored order.
    op.undo();
	}
}

public long totalCount()
{
	long total = 0;
	for (Iterator<NodeOperation> itr = operationIterator(); itr.hasNext();)
	{
	NodeOperation op = itr.next();
	// The sum of sizeInBytes over the visited operations is returned, so sizes 40 and 24 give 64,
	// and an empty list gives 0.
	total += op.sizeInBytes();
	}
	return total;
}

};
