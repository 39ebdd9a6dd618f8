/*
 * Evaluates the operand, checks that it is a sequence of nodes, and collects each item as a
 * persistent node. The list is registered with the query context as one removal change, and the
 * expression itself yields a constant result holding null.
 */
package minetra.engine;

import java.util.ArrayList;

public class DeleteExpression extends UnaryExpression
{

    public DeleteExpression(SourceInfo info, Expression e1)
    {
        super(info, e1);
    }

    @Override
    public ResultSequence createResult(QueryContext context, boolean ordered)
    {
        ResultSequence res = operand.createResult(context, ordered);
        res = res.assertType(info, "Target for delete expression", SequenceType.NODE_STAR, false);
        ArrayList nodes = new ArrayList();
        for(XQueryValue value = res.getNext(); value != null; value = res.getNext())
            nodes.add(value.asPersistentNode());

        context.addModification(new RemoveNodes.RemoveModification(nodes), info);
        return new ConstantValueResult(info, null);
    }

    @Override
    public SequenceType getType()
    {
        return SequenceType.ITEM_STAR;
    }
}
