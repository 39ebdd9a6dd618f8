package minetra.engine;

/**
 * An expression over the library of the evaluation context.
 */
public class ContextDocumentsExpr extends Expression {

	public ContextDocumentsExpr(SourceInfo info) {
		super(info);
	}

    @Override
    public SequenceType getType() {
        return SequenceType.NODE_STAR;
    }

    /**
     * The newCopiesNeeded flag is unused, and the result is typed as any number of nodes.
     */
    @Override
    public ResultSequence createResult(QueryContext c, boolean newCopiesNeeded) {
		// Each call starts a new iteration over the evaluation context's library.
		return new LibraryChildIterator(info, c, c.getLibrary());
	}
}
