package minetra.engine;

/**
 * Heap of scorer entries, ordered by current document.
 */
public final class ScorerHeap extends HeapQueue<ScorerEntry> {
  @Override
  public boolean lessThan(ScorerEntry ss1, ScorerEntry ss2) {
    // A smaller current document counts as less. Equal documents are not ordered against each
    // other.
    return ss1.currentDoc < ss2.currentDoc;
  }
}
