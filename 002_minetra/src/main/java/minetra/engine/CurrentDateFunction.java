/*
 * Computes a zero-argument query function that returns today's date from the query context's
 * calendar. The calendar is taken in the time zone given by the source settings, and the argument
 * signature is empty.
 */
package minetra.engine;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class CurrentDateFunction extends FunctionBase {
    private static final SequenceType[] signature = new SequenceType[0];

    public boolean checkNargs(int nargs) {
        return nargs == 0;
    }

    @Override
    public XQueryValue evaluateArgs(SourceInfo info, QueryContext context,
        XQueryValue[] args) {
        final GregorianCalendar gc = context.getCalendar(info.getSettings()
            .getTimezone());
        // Calendar months are zero-based, hence the +1. ZONE_OFFSET is in milliseconds, so an
        // offset of 3600000 becomes 60 minutes.
        return new DateValue(gc.get(Calendar.YEAR), gc.get(Calendar.MONTH) + 1,
            gc.get(Calendar.DAY_OF_MONTH), gc.get(Calendar.ZONE_OFFSET)
                / 60000, true, gc.get(Calendar.ZONE_OFFSET) == 0);
    }

    public SequenceType getType() {
        return SequenceType.ofAtomicType((short) 339);
    }

    @Override
    public SequenceType[] getTypes(int argc) {
        return signature;
    }
}
