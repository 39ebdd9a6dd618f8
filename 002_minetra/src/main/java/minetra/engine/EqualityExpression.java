package minetra.engine;

public class EqualityExpression
        extends ContextualExpression {

    private ExpressionList operands;

    private ExpressionCursor enumeration;


    public EqualityExpression(ExpressionList operands)
            throws XPathException {
        this.operands = operands;
        // The cursor is created once here and reset at the start of every evaluation, so each
        // evaluation reuses it.
        this.enumeration = this.operands.asSequence();
    }

    public AbstractValue evaluateInternal()
            throws XPathException {

        enumeration.reset();

        // An empty operand list evaluates to null rather than to a value.
        if (operands.size() == 0) {
            return null;
        }


        AbstractValue v;
        ContextualExpression operand;
        BinaryOperator nextOp;

        operand = (ContextualExpression) enumeration.nextElement();
        operand.setContext(this.context, this.contextNode, this.position, this.nodeSet, this.rootNode);
        v = operand.evaluateInternal();

        if (!enumeration.hasMoreElements()) return v;

        // Each round consumes an operator and the next operand and folds them into the running
        // value. For example, [a, op1, b, op2, c] yields op2.combine(op1.combine(a, b), c).
        while (enumeration.hasMoreElements()) {
            nextOp = (BinaryOperator) enumeration.nextElement();
            AbstractValue oldv = v;
            operand = (ContextualExpression) enumeration.nextElement();
            operand.setContext(this.context, this.contextNode, this.position, this.nodeSet, this.rootNode);
            v = operand.evaluateInternal();
            v = nextOp.combine(oldv, v);
        }
        return v;
    }

}
