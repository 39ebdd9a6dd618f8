package minetra.engine;

public class WhereClause extends BinaryExpression {

    public WhereClause(SourceInfo sourceInfo, Expression leftOperand, Expression rightOperand) {

        super(sourceInfo, leftOperand, rightOperand);

    }

    /**
     * Evaluates the condition and returns the result of the right operand
     * when it holds, otherwise a constant result holding null.
     */
    @Override
    public ResultSequence createResult(QueryContext queryCntxt, boolean useTypeOfOperands) {

        // XXX more efficient if right operand is done at createResult.

        ResultSequence leftSequence = leftOperand.createResult(queryCntxt, false);

        // The left operand is built with useTypeOfOperands false and only its boolean value is
        // read. The right operand is built only when that value is true, so a false condition
        // never evaluates it.
        boolean argBool = leftSequence.getBooleanValue();
        if (argBool)
            return rightOperand.createResult(queryCntxt, true);
        else
            return new ConstantValueResult(info, null);

    }

    @Override
    public SequenceType getType() {

        // XXX dont have a type for the LEft operand yet.
        SequenceType rType = rightOperand.getType();
        // The result may be empty because a false condition gives a null constant.
        return rType.withPossiblyEmpty(true);

    }

}
