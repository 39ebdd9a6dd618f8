/*
 * Joins the string values of the items in the first argument, putting the single value of the
 * second argument between them, and returns one constant string value. An empty first sequence
 * yields the empty string.
 */
package minetra.engine;

public class StringJoinFunction extends TypedFunction {

    private static final SequenceType[] signature = new SequenceType[]{
        SequenceType.ofAtomicType((short) 318, (short) 1),
        SequenceType.ATOMIC_ONE
    };

    public boolean checkNargs(final int argc) {
        return argc == 2;
    }

    public SequenceType getType() {
        return SequenceType.ofAtomicType((short) 318);
    }

    @Override
    public ResultSequence callTyped(final SourceInfo info, final QueryContext context, final boolean ordered, final ResultSequence[] args) {
        final String seperator = args[1].getNext().asString();
        final StringBuilder sb = new StringBuilder();
        XQueryValue val = args[0].getNext();
        if (val != null) {
            sb.append(val.asString());

            // The separator goes only before the second and later items, so items a, b, c with ","
            // give "a,b,c".
            val = args[0].getNext();
            while (val != null) {
                sb.append(seperator)
                  .append(val.asString());
                val = args[0].getNext();
            }
        }
        return new ConstantValueResult(info, new StringValue(sb.toString()));
    }

    @Override
    public SequenceType[] getTypes(final int argc) {
        return signature;
    }
}
