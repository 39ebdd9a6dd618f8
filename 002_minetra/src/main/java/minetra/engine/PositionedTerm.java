package minetra.engine;

/**
 * Pairs a term with a position; both are fixed at construction.
 */
public final class PositionedTerm {
    private final String term;
    private final int position;

    public PositionedTerm(String term, int position) {
        this.term = term;
        this.position = position;
    }

    public String getTerm() {
        return term;
    }

    public int getPosition() {
        return position;
    }
}
