package minetra.engine;

/** Merges the timestamp streams of several clauses into one stream of hits.
 * A timestamp is a hit when all required clauses and no prohibited clause deliver it.
 */
public final class ClauseScorer implements Stamped
{                                  
    
    /** The scorers. */
    private ScorerEntry clauses;

    /** Queue of the clauses, ordered by their current timestamp. */
    private ScorerHeap scorerQueue;

    /** The number of clauses */
    private int clauseCount;
    
    /** Used to assign required/prohibited bits */
    private int nextBit = 1;
    
    /** The hit cached for the next getTimestamp() call. */
    private long pendingDoc;
    
    /** Bits that represent required clauses */
    private int requiredMask;
    
    /** Bits that represent prohibited clauses */
    private int prohibitedMask;
        
    /** Adds a clause. */
    public void add(Stamped scorer, boolean required, boolean prohibited) {
        // Only required or prohibited clauses get a bit; optional clauses keep mask 0 and cannot
        // change whether a timestamp is a hit.
        int mask = 0;
        if (required || prohibited) {
            // After 32 shifts the single bit falls out of the int and nextBit becomes 0, so the
            // 33rd masked clause is rejected.
            if (nextBit == 0) 
                throw new IndexOutOfBoundsException("More than 32 required/prohibited clauses in query.");
            // Assign a bitmask to each clause that is required of prohibited.
            mask = nextBit;
            nextBit <<= 1;    
        } else {
            mask = 0;
        }

        if (prohibited) {
            // Register a set of all prohibited clauses.
            prohibitedMask |= mask; 
        } else if (required) {
            // Register a set of all required clauses.
            requiredMask |= mask; 
        }            
        // keep a list of subscorers to use when building the queue
        clauses = new ScorerEntry(scorer, required, prohibited, clauses, mask); 
        clauseCount++;     
    }

    private void buildQueue() {
        // advance each clause to its first entry and add it to the queue
        scorerQueue = new ScorerHeap();        	
        for (ScorerEntry t = clauses; t != null; t = t.next) {
            // Each entry is advanced once before queuing so that currentDoc holds its first
            // timestamp.
            t.next();
            scorerQueue.add(t);                
        }  
    }

    public boolean hasTimestamp() {
        // 0 stands for both "no cached hit" and "no more hits", so a timestamp of 0 can never be
        // reported.
        if (pendingDoc == 0) pendingDoc = computeNextHit();
        return pendingDoc != 0;
    }
    
    public long getTimestamp() {
        long result = pendingDoc;
        pendingDoc = 0;
        return result;    	
    }
    
    private long computeNextHit() {
        // Walk synchronously through all iterators, marking matches.
        // After finding a hit we keep looping until all iterators have run beyond it.
        long hit = 0; // 0 means no hit
        if (scorerQueue == null) buildQueue();
        if (clauses != null) {
	        // Long.MAX_VALUE at the top of the heap means every clause is exhausted.
	        while (hit == 0 && scorerQueue.peek().currentDoc != Long.MAX_VALUE) {
		        ScorerEntry ss = scorerQueue.peek();
		        long nodeId = ss.currentDoc;
		        int bits = ss.mask;
		        ss.next();      	
		        scorerQueue.fixTop();
		        // now gather the bits of all clauses at this timestamp and determine whether prohibited or required clauses match 
		        ScorerEntry current = scorerQueue.peek();
		        // Drains every clause sitting on the same timestamp so that its bits are combined
		        // and the timestamp is handled only once.
		        while (current.currentDoc == nodeId) {
		        	bits |= current.mask;
		        	current.next();
			        scorerQueue.fixTop();
	                current = scorerQueue.peek();
		        }
		        // Example: required bits 0b011 and prohibited 0b100; bits 0b011 is a hit, but
		        // 0b111 or 0b001 is not.
		        if ((bits & prohibitedMask) != 0) continue;
		        else if ((bits & requiredMask) == requiredMask) hit = nodeId;
	        }
        }
        
        return hit;
    }
    
}
