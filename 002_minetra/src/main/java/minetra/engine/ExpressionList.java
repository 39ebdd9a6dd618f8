/*
 * Untyped list of expression items that can start with one element and be walked through an
 * ExpressionCursor.
 */
package minetra.engine;

import java.util.ArrayList;

public class ExpressionList extends ArrayList<Object> {
    public ExpressionList() {
    }

    public ExpressionList(Object init) {
        this.add(init);
    }

    public ExpressionCursor asSequence() {
        return new ExpressionCursor(this);
    }
}
