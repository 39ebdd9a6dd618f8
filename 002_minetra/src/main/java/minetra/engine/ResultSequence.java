/*
 * Base of a pull-style XQuery result: subclasses yield items from getNext() until it returns null.
 * The derived operations all pull from that one stream, so each call consumes items. These are the
 * last value, the count, the effective boolean value and predicate position values. assertType
 * wraps the sequence in a decorator that checks cardinality and item type as items are pulled.
 * atomize wraps it in one that flattens atomized values. Properties are reported as bit flags.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.text.MessageFormat;
import java.util.Iterator;

public abstract class ResultSequence {

    /**
     * Property bits are 1, 2, 4 and 8, so they can be OR-ed together as AtomizedResult does.
     */
    public static final int PROP_UNIQUE = 1;

    public static final int PROP_DOCORDER = PROP_UNIQUE << 1;

    public static final int PROP_SAMELEVEL = PROP_DOCORDER << 1;

    public static final int PROP_UNIT = PROP_SAMELEVEL << 1;

    public final QueryContext context;

    private final SourceInfo info;

    public ResultSequence(SourceInfo info, QueryContext context) {
        this.info = info;
        this.context = context;
    }

    public abstract XQueryValue getNext();

    /**
     * Consumes the item it returns; it is the same as one getNext() call.
     */
    public XQueryValue getValue() {
        XQueryValue xv = getNext();
        return xv;
    }

    public StoredLibrary getLibraryValue() {
        return null;
    }

    /**
     * Drains the whole sequence and returns its final item, or null if it was empty.
     */
    public XQueryValue getLastValue() {
        XQueryValue old = null;
        while (true) {
            XQueryValue newValue = getNext();
            if (newValue == null) {
                break;
            }
            old = newValue;
        }
        return old;
    }

    /**
     * Nodes are converted with asInt() and are not rounded; numbers are rounded up or down as
     * asked. Any other value raises FORG0006.
     */
    private int asIntRound(XQueryValue value, boolean up) {
        if (value.isNode()) {
            return value.asInt();
        } else if (value.isNumber()) {
            NumericValue context = value.getNumericValue();
            if (up) {
                return context.roundUp();
            } else {
                return context.roundDown();
            }
        } else {
            throw new MinetraXQueryTypeException(info, "FORG0006", "Comparing position() with non-numeric value in predicate");
        }
    }

    /**
     * Returns 0 for an empty sequence or a false test, -1 for a plain true test, and otherwise a
     * non-negative number from the rounded values. A type error with code XPTY0019 is rethrown as
     * XPTY0020, without source info.
     */
    public int getPredicateValue(short subtype) {
        XQueryValue value;
        try {
            value = getNext();
        } catch (MinetraXQueryTypeException e) {
            if ("XPTY0019".equals(e.getW3CCode())) {
                throw new MinetraXQueryTypeException(null, "XPTY0020", e.getMessage());
            } else {
                throw e;
            }
        }
        if (value == null) {
            return 0;
        }
        int result;
        switch(subtype) {
            default:
                throw new MinetraXQueryInternalException("Unexpected predicate subtype " + subtype);
            // With subtype 0, a node first gives -1 at once without reading on. A single number
            // gives its integer value, for example 3 gives 3, and a negative number is clamped to
            // 0 below. A single string-like item (318, 331, 347) gives 0 if empty and -1
            // otherwise. A single boolean gives -1 or 0. A non-node followed by more items is an
            // error.
            case 0:
                {
                    XQueryValue again;
                    if (value.isNode()) {
                        return -1;
                    }
                    again = getNext();
                    if (again == null) {
                        if (value.isNumber()) {
                            result = value.getNumericValue().toInt();
                            // This break leaves the outer switch, so the number still goes through
                            // the clamp at the end.
                            break;
                        }
                        switch(value.getNodeType()) {
                            default:
                                throw new MinetraXQueryTypeException(info, "FORG0006", "Illegal value as predicate, sequence is a singleton value of type " + value.getXQueryTypeName());
                            case 318:
                            case 331:
                            case 347:
                                {
                                    return (value.asString().length() == 0) ? 0 : -1;
                                }
                            case 301:
                                {
                                    return value.asBoolean() ? -1 : 0;
                                }
                        }
                    } else {
                        throw new MinetraXQueryTypeException(info, "FORG0006", "Illegal value as predicate, sequence does not start with a node and has more than one element" + value.getXQueryTypeName());
                    }
                }
            case 1:
                // Rounds up and subtracts one; for example 2.3 gives 3 - 1 = 2.
                result = asIntRound(value, true) - 1;
                break;
            case 2:
                // Rounds down; for example 2.7 gives 2.
                result = asIntRound(value, false);
                break;
            case 3:
                {
                    // Takes the largest rounded-up value over the whole sequence and then
                    // subtracts one. For example, 1.2 and 4 give max(2, 4) - 1 = 3.
                    result = asIntRound(value, true);
                    while ((value = getNext()) != null) {
                        int test = asIntRound(value, true);
                        if (test > result) {
                            result = test;
                        }
                    }
                    result = result - 1;
                    break;
                }
            case 4:
                {
                    // Takes the largest rounded-down value over the whole sequence, with no
                    // subtraction.
                    result = asIntRound(value, false);
                    while ((value = getNext()) != null) {
                        int test = asIntRound(value, false);
                        if (test > result) {
                            result = test;
                        }
                    }
                    break;
                }
        }
        // Negative results are clamped to 0. The -1 returns above bypass this clamp because they
        // return directly.
        if (result < 0) {
            return 0;
        } else {
            return result;
        }
    }

    /**
     * Effective boolean value. Empty is false, and a leading node is true without reading further.
     * Otherwise exactly one item is allowed, and a second item raises FORG0006.
     */
    public boolean getBooleanValue() {
        XQueryValue value = getNext();
        if (value == null) {
            return false;
        }
        if (value.isNode()) {
            return true;
        }
        XQueryValue value2 = getNext();
        if (value2 != null) {
            throw new MinetraXQueryTypeException(info, "FORG0006", "Illegal input value to fn:boolean/calculation of effective boolean value, sequence has more than one element and does not start with a node");
        }
        if (value.isNumber()) {
            int type = value.getTypeCode();
            switch(type) {
                default:
                    switch(type) {
                        default:
                            return !value.toNumericValue().isZero();
                        case 302:
                        case 303:
                            // For type codes 302 and 303, NaN counts as false as well as zero. All
                            // other numeric types are false only when zero.
                            return !Float.isNaN(value.asFloat()) && !value.toNumericValue().isZero();
                    }
                case 304:
                case 305:
                    return !value.toNumericValue().isZero();
            }
        } else {
            switch(value.getNodeType()) {
                default:
                    throw new MinetraXQueryTypeException(info, "FORG0006", "Illegal input value to fn:boolean/calculation of effective boolean value, sequence is a singleton value of type " + value.getXQueryTypeName());
                case 318:
                case 331:
                case 347:
                    {
                        // String-like values (318, 331, 347) are true exactly when non-empty.
                        return value.asString().length() != 0;
                    }
                case 301:
                    {
                        return value.asBoolean();
                    }
            }
        }
    }

    /**
     * Counts by draining the sequence, so the items cannot be read again afterwards.
     */
    public long getCount() {
        long count = 0;
        while (getNext() != null) {
            count += 1;
        }
        return count;
    }

    public abstract int getProperties();

    /**
     * Ignores both arguments and always returns 0.
     */
    public final int getNonUnitProperties(int varArg, int descendant) {
        return 0;
    }

    public boolean mustBeOptionalBoolean() {
        return false;
    }

    public boolean lastValueWasUnassigned() {
        return false;
    }

    public ResultSequence atomize() {
        return new AtomizedResult(this);
    }

    // ------------ type checking --------------------

    public final ResultSequence assertType(SourceInfo subinfo, String text, SequenceType type, boolean convertUnyped) {
        return assertType(subinfo, text, new Object[0], type, convertUnyped, "XPTY0004");
    }

    public final ResultSequence assertType(SourceInfo subinfo, String text, Object[] args, SequenceType type, boolean convertUnyped) {
        return assertType(subinfo, text, args, type, convertUnyped, "XPTY0004");
    }

    /**
     * For item()* no check is needed, so the sequence itself is returned unwrapped.
     */
    public final ResultSequence assertType(SourceInfo subinfo, String text, Object[] args, SequenceType type, boolean convertUnyped, String w3cCode) {
        if (type.isItemStar()) {
            return this;
        } else {
            return new TypeCheckedResult(this, subinfo, text, args, type, convertUnyped, w3cCode);
        }
    }

    private static class TypeCheckedResult extends ResultSequence {

        private final SequenceType type;

        private final ResultSequence inner;

        /**
         * Once set, the first-item cardinality checks are no longer made. The constructor sets it
         * up front when the type's cardinality code is 1, which skips those checks entirely.
         */
        private boolean started;

        /**
         * Holds the look-ahead item read while checking that at most one item exists.
         */
        private XQueryValue pending;

        private final String formatString;

        private final boolean allowTypePromotion;

        /**
         * Set after a single-item type has been confirmed to have no second item, so later calls
         * return null without touching the inner sequence.
         */
        private boolean empty;

        private final Object[] formatParams;

        private final String w3cCode;

        public TypeCheckedResult(ResultSequence inner, SourceInfo info, String formatString, Object[] formatArguments, SequenceType type, boolean allowTypePromotion, String errorCode) {
            super(info, inner.context);
            this.inner = inner;
            this.formatString = formatString;
            this.formatParams = formatArguments;
            this.type = type;
            this.allowTypePromotion = allowTypePromotion;
            this.w3cCode = errorCode;
            if (type.getCardinality() == 1) {
                started = true;
            }
        }

        @Override
        public XQueryValue getNext() {
            if (empty) {
                return null;
            }
            XQueryValue val;
            if (pending == null) {
                val = inner.getNext();
                if (!started) {
                    // The checks run only on the first pull. An empty result is rejected unless
                    // the type allows empty, and any item is rejected when the cardinality code is
                    // 4.
                    if (val == null && !type.allowsEmpty()) {
                        throw new MinetraXQueryTypeException(super.info, w3cCode, MessageFormat.format(formatString, formatParams) + " - required at least one item in typed " + "expression, but found none");
                    }
                    if (type.getCardinality() == 4 && val != null) {
                        throw new MinetraXQueryTypeException(super.info, w3cCode, MessageFormat.format(formatString, formatParams) + " - required an empty sequence in typed " + "expression, but found an item");
                    }
                    // For types that do not allow many, one more item is read ahead, and a second
                    // item is an error.
                    if (val != null && !type.allowsMany()) {
                        pending = inner.getNext();
                        if (pending != null) {
                            throw new MinetraXQueryTypeException(super.info, w3cCode, MessageFormat.format(formatString, formatParams) + " - required at most one item in typed " + "expression, but found more");
                        }
                        empty = true;
                    }
                }
                started = true;
            } else {
                val = pending;
                pending = null;
            }
            // A mismatching item is promoted only if promotion is allowed and the type is atomic.
            // A null from promote, or any other mismatch, raises the error built from formatString
            // and formatParams.
            if (val != null && !type.matches(val)) {
                if (allowTypePromotion && type.isAtomic()) {
                    XQueryValue res = promote(val, type.getSchemaType(), super.info);
                    if (res != null) {
                        return res;
                    }
                }
                throw new MinetraXQueryTypeException(super.info, w3cCode, MessageFormat.format(formatString, formatParams) + " - value \"" + val + "\" of type " + val.getXQueryTypeName() + " does not match " + type.toString() + (allowTypePromotion ? ", type promotion failed" : ""));
            }
            return val;
        }

        /**
         * Returns the converted value, or null when no rule applies. Kinds 347 and 351 are cast to
         * the target, except that target 332 gives null and target 450 is cast to 303. Any number
         * becomes a double for target 303. Kind 304 becomes a float for 302, and kind 331 becomes
         * a string for 318.
         */
        public static XQueryValue promote(XQueryValue val, short schemaType, SourceInfo info) {
            try {
                if (val.getKind() == 347 || val.getKind() == 351) {
                    if (schemaType == 332) {
                        return null;
                    } else if (schemaType == 450) {
                        return CastExpression.castValue(val, (short) 303, null, info);
                    } else {
                        return CastExpression.castValue(val, schemaType, null, info);
                    }
                }
                if (schemaType == 303 && val.isNumber()) {
                    return new DoubleAtomicValue(val.asDouble());
                }
                if (schemaType == 302 && val.isKind((short) 304)) {
                    return new FloatValue(val.asFloat());
                }
                if (schemaType == 318 && val.isKind((short) 331)) {
                    return new StringValue(val.asString());
                }
            } catch (MinetraXQueryException e) {
                // a failed promotion is reported as no promotion
            }
            return null;
        }

        @Override
        public int getProperties() {
            return inner.getProperties();
        }
    }

    private static class AtomizedResult extends ResultSequence {

        private Iterator<?> iterator;

        private final ResultSequence inner;

        /**
         * Set once the inner sequence has returned null, so the inner sequence is not pulled again
         * after its end.
         */
        private boolean exhausted;

        public AtomizedResult(ResultSequence inner) {
            super(inner.info, inner.context);
            this.inner = inner;
        }

        @Override
        public XQueryValue getNext() {
            if (exhausted) {
                return null;
            }
            // Inner values whose atomized value is an Iterator are flattened item by item; other
            // values are returned directly.
            while (iterator == null || !iterator.hasNext()) {
                XQueryValue next = inner.getNext();
                if (next == null) {
                    exhausted = true;
                    return null;
                }
                // When the atomized value is not an Iterator it is returned as the item. Otherwise
                // its items are handed out one per call until it runs dry, and then the next inner
                // item is pulled.
                Object val = next.getAtomizedValue();
                if (!(val instanceof Iterator)) {
                    return (XQueryValue) val;
                } else {
                    iterator = (Iterator<?>) val;
                }
            }
            return (XQueryValue) iterator.next();
        }

        @Override
        public int getProperties() {
            int properties = inner.getProperties();
            // The inner properties are kept, and the unique, document-order and same-level bits
            // are always added.
            return properties | ResultSequence.PROP_DOCORDER | ResultSequence.PROP_UNIQUE | ResultSequence.PROP_SAMELEVEL;
        }

        @Override
        public ResultSequence atomize() {
            // Returns itself, so atomizing an already atomized sequence does not add another
            // wrapper.
            return this;
        }

        @Override
        public boolean lastValueWasUnassigned() {
            return true;
        }

        @Override
        public boolean mustBeOptionalBoolean() {
            return inner.mustBeOptionalBoolean();
        }
    }

    public final SourceInfo getInfo() {
        return info;
    }
}
