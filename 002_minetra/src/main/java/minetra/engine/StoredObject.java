package minetra.engine;

/**
 * Adds nothing to NameEntryRecord; it only gives such records their own type.
 */
public class StoredObject extends NameEntryRecord {
    public StoredObject(Page page, int pos) {
        super(page, pos);
    }
}
