package minetra.engine;

/**
 * A slotted entry that assign links to the next one.
 */
public final class KeyTypeEntry extends SlottedValueNode {
    public KeyTypeEntry(Page page, int slotNr) {
        super(page, slotNr);
    }

    /**
     * Links v as the next entry; v must be a KeyTypeEntry or the cast throws.
     */
    @Override
    public void assign(IndexNode v) {
        this.setNext((KeyTypeEntry)v);
    }
}
