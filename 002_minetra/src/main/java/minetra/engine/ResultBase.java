/*
 * Base for iterators that produce a single boolean: subclasses compute getBooleanValue, getValue
 * wraps it as an atomic boolean, and mustBeOptionalBoolean reports true.
 */
package minetra.engine;

public abstract class ResultBase extends SingleValueIterator
{
	public ResultBase(SourceInfo info, QueryContext context)
	{
		super(info, context);
	}

	@Override
	public abstract boolean getBooleanValue();

	@Override
	public XQueryValue getValue()
	{
		return AtomicBooleanValue.valueOf(getBooleanValue());
	}

	@Override
    public boolean mustBeOptionalBoolean()
	{
		return true;
	}
}
