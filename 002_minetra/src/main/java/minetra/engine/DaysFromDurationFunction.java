package minetra.engine;

/**
 * Accepts exactly one argument; the integer is built from the day field of the duration after
 * normalization.
 */
public class DaysFromDurationFunction extends BuiltInFunction {

    public boolean checkNargs(final int nargs) {
        return nargs == 1;
    }

    @Override
    public XQueryValue evaluateArgs(final SourceInfo info, final QueryContext context, final XQueryValue[] args) {
        // Normalizes before extracting the day, so the day returned is the one after
        // normalization, not the raw field.
        DayTimeDuration dateTime = args[0].getDayTimeDuration();
        return new IntegerValue(dateTime.normalize().getDay());
    }

    /**
     * One shared array: getTypes returns it for any argc, so callers must not change its contents.
     */
    private static final SequenceType[] argumentTypes = {
        SequenceType.ofAtomicType((short) 336, (short) 3)
    };

    @Override
    public SequenceType[] getTypes(final int argc) {
        return argumentTypes;
    }
}
