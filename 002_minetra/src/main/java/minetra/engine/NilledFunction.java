/*
 * Implements a one-argument function that reports the nil flag of an element node as a boolean.
 * Any other kind of node yields null, meaning no value.
 */
package minetra.engine;

import org.w3c.dom.Node;

/**
 * Get the value of the \@xsi:nil attribute; non-element nodes yield no value.
 */

public class NilledFunction extends FunctionBase
{
	private final static SequenceType[] signature = new SequenceType[] { SequenceType.ofNodeType((short) 502, (short) 3) };

	@Override
	public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args)
	{

		if (args[0].getNodeType() == Node.ELEMENT_NODE)
		{
			// The node is read through its persistent form and cast to ElementNode, which holds
			// only because the node type was checked first.
			return AtomicBooleanValue.valueOf(((ElementNode) (args[0].asPersistentNode())).getNil());
		}
		return null;
	}

	@Override
	public SequenceType[] getTypes(int argc)
	{
		return signature;
	}

	public boolean checkNargs(int argc)
	{
		// Exactly one argument is accepted.
		return argc == 1;
	}

	public SequenceType getType()
	{
		return SequenceType.ofAtomicType((short) 301, (short) 3);
	}
}
