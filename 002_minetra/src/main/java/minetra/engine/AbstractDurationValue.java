package minetra.engine;

import com.ibm.icu.text.Collator;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryTypeException;

import org.antlr.runtime.RecognitionException;
import org.w3c.dom.TypeInfo;

/**
 * Base class for the date-time EDTs.
 */
public abstract class AbstractDurationValue extends AbstractAtomicValue {

    public AbstractDurationValue() {
    }

    public AbstractDurationValue(final TypeInfo typeInfo) {
        super(typeInfo);
    }

    /**
     * The switches below dispatch on this code; parseDateTime accepts only 336, 345 and 346 and
     * fails for any other.
     */
    public final short getTypeCode() {
        return getNodeType();
    }

    @Override
    public abstract DayTimeDuration getDayTimeDuration();

    @Override
    public abstract DurationValue getDurationValue();

    @Override
    public abstract YearMonthDuration getYearMonthDuration();

    @Override
    public abstract String toString();

    public final String getStringValue() {
        return toString();
    }

    /**
     * Compares this value with another one.
     */
    public final int compareDateTime(final AbstractDurationValue other) {
        // Both sides are compared through their getDurationValue() values.
        return getDurationValue().compareDuration(other.getDurationValue());
    }

    @Override
    public final int compareWithCollator(final XQueryValue value, final Collator collator) {
        // For the three date-time type codes, the other value is compared through the matching
        // accessor. Any other type falls back to the superclass comparison.
        final short valueType = value.getTypeCode();
        switch (valueType) {
            case 336: {
                return compareDateTime(value.getDurationValue());
            }
            case 345: {
                return compareDateTime(value.getYearMonthDuration());
            }
            case 346: {
                return compareDateTime(value.getDayTimeDuration());
            }
        }
        return super.compareWithCollator(value, collator);
    }

    @Override
    public final boolean isComparableWith(final short operator, final short type) {
        // Type 336, or 345 or 346 when it differs from this value's own code, gives true only for
        // operator 0 or 1. This value's own code among 345 and 346 gives true for any operator.
        // Every other type gives false.
        switch (type) {
            case 336: {
                break;
            }
            case 345:
            case 346: {
                if (type == getTypeCode()) {
                    return true;
                } else {
                    break;
                }
            }
            default: {
                return false;
            }
        }
        return operator == 0 || operator == 1;
    }

    /**
     * Parses the supplied string 'representation' in a usable parser.
     */
    public final DateTimeParser parseDateTime(final String representation) {
        // Final but declared without a value: each branch assigns it once and then throws, so it
        // is never assigned twice.
        final String msg;
        // Surrounding whitespace is ignored. A value that is empty after trimming raises FORG0001
        // before parsing starts.
        String trimmed = representation.trim();
        // check the string for emptiness
        if (trimmed.length() == 0) {
            // Only reached for blank input; a null representation throws NullPointerException at
            // trim instead.
            msg = "Error in " + getXQueryTypeName() + " - the empty string is not a valid value for this data type";
            throw new MinetraXQueryTypeException(null, "FORG0001", msg);
        }

        // check what's in the string
        final DateTimeParser parser = DateTimeParser.parse(trimmed, getXQueryTypeName());
        // Only the grammar rule calls can raise the checked RecognitionException, so parse itself
        // stays outside the try.
        try {
            // The grammar rule is chosen by type code. A subclass with any other code gets an
            // internal error instead of a type error.
            switch (getTypeCode()) {
                case 336: {
                    parser.duration();
                    break;
                }
                case 345: {
                    parser.yearMonthDuration();
                    break;
                }
                case 346: {
                    parser.dayTimeDuration();
                    break;
                }
                default: {
                    // Not a RecognitionException, so it leaves through the catch below unchanged
                    // rather than becoming FORG0001.
                    throw new MinetraXQueryInternalException("Unexpected subtype in date time parsing: " + getTypeCode());
                }
            }
        } catch (final RecognitionException re) {
            // Grammar errors are reported as FORG0001, carrying the parser's own message.
            msg = "Error in " + getXQueryTypeName() + ": " + parser.getErrorMessage(re, DateTimeParser.tokenNames);
            throw new MinetraXQueryTypeException(null, "FORG0001", msg);
        }
        // The returned parser has already consumed the trimmed input with the rule for this type
        // code.
        return parser;
    }
}
