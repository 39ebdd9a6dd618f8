/*
 * Prepares each argument before callTyped. An argument whose static type already matches the
 * declared type is passed through as it is. Any other argument gets a runtime check through
 * assertType, with a message naming the argument's 1-based number and the function name.
 */
package minetra.engine;

/**
 * A function with declared argument types; the arguments are checked
 * against them before callTyped is invoked.
 */
public abstract class TypedFunction implements FunctionDefinition
{
	public abstract SequenceType[] getTypes( int argCount );
	public abstract ResultSequence callTyped( SourceInfo callPos, QueryContext context, boolean ordered, ResultSequence[] args );

	public final ResultSequence createResult( SourceInfo callPos, QueryContext context, boolean ordered, Expression[] args ) {
		ResultSequence[] res = new ResultSequence[args.length];
		SequenceType[] types = getTypes( args.length );
		for ( int i=0; i < args.length; i++ ) {
			// getTypes must return at least args.length entries, one for each argument.
			if ( args[i].getType().matchesSequenceType( types[i] ) ) {
				res[i] = args[i].createResult( context, ordered );
			} else {
				String message = "Illegal type in parameter {0} to {1}";
				// A non-atomic argument for an atomic parameter is atomized before the check, so
				// the check sees atomic values.
				if ( types[i].isAtomic() && !args[i].getType().isAtomic() ) {
					res[i] = args[i].createResult( context, ordered ).atomize().
							assertType( args[i].getInfo(), message, new Object[]{Integer.valueOf(i+1), callPos.getFunctionQName()}, types[i], true );
				} else {
					res[i] = args[i].createResult( context, ordered ).
							assertType( args[i].getInfo(), message, new Object[]{Integer.valueOf(i+1), callPos.getFunctionQName()}, types[i], true );
				}
			}
		}
		return callTyped( callPos, context, ordered, res );
	}

	public boolean isUpdating() { return false; }


}
