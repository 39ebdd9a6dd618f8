package minetra.engine;

public abstract class AbstractXPathExpr extends ExecutionPlan {

    @Override
    public abstract AbstractXPathExpr copy();

 
    /**
     * Builds a positional iterator for this expression from the given schema lookup.
     */
    public abstract PositionalIterator compile2(SchemaLookup C);
    
}
