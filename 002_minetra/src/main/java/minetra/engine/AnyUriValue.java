package minetra.engine;

import com.ibm.icu.text.Collator;

import org.w3c.dom.TypeInfo;

public class AnyUriValue extends AbstractAtomicValue
{
	public String	value;

	/**
	 * Constructor for conststructor of xs:anyURI
	 */
	public AnyUriValue(final String anyUri)
	{
		// The value is trimmed on construction, so for example " a b " is stored and compared as
		// "a b".
		value = anyUri.trim(); // remove leading and trailing spaces.
	}

	/**
	 * Constructor for anyURI String is accepted as a anyURI
	 */
	public AnyUriValue(final org.w3c.dom.TypeInfo type, final String value)
	{
		super(type);
		this.value = value.trim();
	}

	/**
	 * @return node type of this value
	 */
	public short getNodeType()
	{
		// The type code 331 is also accepted by isComparableWith and compareWithCollator, so changing it here
		// means changing it in those places too.
		return 331;
	}

	/**
	 * Return the DOM string value of this sequence
	 * 
	 * @return the String value of this sequence
	 */
	public String asString()
	{
		return value;
	}

	/**
	 * Return the string value of this sequence
	 * 
	 * @return the String value of this sequence
	 */
	public String toString()
	{
		return value;
	}

	/**
	 * Get the type of the node as integer. Integer types are faster to compare
	 * than strings.
	 * 
	 * @return the type of the resulty value
	 */
	public short getTypeCode()
	{
		return 331;
	}

	/**
	 * @return this value
	 */
	public AnyUriValue getAnyUriValue()
	{
		return this;
	}

	// accepts anyURI and string types
	public boolean isComparableWith(final short operator, final short otherType)
	{
		// The operator argument is ignored; only type codes 331 and 318 count as matches.
		return otherType == 331 || otherType == 318;
	}

	/**
	 * Compare with another Value atomically
	 * 
	 * @param value
	 *            the value to compare with
	 * @param collator
	 *            the collation to use
	 * @return the relative order of this value and that in the argument
	 */
	public int compareWithCollator(final XQueryValue value, final com.ibm.icu.text.Collator collator)
	{
		short modeltype;
		int cmp;
        String s1, s2;

		modeltype = value.getTypeCode();
		// gather string values to compare
		if (modeltype == 331 || modeltype == 318)
		{
			s1 = asString();
			s2 = value.asString();
			// .. and compare
			if (collator == null)
				cmp = s1.compareTo(s2);
			else
				cmp = collator.compare(s1, s2);
			return cmp;
		}

		// type code doesn't match
		return super.compareWithCollator(value, collator);
	}

	public String getXQueryTypeName()
	{

		return "xs:anyURI";
	}
}
