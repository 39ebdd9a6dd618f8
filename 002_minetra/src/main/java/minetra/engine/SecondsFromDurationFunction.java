package minetra.engine;

import java.math.BigDecimal;

/**
 * Returns the seconds of a day-time duration, fraction included, as an exact decimal.
 */
public class SecondsFromDurationFunction extends FunctionBase {
    /**
     * Exactly one argument is accepted.
     */
    public boolean checkNargs(int nargs) {
        return nargs == 1;
    }

    @Override
    public XQueryValue evaluateArgs(SourceInfo info, QueryContext context,
            XQueryValue[] args) {
        DayTimeDuration v = args[0].getDayTimeDuration();
        // BigDecimal keeps the sum exact: second 5 and nanoSecond 250000000 give 5.25.
        BigDecimal second = new BigDecimal(v.getSecond());
        BigDecimal nanoSecond = new BigDecimal(v.getNanoSecond());
        // movePointLeft(9) divides by a billion without rounding, so the result keeps nine
        // fraction digits.
        return new DecimalValue(second.add(nanoSecond.movePointLeft(9)));
    }

    public SequenceType getType() {
        return SequenceType
                .ofAtomicType((short) 304, (short) 3);
    }

    private static final SequenceType[] signature = new SequenceType[] {
            SequenceType.ofAtomicType((short) 336, (short) 3),
    };

    @Override
    public SequenceType[] getTypes(int argc) {
        return signature;
    }
}
