package minetra.engine;

import java.io.IOException;

/**
 * An entry of the deserialization stack that delegates to a persistent object.
 */
public final class SerializedStackEntry extends Continuation
{
	private final PersistentObject	function;

	/**
	 * Creates an entry that calls the given persistent object, on top of the
	 * given stack.
	 */
	public SerializedStackEntry(final PersistentObject c, final Continuation t)
	{
		super(t);
		function = c;
	}

	public Continuation resume(final BinaryDeserializer d, final Continuation current) throws IOException
	{
		// Deserialization is handed to the persistent object, which returns the continuation to
		// resume with next.
		return function.readInto(d, current);
	}
}
