package minetra.engine;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A collection whose elements are weakly referenced.
 *
 */
public class WeakCollection<T> extends AbstractCollection<T>
{
	
	// Implementation and invariant: sentinel is an element of the list that is only
	// used as a marker. sentinel.value is always null.  sentinel.prev points to the last
	// referenced object in the list or to sentinel if the list is empty.
	// sentinel.next points to the first referenced object or to sentinel is the list is empty.
	private ListElt<T> sentinel = new ListElt<T>();
	/**
	 * Elements of the list are registered on this queue, so a collected referent can be found and
	 * its element unlinked.
	 */
	private ReferenceQueue<T> refQueue = new ReferenceQueue<T>();
	
	// unlinks the elements whose referents have been collected
	private void purgeCollected() {
		ListElt<T> elt;
		// Elements cleared through remove() or clear() are not enqueued by Reference.clear(), so
		// those are unlinked directly by their callers.
		while ((elt = (ListElt<T>)refQueue.poll()) != null) {
			elt.next.prev = elt.prev;
			elt.prev.next = elt.next;
		}
	}
	
	@Override
	public boolean isEmpty()
	{
		// Collected elements are not purged here, so this can return false while every referent is
		// already gone.
		return sentinel.next == sentinel;
	}
	
	@Override
	public int size()
	{
		// The count covers only elements not yet enqueued. A referent collected after the purge is
		// still counted.
		purgeCollected();
		
		int n = 0;
		for (ListElt<T> e=sentinel.next; e!=sentinel; e=e.next)
			n++;
		
		return n; 
	}
	
	@Override
	public boolean add(T o)
	{
		purgeCollected();
		
		ListElt<T> n = new ListElt<T>(o, refQueue);
		
		// Appends before the sentinel, so iteration order is insertion order.
		n.next = sentinel;
		n.prev = sentinel.prev;
		sentinel.prev.next = n;
		sentinel.prev = n;
		return true;
	}

	@Override
	public boolean remove(Object o)
	{
		purgeCollected();
		
		// Matching is by identity (==), not equals().
		assert o != null;
		
		for (ListElt<T> e= sentinel.next; e!=sentinel; e=e.next) {
			if (e.get() == o) {
				// Clearing first keeps a stale iterator from returning the removed object. The
				// element is unlinked by hand because clearing does not enqueue it.
				e.clear();
				e.next.prev = e.prev;
				e.prev.next = e.next;
				return true;
			}
		}
		return false;
	}

	@Override
	public void clear()
	{
		for (ListElt<T> e=sentinel.next; e!=sentinel; e=e.next) {
			e.clear();
		}
		
		// Drains elements already on the queue, so later purges do not relink them into the
		// emptied list.
		purgeCollected();
		
		sentinel.next = sentinel;
		sentinel.prev = sentinel;
	}

	@Override
	public Iterator<T> iterator()
	{
		purgeCollected();
		return new ListItr();
	}

	public static ListElt sentinelOf(WeakCollection collection) {
		return collection.sentinel;
	}
	
	private class ListItr extends ReadOnlyIterator<T>
	{
		private ListElt<T> cursor;
		
		public ListItr()
		{
			cursor = WeakCollection.sentinelOf(WeakCollection.this).next;
		}
		
		public boolean hasNext()
		{
			return cursor != sentinelOf(WeakCollection.this);
		}
		
		public T next()
		{
			if (!hasNext())
				throw new NoSuchElementException();
			
			// Callers must accept null from next().
			T o = cursor.get();  // may be null if referenced object was collected but not yet purged
			cursor = cursor.next;
			return o;
		}
		
	}
	
	
	
	private static class ListElt<U> extends WeakReference<U>
	{
		public ListElt<U> next;
		public ListElt<U> prev;
		
		public ListElt() {
			super(null); // invariant: sentinel.value is always null 
			next = prev = this; // the initial list is empty: sentinel points to itself on both sides
		}
		
		public ListElt(U o, ReferenceQueue<U> queue)
		{
			super(o, queue);
		}

	}
}
