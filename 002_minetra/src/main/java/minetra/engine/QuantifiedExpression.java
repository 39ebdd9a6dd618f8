/*
 * Evaluates a "some" or "every" quantified expression to a single boolean. The left operand
 * produces the items to test, and the right operand is the condition. Each item is bound into a
 * variable slot of a cloned context, and then the condition is evaluated in that context.
 * Evaluation stops at the first item whose condition result equals the quantifier: true for
 * "some", false for "every". The static accessors give the inner result class access to the outer
 * instance's fields.
 */
package minetra.engine;

public class QuantifiedExpression  extends BinaryExpression {

	/**
	 * some is true for "some" and false for "every". A negative variableSlot means no variable is
	 * bound. type is an optional declared item type, and null skips the type assertion.
	 */
	private boolean some; private int variableSlot; private final SequenceType type;

	public QuantifiedExpression(SourceInfo info, boolean some, int slot, Expression binding, Expression condition) {
		this(info,some,slot,binding,condition,null);
	}

	public QuantifiedExpression(SourceInfo info, boolean some, int slot, Expression binding, Expression condition, SequenceType type) {
		super(info,binding,condition);
		this.some = some;
		this.variableSlot = slot;
		this.type = type;
	}
	
	/**
	 * No work happens here. The boolean is computed by SomeEveryResult, and the ordered flag is
	 * not passed on.
	 */
	@Override public ResultSequence createResult(QueryContext context, boolean ordered) {
		return new SomeEveryResult(context); 
	}
	@Override public SequenceType getType() { 
		return SequenceType.BOOLEAN; 
	}

	public static SourceInfo getInfo(QuantifiedExpression expr) { 
		return expr.info; 
	}
	public static Expression getBinding(QuantifiedExpression expr) { 
		return expr.leftOperand; 
	}
	public static SequenceType getDeclaredType(QuantifiedExpression expr) { 
		return expr.type; 
	}
	public static SourceInfo getInfoCopy(QuantifiedExpression expr) { 
		return expr.info; }
	public static boolean isSome(QuantifiedExpression expr) { 
		return expr.some; 
	}
	public static int getVariableSlot(QuantifiedExpression expr) { 
		return expr.variableSlot; 
	}
	public static Expression getCondition(QuantifiedExpression expr) { 
		return expr.rightOperand; 
	}

	private class SomeEveryResult extends SingleValueIterator {
		public SomeEveryResult(QueryContext context) {
			super(QuantifiedExpression.getInfo(QuantifiedExpression.this),context); 
		}
		@Override public XQueryValue getValue() {
			ResultSequence items = QuantifiedExpression.getBinding(QuantifiedExpression.this).createResult(context,false); 
			if (QuantifiedExpression.getDeclaredType(QuantifiedExpression.this) != null) {
				final SequenceType effType;
				// If the declared type neither allows many items nor has cardinality 4, it is
				// widened with withPossiblyMultiple(true). The assertion is then applied to the
				// whole bound sequence.
				if (QuantifiedExpression.getDeclaredType(QuantifiedExpression.this).allowsMany() || QuantifiedExpression.getDeclaredType(QuantifiedExpression.this).getCardinality() == 4) effType = QuantifiedExpression.getDeclaredType(QuantifiedExpression.this);
				else effType = QuantifiedExpression.getDeclaredType(QuantifiedExpression.this).withPossiblyMultiple(true);
				// assertType wraps the item stream. Its message names whichever quantifier is in
				// use.
				items = items.assertType(QuantifiedExpression.getInfoCopy(QuantifiedExpression.this),
						QuantifiedExpression.isSome(QuantifiedExpression.this) ? "type assertion in some expression" : "type assertion in every expression", effType, false); }
			XQueryValue item;
			while ((item=items.getNext()) != null) {
				QueryContext newContext;
				// Each item gets its own cloned context, so the binding is not written into the
				// caller's context. With a negative slot, the condition runs in the outer context
				// unchanged.
				if (QuantifiedExpression.getVariableSlot(QuantifiedExpression.this) >= 0) { newContext = context.cloneContext(); 
				ValueWrapper binding = new ValueWrapper(item); 
				newContext.setVariable(QuantifiedExpression.getVariableSlot(QuantifiedExpression.this), binding); }
				else newContext = context;
				ResultSequence conditionResult = QuantifiedExpression.getCondition(QuantifiedExpression.this).createResult(newContext,false);
				boolean truth = conditionResult.getBooleanValue(); 
				// Early exit. For "some", the first true condition returns true. For "every", the
				// first false returns false. For example, "every" over (1, 2, 3) with the
				// condition ". < 3" stops at the third item and returns false.
				if (truth == QuantifiedExpression.isSome(QuantifiedExpression.this)) return AtomicBooleanValue.valueOf(QuantifiedExpression.isSome(QuantifiedExpression.this)); 
			}
			// Reached only when no item decided the result, including an empty binding. "some"
			// then yields false and "every" yields true.
			return AtomicBooleanValue.valueOf(!QuantifiedExpression.isSome(QuantifiedExpression.this));
		}
	}


}
