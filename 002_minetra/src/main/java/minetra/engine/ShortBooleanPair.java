/*
 * Pairs a mutable short type code with an enabled flag; both fields are public and also reachable
 * through getters and setters.
 */
package minetra.engine;

public class ShortBooleanPair
{
	public short	typeCode;

	public boolean	enabled;

	public ShortBooleanPair(final short typecode)
	{
		typeCode = typecode;
		// Every new pair starts enabled until setEnabled(false).
		enabled = true;
	}

	public short getTypeCode()
	{
		return typeCode;
	}

	public void setTypeCode(final short schemaTypeCode)
	{
		this.typeCode = schemaTypeCode;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(final boolean validation)
	{
		this.enabled = validation;
	}

}
