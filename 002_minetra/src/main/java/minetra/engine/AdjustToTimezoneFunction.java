package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;

/**
 * fn:adjust-dateTime-to-timezone, fn:adjust-date-to-timezone and fn:adjust-time-to-timezone,
 * told apart by the type code of the value (337, 339, 338). Without a second argument the
 * implicit timezone is used; an empty second argument removes the timezone.
 */
public class AdjustToTimezoneFunction extends FunctionBase {
    private final short type;
    private final SequenceType[] signature;

    public AdjustToTimezoneFunction(short type) {
        this.type = type;
        signature = new SequenceType[]{SequenceType.ofAtomicType(type, (short) 3), SequenceType.ofAtomicType((short) 346, (short) 3)};
    }

    public boolean checkNargs(int nargs) {
        return nargs == 1 || nargs == 2;
    }

    @Override
    public boolean acceptsNullArgs() {
        // An empty timezone argument means "no timezone", so nulls are handled here.
        return false;
    }

    @Override
    public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args) {
        if (args[0] == null)
            return null;
        // Every later change is made on the value returned by copyInUtc.
        CalendarValue value = args[0].getCalendarValue().copyInUtc();
        // One argument uses the implicit timezone from settings. An empty second argument gives
        // null, which removes the timezone; otherwise the given duration is used.
        DayTimeDuration timezone = args.length > 1 ? (args[1] == null ? null : args[1].getDayTimeDuration())
                : new DayTimeDuration(info.getSettings().getTimezone());
        // Removing the timezone keeps the local clock fields and resets the offset to 0.
        if (timezone == null) {
            value.setHasTimeZone(false);
            value.setTimeZoneOffset(0);
            value.setTimeZoneZ(false);
            return value;
        }
        // Offset in minutes: PT5H30M gives 330, and -PT14H gives -840, which is accepted. PT14H1M
        // gives 841, which is rejected.
        int offset = timezone.getDay() * 1440 + timezone.getHour() * 60 + timezone.getMinute();
        if (timezone.getSecond() != 0 || timezone.getNanoSecond() != 0 || Math.abs(offset) > 14 * 60)
            throw new MinetraXQueryErrorException(info, "FODT0003", "Invalid timezone value: " + timezone.asString());
        // A value without a timezone keeps its local fields, and only the new offset is attached.
        if (value.hasTimeZoneFlag()) {
            // Same instant, shown in the new timezone.
            value.normalize();
            value.addDayTime(timezone);
        }
        value.setHasTimeZone(true);
        value.setTimeZoneOffset(offset);
        return value;
    }

    public SequenceType getType() {
        return SequenceType.ofAtomicType(type, (short) 3);
    }

    @Override
    public SequenceType[] getTypes(int argc) {
        return signature;
    }
}
