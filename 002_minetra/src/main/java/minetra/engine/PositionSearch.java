package minetra.engine;

/**
 * Matches when the cursors have positions that lie within a span of at most a given limit.
 *
 */


public final class PositionSearch extends AbstractMergeIterator 
{
	private int limit;

    public PositionSearch(PositionalIterator[] tps, int limit)
	{
		super(tps);
		this.limit = limit;
	}
     
	/**
	 * Checks whether the cursors have positions lying within a span of at most "limit".
	 * Consumes positions until a cursor runs out of them.
	 */
	@Override
	public boolean matches() 
	{
		// Cursors are kept in pending ordered by position. remove() takes the cursor with the
		// lowest position, and peek() gives the next lowest.
		pending.clear();
	    Cursor pp;
	    // end tracks the highest current position across all cursors.
	    int end = 0;
	    for (pp = head; pp != null; pp = pp.next) {
	    	pp.firstPosition();
	        if (pp.position > end)
	            end = pp.position;
	        pending.add(pp);
	    }
	    boolean result = false;
	    boolean done = false;  // flag set when matching ends due to any cursor running out of positions
	    do {
	        pp = pending.remove();
	        int start = pp.position;
	        // Assumes at least two cursors, since peek() on a one-cursor queue gives null.
	        int next = pending.peek().position;
            int pos;
            // Moves the lowest cursor forward while it stays at or below the next cursor. start
            // keeps its last position before it passes that cursor.
            for (pos=start; pos <= next; pos = pp.position) {
            	  start = pos;
            	  if (!pp.nextPosition()) {
            		  // Nothing new to be found here, but there may still be new complete matches ending earlier
            		  done=true;
            		  break;
            	}
            }
            // [start, end] contains a span with 1 position seen by each cursor.
	        int matchLength = end - start;
	        if (matchLength <= limit) {
	        	result = true;
	        }

	        if (pp.position > end)
	            end = pp.position;
	        
	        pending.add(pp);
	    } while (!done);
	    return result;
	}
}
