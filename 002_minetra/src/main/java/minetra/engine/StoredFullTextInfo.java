package minetra.engine;

/**
 * Leaf node for the TextIndex.<p>
 *
 */
public final class StoredFullTextInfo extends FullTextInfoRecord
    {
    /**
     * Leaf entry is located by its page and entry number within that page.
     */
    public StoredFullTextInfo(Page left, int entryNo)
        {
        // The page parameter named left holds the entry.
        super(left, entryNo);
        }


    }
