/*
 * Implements a two-argument function that returns the item at a 1-based position in its first
 * argument's sequence. It checks the position, then pulls items one at a time from the first
 * argument until the counter reaches it, so a missing item or a non-positive position raises
 * XPTY0004.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;

/**
 * implementation of the item-at function
 */
public class ItemAtFunction extends TypedFunction {

    /**
     * The first argument is any sequence of items; the second takes atomic type code 305, which
     * callTyped reads as an int.
     */
    private static final SequenceType[] argumentTypes = { SequenceType.ITEM_STAR, SequenceType.ofAtomicType((short) 305) };

    public boolean checkNargs(int argc) {
        return argc == 2;
    }

    public SequenceType getType() {
        return SequenceType.ofAtomicType((short) 350);
    }

    @Override
    public ResultSequence callTyped(SourceInfo info, QueryContext context, boolean ordered, ResultSequence[] args) {
        // i counts the item held in v, so it starts at 1 for the first item fetched.
        int i = 1;
        final int pos = args[1].getValue().asInt();

        // Zero and negative positions are rejected here, before any item of the sequence is read.
        if (pos <= 0) {
            throw new MinetraXQueryErrorException(info, "XPTY0004", "Invalid position in second argument to function " + "item-at");
        }

        // find the pos-th item in args[0]
        XQueryValue v = args[0].getNext();
        // Example: with pos 3 and items a, b, c, the loop fetches b, then c, and stops with i
        // equal to 3 and v holding c.
        while (v != null && pos != i) {
            i++;
            v = args[0].getNext();
        }

        if (v != null) {
            return new ConstantValueResult(info, v);
        }

        // Reached when the sequence runs out first, for example pos 4 against three items.
        throw new MinetraXQueryErrorException(info, "XPTY0004", "Invalid position in second argument to function " + "item-at");
    }

    @Override
    public SequenceType[] getTypes(int argc) {
        return argumentTypes;
    }
}
