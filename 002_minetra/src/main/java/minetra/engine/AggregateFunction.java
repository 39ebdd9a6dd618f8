/*
 * Computes fn:sum() or fn:avg() over the atomized first argument, chosen by the constructor flag.
 * createResult reads the first item and checks or converts its type. It then folds each further
 * item in with add while counting items in a BigInteger, and for an average divides the total by
 * that count. Empty input gives an empty avg result, or for sum integer zero or the optional
 * second argument's value.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.math.BigInteger;

/**
 * fn:avg(), fn:sum() functions.
 *
 */
public class AggregateFunction implements FunctionDefinition
{
	private final boolean average;
	
	public AggregateFunction(boolean avg)
	{
		average = avg;
	}
	
	private final String getFunctionName()
	{
		return average ? "fn:avg()" : "fn:sum()";
	}
	
	public ResultSequence createResult(SourceInfo info, QueryContext context,
			boolean ordered, Expression[] args)
	{
		ResultSequence result = args[0].createResult(context, false).atomize();
		// Starts at one because the first item is read before the loop; for avg(2, 4, 6) the loop
		// raises it to 3 and the total 12 is divided by 3.
		BigInteger n = BigInteger.ONE;
		XQueryValue sumList = result.getNext();
		XQueryValue nextValue;
		if (sumList != null) {
			if (!sumList.isNumber()) {
				// Only the first item passes this check; later items are validated by add, whose
				// type error is rewrapped below as FORG0006 with the original as cause.
				switch (sumList.getTypeCode()) {
					case 345 :
					case 346 :
						break;
					//these should be converted
					case 347 :
						sumList = new DoubleAtomicValue(sumList.asDouble());
						break;
					default :
						throw new MinetraXQueryTypeException(info, "FORG0006", getFunctionName()
								+ " invoked on illegal argument: "
								+ sumList.getXQueryTypeName()
								+ " argument must support addition.");
				}
			}
			while ((nextValue = result.getNext()) != null) {
				n = n.add(BigInteger.ONE);
				try {
					sumList = sumList.add(info, nextValue);
				}
				catch (final MinetraXQueryTypeException e) {
					throw new MinetraXQueryTypeException(info, "FORG0006", e, "Error in "
							+ getFunctionName() + ": " + e.getMessage());
				}
			}
			// average: divide the sum by the number of values
			if(average && !n.equals(BigInteger.ONE)) {
				return new ConstantValueResult(info, sumList.divide(info, new IntegerValue(n)));
			} else {
				return new ConstantValueResult(info, sumList);
			}
		}
		else {
			if (average) {
				return new ConstantValueResult(info, null);
			}
			else if (args.length < 2) {
				return new ConstantValueResult(info, new IntegerValue(0L));
			}
			else {
				// The second argument is evaluated only when the first is empty, and more than one
				// atomized item in it is an XPTY0004 error.
				ResultSequence zeroResult = args[1].createResult(context, false).atomize();
				XQueryValue zeroValue = zeroResult.getNext();
				if (zeroResult.getNext() != null) {
					throw new MinetraXQueryErrorException(info, "XPTY0004", "invalid second argument to "
							+ getFunctionName() + ": should be zero or one atomic values");
				}
				return new ConstantValueResult(info, zeroValue);
			}
		}
	}
	
	public boolean isUpdating()
	{
		return false;
	}

	public boolean checkNargs(int argc) {
		// Parsed as argc == 1 || (!average && argc == 2): avg takes exactly one argument, sum one
		// or two.
		return argc == 1 || ! average && argc == 2;
	}

	public SequenceType getType() {
		return SequenceType.ofAtomicType((short) 450);
	}
}
