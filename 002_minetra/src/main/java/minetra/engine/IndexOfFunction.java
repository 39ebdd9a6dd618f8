/*
 * Implements an index-of function. callTyped returns an IndexOfResult that streams the 1-based
 * positions of the items in the first argument that compare equal to the second argument,
 * optionally under a collation given as the third.
 */
package minetra.engine;

import com.ibm.icu.text.Collator;

public class IndexOfFunction extends TypedFunction {

    /*
     * fn:index-of($seq, $search [, $collation]) returns the positions,
     * starting from 1, of the items in $seq that compare equal to $search.
     */

    private static final SequenceType argTypes[] = {
            SequenceType.ofAtomicType((short) 348, (short) 1),
            SequenceType.ofAtomicType((short) 348),
            SequenceType.ATOMIC_ONE
    };

    public boolean checkNargs(int argc) {
        return (argc == 3 || argc == 2);
    }

    private static class IndexOfResult extends ResultSequence {
        private ResultSequence sequence;
        /**
         * Null when only two arguments are passed.
         */
        public Collator collator;
        /**
         * Read once from args[1] at construction and reused for every comparison.
         */
        public XQueryValue searchValue;
        /**
         * Count of items pulled from sequence so far, so it equals the position of the last item
         * read.
         */
        public int index;

        public IndexOfResult(SourceInfo info, QueryContext context, ResultSequence args[]) {
            super(info, context);
            if (args.length < 3) {
                collator = null;
            } else {
                XQueryValue value = args[2].getValue();
                collator = CollationFactory.getCollatorForUri(info, value, context);
            }
            sequence = args[0];
            searchValue = args[1].getValue();
            index = 0;
        }

        @Override
        public XQueryValue getNext() {
            while (true) {
                XQueryValue value = sequence.getNext();
                if (value == null) {
                    return null;
                }
                index++;
                // searchValue is the receiver, so its own compareWithCollator implementation
                // decides how each item is compared.
                if (searchValue.compareWithCollator(value, collator) == 0) {
                    return new IntegerValue(index);
                }
            }
        }

        @Override
        public int getProperties() {
            return 7;
        }
    }

    public SequenceType getType() {
        return SequenceType.ofAtomicType((short) 305);
    }

    @Override
    public ResultSequence callTyped(SourceInfo info, QueryContext context, boolean ordered, ResultSequence args[]) {
        return new IndexOfResult(info, context, args);
    }

    @Override
    public SequenceType[] getTypes(int argc) {
        return argTypes;
    }

}
