package minetra.engine;

import com.ibm.icu.text.Collator;

import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

// Each FunctionDefinition is a factory for ResultSequence objects
public class DistinctValuesFunction implements FunctionDefinition {

	private static final class DistinctResult extends ResultSequence {
		private DistinctResult(SourceInfo info, QueryContext context, boolean createNewCopies, Expression[] args)
        {
			super(info, context);
            Collator collator;
            // Without a second argument, comparisons get a null collator. Otherwise the collation
            // argument is evaluated once, here, before any item is read.
            if (args.length == 1)
                collator = null;
            else {
                ResultSequence collResult = args[1].createResult(context, true);
                XQueryValue collValue = collResult.getValue();
                collator = CollationFactory.getCollatorForUri(info, collValue, context);
            }
            Comparator<XQueryValue> tCmp = new TransientValueComparator(collator);
      		// The TreeSet decides duplicates by the comparator returning 0, not by equals. Each
      		// value is emitted at its first occurrence, in source order.
      		seen = new TreeSet<XQueryValue>(tCmp);
            source = args[0].createResult(context, createNewCopies).atomize();
		}

		@Override
		public XQueryValue getNext() {
			while (true) {
				XQueryValue value = source.getNext();
				if (value == null) {
					// release the set so it can be garbage collected
					seen = null;
					return null;
				}
				// The set grows with every distinct value until the source is exhausted.
				boolean added = seen.add(value);
				if (added) {
					return value;
				}
			}
		}

		@Override
		public int getProperties() {
			return source.getProperties() | 1;
		}
		
		private ResultSequence source;
		private Set<XQueryValue> seen;
	}
	
	/**
	 * Comparator over values of any type, using the given collator for strings.
	 */
	static class TransientValueComparator implements Comparator<XQueryValue> {
        private final Collator collator;

		public TransientValueComparator(Collator collator) {
            this.collator = collator;
		}
		
		/**
		 * Returns 0 for identical values, for two numeric zeros and for two NaNs.
		 */
		public int compare(XQueryValue n1, XQueryValue n2) {
			if (n1 == n2) return 0; // identity
			if (n1.isNumber() && n2.isNumber()) {
				// zeros and NaNs of any numeric type count as the same value
				NumericValue number1 = n1.toNumericValue();
				NumericValue number2 = n2.toNumericValue();
				if ((number1.isZero() && number2.isZero())
						|| (number1.isNaN() && number2.isNaN())) {
					return 0;
				}
			}
			// All other pairs are ordered by compareWithCollator of the first value, using the collator.
			return n1.compareWithCollator(n2, collator);
		}
	}

	public ResultSequence createResult(SourceInfo info, QueryContext context, boolean newCopiesNeeded, Expression[] args)
    {
		ResultSequence res = new DistinctResult(info, context, newCopiesNeeded, args);
		return res;
	}
    
    public SequenceType getType() {
        return SequenceType.ofAtomicType((short) 348, (short) 1);
    }

	public boolean isUpdating() {
		return false;
	}

	public boolean checkNargs(int nargs) {
		return nargs == 1 || nargs == 2;
	}
}
