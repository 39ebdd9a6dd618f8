/*
 * Linked-list node that pairs a Stamped scorer with a mask; next() loads the scorer's timestamp
 * into currentDoc.
 */
package minetra.engine;

public final class ScorerEntry {
    public final Stamped scorer;
    public final ScorerEntry next;
  
    public long currentDoc;
    public final int mask;
  
    public ScorerEntry(Stamped scorer, boolean required, boolean prohibited, ScorerEntry next, int mask) {
        this.scorer = scorer;
        this.next = next;
        this.mask = mask;
    }
  
    public void next() {
        if (scorer.hasTimestamp()) {
            currentDoc = scorer.getTimestamp();
        }
        else {
            // No timestamp gives Long.MAX_VALUE, which no real timestamp exceeds.
            currentDoc = Long.MAX_VALUE;
        }
    }
}
