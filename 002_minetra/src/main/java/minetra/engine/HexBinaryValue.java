/*
 * Holds an xs:hexBinary value as a byte array, either decoded from text or taken directly from
 * bytes. Text is parsed in two-character pairs, and toString renders the bytes back as uppercase
 * hex. Comparison is by byte content first and then by that hex text.
 */
package minetra.engine;

import com.ibm.icu.text.Collator;
import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.util.Arrays;

import org.w3c.dom.TypeInfo;

/*
 * Represents a HexBinary value
 */
public class HexBinaryValue extends AbstractAtomicValue
{
    private final byte[] value;

    public HexBinaryValue(String val) {
        this(null, val);
    }

	public HexBinaryValue(TypeInfo schemaTypeInfo, String val) {
	    super(schemaTypeInfo);
	    // Surrounding whitespace is dropped before the length check, so " 0A " is accepted as one
	    // byte.
	    val = val.trim();

	    int len = val.length();
        if (len % 2 != 0) {
            throw new MinetraXQueryTypeException(null, "FORG0001", "malformed xs:hexBinary, contains an odd number of characters: " + val);
        }
        // Integer.valueOf accepts a leading minus sign, so a pair such as "-1" would otherwise
        // parse without error.
        if(val.indexOf('-') != -1) {
        	throw new MinetraXQueryTypeException(null, "FORG0001", "malformed xs:hexBinary, contains a non-hex character: -");
        }
        try {
            value = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                // Each pair is read as base 16 and narrowed to a byte: "0aFF" gives 0x0A and then
                // 255, which narrows to -1. Lower and upper case digits are both accepted.
                value[i / 2] = Integer.valueOf(val.substring(i, i + 2), 16).byteValue();
            }
        }
        catch( NumberFormatException t ) {
            throw new MinetraXQueryTypeException(null, "FORG0001", "malformed xs:hexBinary, contains non hex character pairs: " + val);
        }
	}

	public HexBinaryValue(byte[] val) {
		// The given array is held as is, not copied; getByteArray returns the same held array, so
		// changes to it change this value.
		value = val;
	}

	public short getTypeCode() {
		return 335;
	}

	public String getXQueryTypeName() {
		return "xs:hexBinary";
	}

	public short getNodeType() {
		return 335;
	}

	public byte[] getByteArray() {
		return value;
	}

    @Override
    public int compareWithCollator( XQueryValue v, Collator c )
    {
        if(v.getTypeCode() == 335) {
            if(v instanceof HexBinaryValue) {
            	HexBinaryValue hex = (HexBinaryValue)v;
                if(Arrays.equals(value, hex.value)) {
                    return 0;
                }
                else {
                    // Unequal arrays are ordered by their uppercase hex strings, so 0A sorts
                    // before 0B.
                    return toString().compareTo(v.toString());
                }
            }
            else {
            	// Swap roles
            	return -1 * v.compareWithCollator( this, c );
            }
        }
        return super.compareWithCollator( v, c );
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder(value.length * 2);

        for(final byte b : value) {
            // The high nibble is taken with an unsigned shift and a mask, so byte -1 renders as
            // "FF", not as a negative number.
            sb.append("0123456789ABCDEF".charAt((b >>> 4) & 0x0F));
            sb.append("0123456789ABCDEF".charAt(b & 0x0F));
        }

        return sb.toString();
    }
}
