/*
 * Holds an XQuery integer as a BigInteger together with a subtype code, and implements numeric
 * conversions and arithmetic for it. Constructors either wrap a number directly or parse a string
 * with the CollationFactory parser for the subtype, reporting bad text as FORG0001. getTypeCode
 * returns 305 whatever the subtype, while getKind and getNodeType return the stored subtype, so
 * arithmetic switching on type codes sends every integer subtype through one case. An integer
 * operand keeps the result an integer, and float, double or decimal codes widen it to that kind.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.w3c.dom.TypeInfo;

/**
 * Value of type xs:integer or one of its subtypes, backed by a BigInteger.
 */
public class IntegerValue extends NumericValue{
  /**
   * Never reassigned after construction, so floor, ceiling and the rounding methods can return
   * this object itself.
   */
  private final BigInteger value;
  /**
   * Subtype code from the range the parsing constructor accepts; getXQueryTypeName turns it into a
   * name.
   */
  private final short type;

  /**
   * Stores value and subtype as given; only the constructors taking a string parse according to
   * the subtype.
   */
  public IntegerValue(BigInteger value, short subtype){
    this.value=value;
    this.type=subtype;
  }
  
  /**
   * Default subtype 305, which getXQueryTypeName names xs:integer.
   */
  public IntegerValue(BigInteger value){
    this(value, (short) 305);
  }
  
  public IntegerValue(long value, short subtype){
    this(BigInteger.valueOf(value), subtype);
  }
  
  public IntegerValue(long value){
    this(value, (short) 305);
  }
  
  public IntegerValue(String value){
    this(CollationFactory.parseInteger(value), (short) 305);
  }
  
  public IntegerValue(String value, short subtype) {
    this(null, value, subtype);
  }
  
  /**
   * Parses with the parser matching the subtype, and the fixed-width subtypes parse into a
   * primitive that BigInteger.valueOf widens. An unknown subtype raises an internal exception
   * rather than a type error.
   */
  public IntegerValue(TypeInfo schemaTypeInfo, String value, short subtype) {
    super(schemaTypeInfo);
    // parse the value
    try {
      switch (subtype) {
        case 305: 
          this.value=CollationFactory.parseInteger(value);
          break;
        case 306: 
          this.value=BigInteger.valueOf(CollationFactory.parseLong(value));
          break;
        case 307: 
          this.value=BigInteger.valueOf(CollationFactory.parseInt(value));
          break;
        case 308: 
          this.value=BigInteger.valueOf(CollationFactory.parseShort(value));
          break;
        case 309: 
          this.value=BigInteger.valueOf(CollationFactory.parseByte(value));
          break;
        case 310: 
          this.value=CollationFactory.parseNonNegativeInteger(value);
          break;
        case 311: 
          this.value=CollationFactory.parseUnsignedLong(value);
          break;
        case 312: 
          this.value=CollationFactory.parseUnsignedInt(value);
          break;
        case 313: 
          this.value=BigInteger.valueOf(CollationFactory.parseUnsignedShort(value));
          break;
        case 314: 
          this.value=BigInteger.valueOf(CollationFactory.parseUnsignedByte(value));
          break;
        case 315: 
          this.value=CollationFactory.parsePositiveInteger(value);
          break;
        case 316: 
          this.value=CollationFactory.parseNonPositiveInteger(value);
          break;
        case 317: 
          this.value=CollationFactory.parseNegativeInteger(value);
          break;
      
        default:
          throw new MinetraXQueryInternalException("Unexpected Integer subtype: "+subtype);
      }
    }
    catch (NumberFormatException e) {
      throw new MinetraXQueryTypeException(null, "FORG0001", "'"+value+"' is not a valid "+AbstractAtomicValue.lookupTypeName(subtype));
    }
    // A parser that returns null instead of throwing gets the same FORG0001 message as malformed
    // text.
    if (this.value==null) {
      throw new MinetraXQueryTypeException(null, "FORG0001", "'"+value+"' is not a valid "+AbstractAtomicValue.lookupTypeName(subtype));
    }
    this.type=subtype;
  }

  public IntegerValue(TypeInfo schemaTypeInfo, String value) {
    this(schemaTypeInfo, value, (short) 305);    
  }
  
  @Override
  public int compareNumeric(NumericValue other) {
    // Two integers compare exactly as BigIntegers; any other numeric kind goes through the
    // superclass comparison.
    if (other.getTypeCode() == 305) return asInteger().compareTo(other.asInteger());
    return super.compareNumeric(other);
  }

  public short getNodeType(){
    return type;
  }

  /**
   * Always 305 whatever the subtype, so callers switching on type codes treat every integer
   * subtype alike; getKind gives the subtype.
   */
  public short getTypeCode() {
    return 305;
  }
  
  @Override
  public short getKind() {
    return type;
  }

  @Override
  public boolean asBoolean(){
    // Zero is false and every other value, negative ones included, is true.
    return !value.equals(BigInteger.ZERO);
  }
  
  @Override
  public float asFloat(){
    return value.floatValue();
  }

  @Override
  public double asDouble(){
    return value.doubleValue();
  }

  @Override
  public BigDecimal asDecimal(){
    return new BigDecimal(value);
  }

  @Override
  public BigInteger asInteger(){
    return this.value;
  }
 
  @Override
  public long asLong() {
    // bitLength excludes the sign bit, so -2^63 (bitLength 63) fits while 2^63 (bitLength 64)
    // raises FOAR0002.
    if (this.value.bitLength()>63) throw new MinetraXQueryTypeException(null, "FOAR0002", "\""+this.value.toString()+"\" does not fit a long");
    return this.value.longValue();
  }
  
  @Override
  public int asInt() {
    // Same test at 31 bits: -2147483648 fits, 2147483648 raises FOAR0002.
    if (this.value.bitLength()>31) throw new MinetraXQueryTypeException(null, "FOAR0002", "\""+this.value.toString()+"\" does not fit an int");
    return this.value.intValue();
  }

  @Override
  public String toString(){
	 return value.toString();
  }
  
  @Override
  public int toInt() {
    return asInt();
  }

  /**
   * An integer needs no rounding, so both directions are just asInt and can raise FOAR0002 for
   * values beyond int.
   */
  @Override
  public int roundUp() {
    return asInt();
  }

  @Override
  public int roundDown() {
    return asInt();
  }

  @Override
  public XQueryValue add(SourceInfo info, XQueryValue v){
    // dispatch on the type code of the other operand
    switch (v.getTypeCode()){
      case 302:
        return new FloatValue(this.asFloat()+v.asFloat());
      case 303:
      case 347:
      case 349:
        return new DoubleAtomicValue(this.asDouble()+v.asDouble());
      case 304:
        return new DecimalValue(this.asDecimal().add(v.asDecimal()));
      case 305:
        // Two integers add exactly; the result carries the default subtype, not either operand's.
        return new IntegerValue(this.asInteger().add(v.asInteger()));
    }
    // Any type code not listed above raises XPTY0004.
    throw new MinetraXQueryTypeException(info, "XPTY0004", "Plus on imcompatible types "+this.getXQueryTypeName()+" and "+v.getXQueryTypeName());
  }

  @Override
  public XQueryValue subtract(SourceInfo info, XQueryValue v){
    switch (v.getTypeCode()){
      case 302:
        return new FloatValue(this.asFloat()-v.asFloat());
      case 303:
      case 347:
      case 349:
        return new DoubleAtomicValue(this.asDouble()-v.asDouble());
      case 304:
        return new DecimalValue(this.asDecimal().subtract(v.asDecimal()));
      case 305:
        return new IntegerValue(this.asInteger().subtract(v.asInteger()));
    }
    throw new MinetraXQueryTypeException(info, "XPTY0004", "Minus on imcompatible types "+this.getXQueryTypeName()+" and "+v.getXQueryTypeName());
  }

  @Override
  public XQueryValue multiply(SourceInfo info, XQueryValue v) {
    switch (v.getTypeCode()){
      case 302:
        return new FloatValue(this.asFloat()*v.asFloat());
      case 303:
      case 347:
      case 349:
        return new DoubleAtomicValue(this.asDouble()*v.asDouble());
      case 304:
        return new DecimalValue(this.asDecimal().multiply(v.asDecimal()));
      case 305:
        return new IntegerValue(this.asInteger().multiply(v.asInteger()));
      // These two codes go back to the other operand's multiply with this as the argument, so that
      // type decides the result.
      case 345:
      case 346:
        return v.multiply(info, this);
    }
    throw new MinetraXQueryTypeException(info, "XPTY0004", "Multiply on imcompatible types "+this.getXQueryTypeName()+" and "+v.getXQueryTypeName());
  }

  @Override
  public XQueryValue divide(SourceInfo info, XQueryValue v){
    switch (v.getTypeCode()){
      case 302:
        return new FloatValue(this.asFloat()/v.asFloat());
      case 303:
      case 347:
      case 349:
        return new DoubleAtomicValue(this.asDouble()/v.asDouble());
      // Decimal and integer divisors share this branch and the quotient is always decimal: 1 div 3
      // gives 0.333… rounded half up at 100 fractional digits, and a zero divisor raises FOAR0001.
      case 304:
        case 305: {
          if (v.toNumericValue().isZero()){
            throw new MinetraXQueryErrorException(info,"FOAR0001", "Division by zero");
          }
          BigDecimal b=new BigDecimal(value);
          return new DecimalValue(b.divide(v.asDecimal(), 100, BigDecimal.ROUND_HALF_UP));
        }
    }
    throw new MinetraXQueryTypeException(info, "XPTY0004", "Divide on imcompatible types "+this.getXQueryTypeName()+" and "+v.getXQueryTypeName());
  }

  @Override
  public XQueryValue typedModulo(SourceInfo info, XQueryValue v){
    switch (v.getTypeCode()){
      case 302:
        return new FloatValue(this.asFloat() % v.asFloat());
      case 303:
      case 347:
      case 349:
        return new DoubleAtomicValue(this.asDouble() % v.asDouble());
      case 304:
        if (v.asDecimal().signum()==0){
          throw new MinetraXQueryErrorException(info,"FOAR0001", "Division by zero");
        }
        // Truncated division at scale 0: 7.5 mod 2 is 7.5 minus 3 times 2, that is 1.5, and -7.5
        // mod 2 is -1.5, so the result keeps the dividend's sign.
        return new DecimalValue(this.asDecimal().subtract(this.asDecimal().divide(v.asDecimal(), 0, BigDecimal.ROUND_DOWN).multiply(v.asDecimal())));
      case 305:
        BigInteger divisor = v.asInteger();
        if (divisor.signum()==0){
          throw new MinetraXQueryErrorException(info,"FOAR0001", "Division by zero");
        }
        // BigInteger.divide also truncates toward zero, so 7 mod -3 gives 1 and -7 mod 3 gives -1;
        // a zero divisor is reported as FOAR0001 above.
        return new IntegerValue(this.asInteger().subtract(this.asInteger().divide(divisor).multiply(divisor)));
    }
    throw new MinetraXQueryTypeException(info, "XPTY0004", "Mod on imcompatible types "+this.getXQueryTypeName()+" and "+v.getXQueryTypeName());
  }

  @Override
  public XQueryValue abs() {
    return new IntegerValue(this.value.abs());
  }

  @Override
  public XQueryValue floor() {
    // Integers have no fractional part, so floor, ceiling and every rounding method return this
    // value unchanged.
    return this;
  }

  @Override
  public XQueryValue ceiling() {
    return this;
  }

  @Override
  public XQueryValue round() {
    return this;
  }
  
  @Override
  public XQueryValue roundHalfToEven() {
    return this;
  }

  @Override
  public XQueryValue roundHalfToEvenWithPrecision(BigInteger precision) {
    return this;
  }

  /**
   * Maps the stored subtype to its name for error messages; any unlisted code falls back to
   * xs:integer.
   */
  public String getXQueryTypeName() {
    switch (this.type) {
      case 305: return "xs:integer";
      case 306: return "xs:long";
      case 307: return "xs:int";
      case 308: return "xs:short";
      case 309: return "xs:byte";
      case 310: return "xs:nonNegativeInteger";
      case 311: return "xs:unsignedLong";
      case 312: return "xs:unsignedInt";
      case 313: return "xs:unsignedShort";
      case 314: return "xs:byte";
      case 315: return "xs:positiveInteger";
      case 316: return "xs:nonPositiveInteger";
      case 317: return "xs:negativeInteger";
    }
    return "xs:integer";
  }

  @Override
  public boolean isZero() {
    return BigInteger.ZERO.equals(this.value);
  }
}
