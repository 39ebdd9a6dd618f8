/*
 * Runs a modify expression only for its effects, applies the Updatable objects exchanged with the
 * query context around that run, and then returns the result of a separate return expression,
 * whose static type it also reports.
 */
package minetra.engine;

import java.util.ArrayList;
import java.util.List;

public class ApplyModifications extends Expression
{
    private final Expression modifyExpr;
    private final Expression returnExpr;

    public ApplyModifications(final SourceInfo info, final Expression modify,
            final Expression ret)
    {
        super(info);
        modifyExpr = modify;
        returnExpr = ret;
    }

    @Override
    public ResultSequence createResult(final QueryContext context,
            final boolean ordered)
    {
        List<Updatable> list = new ArrayList<Updatable>();
        try
        {
            list = context.updateModifications(list);
            final ResultSequence result = modifyExpr.createResult(context, ordered);
            // Drains the sequence to its end so every value gets produced; the values themselves
            // are discarded.
            for (XQueryValue val = result.getNext(); val != null; val = result.getNext());
        }
        finally
        {
            // Placed in finally so the list exchange with the context also happens when evaluation
            // throws.
            list = context.updateModifications(list);
        }
        for (final Updatable mod : list)
        {
            mod.apply();
        }
        return returnExpr.createResult(context, ordered);
    }

    @Override
    public SequenceType getType()
    {
        return returnExpr.getType();
    }
}
