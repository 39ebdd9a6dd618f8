package minetra.engine;

public final class NodeRef2 extends SlottedValueNode {
    public NodeRef2(Page page, int slotNr) {
        super(page, slotNr);
    }

    /**
     * Links v as the next entry; v must be a NodeRef2 or the cast throws.
     */
    @Override
    public void assign(IndexNode v) {
        this.setNext((NodeRef2)v);
    }
}
