package minetra.engine;

/**
 * Returns the month part of its single argument as an integer.
 */
public class MonthsFromDurationFunction extends BuiltInFunction {
   public boolean checkNargs(int nargs) {
      return nargs == 1;
   }

   @Override
   public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args) {
      // The argument is read as a YearMonthDuration, and only its month part is returned.
      YearMonthDuration v = args[0].getYearMonthDuration();
      return new IntegerValue(v.getMonth());
   }

   @Override
   public SequenceType[] getTypes(int argc) {
      return signature;
   }

   /**
    * This is declared after getTypes but set when the class is initialised, so getTypes never sees
    * it null.
    */
   private static final SequenceType[] signature = new SequenceType[]{SequenceType.ofAtomicType((short)336, (short)3)};
}
