package minetra.engine;

import java.util.ArrayList;

/**
 * Left operand is the content and right operand the target. The type code goes unchanged to
 * InsertModification, which validates the target for that type.
 */
public class InsertExpr extends BinaryExpression
{
    private final short type;

    public InsertExpr(SourceInfo info, short type, Expression e1,
            Expression e2)
    {
        super(info, e1, e2);
        this.type = type;
    }

    @Override
    public ResultSequence createResult(QueryContext context, boolean ordered)
    {
        ResultSequence content = leftOperand.createResult(context, ordered);
        SourceInfo info = getInfo();
        // The target is checked to be exactly one node before its first item is read.
        ResultSequence anchorRes = rightOperand.createResult(context, ordered).assertType(info,
                "Target for insert expression", SequenceType.NODE_ONE, false);
        // The check above admits exactly one item, so getNext yields the target here.
        PersistentNode anchor = anchorRes.getNext().asPersistentNode();
        DocumentNode ownerDocument = anchor.getDocument();
        // Content is built relative to the target's owner document.
        ElementConstructor.ElementContentResult exprContentRes = new ElementConstructor.ElementContentResult(
                context, content, ownerDocument, true);
        ArrayList<PersistentNode> nodes = new ArrayList<PersistentNode>();
        for (PersistentNode node = exprContentRes.getNext(); node != null; node = exprContentRes.getNext())
        {
            nodes.add(node);
        }

        // All content nodes are collected first. The insert is only queued in the context, and the
        // expression yields a null constant.
        context.addModification(new InsertNodesFunction.InsertModification(info, type, anchor, nodes), info);
        return new ConstantValueResult(info, null);
    }

    @Override
    public SequenceType getType()
    {
        // Declared as any sequence, although createResult always returns a null constant.
        return SequenceType.ITEM_STAR;
    }

}
