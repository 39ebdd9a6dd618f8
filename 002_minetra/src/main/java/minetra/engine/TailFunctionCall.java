/*
 * Defers a call instead of running it. createCallResult binds the arguments and passes the
 * function, with its bound arguments, to scheduleTailCall on the FunctionCall the context reports
 * as current. It then returns a constant result holding null in place of the call's value.
 */
package minetra.engine;

/**
 * This class links an XQuery function call with its definition.
 */
public class TailFunctionCall extends FunctionCall {
    /**
     * Keeps the argument expressions also passed to the superclass, for binding on each call.
     */
    private final Expression[] callArgs;
    private FunctionCall currentCall;

    public TailFunctionCall(SourceInfo info,
                               CompiledFunction name,
                               Expression[] args,
                               boolean isImported) {
        super(info, name, args, isImported);
        this.callArgs = args;
    }

    @Override
    public ResultSequence createCallResult(
        QueryContext context,
        boolean ordered,
        CompiledFunction userFunction) {
        // Overwritten on every call, so it reflects only the most recent one.
        currentCall = context.getExpression();
        currentCall.scheduleTailCall(userFunction, bindArguments(info, context, ordered, userFunction, callArgs, true));
        return new ConstantValueResult(info, null);
    }
}
