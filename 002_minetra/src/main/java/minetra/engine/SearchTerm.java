package minetra.engine;

public final class SearchTerm {
    private final String term;
    private final int position;

    public SearchTerm(String term, int position) {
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
