package minetra.engine;

/**
 * Queries that yield positions as well as values; PhraseQuery takes them as its terms.
 */
public abstract class PositionalQuery extends ExecutionPlan {

    @Override
    public abstract PositionalQuery copy();

 
    /**
     * Builds a positional iterator for this expression from the given schema lookup.
     */
    public abstract PositionalIterator compilePositional(TermLookup C);
    
}
