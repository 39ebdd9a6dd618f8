/*
 * Synchronized doubly linked list of page buffers, where linkG points to the previous page and
 * linkF to the next. Pages stay pinned while listed: append pins them and remove unpins them.
 */
package minetra.engine;

public final
class NodeLinkedList
{
    private PageBuffer head;
    private PageBuffer tail;

    public synchronized void append(PageBuffer page) {
        page.setPinned(true);
	if (tail == null)
	    head = page;
	else {
	    page.setLinkG(tail);
	    tail.setLinkF(page);
	}
        tail = page;
    }

    public synchronized PageBuffer first() {
	return head;
    }

    /**
     * The page must be in this list; its neighbours are saved before its links are cleared so they
     * can be joined.
     */
    public synchronized void remove(PageBuffer page) {
	PageBuffer prev = page.getLinkG();
	PageBuffer next = page.getLinkF();
        page.setLinkG(null);
        page.setLinkF(null);
	if (prev == null) { 
            assert head == page;
            head = next;
        } else 
	    prev.setLinkF(next);
	if (next == null) { 
            assert tail == page;
            tail = prev;
        } else 
	    next.setLinkG(prev);
        page.setPinned(false);
    }

    public synchronized boolean isEmpty() {
        return head == null;
    }
}
