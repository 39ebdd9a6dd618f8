/*
 * Evaluates a logical and/or over its operands from left to right, stopping early, and returns the
 * outcome as one constant boolean result.
 */
package minetra.engine;

public class AndOrExpr extends Expression{
	private boolean isAnd;
	private Expression[] operands;

	public AndOrExpr(SourceInfo info, boolean asAndExpression, Expression[] operands) {
		super(info);
		this.isAnd = asAndExpression;
		this.operands = operands;
	}

	public boolean evaluateBoolean(QueryContext context) {
    	// An empty operand list returns true.
    	boolean val = true;
		for (int i = 0; i < operands.length; i++) {
        val = operands[i].createResult(context,false).getBooleanValue();
        // Short-circuit: and stops at the first false, or stops at the first true; e.g. or over
        // false,true,false returns true after two operands.
        if (val != isAnd) {
			break;
        }
    }
    	return  val;
	}
	
    @Override
    public ResultSequence createResult(
    	QueryContext context,
        boolean ordered)
    {
    	return new ConstantValueResult(
			info,
			AtomicBooleanValue.valueOf(evaluateBoolean(context))
		);
    }  
    
    @Override
    public SequenceType getType() {
    	return SequenceType.BOOLEAN;
    }

}
