/*
 * Evaluates its single argument without ordering and returns that argument's boolean value as a
 * constant, non-updating boolean result.
 */
package minetra.engine;

public class BooleanFunction implements FunctionDefinition
{
    private ResultSequence argValue;

    @Override
    public ResultSequence createResult(SourceInfo locator,
                                       QueryContext ctx,
                                       boolean ordered,
                                       Expression[] args)
    {
        // argValue is a field, so each call replaces the result kept from the previous call.
        argValue = args[0].createResult(ctx, false);
        return new ConstantValueResult(locator, AtomicBooleanValue.valueOf(argValue.getBooleanValue()));
    }

	public boolean checkNargs(int nargs) {
		return nargs == 1;
	}

	public SequenceType getType() {
		return SequenceType.BOOLEAN;
	}

	public boolean isUpdating() {
		return false;
	}
}
