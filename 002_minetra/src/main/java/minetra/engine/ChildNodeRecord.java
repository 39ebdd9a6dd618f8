package minetra.engine;

public final class ChildNodeRecord extends ReferenceRecord {
  public ChildNodeRecord(Page page, int slot) {
    super(page, slot);
  }

  @Override
  public void assign(IndexNode node) {
    // The node passed in must be a ChildNodeRecord, or the cast throws.
    setNext((ChildNodeRecord) node);
  }
}
