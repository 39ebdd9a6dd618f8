/*
 * Implements fn:zero-or-one: reads at most two items from its single argument and returns the
 * first one, or nothing, as a constant result.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;

public class ZeroOrOneFunction implements FunctionDefinition
{
	public ResultSequence createResult(final SourceInfo source, final QueryContext ctx, final boolean ordered, final Expression[] args)
	{
		final ResultSequence result = args[0].createResult(ctx, false);
		final XQueryValue value = result.getNext();
		// A second item raises FORG0003. An empty argument passes null on as the value.
		if (value != null && result.getNext() != null) throw new MinetraXQueryErrorException(source, "FORG0003", "fn:zero-or-one called with a sequence containing more than one item");
		return new ConstantValueResult(source, value);
	}

	public boolean checkNargs(final int nargs)
	{
		return nargs == 1;
	}

	public SequenceType getType()
	{
		return SequenceType.create((short) 507, null, (short) 350, (short) 3);
	}

	public boolean isUpdating()
	{
		return false;
	}
}
