package minetra.engine;

import com.minetra.error.xquery.XQueryStackTraceVariable;
import com.minetra.error.xquery.MinetraStackOverflowException;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.util.Iterator;
import java.util.LinkedList;

/**
* Abstraction for function calls.
* It has a FunctionFactory to instantiate the correct
* ResultSequence implementation and a set of parameters which
* are the expressions used when evaluating the function call.
*/
public class FunctionCall extends Expression {

    /**
    * The name of the called user-defined function, or null for a library function.
    */
    private final ExpandedQName functionName;

    /**
     * Expressions evaluated for each parameter; their order matches the function's declared
     * parameters.
     */
    private final Expression[] arguments;

    /**
     * Set on the query context before a library function runs; null for user-defined calls.
     */
    private final XQueryNamespaceContext.Scope scope;

    /**
     * Counts tail calls scheduled since the last createResult; reset to zero there, so the limit
     * applies per call.
     */
    private int tailCallDepth;

    /**
     * Default limit, replaced by the debug setting when present; a negative or non-integer value
     * is rejected while constructing.
     */
    private int maxTailCallDepth = 10000;

    /**
     * Pairs of parameter name and function name for each argument, built on the first
     * bindArguments call and reused later; this assumes every call passes the same number of
     * arguments.
     */
    private Object[][] bindingNames;

    /**
    * True if the called user-defined function was imported; its body is then
    * evaluated in the context of its module.
    */
    private final boolean imported;

    /**
    * The function to be invoked when createResult is called on this FunctionCall.
    */
    private final FunctionDefinition function;

    /**
     * Null for library functions; exactly one of this and function is used, with function checked
     * first.
     */
    private final CompiledFunction userFunction;

    /**
    * The queue of pending tail calls: pairs of the function to invoke and
    * the array of its argument bindings.
    */
    private LinkedList<Pair<CompiledFunction, LazyBufferedSequence[]>> tailCalls = new LinkedList<Pair<CompiledFunction, LazyBufferedSequence[]>>();


    /**
    * Constructs a function call to a user-defined function
    * @param info the parsed query source information
    * @param func the user-defined function to be called
    * @param args the arguments to the function call
    * @param isImported indicates if this function was imported
    */
    public FunctionCall(SourceInfo info, CompiledFunction func, Expression[] args, boolean isImported) {
        this(info, func, null, null, args, isImported);
    }

    
    /**
    * Constructs a FunctionCall corresponding to a library function.
    * @param info the parsed query source info
    * @param function the library function factory
    * @param scope the scope set on the query context before invoking the function
    * @param args the arguments to the function call
    */
    public FunctionCall(SourceInfo info, FunctionDefinition function, XQueryNamespaceContext.Scope scope, Expression[] args) {
        this(info, null, function, scope, args, false);
    }

    
    /**
    * Constructs a function call for any user-defined or library function.
    * At least one of userfunc and function must be non-null.
    *
    * @param info the parsed query source info
    * @param userfunc the user-defined function
    * @param function the library function
    * @param scope the static context of the query, or null if the function is user-defined
    * @param args the arguments to the function call
    * @param isImported indicates if the function was imported
    */
    private FunctionCall(SourceInfo info, CompiledFunction userfunc, FunctionDefinition function, XQueryNamespaceContext.Scope scope, Expression[] args, boolean isImported) {
        // The assert documents the precondition, but it only runs when assertions are enabled.
        super(info);
        this.userFunction = userfunc;
        this.function = function;
        assert function != null || userfunc != null;
        if (userfunc != null) {
            functionName = userfunc.getName();
            imported = isImported;
        } else {
            imported = false;
            functionName = null;
        }
        this.scope = scope;
        arguments = args;
        QueryDebugSettings.Setting settings = info.getSettings();
        // A null value keeps the default limit of 10000.
        String maxTrDepth = settings.getValue(7);
        if (maxTrDepth != null) {
            try {
                maxTailCallDepth = CollationFactory.parseInt(maxTrDepth);
                if (maxTailCallDepth < 0)
                    throw new MinetraXQueryErrorException(info, null, "Illegal value for option " + QueryDebugSettings.maxTailRecursionDepth + ", must not be negative");
            } catch (MinetraXQueryTypeException xxte) {
                throw new MinetraXQueryErrorException(info, null, "Illegal value for option " + QueryDebugSettings.maxTailRecursionDepth + ", should be an xs:int");
            }
        }
    }

    /**
    * Creates a result sequence from this function call.
    * @param context the query context of the result
    * @param ordered indicates if the result must be in document order
    * @return the result ResultSequence of this function call
    */
    @Override
    public ResultSequence createResult(QueryContext context, boolean ordered) {
        // Each evaluation starts with a fresh tail call budget, so a depth left over from an
        // earlier run does not count.
        tailCallDepth = 0;
        try {
            if (function != null) {
                context.setScope(scope);
                return function.createResult(info, context, ordered, arguments);
            } else if (userFunction != null) {
                return createCallResult(context, ordered, userFunction);
            } else {
                return createCallResult(context, ordered, userFunction);
            }
        } catch (StackOverflowError soe) {
            throw new MinetraStackOverflowException(info, soe, "XQST0054", "Stack overflow in function " + functionName);
        }
    }

    /**
     * With a declared return type, the whole result, including any tail-call results, is checked
     * against it.
     */
    public ResultSequence createCallResult(QueryContext context, boolean ordered, CompiledFunction userFunc) {
        if (userFunc.getReturnType() != null) {
            return new FunctionCallResult(context, ordered).assertType(info, "return type of {0}", new Object[] {userFunc.getName()}, userFunc.getReturnType(), true);
        } else {
            return new FunctionCallResult(context, ordered);
        }
    }

    /**
    * Gets the static type of this function call.
    */
    @Override
    public SequenceType getType() {
        // User-defined calls report the widest type, item()*, whatever return type they declare.
        if (function != null)
            return function.getType();
        return SequenceType.ITEM_STAR;
    }

    /**
    * Enqueues a tail call of a function with its argument bindings.
    * Throws when the maximum tail call depth is exceeded.
    *
    * @param func the function to invoke.
    * @param res the array of argument bindings.
    */
    public void scheduleTailCall(CompiledFunction func, LazyBufferedSequence[] res) {
        // Checked before enqueueing, so with a limit of 10000 the 10001st scheduled call throws
        // and is never queued.
        tailCallDepth++;
        if (tailCallDepth > maxTailCallDepth) {
            throw new MinetraStackOverflowException(info, null, "Tail recursive function " + functionName + " exceeded maximum tail call depth");
        }
        // Appending to the end keeps tail calls in FIFO order; advanceTailCall takes them from the
        // front.
        tailCalls.addLast(new Pair<CompiledFunction, LazyBufferedSequence[]>(func, res));
    }

    private ResultSequence invokeFunction(SourceInfo callInfo, QueryContext context, boolean ordered, CompiledFunction func, LazyBufferedSequence[] bindings) {
        ExpandedQName funcName = func.getName();
        // The new context holds getNumVars slots; the first bindings.length slots are the
        // parameters, in declaration order.
        QueryContext newContext = context.forExpression(this, func.getNumVars(), callInfo, funcName);
        for (int i = 0; i < bindings.length; i++) {
            newContext.setVariable(i, bindings[i]);
        }
        return func.getExpression().createResult(newContext, ordered);
    }
    
    
    /**
    * Binds the arguments to the parameters of the function, each binding
    * checked against the declared parameter type.
    */
    public LazyBufferedSequence[] bindArguments(SourceInfo callInfo, QueryContext context, boolean ordered, CompiledFunction func, Expression[] args, boolean force) {
        // The force flag goes to each CachingSequence; FunctionCallResult passes false.
        LazyBufferedSequence[] bindings = new LazyBufferedSequence[args.length];
        SequenceType[] signature = func.getSignature();
        Iterator<ExpandedQName> names = func.getArgs().iterator();
        // the parameter name and function name pairs are built once and reused
        if (bindingNames == null) {
            bindingNames = new Object[args.length][];
            for (int i = 0; i < args.length; i++) {
                bindingNames[i] = new Object[] {names.next(), func.getName()};
            }
        }
        for (int i = 0; i < args.length; i++) {
            // Each argument is wrapped together with its declared parameter type, so a type error
            // names the parameter and the function.
            bindings[i] = new LazyBufferedSequence(args[i], context, ordered, signature[i], callInfo, "type declaration in parameter {0} to {1}", bindingNames[i], true, force);
            bindings[i].setOwner((ExpandedQName)bindingNames[i][0]);
        }
        return bindings;
    }

    /**
    * The result sequence of a FunctionCall.
    */
    private class FunctionCallResult extends ResultSequence {

        private final boolean ordered;

        private ResultSequence currentResult;
        private LazyBufferedSequence[] argumentBindings;

        /**
         * Arguments are bound in the caller's context before an imported function switches to its
         * module's context.
         */
        public FunctionCallResult(QueryContext context, boolean ordered) {
            super(info, context);
            this.ordered = ordered;
            argumentBindings = bindArguments(info, context, ordered, userFunction, arguments, false);
            if (imported)
                context = context.getModule(functionName.getURI());
            currentResult = invokeFunction(info, context, ordered, userFunction, argumentBindings);
        }

        /**
         * When one body runs out, queued tail calls continue the same stream, so the Java stack
         * does not grow with recursion depth.
         */
        @Override
        public XQueryValue getNext() {
            try {
                XQueryValue value = currentResult.getNext();
                while (value == null) {
                    if (advanceTailCall()) {
                        value = currentResult.getNext();
                    } else {
                        return null;
                    }
                }
                return value;
            } catch (MinetraXQueryException xqe) {
                // On an error, a stack frame records each argument's first item type, with ", ..."
                // when there is more than one item and "()" when it is empty.
                XQueryStackTraceVariable[] variables = new XQueryStackTraceVariable[argumentBindings.length];
                for (int i = 0; i < argumentBindings.length; i++) {
                    XQueryValue value = argumentBindings[i].findProperty(0);
                    String debugString;
                    if (value != null) {
                        debugString = value.getDebugString();
                        if (argumentBindings[i].findProperty(1) != null) {
                            debugString += ", ...";
                        }
                    } else {
                        debugString = "()";
                    }
                    variables[i] = new XQueryStackTraceVariable(argumentBindings[i].getOwner().toQName(), debugString);
                }
                xqe.addStackTraceElement(info.withVariables(variables));
                // The same exception is rethrown, so each enclosing call adds its own frame as it
                // unwinds.
                throw xqe;
            } catch (StackOverflowError soe) {
                throw new MinetraStackOverflowException(info, soe, "XQST0054", "Stack overflow in function " + functionName);
            }
        }

        private boolean advanceTailCall() {
            if (tailCalls.isEmpty()) {
                return false;
            } else {
                Pair<CompiledFunction, LazyBufferedSequence[]> tailCall = tailCalls.removeFirst();
                // Tail calls run in the same context the first call used, the module context when
                // the function was imported.
                QueryContext callContext = imported ? context.getModule(functionName.getURI()) : context;
                currentResult = invokeFunction(info, callContext, ordered, tailCall.first, tailCall.second);
                return true;
            }

        }

        @Override
        public int getProperties() {
            return currentResult.getProperties();
        }
    }
}
