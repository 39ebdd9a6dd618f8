package minetra.engine;

/**
 * Adds nothing to PageRecord2; it only gives such records their own type.
 */
public class StoredObject extends PageRecord2 {
    public StoredObject(Page page, int pos) {
        super(page, pos);
    }
}
