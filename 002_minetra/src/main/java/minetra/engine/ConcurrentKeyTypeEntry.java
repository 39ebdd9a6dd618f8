package minetra.engine;

/**
 * A ReferenceRecord whose assign links the given node as its next entry.
 */
public final class ConcurrentKeyTypeEntry extends ReferenceRecord {
  public ConcurrentKeyTypeEntry(Page page, int slot) {
    super(page, slot);
  }

  @Override
  public void assign(IndexNode node) {
    // The node passed in must be a ConcurrentKeyTypeEntry, or the cast throws.
    setNext((ConcurrentKeyTypeEntry) node);
  }
}
