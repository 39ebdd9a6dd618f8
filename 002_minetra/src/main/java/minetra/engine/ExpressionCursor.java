/*
 * Walks a list and gets a new iterator on each reset, so the same list can be traversed again from
 * its start.
 */
package minetra.engine;

import java.util.Iterator;
import java.util.List;

/**
 * Cursor over a list that can be reset to its start.
 */
public class ExpressionCursor {

    private List list;
    private Iterator iterator;

    public ExpressionCursor(List list) {
        this.list = list;
        iterator = list.iterator();
    }

    /**
     * Returns null at the end instead of throwing.
     */
    public Object nextElement() throws XPathException {
        if (iterator.hasNext()) {
            return iterator.next();
        }
        return null;
    }

    public boolean hasMoreElements() {
        return iterator.hasNext();
    }

    public void reset() {
        iterator = list.iterator();
    }
}
