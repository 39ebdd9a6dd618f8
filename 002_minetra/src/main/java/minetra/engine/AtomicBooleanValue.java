/*
 * Holds an immutable xs:boolean atomic value and converts it to each numeric form, where true is 1
 * and false is 0. Two shared instances back valueOf, so callers that need no type info can reuse
 * them instead of allocating. The public constructors carry a TypeInfo, and one of them parses
 * text through CollationFactory.parseBoolean.
 */
package minetra.engine;

import com.ibm.icu.text.Collator;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.w3c.dom.TypeInfo;

public class AtomicBooleanValue extends AbstractAtomicValue {
   
    /**
     * These are built with the constructor that takes no type info, and valueOf returns one of
     * these two.
     */
    private static final AtomicBooleanValue TRUE_VALUE = new AtomicBooleanValue(true);
    private static final AtomicBooleanValue FALSE_VALUE = new AtomicBooleanValue(false);

    /**
     * Make a new boolean value
     */
    public AtomicBooleanValue(TypeInfo typeInfo, boolean b) {
        super(typeInfo);
        value = b;
    }

    /**
     * Make a new boolean value from a string
     */
    public AtomicBooleanValue(TypeInfo typeInfo, String value2) {
        super(typeInfo);
        value = CollationFactory.parseBoolean(value2);
    }

    /**
     * Constructor for an interned value
     */    
    private AtomicBooleanValue(boolean b) {
        super();
        value = b;
    }
    
    public static AtomicBooleanValue valueOf(boolean b) {
        return ( b ? TRUE_VALUE : FALSE_VALUE );
    }

    public short getNodeType() {
        return 301;
    }

    public short getTypeCode() {
        return 301;
    }

    @Override
	public boolean asBoolean() {
        return value;
    }

    @Override
	public String toString() {
        return String.valueOf(value);
    }

    // instance variable
    private final boolean value;

    @Override
	public float asFloat() {
        return value ? 1.0f : 0.0f;
    }

    @Override
	public double asDouble() {
        return value ? 1.0 : 0.0;
    }

    /**
     * Comparison is allowed only against the same type code, whatever the operator.
     */
    @Override
    public boolean isComparableWith(short operator, short otherType) {

        // xpath equivalence types

        return (otherType == 301);

    }

     /**
      * Only another value with type code 301 is compared here, and false orders before true. True
      * against false gives +1, false against true gives -1, and equal values give 0. Any other
      * type goes to the superclass rule.
      */
     @Override
     public int compareWithCollator(XQueryValue avat, Collator c) {
        int cmp = 0;
        final short type = avat.getTypeCode();
        if (type == 301) {
            final boolean otherValue = avat.asBoolean();
            cmp = value == otherValue ? 0 : value ? +1 : -1;
            return cmp;
        }
        return super.compareWithCollator(avat, c);
    }

    public String getXQueryTypeName() {
        return "xs:boolean";
    }

    @Override
    public int asInt() {
        return ( value ? 1 : 0 );
    }

    @Override
    public BigInteger asInteger() {
        return ( value ? BigInteger.ONE : BigInteger.ZERO );
    }

    @Override
    public long asLong() {
        return ( value ? 1L : 0L );
    }

    @Override
    public NumericValue toNumericValue() {
        // The number is an integer worth 1 or 0.
        return new IntegerValue(asInt());
    }

    @Override
    public BigDecimal asDecimal() {
        // new BigDecimal(1.0d) holds exactly 1 at scale 0, so the result compares equal to
        // BigDecimal.ONE or BigDecimal.ZERO.
        return ( value ? new BigDecimal(1.0d) : new BigDecimal(0.0d) );
    }
}
