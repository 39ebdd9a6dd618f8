/*
 * Wraps the inner expression's result in assertType with message; with a null type the inner
 * result passes through unchanged and getType returns null.
 */
package minetra.engine;

public class TypeAssertionExpression extends UnaryExpression {

	private final SequenceType type;
	private final String message;

	public TypeAssertionExpression( SourceInfo info, SequenceType type, String message, Expression inner ) {
		super( info, inner );
		this.type = type;
		this.message = message;
	}

	@Override
	public ResultSequence createResult( QueryContext context, boolean ordered ) {
		if ( type != null ) {
			return operand.createResult( context, ordered ).assertType( info, message, type , false );
		} else {
			return operand.createResult( context, ordered );
		}
	}

	@Override
	public SequenceType getType() {
		return type;
	}

}
