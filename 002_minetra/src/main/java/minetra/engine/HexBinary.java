/*
 * Holds an xs:base64Binary atomic value as raw bytes, decoded from base64 text with the Xerces
 * Base64 codec and encoded back by toString. Comparison uses byte equality, and the base64 text
 * orders unequal values.
 */
package minetra.engine;

import com.ibm.icu.text.Collator;
import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.util.Arrays;

import org.apache.xerces.impl.dv.util.Base64;
import org.w3c.dom.TypeInfo;

/**
 * Xpath value class for the xs:base64Binary XML-datatype
 */

public class HexBinary extends AbstractAtomicValue {

	private final byte[] value;

	/** create with a String from the XML-representation */
	public HexBinary(String val) {
		this(null, val);
	}

	public HexBinary(TypeInfo schemaTypeInfo, String val) {
		super(schemaTypeInfo);

		val = val.trim();
		// Surrounding whitespace is trimmed first. The Xerces decoder returns null for text that
		// is not valid base64, and the check below turns that into an FORG0001 error.
		value = Base64.decode(val);

		if (value == null)
			throw new MinetraXQueryTypeException(null, "FORG0001", "Illegal value for xs:base64Binary: " + val);
	}

	/**
	 * The array is kept by reference, not copied, so changing it afterwards changes this value.
	 */
	public HexBinary(byte[] val) {
		value = val;
	}

	/**
	 * compareWithCollator checks for this code to recognise values of the same type.
	 */
	public short getTypeCode() {
		return 334;
	}

	public String getXQueryTypeName() {
		return "xs:base64Binary";
	}

	public short getNodeType() {
		return 334;
	}

	@Override
	public String toString() {
		return Base64.encode(value);
	}

	public byte[] getByteArray() {
		return value;
	}

	@Override
	public int compareWithCollator(XQueryValue other, Collator collator) {
		// Equal byte arrays give 0, and unequal ones are ordered by comparing their base64 text. A
		// different class with the same type code does the comparison itself, with the sign
		// flipped. Any other type code goes to the superclass.
		if (other.getTypeCode() == 334) {
			if (other instanceof HexBinary) {
				if (Arrays.equals(value, ((HexBinary) other).value))
					return 0;
				else
					return (toString().compareTo(other.toString()));
			} else
				// our class not the one passed
				return -1 * other.compareWithCollator(this, collator);
		} else
			return super.compareWithCollator(other, collator);

	}
}
