/*
 * Flattens an array whose elements may be Iterators, nested to any depth, into one depth-first
 * stream. An IteratorStack links the open iterators with the innermost on top, and the array index
 * advances only while the stack is empty. Example: {a, it(b, it(c)), null, d} yields a, b, c, d,
 * then null.
 */
package minetra.engine;

import java.util.Iterator;

public final class ResultIterator {
    private final Object[] results;
    private int index;
    private IteratorStack stack;

    public ResultIterator(Object[] results) {
        this.results = results;
    }

    public Object next() {
        for (;;) {
            Object o;
            if (this.stack == null) {
                if (this.results != null && this.index < this.results.length) {
                    o = this.results[this.index++];
                } else {
                    return null;
                }
            } else {
                Iterator iterator = IteratorStack.getIterator(this.stack);
                if (!iterator.hasNext()) {
                    // An exhausted iterator is popped, and the loop continues with its parent or
                    // with the array.
                    this.stack = IteratorStack.getNext(this.stack);
                    continue;
                }
                o = iterator.next();
            }

            // Null elements are skipped, so null from next means only that everything is
            // exhausted.
            if (o != null) {
                if (!(o instanceof Iterator<?>)) {
                    return o;
                }
                Iterator iterator = (Iterator) o;
                this.stack = new IteratorStack(iterator, this.stack);
            }
        }
    }

    private static final class IteratorStack {
        private final Iterator iterator;
        private final IteratorStack next;

        public IteratorStack(Iterator iterator, IteratorStack next) {
            this.iterator = iterator;
            this.next = next;
        }

        public static Iterator getIterator(IteratorStack stack) {
            return stack.iterator;
        }

        public static IteratorStack getNext(IteratorStack stack) {
            return stack.next;
        }
    }
}
