/*
 * Represents a wildcard full-text term and, on copy, rewrites it into a simpler equivalent query
 * where it can. copy scores each rotation from NodeFullTextIndex.rotateTerm with evaluateTerm and
 * keeps the best one. The winner becomes a TermQuery when it has no 0xFFFE or 0xFFFF. It becomes a
 * PrefixQuery when its only such character is a single 0xFFFF at the end, and a new WildcardQuery
 * otherwise. Equality and hashing depend only on the term.
 */
package minetra.engine;

import java.util.List;

public final class WildcardQuery extends MultiTermQuery
{
    private final String term;

    public WildcardQuery(String term)
    {
        this.term = term;
    }

    @Override
    public PositionalQuery copy()
    {
        List<String> rotatedTermList = NodeFullTextIndex.rotateTerm(term);

        // pick the rotation with the highest evaluation
        String bestTerm = rotatedTermList.get(0);
        int bestEval = evaluateTerm(bestTerm);
        // The first rotation seeds the best, so the loop starts at 1. The strict comparison keeps
        // the earliest rotation on ties. An empty list would make get(0) throw.
        for (int i = 1; i < rotatedTermList.size(); i++)
        {
            String term = rotatedTermList.get(i);
            int eval = evaluateTerm(term);
            if (eval > bestEval)
            {
                bestTerm = term;
                bestEval = eval;
            }
        }

        if (bestTerm.indexOf(65534) == -1)
        {
            int s = bestTerm.indexOf(65535);

            if (s == -1)
            {
                return new TermQuery(bestTerm);
            }

            // Example: for "ab" followed by 0xFFFF, s is 2, which equals last, so the result is a
            // prefix query on "ab".
            int last = bestTerm.length() - 1;
            if (s == last)
            {
                return new PrefixQuery(bestTerm.substring(0, last));
            }
        }

        // Reached when there is any 0xFFFE, or a 0xFFFF before the last character.
        return new WildcardQuery(bestTerm);
    }

    // Scores the characters before the first 0xFFFE or 0xFFFF character;
    // zero characters count once, all others twice.
    private int evaluateTerm(String term)
    {
        int eval = 0;
        for (int i = 0; i < term.length(); i++)
        {
            int c = term.charAt(i);

            // Example: "a", a zero character, "b", then 0xFFFF scores 2 + 1 + 2 = 5 and stops at
            // the 0xFFFF.
            if (c == 0)
            {
                eval++;
            }
            else if (c == 65534
                    || c == 65535)
            {
                return eval;
            }
            else
            {
                eval += 2;
            }
        }
        return eval;
    }

    @Override
    public AbstractStep getKeyIterator(TermLookup index)
    {
        return new WildcardMatcher(index, term);
    }

    @Override
    public int hashCode()
    {
        return term.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final WildcardQuery other = (WildcardQuery) obj;
        return term.equals(other.term);
    }

}
