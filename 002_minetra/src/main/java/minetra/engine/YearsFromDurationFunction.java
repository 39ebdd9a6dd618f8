package minetra.engine;

public class YearsFromDurationFunction extends BuiltInFunction {
    public YearsFromDurationFunction() {
        super();
    }

    @Override
    public boolean checkNargs(int nargs) {
      // Only one argument passes this check, so evaluateArgs reads args[0] without checking the
      // length.
      return (nargs == 1);
    }

    @Override
	public XQueryValue evaluateArgs(SourceInfo info,
                                QueryContext context,
                                XQueryValue[] args) {
        // The argument is read as a date value and its year component is returned as an integer.
        YearMonthDuration duration = args[0].getYearMonthDuration();
        return new IntegerValue(duration.getYear());
    }

    /**
     * One static array is shared by every instance and every getTypes call, so nothing may modify
     * its contents.
     */
    private static final SequenceType[] signature = new SequenceType[] {
            SequenceType.ofAtomicType((short) 336, (short) 3)
        } ;

    @Override
    public SequenceType[] getTypes(int argc) {
        return signature;
    }
}
