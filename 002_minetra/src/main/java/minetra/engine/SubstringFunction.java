package minetra.engine;

/**
 * fn:substring($source, $start [, $length]): the characters at the positions p, counted in code
 * points from 1, with round($start) &lt;= p &lt; round($start) + round($length). An empty source
 * gives the empty string.
 */
public class SubstringFunction extends FunctionBase {
    private static final SequenceType[] signature = new SequenceType[]{
        SequenceType.ofAtomicType((short) 318, (short) 3),
        SequenceType.ofAtomicType((short) 303),
        SequenceType.ofAtomicType((short) 303)};

    public boolean checkNargs(int nargs) {
        // Two or three arguments match the signature, whose last entry is the optional length.
        return nargs == 2 || nargs == 3;
    }

    @Override
    public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args) {
        String source = args[0].asString();
        double start = round(args[1].asDouble());
        // Without a length the range has no end. Example: start 1.5 and length 2.4 round to 2 and
        // 2, giving positions 2 and 3.
        double end = args.length > 2 ? start + round(args[2].asDouble()) : Double.POSITIVE_INFINITY;
        StringBuilder result = new StringBuilder();
        int position = 1;
        // The index steps by code point, so a surrogate pair counts as one position and is copied
        // whole.
        for (int i = 0; i < source.length(); i += Character.charCount(source.codePointAt(i)), position++) {
            // NaN bounds fail both comparisons, so they select nothing.
            if (position >= start && position < end)
                result.appendCodePoint(source.codePointAt(i));
        }
        return new StringValue(result.toString());
    }

    /** XPath rounding: halves go up, NaN and infinities stay as they are. */
    private static double round(double d) {
        return Double.isNaN(d) || Double.isInfinite(d) ? d : Math.floor(d + 0.5);
    }

    @Override
    public XQueryValue evaluateFallback(QueryContext context, XQueryValue[] args) {
        return new StringValue("");
    }

    public SequenceType getType() {
        return SequenceType.ofAtomicType((short) 318);
    }

    @Override
    public SequenceType[] getTypes(int argc) {
        return signature;
    }
}
