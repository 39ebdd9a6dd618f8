package minetra.engine;

import org.w3c.dom.Node;

/**
 * fn:node-name: the name of a node as a string, or the empty string
 */
public class NameFunction extends FunctionBase
{
	/**
	 * Only the one-argument form is accepted, which is why evaluateArgs reads arg[0] alone.
	 */
	public boolean checkNargs(final int nargs)
	{
		return nargs == 1;
	}

	/**
	 * Evaluate the function once its arguments have been evaluated.
	 * 
	 * @param i
	 *            the location for error reporting
	 * @param c
	 *            the context to use for the function evaluation
	 * @param arg
	 *            the arguments
	 * @return the function evaluation result
	 */
	public XQueryValue evaluateArgs(final SourceInfo i, final QueryContext c, final XQueryValue[] arg)
	{
		// An absent argument gives the empty string, not an empty sequence.
		if (arg[0] == null) return new StringValue("");
		{
            final String name;
            final XQueryValue maybeNode = arg[0];

            // Text, comment and document nodes have no name here and give ""; every other node
            // gives its node name.
            switch (maybeNode.getNodeType()) {
			case Node.TEXT_NODE:
			case Node.COMMENT_NODE:
			case Node.DOCUMENT_NODE:
			{
				return new StringValue("");
			}
			default:
				// Reached for every node type not listed above. The name comes from the node's
				// persistent form.
				name = maybeNode.asPersistentNode().getNodeName();
			}

			return new StringValue(name);

		}
	}

	/**
	 * Should the function be short circuited if any argument is null?
	 * 
	 * @return false
	 */
	public boolean acceptsNullArgs()
	{
		// Returning false means a null argument still reaches evaluateArgs and is handled by the
		// check at its top.
		return false;
	}

	public SequenceType getType()
	{
        return SequenceType.ofAtomicType((short) 318);
	}

	/**
	 * Array for static typing of arguments given type at position
	 */
	private final static SequenceType[]	argumentTypes	= new SequenceType[]
														{ SequenceType.ofNodeType((short) 502, (short) 3) };

	/**
	 * @see FunctionBase#getTypes(int)
	 */
	public SequenceType[] getTypes(final int nargs)
	{
		// The same one-entry array is returned whatever nargs is, which fits checkNargs allowing
		// one argument. It is static and shared by all calls, so callers must not change it.
		return argumentTypes;
	}
}
