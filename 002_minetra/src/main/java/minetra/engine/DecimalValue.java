/*
 * Wraps an arbitrary-precision BigDecimal as a query value, with conversions to the other numeric
 * forms, arithmetic, comparison and rounding. The field is assigned only in the constructors. Each
 * arithmetic or rounding method returns a new value object. Arithmetic chooses its path from the
 * other operand's type code: a float operand gives a FloatValue, the double codes give a
 * DoubleAtomicValue, and the decimal codes keep an exact BigDecimal result. Other codes raise
 * XPTY0004.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.w3c.dom.TypeInfo;

/**
 * decimal value
 * */
public class DecimalValue extends NumericValue
{
	/** the value */
	private BigDecimal value;

	/**
	 * constructor from decimal value
	 * @param v the value
	 * */
	public DecimalValue(BigDecimal v)
	{
		value = v;
	}
	/**
	 * constructor from string value
	 * @param v the value
	 * */
	public DecimalValue(String v)
	{
		value = CollationFactory.parseDecimal(v);
	}

	/**
	 * constructor from type and string value
	 * @param v the value
	 * */
	public DecimalValue(TypeInfo schemaTypeInfo, String v)
	{
		super(schemaTypeInfo);
		value = CollationFactory.parseDecimal(v);
	}
	
	@Override
	public int compareNumeric(NumericValue other)
	{
		// Two decimals compare exactly through BigDecimal.compareTo, so 1.0 and 1.00 are equal.
		// Any other operand type is handled by the superclass.
		if (other.getTypeCode() == 304){
			return this.asDecimal().compareTo(other.asDecimal());
		}
		return super.compareNumeric(other);
	}

	public short getNodeType()
	{
		return 304;
	}

	public short getTypeCode()
	{
		return 304;
	}

	@Override
	public boolean asBoolean()
	{
		return value.signum()!=0;
	}

	@Override
	public BigDecimal asDecimal()
	{
		return value;
	}

	@Override
	public BigInteger asInteger()
	{
		return value.toBigInteger();
	}

	/**
	 * toBigInteger drops the fractional part first, so 7.9 becomes 7. IntegerValue then handles
	 * the conversion to long.
	 */
	@Override
	public long asLong()
	{
		return (new IntegerValue(asInteger())).asLong();
	}

	@Override
	public int asInt()
	{
		return (new IntegerValue(asInteger())).asInt();
	}

	@Override
	public float asFloat()
	{
		return value.floatValue();
	}

	@Override
	public double asDouble()
	{
		return value.doubleValue();
	}

	@Override
	public String toString()
	{
		//zero prints as "0"; the scale is capped at 20 digits before trailing zeros are stripped
		BigDecimal outVal = value;
		// compareTo ignores scale, so 0.000 also prints as "0".
		if (value.compareTo(new BigDecimal(0.0))==0) {
			return "0";
		}
		// A quotient from divide has scale 100. For 1/3 this rounds it to 20 digits,
		// 0.33333333333333333333, before formatting.
		if (outVal.scale()>20){
			outVal = outVal.setScale(20, BigDecimal.ROUND_HALF_UP);
		}
		outVal = CollationFactory.stripTrailingZeros(outVal);
		return CollationFactory.decimalToString(outVal);

	}

	@Override
	public int toInt()
	{
		try
		{
			// setScale(0) without a rounding mode throws when a fraction would be lost. So 2.5
			// returns 0 through the catch, while 2.0 returns 2. A bit length of 32 or more means
			// the value does not fit in an int, and 0 is returned for that too.
			BigInteger i = value.setScale(0).unscaledValue();
			if (i.bitLength()>=32) {
				return 0;
			} else {
				return i.intValue();
			}
		}
		catch (ArithmeticException e)
		{
			return 0;
		}
	}


	@Override
	public int roundUp()
	{
		try
		{
			// Rounds toward +Inf: 2.1 gives 3 and -2.1 gives -2. Values outside the int range give
			// 0.
			BigInteger i = value.setScale(0, BigDecimal.ROUND_CEILING).unscaledValue();
			if (i.bitLength()>=32) {
				return 0;
			} else {
				return i.intValue();
			}
		}
		catch (ArithmeticException e)
		{
			return 0;
		}
	}

	@Override
	public int roundDown()
	{
		try
		{
			// Rounds toward -Inf: 2.9 gives 2 and -2.1 gives -3.
			BigInteger i = value.setScale(0, BigDecimal.ROUND_FLOOR).unscaledValue();
			if (i.bitLength()>=32) {
				return 0;
			} else {
				return i.intValue();
			}
		}
		catch (ArithmeticException e)
		{
			return 0;
		}
	}

	/** type codes: 302 float, 303/347/349 double, 304/305 decimal types */
	@Override
	public XQueryValue add(SourceInfo info, XQueryValue v)
	{
		switch (v.getTypeCode()) 
        {
		case 302 : return new FloatValue(asFloat() + v.asFloat());
        case 303 : 
        case 347 :
        case 349 :
            return new DoubleAtomicValue(asDouble() + v.asDouble());
		case 304     : 
		// Decimal plus decimal is exact. Only the float and double branches can lose precision.
		case 305     : return new DecimalValue(this.asDecimal().add(v.asDecimal()));
		default    :
		    throw new MinetraXQueryTypeException(info, "XPTY0004", "Plus on imcompatible types " + getXQueryTypeName() + " and " + v.getXQueryTypeName());
		}
	}

	@Override
	public XQueryValue subtract(SourceInfo info, XQueryValue v)
	{
		switch (v.getTypeCode()) 
        {
		case 302 : return new FloatValue(asFloat() - v.asFloat());
        case 303 : 
        case 347 :
        case 349 :
            return new DoubleAtomicValue(asDouble() - v.asDouble());
		case 304     :
		case 305     : return new DecimalValue(this.asDecimal().subtract(v.asDecimal()));
		default    :
			throw new MinetraXQueryTypeException(info, "XPTY0004", "Minus on imcompatible types " + getXQueryTypeName() + " and " + v.getXQueryTypeName());
		}
	}

	@Override
	public XQueryValue multiply(SourceInfo info, XQueryValue v)
	{
		switch (v.getTypeCode()) 
        {
		case 302 : return new FloatValue(asFloat() * v.asFloat());
        case 303 : 
        case 347 :
        case 349 :
            return new DoubleAtomicValue(asDouble() * v.asDouble());
		case 304     :
		case 305     : return new DecimalValue(this.asDecimal().multiply(v.asDecimal()));
		case 345 :
		case 346   :
			//these operand types perform the multiplication themselves
			return v.multiply(info, this);
		default    :
			throw new MinetraXQueryTypeException(info, "XPTY0004", "Multiply on imcompatible types " + getXQueryTypeName() + " and " + v.getXQueryTypeName());
		}
	}

	@Override
	public XQueryValue divide(SourceInfo info, XQueryValue v)
	{
		switch (v.getTypeCode()) {
			case 302 : return new FloatValue(asFloat() / v.asFloat());
            case 303 : 
            case 347 :
            case 349 :
                return new DoubleAtomicValue(asDouble() / v.asDouble());
			case 304     :
			case 305     : 
		        //decimal division by zero is an error, not INF
				if (v.toNumericValue().isZero()) {
					throw new MinetraXQueryErrorException(info, "FOAR0001", "Division by zero");
				}
			// The quotient has 100 fractional digits with half-up rounding, so a non-terminating
			// result such as 1/3 does not throw.
			return new DecimalValue(value.divide(v.asDecimal(), 100, BigDecimal.ROUND_HALF_UP));
			default                       : 
			throw new MinetraXQueryTypeException(info, "XPTY0004", "Divide on imcompatible types " + getXQueryTypeName() + " and " + v.getXQueryTypeName());
		}
	}

	@Override
	public XQueryValue typedModulo(SourceInfo info, XQueryValue v)
	{
		switch (v.getTypeCode()) {
			case 302 : 
			 	return new FloatValue(asFloat() % v.asFloat());
            case 303 : 
            case 347 :
            case 349 :
			    return new DoubleAtomicValue(asDouble() % v.asDouble());
			case 304     :
			case 305     : 
				BigDecimal divisor = v.asDecimal();
				if (divisor.signum()==0) {
					throw new MinetraXQueryErrorException(info, "FOAR0001", "Division by zero");
				}
				// Subtracts the divisor times the truncated quotient. For -7 mod 2: -7/2 truncates
				// to -3, -3*2 = -6, and -7 - (-6) = -1. The result takes the sign of the dividend.
				return new DecimalValue(value.subtract(value.divide(divisor, 0, BigDecimal.ROUND_DOWN).multiply(divisor))); //ROUND_DOWN = truncate. 
			default                       : 
				throw new MinetraXQueryTypeException(info, "XPTY0004", "Mod on imcompatible types " + getXQueryTypeName() + " and " + v.getXQueryTypeName());
		}
	}

	@Override
	public XQueryValue abs()
	{
		return new DecimalValue(value.abs());
	}

	@Override
	public XQueryValue floor()
	{
		return roundWithMode(BigInteger.ZERO, BigDecimal.ROUND_FLOOR);
	}

	@Override
	public XQueryValue ceiling()
	{
		return roundWithMode(BigInteger.ZERO, BigDecimal.ROUND_CEILING);
	}

	@Override
	public XQueryValue round()
	{
		// Halves always go toward +Inf: 2.5 gives 3 under HALF_UP, and -2.5 gives -2 under
		// HALF_DOWN.
		if (value.signum()==-1) { 
			//negative value rounds up in direction of +Inf
			return roundWithMode(BigInteger.ZERO, BigDecimal.ROUND_HALF_DOWN);
		} else {
			//positive value rounds up in direction of +Inf
			return roundWithMode(BigInteger.ZERO, BigDecimal.ROUND_HALF_UP);
		}
	}

	@Override
	public XQueryValue roundHalfToEven()
	{
		return roundWithMode(BigInteger.ZERO, BigDecimal.ROUND_HALF_EVEN);
	}

	@Override
	public XQueryValue roundHalfToEvenWithPrecision(BigInteger precision)
	{
		return roundWithMode(precision, BigDecimal.ROUND_HALF_EVEN);
	}

	private XQueryValue roundWithMode(BigInteger precision, int roundingMode)
	{
		BigDecimal bigDecimal = value;
		// A precision of zero or more is the number of fractional digits to keep.
		// roundHalfToEvenWithPrecision(2) turns 1.235 into 1.24.
		if (precision.signum()!=-1) {
			bigDecimal = bigDecimal.setScale(precision.intValue(), roundingMode);
			return new DecimalValue(bigDecimal);
		} else {
			// negative precision: round to a multiple of a power of ten
			BigDecimal tenPowReqZeros = new BigDecimal(BigInteger.valueOf(10L).pow(-1 * precision.intValue()));
			// divide keeps the scale of value and rounds at it. With precision -2 and 1350 (scale
			// 0): 13.5 rounds half-even to 14, and multiplying by 100 gives 1400. 1250 gives 1200.
			bigDecimal = bigDecimal.divide(tenPowReqZeros, roundingMode);
			bigDecimal = bigDecimal.setScale(0, roundingMode);
			bigDecimal = bigDecimal.multiply(tenPowReqZeros);
			return new DecimalValue(bigDecimal);	
		}
	}

	public String getXQueryTypeName()
	{
		return "xs:decimal";
	}

	@Override
	public boolean isZero()
	{
		return value.signum()==0;
	}
}
