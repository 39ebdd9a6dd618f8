/*
 * Evaluates a replace expression by queuing a modification on the context instead of changing
 * nodes directly. The left operand must be exactly one node; the right operand may be any sequence
 * and is turned into element content inside the target's document. When replaceValue is set, the
 * content nodes are queued as a ReplaceValueModification on the target; otherwise a
 * ReplaceNodeModification replaces the target within its parent. The expression's own result is a
 * constant holding null.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * A replace expression
 */
public class ReplaceExpr extends BinaryExpression {

    /**
     * True replaces the target's value with the content; false replaces the target node itself
     * within its parent.
     */
    private final boolean replaceValue;

    public ReplaceExpr(SourceInfo info, Expression e1, Expression e2, boolean valueOf) {
        super(info, e1, e2);
        replaceValue = valueOf;
    }

    /**
     * Registers the replace modification and returns an empty result.
     */
    @Override
    public ResultSequence createResult(QueryContext c, boolean newCopiesNeeded) {
        final SourceInfo info = getInfo();
        // assertType with NODE_ONE rejects an empty or multi-item target before getNext reads it.
        final ResultSequence first = leftOperand.createResult(c, newCopiesNeeded).
                assertType(info, "Target for replace expression", SequenceType.NODE_ONE, false);
        final PersistentNode target = first.getNext().asPersistentNode();
        final ElementConstructor.ElementContentResult source = new ElementConstructor.ElementContentResult(c,
                rightOperand.createResult(c, newCopiesNeeded).assertType(info, "Source for replace expression",
                        SequenceType.ITEM_STAR, false),
                target.getDocument(), true);

        if (replaceValue) {
            if (target == null) {
                return new ConstantValueResult(info, null);
            }
            // The content is read fully into a list before the modification is queued, so it is
            // fixed at evaluation time.
            ArrayList<PersistentNode> nodes = new ArrayList<PersistentNode>();
            for (PersistentNode node=source.getNext(); node!=null; node=source.getNext()) {
                nodes.add(node);
            }
            c.addModification(new ReplaceValueFunction.ReplaceValueModification(info, target, nodes), info);
        } else {
            // Document and document fragment nodes have no place in a parent to be replaced, so
            // they raise XPTY0004.
            if (target.getNodeType() == Node.DOCUMENT_NODE || target.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
                throw new MinetraXQueryErrorException(info, "XPTY0004",
                        "Cannot replace a document node");
            }
            PersistentNode parent;
            // For an attribute, the owner element is used as the parent rather than getParent.
            if (target.getNodeType() == Node.ATTRIBUTE_NODE) {
                parent = ((AttributeNode)target).getOwnerElement();
            } else {
                parent = target.getParent();
            }
            // A target without a parent, such as a detached node, cannot be replaced.
            if (parent == null) {
                throw new MinetraXQueryErrorException(info, "XPTY0004",
                        "The target node of a replace expression does not have a parent property");

            }
            ArrayList<PersistentNode> contents = new ArrayList<PersistentNode>();
            // Each content item is converted with asPersistentNode before being stored.
            for (XQueryValue contentItem = source.getNext(); contentItem != null; contentItem = source.getNext()) {
                contents.add(contentItem.asPersistentNode());
            }
            c.addModification(new ReplaceFunction.ReplaceNodeModification(info, parent, target, contents), info);
        }
        return new ConstantValueResult(info, null);
    }


    @Override
    public SequenceType getType() {
        return SequenceType.ITEM_STAR;
    }

}
