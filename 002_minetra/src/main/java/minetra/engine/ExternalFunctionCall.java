/*
 * Evaluates a call to a function registered with the query context at run time. createResult first
 * checks that an external function is actually registered under its name. It then builds an
 * ExternalFunctionResult, which evaluates every argument, calls the extension once, and streams
 * the returned objects as XQuery values. When the compiled function declares a return type, the
 * result is checked against it as it is read.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;

/**
 * Call to an external function
 */
public class ExternalFunctionCall extends Expression
{
	private final Expression[] args;

	private final CompiledFunction function;

	/**
	 * Create a external-function invocation
	 *
	 * @param info     source code origin information
	 * @param function the function to call
	 * @param args     arguments to the function
	 */
	public ExternalFunctionCall(SourceInfo info, CompiledFunction function, Expression[] args)
	{
		super(info);
		this.function = function;
		this.args = args;
	}

	@Override
	public ResultSequence createResult(QueryContext context, boolean ordered)
	{
		// Only functions flagged external are checked here, so a missing registration is reported
		// before any argument is evaluated.
		if (function.isExternal() && context.getFunction(function.getName()) == null)
		{
			throw new MinetraXQueryErrorException(info, null, "Access to undefined external function " + function.getName() + "/" + function.getArgCount());
		}

		// With no declared return type the returned values are not type-checked; getType gives no
		// narrower type either.
		if (function.getReturnType() != null)
			return new ExternalFunctionResult(info, context).assertType(info, "return type of external function {0}", new Object[] { function.getName() }, function.getReturnType(), true);
		else
			return new ExternalFunctionResult(info, context);
	}

	@Override
	public SequenceType getType()
	{
		//we don't have any information
		return SequenceType.ITEM_STAR;
	}

	private class ExternalFunctionResult extends ResultSequence
	{
		private final ResultIterator iterator;

		private final MinetraXQueryExtensionFunctionIf extensionFunction;

		public ExternalFunctionResult(SourceInfo info, QueryContext context)
		{
			super(info, context);
			// One iterator per argument, built in argument order, so signature must hold at least
			// args.length entries.
			ResultSequenceIterator[] params = new ResultSequenceIterator[args.length];
			SequenceType[] signature = function.getSignature();
			for (int i = 0; i < args.length; i++)
			{
				ResultSequence res = args[i].createResult(context, true);
				// A null signature entry leaves that argument unchecked.
				if (signature[i] != null)
				{
					res = res.assertType(info, "parameter #{0} to external function {1}", new Object[] { i, function.getName() }, signature[i], true);
				}
				params[i] = new ResultSequenceIterator(res);
			}
			extensionFunction = context.getFunction(function.getName());
			// The extension function runs eagerly inside the constructor, not on the first getNext
			// call.
			Object[] callResult = extensionFunction.call(params);
			// Argument iterators are closed right after the call, so the extension must not keep
			// reading them once call returns.
			for (ResultSequenceIterator param : params)
			{
				param.close();
			}
			iterator = new ResultIterator(callResult);
		}

		@Override
		public XQueryValue getNext()
		{
			// A null from the iterator marks the end of the returned array and ends this sequence.
			Object o = iterator.next();
			if (o == null)
				return null;
			XQueryValue val = AbstractAtomicValue.wrap(o, context);
			// wrap yields null for a Java object it cannot map to an XQuery value, and that is
			// reported as an error naming both classes.
			if (val == null)
			{
				throw new MinetraXQueryErrorException(ExternalFunctionCall.this.info, null,
				        "Value returned from external function {" + extensionFunction.getClass().getName() + "}" + " of class \"" + o.getClass().getName() + "\" is not a legal result for external functions");
			}
			return val;
		}

		@Override
		public int getProperties()
		{
			return 0;
		}
	}
}
