package minetra.engine;

/**
 * Leaf node for the TextIndex.<p>
 *
 */
public final class SimpleNode extends TextIndexEntry
    {
    /**
     * Leaf entry is located by its page and entry number within that page.
     */
    public SimpleNode(Page left, int entryNo)
        {
        super(left, entryNo);
        }


    }
