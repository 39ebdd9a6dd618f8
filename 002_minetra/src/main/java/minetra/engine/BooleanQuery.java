/*
 * Combines sub-queries into one query, where each sub-query sits in an AttributeUse with required
 * and prohibited flags. compile turns each clause's query into a scorer and adds it to a
 * ClauseScorer; copy and collectReferences walk the same clause list. A clause whose query
 * compiles to null is dropped, unless it is required, in which case the whole query compiles to
 * null.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A query that matches boolean combinations of other queries.
 */
public final class BooleanQuery extends ExecutionPlan
{
    private final List<AttributeUse> clauses = new ArrayList<AttributeUse>();

    /** 
     * Adds a clause to this query.
     */
    public void addClause(AttributeUse clause) {
        clauses.add(clause);
    }
    
    @Override
    public ExecutionPlan copy() {
        BooleanQuery query = new BooleanQuery();
        for (AttributeUse c : clauses) {
            // Each clause's query is copied through its own copy() and wrapped again with the same
            // required and prohibited flags.
            query.addClause(new AttributeUse(c.getField().copy(), c.isRequired(), c.isProhibited()));
        }
        return query;
    }

    @Override
    public Stamped compile(TermLookup index) {
        if (clauses.isEmpty())
            return null;
        
        // fast path for a single clause
        if (clauses.size() == 1) {
            AttributeUse c = clauses.get(0);
            if (!c.isProhibited()) {
                return c.getField().compile(index);
            }
        }
        
        ClauseScorer result = new ClauseScorer();
        boolean allProhibited = true;
        for (AttributeUse c : clauses) {            
            Stamped subScorer = c.getField().compile(index);
            allProhibited &= c.isProhibited();
            if (subScorer != null) {
                result.add(subScorer, c.isRequired(), c.isProhibited());
                continue;
            }
            
            // This return comes before the all-prohibited check, so a required clause with no
            // scorer yields null rather than an exception.
            if (c.isRequired())
                return null; // Will always make the result an empty nodeset
        }
        
        if (allProhibited && clauses.size() > 0)
            throw new MinetraException(MinetraException.FTS_QUERY_PARSE_ERROR, "Cannot have only prohibited clauses");
        
        return result;
    }

    @Override
    public void collectReferences(TermLookup index, Set<String> terms)
    {
        // Prohibited clauses add no terms, because they only exclude matches.
        for (AttributeUse clause : clauses)
            if (!clause.isProhibited())
                clause.getField().collectReferences(index, terms);
    }

    @Override
    public boolean isDeterministic() {
        int count = 0;
        for (AttributeUse c : clauses)
            if (c.isRequired())
                count++;
        // True only with two or more required clauses; one required clause or none gives false.
        return count > 1;
    }

}
