/*
 * Base behaviour for XQuery atomic values. A static table maps XML Schema and pseudo type names to
 * short type codes, and isSubtypeOf answers subtype questions over those codes using fixed lists.
 * Most type-specific accessors, node navigators and arithmetic operators throw type errors here,
 * while the numeric as-methods parse the string form, so a subclass overrides only what its type
 * supports. equals, hashCode and getDebugString all go through toString, asString and
 * compareWithCollator, and the base compareWithCollator orders values by type code alone. The
 * static wrap method turns plain Java objects, XML calendars, durations and DOM nodes into engine
 * values.
 */
package minetra.engine;

import com.ibm.icu.text.Collator;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;

/**
 * Superclass of atomic values.
 */
public abstract class AbstractAtomicValue implements XQueryValue {

    /**
     * Maps expanded type names to type codes. It is filled once in the static block and afterwards
     * only read, by lookupTypeCode and lookupTypeName. Each code is stored under exactly one name,
     * so the reverse lookup has at most one match.
     */
    private static HashMap<ExpandedQName, Short> TYPE_CODES;

    static {
        TYPE_CODES = new HashMap<ExpandedQName, Short>();
        TYPE_CODES.put(XQueryNamespaceContext.xsName("boolean"), (short) 301);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("float"), (short) 302);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("double"), (short) 303);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("decimal"), (short) 304);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("integer"), (short) 305);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("long"), (short) 306);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("int"), (short) 307);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("short"), (short) 308);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("byte"), (short) 309);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("nonNegativeInteger"), (short) 310);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("unsignedLong"), (short) 311);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("unsignedInt"), (short) 312);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("unsignedShort"), (short) 313);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("unsignedByte"), (short) 314);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("positiveInteger"), (short) 315);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("nonPositiveInteger"), (short) 316);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("negativeInteger"), (short) 317);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("string"), (short) 318);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("normalizedString"), (short) 319);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("token"), (short) 320);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("language"), (short) 321);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("Name"), (short) 322);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("NCName"), (short) 323);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("ID"), (short) 324);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("IDREF"), (short) 325);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("IDREFS"), (short) 326);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("ENTITY"), (short) 327);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("ENTITIES"), (short) 328);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("NMTOKEN"), (short) 329);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("NMTOKENS"), (short) 330);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("anyURI"), (short) 331);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("QName"), (short) 332);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("NOTATION"), (short) 333);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("base64Binary"), (short) 334);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("hexBinary"), (short) 335);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("duration"), (short) 336);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("dateTime"), (short) 337);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("time"), (short) 338);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("date"), (short) 339);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("gYearMonth"), (short) 340);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("gYear"), (short) 341);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("gMonthDay"), (short) 342);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("gDay"), (short) 343);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("gMonth"), (short) 344);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("anyType"), (short) 350);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("dayTimeDuration"), (short) 346);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("yearMonthDuration"), (short) 345);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("anySimpleType"), (short) 349);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("anyAtomicType"), (short) 348);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("untypedAtomic"), (short) 347);
        TYPE_CODES.put(XQueryNamespaceContext.xsName("untyped"), (short) 351);

        // Pseudo types are keyed by their text with parentheses, such as numeric(), rather than by
        // an xs name, so a lookup has to build the same ExpandedQName to find them.
        TYPE_CODES.put(new ExpandedQName("", "", "numeric()"), (short) 450);

        TYPE_CODES.put(new ExpandedQName("", "", "node()"), (short) 502);
        TYPE_CODES.put(new ExpandedQName("", "", "item()"), (short) 507);
    }

    /**
     * Schema type information given at construction. It is null when the no-argument constructor
     * is used, and getSchemaTypeInfo returns it as is.
     */
    private final TypeInfo typeInfo;

    public AbstractAtomicValue(TypeInfo typeInfo) {
        this.typeInfo = typeInfo;
    }

    /**
     * Creates an atomic value without schema type information.
     */
    public AbstractAtomicValue() {
        this.typeInfo = null;
    }

    public TypeInfo getSchemaTypeInfo() {
        return typeInfo;
    }

    /**
     * Identity short-circuits to true. Any other XQueryValue is equal when compareWithCollator
     * with a null collator returns 0. The base compareWithCollator throws on equal type codes, so
     * for two distinct values of the same code the result depends on a subclass override.
     * Non-XQueryValue objects, and null, fall back to Object identity.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof XQueryValue) {
            return compareWithCollator((XQueryValue) other, null) == 0;
        }
        return super.equals(other);
    }

    /**
     * Create hash value based on serialized atomic value representation.
     */
    @Override
    public int hashCode() {
        // Values with the same toString hash alike. If serializing throws MinetraException, the
        // identity hash is used instead.
        try {
            return toString().hashCode();
        } catch (MinetraException ex) {
            return super.hashCode();
        }
    }

    /**
     * Returns the type code of this value.
     */
    public short getKind() {
        return getTypeCode();
    }

    /**
     * Check if the node type of this value is a subtype of the specified type.
     * 
     * @return boolean true if the value is a subtype of the type specified by otherType or item type is specified.
     */
    public final boolean isKind(final short type) {
        // Passes getNodeType as the source code to isSubtypeOf. Because item() is checked first
        // there, isKind(507) is true for every value.
        return isSubtypeOf(this.getNodeType(), type);
    }

    /**
     * Compares two type codes using hard-coded lists per target, not the TYPE_CODES table.
     * Example: isSubtypeOf(309, 305) finds byte in the integer list and returns true.
     * isSubtypeOf(305, 309) returns false, because byte has no case of its own and falls to the
     * default.
     */
    public static boolean isSubtypeOf(final short srcType, final short tgtType) {
        // item()
        if (tgtType == 507) {
            return true;
        }
        // Every code is its own subtype. Targets without a case below, such as byte 309 or
        // unsignedByte 314, can only match through this check.
        if (srcType == tgtType) {
            return true;
        }
        switch (tgtType) {
        // numeric() covers codes 302 to 317: float, double, decimal and every integer type.
        // Boolean 301 and the string codes from 318 up are not numeric.
        case 450: // numeric()
            return srcType == 303
                    || srcType == 302
                    || srcType == 304
                    || srcType == 305
                    || srcType == 316
                    || srcType == 317
                    || srcType == 306
                    || srcType == 307
                    || srcType == 308
                    || srcType == 309
                    || srcType == 310
                    || srcType == 311
                    || srcType == 312
                    || srcType == 313
                    || srcType == 314
                    || srcType == 315;
        // node() accepts its own code 502 and the node kind codes 1, 2, 3, 7, 8 and 9. Atomic type
        // codes never match it.
        case 502: // node()
            return srcType == 502 || srcType == 1
                    || srcType == 2
                    || srcType == 8
                    || srcType == 9
                    || srcType == 7
                    || srcType == 3;

        // decimal accepts integer and all its derived codes 305 to 317, but not float 302 or
        // double 303.
        case 304: // decimal
            return srcType == 304 || srcType == 305
                    || srcType == 316
                    || srcType == 317
                    || srcType == 306
                    || srcType == 307
                    || srcType == 308
                    || srcType == 309
                    || srcType == 310
                    || srcType == 311
                    || srcType == 312
                    || srcType == 313
                    || srcType == 314
                    || srcType == 315;
        // integer accepts itself plus 306 to 317. The cases below narrow step by step along the
        // derivation chain, for example long, then int, then short.
        case 305: // integer
            return srcType == 305
                    || srcType == 316
                    || srcType == 317
                    || srcType == 306
                    || srcType == 307
                    || srcType == 308
                    || srcType == 309
                    || srcType == 310
                    || srcType == 311
                    || srcType == 312
                    || srcType == 313
                    || srcType == 314
                    || srcType == 315;
        case 306: // long
            return srcType == 306 || srcType == 307
                    || srcType == 308
                    || srcType == 309;
        case 307: // int
            return srcType == 307 || srcType == 308 || srcType == 309;
        case 308: // short
            return srcType == 308 || srcType == 309;
        // nonNegativeInteger includes the unsigned family and positiveInteger 315.
        // nonPositiveInteger further down includes only negativeInteger 317.
        case 310: // nonNegativeInteger
            return srcType == 310 || srcType == 311
                    || srcType == 312
                    || srcType == 313
                    || srcType == 314
                    || srcType == 315;
        case 311: // unsignedLong
            return srcType == 311 || srcType == 312
                    || srcType == 313
                    || srcType == 314;
        case 312: // unsignedInt
            return srcType == 312 || srcType == 313
                    || srcType == 314;
        case 313: // unsignedShort
            return srcType == 313 || srcType == 314;
        case 316: // nonPositiveInteger
            return srcType == 316 || srcType == 317;

        // string accepts every string-derived code from 319 to 330. anyURI 331 and QName 332 are
        // outside this list.
        case 318: // string
            return srcType == 318 || srcType == 319
                    || srcType == 320 || srcType == 321
                    || srcType == 322
                    || srcType == 323
                    || srcType == 324
                    || srcType == 325
                    || srcType == 326
                    || srcType == 327
                    || srcType == 328
                    || srcType == 329
                    || srcType == 330;
        // Name and NCName include the ID, IDREF(S) and ENTITY/ENTITIES codes but not
        // NMTOKEN/NMTOKENS (329, 330). Only normalizedString, token and string accept those two.
        case 322: // Name
            return srcType == 322 || srcType == 323
                    || srcType == 324
                    || srcType == 325
                    || srcType == 326
                    || srcType == 327
                    || srcType == 328;
        case 319: // normalizedString
            return srcType == 319 || srcType == 320
                    || srcType == 321
                    || srcType == 322
                    || srcType == 323
                    || srcType == 324
                    || srcType == 325
                    || srcType == 326
                    || srcType == 327
                    || srcType == 328
                    || srcType == 329
                    || srcType == 330;
        case 323: // NCName
            return srcType == 323 || srcType == 324
                    || srcType == 325
                    || srcType == 326
                    || srcType == 327
                    || srcType == 328;
        case 320: // token
            return srcType == 320 || srcType == 321
                    || srcType == 322
                    || srcType == 323
                    || srcType == 324
                    || srcType == 325
                    || srcType == 326
                    || srcType == 327
                    || srcType == 328
                    || srcType == 329
                    || srcType == 330;

        case 325: // IDREF
            return srcType == 325 || srcType == 326;
        case 327: // ENTITY
            return srcType == 327 || srcType == 328;
        // duration accepts both of its derived forms, yearMonthDuration 345 and dayTimeDuration
        // 346.
        case 336: // duration
            return srcType == 336
                    || srcType == 345
                    || srcType == 346;
        // node kinds
        case 1:
        case 2:
        case 3:
        case 4:
        case 7:
        case 8:
        case 9:
            // A node kind target matches only an identical source code, and that case was already
            // caught by the equality check, so reaching this point means false.
            return false;

        // anyAtomicType, anyType, anySimpleType, untyped, item()
        case 348:
        case 350:
        case 349:
        case 351:
        case 507:
            // These top types accept any source code, atomic or node kind.
            return true;
        default:
            // Any other target, for example boolean, byte or dateTime, is reached only when the
            // codes differ, so the answer is false.
            return false;
        }
    }

    /**
     * Throws a type error for a generic atomic value. toNumericValue is the variant that converts
     * by parsing instead of throwing.
     */
    public NumericValue getNumericValue() {
        throw new MinetraXQueryTypeException("Atomic value \"" + toString()
                + " (" + getXQueryTypeName() + ")" + "\" is not a number");
    }

    /**
     * Parses the string form as a QName against the given namespace scope. getElementQNameValue
     * does the same through parseElement.
     */
    public QNameValue getQNameValue(final XQueryNamespaceContext.Scope scope) {
        return QNameValue.parse(scope, asString());
    }

    public QNameValue getElementQNameValue(final XQueryNamespaceContext.Scope scope) {
        return QNameValue.parseElement(scope, asString());
    }

    public boolean isNode() {
        return false;
    }

    public boolean isNumber() {
        return false;
    }

    /**
     * This and the other type-specific accessors below throw a type error that names the value and
     * its type; only an override can return a result.
     */
    public PersistentNode asPersistentNode() {
        throw new MinetraXQueryTypeException("Atomic value \"" + toString() + "\" (" + getXQueryTypeName() + ")"
                + " is not a Node");
    }

    public AnyUriValue getAnyUriValue() {
        throw new MinetraXQueryTypeException("Atomic value \"" + toString() + "\" (" + getXQueryTypeName() + ")"
                + " is not an anyUri");
    }

    public boolean asBoolean() {
        throw new MinetraXQueryTypeException("Atomic value \"" + toString() + "\" (" + getXQueryTypeName() + ")"
                + " is not a boolean");
    }

    /**
     * The numeric as-methods do not throw by default. Each one parses asString through
     * CollationFactory, so whether a value converts depends on its text and on those parsers.
     */
    public float asFloat() {
        return CollationFactory.parseFloat(asString());
    }

    public double asDouble() {
        return CollationFactory.parseDouble(asString());
    }

    public BigDecimal asDecimal() {
        return CollationFactory.parseDecimal(asString());
    }

    public BigInteger asInteger() {
        return CollationFactory.parseInteger(asString());
    }

    public long asLong() {
        return CollationFactory.parseLong(asString());
    }

    public int asInt() {
        return CollationFactory.parseInt(asString());
    }

    public DateTimeValue getDateTimeValue() {
        throw new MinetraXQueryTypeException("Atomic value \"" + toString() + "\" (" + getXQueryTypeName() + ")"
                + " is not a dateTime");
    }

    public DateValue getDateValue() {
        throw new MinetraXQueryTypeException("Atomic value \"" + toString() + "\" (" + getXQueryTypeName() + ")"
                + " is not a date");
    }

    public TimeValue getTimeValue() {
        throw new MinetraXQueryTypeException("Atomic value \"" + toString() + "\" (" + getXQueryTypeName() + ")"
                + " is not a time");
    }

    public GDayValue getGDayValue() {
        throw new MinetraXQueryTypeException("Atomic value \"" + toString() + "\" (" + getXQueryTypeName() + ")"
                + " is not a gDay");
    }

    public GMonthDayValue getGMonthDayValue() {
        throw new MinetraXQueryTypeException("Atomic value \"" + toString() + "\" (" + getXQueryTypeName() + ")"
                + " is not a gMonthDay");
    }

    public GMonthValue getGMonthValue() {
        throw new MinetraXQueryTypeException("Atomic value \"" + toString() + "\" (" + getXQueryTypeName() + ")"
                + " is not a gMonth");
    }

    public GYearMonthValue getGYearMonthValue() {
        throw new MinetraXQueryTypeException("Atomic value \"" + toString() + "\" (" + getXQueryTypeName() + ")"
                + " is not a gYearMonth");
    }

    public GYearValue getGYearValue() {
        throw new MinetraXQueryTypeException("Atomic value \"" + toString() + "\" (" + getXQueryTypeName() + ")"
                + " is not a gYear");
    }

    public DurationValue getDurationValue() {
        throw new MinetraXQueryTypeException("Atomic value \"" + toString() + "\" (" + getXQueryTypeName() + ")"
                + " is not a duration");
    }

    public YearMonthDuration getYearMonthDuration() {
        throw new MinetraXQueryTypeException("Atomic value \"" + toString() + "\" (" + getXQueryTypeName() + ")"
                + " is not a yearmonthduration");
    }

    public DayTimeDuration getDayTimeDuration() {
        throw new MinetraXQueryTypeException("Atomic value \"" + toString() + "\" (" + getXQueryTypeName() + ")"
                + " is not a daytimeduration");
    }

    /**
     * Wraps the string form in a BinaryValue instead of throwing, so this conversion is available
     * for every atomic value.
     */
    public BinaryValue getUntypedAtomicValue() {
        return new BinaryValue(asString());
    }

    /**
     * Defaults to toString, which the error messages, hashCode and getDebugString also rely on, so
     * overriding toString changes all of them.
     */
    public String asString() {
        return this.toString();
    }

    public NotationValue getNotationValue() {
        throw new MinetraXQueryTypeException("Atomic value \"" + toString() + "\" (" + getXQueryTypeName() + ")"
                + " is not a notation");
    }

    /**
     * This and the following navigators throw XPTY0019 with no source info, since an atomic value
     * has no place in a node tree.
     */
    public XQueryValue parentNode() {
        throw new MinetraXQueryTypeException(null, "XPTY0019", "Atomic value \"" + toString() + "\" ("
                + getXQueryTypeName() + ")" + " has no parent node");
    }

    public XQueryValue firstChildNode() {
        throw new MinetraXQueryTypeException(null, "XPTY0019", "Atomic value \"" + toString() + "\" ("
                + getXQueryTypeName() + ")" + " has no first child");
    }

    public XQueryValue lastChildNode() {
        throw new MinetraXQueryTypeException(null, "XPTY0019", "Atomic value \"" + toString()
                + "\" (" + getXQueryTypeName() + ")" + " has no last child");
    }

    public XQueryValue nextSiblingNode() {
        throw new MinetraXQueryTypeException(null, "XPTY0019", "Atomic value \"" + toString()
                + "\" (" + getXQueryTypeName() + ")" + " has no next sibling");
    }

    public XQueryValue previousSiblingNode() {
        throw new MinetraXQueryTypeException(null, "XPTY0019", "Atomic value \"" + toString()
                + "\" (" + getXQueryTypeName() + ")" + " has no previous sibling");
    }

    public XQueryValue ownerDocumentNode() {
        throw new MinetraXQueryTypeException(null, "XPTY0019", "Atomic value \"" + toString()
                + "\" (" + getXQueryTypeName() + ")" + " has no owner document");
    }

    /**
     * Atomic values have no name table, so callers get null.
     */
    public NameBase getNameTable() {
        return null;
    }

    /**
     * Orders by type code alone and ignores the collator: a string (318) compared with an integer
     * (305) gives 1. Equal codes raise an internal error, so comparing two values of the same type
     * needs an override, and equals depends on this method.
     */
    public int compareWithCollator(final XQueryValue v, final Collator collator) {
        if (this.getTypeCode() > v.getTypeCode()) {
            return 1;
        } else if (this.getTypeCode() < v.getTypeCode()) {
            return -1;
        }
        throw new MinetraXQueryInternalException("Unhandled comparison on uncomparable types " + this.getXQueryTypeName()
                + " and " + v.getXQueryTypeName());
    }

    /**
     * True for operators 0 and 1 when the other type equals the type code of this value.
     */
    public boolean isComparableWith(final short operator, final short otherType) {
        // Example: with operator 0 or 1 and this value's own code the result is true. Operator 2,
        // or any other type code, gives false.
        return (operator == 0 || operator == 1) && otherType == getTypeCode();
    }

    /**
     * The arithmetic defaults raise XPTY0004 and name both operand types; only an override can
     * produce a result.
     */
    public XQueryValue add(final SourceInfo info, final XQueryValue v) {
        throw new MinetraXQueryTypeException(info, "XPTY0004", "Plus on incompatible types " + this.getXQueryTypeName()
                + " and " + v.getXQueryTypeName());
    }

    public XQueryValue subtract(final SourceInfo info, final XQueryValue v) {
        throw new MinetraXQueryTypeException(info, "XPTY0004", "Minus on incompatible types " + this.getXQueryTypeName()
                + " and " + v.getXQueryTypeName());
    }

    public XQueryValue multiply(final SourceInfo info, final XQueryValue v) {
        throw new MinetraXQueryTypeException(info, "XPTY0004", "Multiply on incompatible types " + this.getXQueryTypeName()
                + " and " + v.getXQueryTypeName());
    }

    public XQueryValue divide(final SourceInfo info, final XQueryValue v) {
        throw new MinetraXQueryTypeException(info, "XPTY0004", "Divide on imcompatible types " + this.getXQueryTypeName()
                + " and " + v.getXQueryTypeName());
    }

    public XQueryValue integerDivide(final SourceInfo info, final XQueryValue v) {
        throw new MinetraXQueryTypeException(info, "XPTY0004", "Integer divide on imcompatible types " + this.getXQueryTypeName()
                + " and " + v.getXQueryTypeName());
    }

    public XQueryValue typedModulo(final SourceInfo info, final XQueryValue v) {
        throw new MinetraXQueryTypeException(info, "XPTY0004", "Mod on imcompatible types " + this.getXQueryTypeName()
                + " and " + v.getXQueryTypeName());
    }

    /**
     * Unlike the other accessors, this throws an internal error rather than a type error.
     */
    public CalendarValue getCalendarValue() {
        throw new MinetraXQueryInternalException("Atomic value \"" + this.toString() + " (" + this.getXQueryTypeName() + ")" + "\" is not a date value");
    }

    public NumericValue toNumericValue() {
        // The number is given as a double, so asDouble is called and a non-numeric string
        // form makes this fail.
        return new DoubleAtomicValue(this.asDouble());
    }

    /**
     * An atomic value atomizes to itself.
     */
    public Object getAtomizedValue() {
        return this;
    }

    /**
     * Return a string that identifies the atomic value.
     * 
     * @return the string
     */
    public String getDebugString() {
        // Takes asString, keeps only the first 10 characters plus "..." when the text is longer,
        // then appends the type name in parentheses. A 12-character text keeps 10 characters.
        String debugString = this.asString();
        if (debugString.length() > 10) {
            debugString = debugString.substring(0, 10) + "...";
        }
        return debugString + " (" + this.getXQueryTypeName() + ")";
    }

    // ////////////////// Java -> XQuery //////////////////

    /**
     * Wrap a java object in the correct xquery wrappers.
     * 
     * @return the xquery versions of java objects. String to StringValue, Integer to IntegerValue, ...
     */
    public static XQueryValue wrap(final Object o, final QueryContext context) {
        // Try to convert java native types to XPath equivalents
        if (o instanceof XQueryValue) {
            return (XQueryValue) o;
        }
        // Checks run in a fixed order. Existing XQueryValues pass through unchanged, and Document
        // is tested before Node because every Document is also a Node.
        if (o instanceof Boolean) {
            return AtomicBooleanValue.valueOf((Boolean) o);
        }
        if (o instanceof Float) {
            return new FloatValue((Float) o);
        }
        if (o instanceof Double) {
            return new DoubleAtomicValue((Double) o);
        }
        if (o instanceof BigDecimal) {
            return new DecimalValue((BigDecimal) o);
        }
        if (o instanceof BigInteger) {
            return new IntegerValue((BigInteger) o);
        }
        if (o instanceof Long) {
            // Long and Integer keep their narrower types through codes 306 (long) and 307 (int),
            // while BigInteger uses the plain integer constructor.
            return new IntegerValue((Long) o, (short) 306);
        }
        if (o instanceof Integer) {
            return new IntegerValue((Integer) o, (short) 307);
        }
        if (o instanceof String) {
            return new StringValue((String) o);
        }
        if (o instanceof QName) {
            final QName qn = (QName) o;
            // Builds prefix:local when the QName has a non-empty prefix, otherwise just the local
            // part. Prefix "a" with local part "b" gives "a:b".
            final String name = (qn.getPrefix() != null && qn.getPrefix().length() > 0 ? qn.getPrefix() + ":" : "") + qn.getLocalPart();
            return QNameValue.create(qn.getNamespaceURI(), name);
        }
        if (o instanceof XMLGregorianCalendar) {
            final XMLGregorianCalendar cal = (XMLGregorianCalendar) o;
            final QName schemaType = cal.getXMLSchemaType();
            // getTimezone gives an offset in minutes, or Integer.MIN_VALUE
            // (DatatypeConstants.FIELD_UNDEFINED) when no zone is set. The flag passed after tz
            // tells whether a zone exists, and tzZ tells whether it is zero.
            final int tz = cal.getTimezone();
            final boolean tzZ = (tz == 0);
            // Only the fields belonging to the calendar's schema type are passed on. A calendar
            // whose type matches none of these checks falls through and ends up as a
            // JavaValueNode.
            if (schemaType.equals(DatatypeConstants.DATE)) {
                return new DateValue(cal.getYear(), cal.getMonth(), cal.getDay(), tz, (tz != java.lang.Integer.MIN_VALUE), tzZ);
            }
            if (schemaType.equals(DatatypeConstants.DATETIME)) {
                // The fraction of the second is passed in nanoseconds; an undefined one passes 0.
                return new DateTimeValue(cal.getYear(), cal.getMonth(), cal.getDay(), cal.getHour(), cal.getMinute(), cal.getSecond(), (cal.getFractionalSecond() == null ? 0 : cal.getFractionalSecond().movePointRight(9).intValue()), tz, (tz != java.lang.Integer.MIN_VALUE), tzZ);
            }
            if (schemaType.equals(DatatypeConstants.TIME)) {
                return new TimeValue(cal.getHour(), cal.getMinute(), cal.getSecond(), (cal.getFractionalSecond() == null ? 0 : cal.getFractionalSecond().movePointRight(9).intValue()), tz, (tz != java.lang.Integer.MIN_VALUE), tzZ);
            }
            if (schemaType.equals(DatatypeConstants.GDAY)) {
                return new GDayValue(cal.getDay(), tz, (tz != java.lang.Integer.MIN_VALUE), tzZ);
            }
            if (schemaType.equals(DatatypeConstants.GYEAR)) {
                return new GYearValue(cal.getYear(), tz, (tz != java.lang.Integer.MIN_VALUE), tzZ);
            }
            if (schemaType.equals(DatatypeConstants.GYEARMONTH)) {
                return new GYearMonthValue(cal.getYear(), cal.getMonth(), tz, (tz != java.lang.Integer.MIN_VALUE), tzZ);
            }
            if (schemaType.equals(DatatypeConstants.GMONTH)) {
                return new GMonthValue(cal.getMonth(), tz, (tz != java.lang.Integer.MIN_VALUE), tzZ);
            }
            if (schemaType.equals(DatatypeConstants.GMONTHDAY)) {
                return new GMonthDayValue(cal.getMonth(), cal.getDay(), tz, (tz != java.lang.Integer.MIN_VALUE), tzZ);
            }
        }
        if (o instanceof Duration) {
            final Duration d = (Duration) o;
            final QName schemaType = d.getXMLSchemaType();
            if (schemaType.equals(DatatypeConstants.DURATION)) {
                // Duration fields are unsigned magnitudes with a separate sign, so each one is
                // multiplied by getSign: -P1Y2M becomes years -1 and months -2. getSeconds returns
                // whole seconds only, so any fraction is dropped.
                return new DurationValue(d.getSign() * d.getYears(), d.getSign() * d.getMonths(), d.getSign() * d.getDays(), d.getSign() * d.getHours(), d.getSign() * d.getMinutes(), d.getSign() * d.getSeconds(), 0);
            }
            if (schemaType.equals(DatatypeConstants.DURATION_DAYTIME)) {
                // The day-time form uses only the day and time fields of d, and the year-month
                // form below uses only years and months.
                return new DayTimeDuration(d.getSign() * d.getDays(), d.getSign() * d.getHours(), d.getSign() * d.getMinutes(), d.getSign() * d.getSeconds(), 0);
            }
            if (schemaType.equals(DatatypeConstants.DURATION_YEARMONTH)) {
                return new YearMonthDuration(d.getSign() * d.getYears(), d.getSign() * d.getMonths());
            }
        }
        if (o instanceof Document) {
            // A DOM Document is copied into a new temporary document from the context's store.
            // Each child is deep-imported with importNode(..., true) and appended in document
            // order.
            final DocumentNode document = context.getStore().createTemporaryDocument();
            final Document doc = (Document) o;
            final NodeList childNodes = doc.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                document.appendChild((Node) document.importNode(childNodes.item(i), true));
            }
            return document;
        }
        if (o instanceof Node) {
            // A single DOM node is deep-imported through the document returned by
            // getCollectionRegistry, and the result of importNode is returned.
            final DocumentNode document = context.getCollectionRegistry();
            return document.importNode((Node) o, true);
        }
        // if none of the above...
        return new JavaValueNode(o);
    }

    /**
     * @param name
     *            a QName
     * @return the type code for the datatype, or 0 if the datatype is unknown.
     */
    public static short lookupTypeCode(final ExpandedQName name) {
        // Example: the xs:integer name gives 305. An unregistered name gives 0, which no entry
        // uses.
        final Short type = TYPE_CODES.get(name);
        if (type == null) {
            return 0;
        }
        return type;
    }

    /**
     * @param type
     *            a type code
     * @return the qualified name of the type, or null if the type is unknown
     */
    public static ExpandedQName lookupTypeName(final short type) {
        // Reverse lookup by a linear scan over the map. Because each code is stored once,
        // iteration order does not change the result: 318 gives the xs:string name and 999 gives
        // null.
        for (final Map.Entry<ExpandedQName, Short> entry : TYPE_CODES.entrySet()) {
            if (entry.getValue() != null && entry.getValue() == type) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Checks that the supplied operand has a type usable in the given operation. Raises exception if not.
     */
    public void checkOperand(final SourceInfo info, final XQueryValue v, final String msg) {
        // Only float, double, decimal, integer and its subtypes, untypedAtomic and anySimpleType
        // codes pass.
        switch (v.getTypeCode()) {
        // The listed codes return at once. Any other code is accepted only if isSubtypeOf reports
        // it derives from integer, so byte 309 passes while string 318 reaches the throw.
        case 302:
        case 303:
        case 304:
        case 305:

        case 347:
        case 349:
            return;
        default:
            if (isSubtypeOf(v.getTypeCode(), (short) 305)) {
                return;
            }
            break;
        }
        // The message starts with the caller's operation text, so msg "Plus" yields "Plus on
        // incompatible types ...", naming this value's type first.
        throw new MinetraXQueryTypeException(info, "XPTY0004", msg + " on incompatible types " + this.getXQueryTypeName()
                + " and " + v.getXQueryTypeName());
    }

    public MinetraNodeIf asNode() {
        // Delegates to asPersistentNode, which throws for atomic values, so this always throws
        // unless a subclass overrides asPersistentNode.
        return asPersistentNode();
    };
}
