package minetra.engine;

/**
 * Simple lock table keyed by long ids, backed by an hashtable for performance.
 * 
 * <p>All public methods are synchronized on the table.</p>
 * 
 * <p>The invariant state of the lock table is:<ul>
 * <li>state[i] &gt; 0  -&gt;  state[i] shared locks on i.
 * <li>state[i] == 0 -&gt; nothing locked.
 * <li>state[i] &lt; 0 -&gt; exclusive lock on i.</ul>
 * Lock contention threads wait and then retry to acquire lock.</p>
 */
public final class LockTable {

    /**
     * A simple object holding the state of a lock.
     * Latches are chained into a linked list per bucket of the table.
     */
    private static final class Latch {

	/**
	 * Key of this latch.
	 */
	public final long id;

	/**
	 * Next latch in the bucket.
	 */
	public Latch next;

	/**
	 * current state 0, -1, 1...
	 */
	public int state;

	/**
	 * Create a new instance of a latch node.
	 * @param id the key of this latch
	 */
	public Latch(final long id){
	    this.id=id;
	}
    }

    // An automatically growing hashtable, doubled once it holds more keys than buckets.
    //
    // We size this by powers of 2 so indexOf can simply bit-mask
    // the id instead of doing the expensive modulus.
    private Latch table[] = new Latch[16];

    /**
     * The number of keys in the table.
     */
    private int size;

    /**
     * Find the index of an id in the lock table.
     */
    private int indexOf(final long id){
	// This mask works only because table.length is a power of two. For example, id 37 with 16
	// buckets gives 37 & 15 = 5. Only the low 32 bits of the id take part.
	return ((int)id)&(table.length-1);
    }

    /**
     * Rehash the table into a larger table when we decide
     * we have to. This does not update size.
     */
    private void rehash(){

	// Save the old table
	final Latch oldtable[] = table;

	// Double the number of buckets
	table = new Latch[oldtable.length*2];

	// Move lists that were in the old table into the new table
	for(int i=0;i<oldtable.length;i++){
	    Latch latch = oldtable[i];
	    // Cycle through the latches
	    while (latch!=null){
		// Keep the successor now, because latch.next is overwritten below.
		final Latch next = latch.next;
		// The index is recomputed against the doubled table.length. An entry in bucket 5 of 16
		// lands in bucket 5 or 21 of 32.
		final int hash=indexOf(latch.id);
		// Place in front of new table.
		latch.next = table[hash];
		table[hash] = latch;
		latch = next;
	    }
	}
    }

    /**
     * Find or create a Latch for a KEY.
     */
    private Latch findOrCreate(final long id){
	// A new latch starts at state 0, which means unlocked.
	final int hash=indexOf(id);
	final Latch first = table[hash];
	// Scan until we've located the right location
	Latch latch=first;
	while (latch!=null){
	    if(latch.id==id){
		return latch;
	    }
	    latch=latch.next;
	}
	// Add a new instance to the front of the table
	latch = new Latch(id);
	latch.next = first;
	table[hash]= latch;
	// Rehash once there are more keys than buckets
	if(++size>table.length){
	    // For example, the 17th key with 16 buckets doubles the table to 32. The returned latch
	    // stays valid because rehash relinks nodes rather than copying them.
	    rehash();
	}
	return latch;
    }

    /**
     * Find a Latch for a KEY or return null by
     * linear search.
     */
    private Latch find(final long id){
	final int hash=indexOf(id);
	// Scan until we've located the right location
	Latch latch=table[hash];
	while (latch!=null){
	    if(latch.id==id){
		return latch;
	    }
	    latch=latch.next;
	}
	return null;
    }

    /**
     * Acquire a shared lock on id, waiting while it is write-locked.
     *
     * @param id an identifier representable as an ID.
     */
    public synchronized void acquireShared(final long id){
	// An interrupt does not abandon the acquire. The flag is restored once the lock is held.
	boolean interrupted=false;
	Latch latch=null;
	// Wait until we can acquire at least a shared lock on id.
	while ((latch=findOrCreate(id)).state<0){
	    try {
		// wait() releases the monitor; release and downgrade call notifyAll. The loop looks the
		// latch up again, since release may have unlinked it.
		this.wait();
	    } catch(final InterruptedException ie){
		interrupted=true;
	    }
	}
	// Register as another shared lock
	latch.state++;
	if(interrupted){
	    Thread.currentThread().interrupt();
	}
    }

    /**
     * Try to acquire a shared lock on id without waiting.
     *
     * @param id an identifier representable as an ID.
     */
    public synchronized boolean tryAcquireShared(final long id){
	// When it succeeds, a fresh latch moves from 0 to 1.
	final Latch latch=findOrCreate(id);
	// Fail if id is write-locked.
	if(latch.state<0){
	    return false;
	}
	// Register as another shared lock
	latch.state++;
	return true;
    }

    /**
     * Returns true if id is write-locked.
     *
     * @param id an identifier representable as an ID.
     */
    private boolean isWriteLocked(final long id){
	final Latch latch=find(id);
	return latch!=null && latch.state<0;
    }

    /**
     * Wait for all write locks to vanish.
     *
     * @param id an identifier representable as an ID.
     */
    public synchronized void awaitWriteUnlock(final long id){
	boolean interrupted=false;
	// find() is used here, so waiting never creates a latch for an id that is not locked.
	while (isWriteLocked(id)){
	    try {
		this.wait();
	    } catch(final InterruptedException ie){
		interrupted=true;
	    }
	}
	if(interrupted){
	    Thread.currentThread().interrupt();
	}
    }


    /**
     * Acquire an exclusive lock on id, waiting while it is locked.
     *
     * @param id an identifier representable as an ID.
     */
    public synchronized void acquireExclusive(final long id){
	boolean interrupted=false;
	Latch latch=null;
	// Wait until we can acquire an exclusive lock on id.
	while ((latch=findOrCreate(id)).state!=0){
	    try {
		this.wait();
	    } catch(final InterruptedException ie){
		interrupted=true;
	    }
	}
	// Register the exclusive lock
	latch.state=-1;
	if(interrupted){
	    Thread.currentThread().interrupt();
	}
    }

    /**
     * Try to acquire an exclusive lock on id without waiting.
     *
     * @param id an identifier representable as an ID.
     */
    public synchronized boolean tryAcquireExclusive(final long id){
	final Latch latch=findOrCreate(id);
	// Fail if id is locked.
	if(latch.state!=0){
	    return false;
	}
	// Register the exclusive lock
	latch.state=-1;
	return true;
    }

    /**
     * Returns true if KEY is locked
     *
     * @param id an identifier representable as an ID.
     */
    private boolean isLocked(final long id){
	final Latch latch=find(id);
	return latch!=null && latch.state!=0;
    }

    /**
     * Wait for all locks to vanish.
     *
     * @param id an identifier representable as an ID.
     */
    public synchronized void awaitUnlock(final long id){
	boolean interrupted=false;
	while (isLocked(id)){
	    try {
		this.wait();
	    } catch(final InterruptedException ie){
		interrupted=true;
	    }
	}
	if(interrupted){
	    Thread.currentThread().interrupt();
	}
    }


    /**
     * Requests an upgrade to an exclusive lock on a certain node id. If other
     * shared locks are held, the state of the lock does not change.
     *
     * @param id an identifier representable as an ID.
     * @return If true is returned, an upgrade to an exclusive lock has been
     * successfully applied to id.
     */
    public synchronized boolean tryUpgrade(final long id){
	final Latch latch=findOrCreate(id);
	// State above 1 means other readers share the id. The state is left alone, and the caller
	// keeps its shared lock.
	if(latch.state>1){
	    // Already too many locks
	    return false;
	}
	// Assert there is _our_ sharedlock on id:
	assert latch.state==1;
	// Upgrade the lock
	latch.state=-1;
	return true;
    }

    /**
     * Gracefully drop to a shared from a write lock.
     * @param id an identifier representable as an ID.
     * @pre: nobody else could acquire any other lock on a node
     * we have a write lock on.
     */
    public synchronized void downgrade(final long id){
	final Latch latch=findOrCreate(id);
	// The caller must hold the exclusive lock. It leaves holding exactly one shared lock, so
	// waiting readers can now proceed.
	assert latch.state==-1;
	// Downgrade the lock
	latch.state=1;
	// Awake all the waiters that were waiting on write lock
	this.notifyAll();
    }

    /**
     * Release a lock on id.
     *
     * @param id an identifier representable as an ID.
     */
    public synchronized void release(final long id){
	final int hash=indexOf(id);
	Latch prev = null;
	Latch latch=table[hash];
	// The caller must hold a lock on id, so its latch is in this bucket.
	while (latch.id!=id){
	    prev=latch;
	    latch=latch.next;
	}
	// Only extra shared holders are counted down. The last shared holder (1) or the exclusive
	// holder (-1) unlinks the latch, so state 0 is never kept for a released id.
	if(latch.state>1){
	    latch.state--;
	} else {
	    if(prev==null){
		table[hash]=latch.next;
	    } else {
		prev.next = latch.next;
	    }
	    // The table never shrinks, only the key count.
	    size--;
	    //NotifyAll:
	    //Many threads could be waiting for an acquire on different nodes
	    this.notifyAll();
	}
    }

    /**
     * Returns if the mutex has a shared lock on id.
     *
     * @param id an identifier representable as an ID.
     */
    public synchronized boolean isSharedHeld(final long id){
	final Latch latch=find(id);
	return latch!=null && latch.state>0;
    }

    /**
     * Returns if the mutex has a write lock on id.
     *
     * @param id an identifier representable as an ID.
     */
    public synchronized boolean isWriteHeld(final long id){
	final Latch latch=find(id);
	return latch!=null && latch.state==-1;
    }

}
