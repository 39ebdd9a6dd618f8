package minetra.engine;

import java.math.BigDecimal;

/**
 * Returns the seconds of a time value, fraction included, as an exact decimal.
 */
public class SecondsFromTimeFunction extends FunctionBase {
   /**
    * Exactly one argument is accepted.
    */
   public boolean checkNargs(int nargs) {
      return nargs == 1;
   }

   @Override
   public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args) {
      TimeValue v = args[0].getTimeValue();
      // Exact decimal sum of seconds and nanoseconds shifted nine places. For example, 5 seconds
      // and 250000000 nanoseconds give 5.250000000.
      BigDecimal second = new BigDecimal(v.getSecond());
      BigDecimal nanoSecond = new BigDecimal(v.getNanos());
      return new DecimalValue(second.add(nanoSecond.movePointLeft(9)));
   }

   public SequenceType getType() {
      return SequenceType.ofAtomicType((short)304, (short)3);
   }

   @Override
   public SequenceType[] getTypes(int argc) {
      // The same one-entry signature is returned whatever argc is.
      return signature;
   }

   private static final SequenceType[] signature = new SequenceType[]{SequenceType.ofAtomicType((short)338, (short)3)};
}
