package minetra.engine;

import com.ibm.icu.text.Collator;
import com.minetra.error.xquery.MinetraXQueryTypeException;

/** Implements fn:min() and fn:max(). */
public class MinMaxFunction extends TypedFunction {
	private SequenceType[] signature = new SequenceType[] { SequenceType.ofAtomicType((short) 348, (short) 1), SequenceType.ATOMIC_ONE };

	private final boolean isMin;

	public MinMaxFunction(boolean min) {
		this.isMin = min;
	}

	@Override
	public ResultSequence callTyped(SourceInfo info, QueryContext context, boolean ordered, ResultSequence[] args) {
		Collator collator = null;
		if (args.length == 2) {
			final XQueryValue collValue = args[1].getValue();
			collator = CollationFactory.getCollatorForUri(info, collValue, context);
		}

		final ResultSequence result = args[0];
		XQueryValue opt = null;
		XQueryValue value;
		short type = -1;
		while ((value = result.getNext()) != null) {
			opt = selectExtreme(opt, value, collator, info);
			final short valueType = value.getNodeType();

			// Type 347 is always replaced with 303, because selectExtreme casts untyped values to
			// 303 before comparing them.
			if(valueType == 347) {
				// untyped values are cast to type 303 by selectExtreme
				type = 303;
				continue;
			}

			// Once the result type is 303, any later items of type 302 leave it at 303.
			if(type == 303 && valueType == 302){
				continue;
			}

			// A result type of 304 is narrowed to 302 or 303 when an item of one of those types
			// appears.
			if(type == 304 && (valueType == 302 || valueType == 303)){
				type = valueType;
				continue;
			}

			if((value.isKind((short) 304) && (type == 302 || type == 303)) ||  (type != -1 && value.isKind(type))){
				continue; // preserve type of previous item in the sequence.
			}
			
			// another type has been found, keep track of the last found type
			type = valueType;
		}
		
		// The returned item is checked against the type worked out above. If the sequence is
		// empty, opt stays null and type stays -1, and the result is the empty sequence.
		return new ConstantValueResult(info,opt).assertType(info, "", SequenceType.ofAtomicType(type, (short) 3),true);
	}

	public boolean checkNargs(int argc) {
		return argc == 1 || argc == 2;
	}

	/**
	 * Select the lowest or highest value depending on whether isMin is true or
	 * false, respectively. Untyped values are cast before they are compared.
	 */
	public XQueryValue selectExtreme(XQueryValue opt, XQueryValue value, Collator collator, SourceInfo info) {
		if(value.getKind() == 347) {
			// cast untyped values to type 303 before comparing
			value = CastExpression.castValue(value, (short) 303, null, info);
		}

		if (opt == null) {
			// The first value must support ordering (operator 4, le); otherwise FORG0006 is raised.
			if(value.isComparableWith((short) 4, value.getTypeCode())){
				return value;
			}else{
				throw new MinetraXQueryTypeException(info, "FORG0006", (this.isMin ? "fn:min()" : "fn:max()") + " invoked on a type that does not support the 'le' operator: "
					+ value.getXQueryTypeName());
			}
		} else {
			if (opt.isComparableWith((short) 3, value.getTypeCode())) {
				// A NaN already stored as the current extreme is kept, and a NaN arriving later
				// replaces the extreme. Either way NaN wins once it has been seen.
				if (opt.isNumber() && opt.toNumericValue().isNaN())
					return opt;
				if (value.isNumber() && value.toNumericValue().isNaN())
					return value;

				boolean res = ValueComparisonExpr.compareAtomic((short) 3, opt, value, collator, info);
				// Keeps opt for min when res is false and for max when res is true. Otherwise the
				// new value becomes the extreme. Ties never reach the ordering step here, so which
				// equal value is kept depends on ValueComparisonExpr.
				if (this.isMin ^ res)
					return opt;
				
				return value;

			} else {
				throw new MinetraXQueryTypeException(info, "FORG0006", "Comparison between " + opt.getXQueryTypeName() + " and " + value.getXQueryTypeName() + " not allowed.");
			}
		}
	}

	public SequenceType getType() {
		return SequenceType.ofAtomicType((short) 350);
	}

	@Override
	public SequenceType[] getTypes(int argc) {
		return this.signature;
	}

}
