package minetra.engine;

/**
 * Heap queue of cursors, ordered by key, then by position.
 */
public final class ScoredPositionQueue extends HeapQueue<Cursor>
{
    @Override
    public boolean lessThan(Cursor pp1, Cursor pp2)
    {
        // Equal keys are broken by position, giving a total order when positions differ.
        if (pp1.key == pp2.key)
        {
            return pp1.position < pp2.position;
        }
        else
            return pp1.key < pp2.key;
    }
}
