package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;

/**
 * Arithmetic on two operands that each hold at most one atomic value.
 */

public class ArithmeticExpr extends BinaryExpression
{
	/**
	 * The operation code. createResult maps codes 0 to 5 onto the arithmetic methods of the left
	 * value.
	 */
	private int	operator;

	public ArithmeticExpr(final SourceInfo i, final int operator, final Expression leftOperand,
			final Expression rightOperand)
	{
		super(i, leftOperand, rightOperand);
		this.operator = operator;
	}

	public ResultSequence createResult(final QueryContext c, final boolean ordered)
	{
		final ResultSequence result1;
		final ResultSequence result2;

		XQueryValue v1, v2, result;

		// Both operands are atomized before either one is checked, and evaluation stops as soon as
		// either side is empty.
		result1 = leftOperand.createResult(c, false).atomize();
		result2 = rightOperand.createResult(c, false).atomize();
		// Each operand is read with at most two getNext calls: one for its value and one to prove
		// there is no second item.
		v1 = result1.getNext();
		// An empty operand gives an empty result instead of an error.
		if (v1 == null)
			return new ConstantValueResult(info, null);
		// A second item on either side raises XPTY0004.
		if (result1.getNext() != null)
			throw new MinetraXQueryErrorException(info, "XPTY0004",
					"Lefthand operand is a sequence of length greater than one");
		// The left side is fully checked before the right side is read. An empty right operand
		// therefore still lets a left-side XPTY0004 be raised first.
		v2 = result2.getNext();
		if (v2 == null)
			return new ConstantValueResult(info, null);
		if (result2.getNext() != null)
			throw new MinetraXQueryErrorException(info, "XPTY0004",
					"Righthand operand is a sequence of length greater than one");

		result = null;
		// Codes 0 to 5 select add, subtract, multiply, divide, modulo and integer divide; any
		// other code gives a null, empty result.
		switch (operator)
		{
		case 0:
			// Dispatch is on the left value, whose method receives the right value as its
			// argument.
			result = v1.add(info, v2);
			break;
		case 1:
			result = v1.subtract(info, v2);
			break;
		case 2:
			result = v1.multiply(info, v2);
			break;
		case 3:
			result = v1.divide(info, v2);
			break;
		case 4:
			result = v1.typedModulo(info, v2);
			break;
		case 5:
			result = v1.integerDivide(info, v2);
			break;
		}

		return new ConstantValueResult(info, result);
	}

	public SequenceType getType()
	{
        return SequenceType.ofAtomicType((short) 450);
	}
}
