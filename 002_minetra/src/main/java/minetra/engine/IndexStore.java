package minetra.engine;

/**
 * Base class for index stores. Index stores manage string values of indexed data 
 */

public abstract class IndexStore
{
    /**
     * Lookup a string.
     *
     * @param s the string to find.
     * @param insert <code>true</code> if the string should be inserted if not found.
     * @return the index of the string.
     */
    public abstract int lookup(String s, boolean insert);
    
    /**
     * Get an entry from the store.
     *
     * @param i the index.
     * @return the string at index i.
     */
    public abstract String get(int i);
    
    /**
     * Clear the store.
     */
    public abstract void clear();
    
    /**
     * Get the number of entries.
     *
     * @return the number of entries.
     */
    public abstract int getNumEntries();

    /**
     * Get the capacity of the store.
     *
     * @return the capacity.
     */
    public abstract int getCapacity();
}
