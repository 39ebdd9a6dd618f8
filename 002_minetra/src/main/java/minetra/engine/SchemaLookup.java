package minetra.engine;

public interface SchemaLookup {
    public AbstractStep findKey(String name);
    public PositionalIterator findIndexer(String name);
}
