/*
 * Applies one numeric operation to its first argument, chosen by the operator code given at
 * construction: 0 is abs, 1 floor, 2 ceiling, 3 round and 4 round-half-to-even. checkNargs,
 * getTypes and evaluateArgs all branch on that same code. Only operator 4 accepts a second
 * argument, the precision.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryInternalException;

public class NumericFunction extends FunctionBase {

    private static final SequenceType[]
        signature = new SequenceType[] {SequenceType.ofAtomicType((short) 450, (short) 3),
                                        SequenceType.ofAtomicType((short) 450, (short) 3)},
        roundingSignature = new SequenceType[] {SequenceType.ofAtomicType((short) 450, (short) 3),
                                                SequenceType.ofAtomicType((short) 450, (short) 3)};

    private short operator;

    public NumericFunction(short op) {
        super();
        operator = op;
    }

    public boolean checkNargs(int nargs) {
        // For example, operator 4 with two arguments passes, while operator 0 with two arguments
        // fails.
        return nargs == 1 || (operator == 4 && nargs == 2);
    }


    /*
    * An empty first argument gives the empty sequence.
    * An empty second argument to round-half-to-even raises XPTY0004.
    */
    @Override
    public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args) {
        // An empty first argument yields the empty sequence before any operator is applied, so the
        // precision check below never runs in that case.
        if (args[0] == null) {
            return null;
        }
        NumericValue value1 = args[0].toNumericValue();
        switch (operator) {
        case 0:
            return value1.abs();
        case 1:
            return value1.floor();
        case 2:
            return value1.ceiling();
        case 3:
            return value1.round();
        case 4:
            if (args.length == 1) {
                return value1.roundHalfToEven();
            } else { 
                if (args[1] == null)
                    throw new MinetraXQueryErrorException(info, "XPTY0004", "empty second argument to round-half-to-even");

                return value1.roundHalfToEvenWithPrecision(args[1].asInteger());
            }
        // Reached for any operator outside 0 to 4, since the constructor accepts any short.
        default:
            throw new MinetraXQueryInternalException(info, "Unexpected numeric operator " + operator);
        }
    }

    public SequenceType getType() {
        return SequenceType.ofAtomicType((short) 450);
    }

    @Override
    public SequenceType[] getTypes(int argc) {
        // Operators 3 and 4 use roundingSignature, though the two arrays currently hold the same
        // types.
        if (operator == 3 || operator == 4) {
            return roundingSignature;
        } else {
            return signature;
        }
    }
}
