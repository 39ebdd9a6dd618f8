/*
 * Evaluates to the query's root context node. A library child is wrapped in a
 * LibraryChildIterator, and any other node goes into a single constant result.
 */
package minetra.engine;

/**
 * ContextNodeStep is a step that yields the context node.
 */
public class ContextNodeStep extends Expression {
	public ContextNodeStep(SourceInfo info) {
		super(info);
	}
	@Override
	public ResultSequence createResult(QueryContext context, boolean ordered) {
		PersistentNode contextNode = context.getRootContext();
		// A null context fails this test and becomes a constant result.
		if (contextNode instanceof LibraryChildNode) {
			return new LibraryChildIterator(info, context, (LibraryChildNode)contextNode);
		}
		return new ConstantValueResult(info, contextNode);
	}
	@Override
	public SequenceType getType() {
		return SequenceType.create((short) 502, null, (short) 0, (short) 1);
	}
}
