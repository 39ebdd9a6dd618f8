package minetra.engine;

 /**
 * Queue of pinned pages, linked through the pages themselves.
 */
public final class TupleQueue {
    
    public TupleQueue() {
        super();
    }
    
    private PageBuffer head;
    private PageBuffer tail;
    private boolean terminated;
    private boolean diskWritesPaused;
    
    /**
     * Pages stay pinned while queued, and remove unpins them. LinkG points to the previous page
     * and LinkF to the next.
     */
    public void append(PageBuffer page) {
        page.setPinned(true);
        // Only the step from empty to non-empty takes the lock, since only then can a consumer be
        // blocked waiting for a head.
        if (this.tail == null) {
            synchronized(this) {                
                this.head = page;
                notify(); // wake up a thread waiting for the head
            }
            
        } else {
            page.setLinkG(this.tail);
            this.tail.setLinkF(page);
        }
        this.tail = page;
    }


    private boolean waiting;
    
    /**
     * Wait until something is in the queue and disk writes are not paused
     */
    public synchronized PageBuffer awaitHead() throws InterruptedException {
        // Also waits while disk writes are paused. Setting waiting and calling notifyAll lets
        // pauseDiskWrites return once the consumer is parked. After terminate the head is returned
        // as is and may be null.
        while (!this.terminated && (diskWritesPaused || this.head == null)) {
            try {
                this.waiting = true;
                notifyAll();
                wait();
            } finally {
                this.waiting = false;
            }
        }
        return this.head;
    }
    
    /**
     * Works for head, tail and middle pages; a page with no previous link must be the head.
     */
    public void remove(PageBuffer chainElt) {
        
        PageBuffer prev = chainElt.getLinkG();
        PageBuffer next = chainElt.getLinkF();
        chainElt.setLinkG(null);
        chainElt.setLinkF(null);
        if (prev == null) {
            assert this.head == chainElt;
            this.head = next;
        } else {
            prev.setLinkF(next);
        }
        if (next == null) {
            assert this.tail == chainElt;
            this.tail = prev;
        } else {
            next.setLinkG(prev);
        }
        chainElt.setPinned(false);
    }

    public boolean isEmpty() {
        return this.head == null;
    }

    /**
     * Tries to aquire all X latches, returns false if it fails to do so
     */
    public boolean checkAll(DatabaseServer server) {
        // Stops at the first latch it cannot take. Each latch taken is released again at once: a
        // kept one would stop the flusher from ever writing that page.
        PageBuffer page = this.head;
        while(page != null) {
            if (!page.tryLatch(server))
                return false;
            page.unlatch(server);
            page = page.getLinkF();
        }
        return true;
    }
    
    public synchronized void terminate() {
        this.terminated = true;
        notifyAll(); // Make all waiting threads re-evaluate the terminate condition.
    }
    
    public synchronized boolean isTerminated() {
        return terminated;
    }
    
    /**
     * Blocks until a thread is waiting in awaitHead().
     */
    public synchronized void pauseDiskWrites() {
        // Interrupts do not end the wait; the flag is restored afterwards.
        this.diskWritesPaused = true;
        boolean interrupted = false;
        while (!waiting) {
            try {
                wait();
            } catch (InterruptedException ie) {
                interrupted = true;
            }
        }
        if (interrupted)
            Thread.currentThread().interrupt();
    }

    public synchronized void resumeDiskWrites() {
        // notifyAll lets a consumer blocked in awaitHead re-check the pause flag.
        this.diskWritesPaused = false;
        notifyAll();
    }


}
