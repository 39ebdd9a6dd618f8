package minetra.engine;

public final
class NodeLinkedList
{
    /**
     * Doubly linked through the pages' own previous and next links; every page in the list is
     * pinned.
     */
    private Page2 head;
    private Page2 tail;

    public synchronized void append(Page2 page) {
        // Pinned while in the list; remove unpins it.
        page.setPinned(true);
	if (tail == null)
	    head = page;
	else {
	    page.setPrevious(tail);
	    tail.setNext(page);
	}
        tail = page;
    }

    public synchronized Page2 first() {
	return head;
    }

    /**
     * The page must be in this list; the asserts check the head and tail ends.
     */
    public synchronized void remove(Page2 page) {
	Page2 prev = page.getPrevious();
	Page2 next = page.getNext();
        // Links are cleared so the removed page holds no references into the list.
        page.setPrevious(null);
        page.setNext(null);
	if (prev == null) { 
            assert head == page;
            head = next;
        } else 
	    prev.setNext(next);
	if (next == null) { 
            assert tail == page;
            tail = prev;
        } else 
	    next.setPrevious(prev);
        page.setPinned(false);
    }

    public synchronized boolean isEmpty() {
        return head == null;
    }
}
