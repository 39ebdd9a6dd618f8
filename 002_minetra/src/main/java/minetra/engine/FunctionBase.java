package minetra.engine;

/**
 * Function whose arguments are evaluated to single values before the call.
 */
public abstract class FunctionBase extends TypedFunction {
    /**
     * Method that is called with the evaluated argument values.
     * 
     * @param info location of the function in source form
     * @param context the current EvalContext.
     * @param args array of evaluated arguments. The value of an empty sequence
     *            is null.
     */
    public abstract XQueryValue evaluateArgs( SourceInfo info, QueryContext context, XQueryValue[] args );

    /**
     * Evaluates the arguments and calls evaluateFallback when an argument is
     * empty and acceptsNullArgs() is true, otherwise evaluateArgs.
     */
    @Override
    public final ResultSequence callTyped( SourceInfo info, QueryContext context, boolean ordered, ResultSequence[] args ) {
        XQueryValue[] evaluatedArgs = new XQueryValue[args.length];
        for (int i = 0; i < args.length; i++) {
            evaluatedArgs[i] = args[i].getValue();
            // The first empty argument switches to evaluateFallback. Later arguments are left
            // unevaluated and null.
            if (evaluatedArgs[i] == null && acceptsNullArgs()) {
                return new ConstantValueResult(info, evaluateFallback(context, evaluatedArgs));
            }
        }
        return new ConstantValueResult(info, evaluateArgs(info, context, evaluatedArgs));
    }

    /**
     * Function called to evaluate a call to the function when one of the
     * arguments is an empty sequence, and this function accepts empty
     * sequences.
     * 
     * @param context EvalContext of the evaluation.
     * @param args Argument values, null if the corresponding argument has the
     *            empty sequence as value.
     * @return Function result
     */
    public XQueryValue evaluateFallback( QueryContext context, XQueryValue[] args ) {
        // By default an empty argument gives an empty result.
        return null;
    }

    /**
     * If a function accepts empty sequences as arguments (treat this as a
     * matter of style: e.g. normalize-space and string-length, but also sum), a
     * function can return true from this method. A function that accepts empty
     * sequences has to implement evaluateFallback
     */
    public boolean acceptsNullArgs() {
        // Defaults to true. Functions that return false get null entries passed to evaluateArgs.
        return true;
    }

}
