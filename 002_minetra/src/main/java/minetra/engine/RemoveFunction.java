/*
 * Implements a two-argument remove that yields the input sequence lazily with the item at one
 * 1-based position left out.
 */
package minetra.engine;

public class RemoveFunction extends TypedFunction {

	public boolean checkNargs(int nargs) {
		return nargs == 2;
	}

	private static class RemoveResult extends ResultSequence {
		private final ResultSequence input;
		private int position;
		private int index;

		public RemoveResult(SourceInfo info, QueryContext context, ResultSequence[] args) {
			super(info, context);
			input = args[0];
			// The position is read once, when the result is built.
			position = args[1].getValue().asInt();
			index = 0;
		}

		@Override
		public XQueryValue getNext() {
			// skip the item at the (1-based) position to remove
			XQueryValue next;
			// index counts the items read. For input a, b, c and position 2, the first call
			// returns a, and the second reads b, skips it and returns c. A position of 0 or past
			// the end removes nothing.
			do {
				next = input.getNext();
			} while (next != null && ++index == position);
			return next;
		}

		@Override
		public int getProperties() {
			return input.getProperties();
		}
	}

	public SequenceType getType() {
		return SequenceType.ITEM_STAR;
	}

	private static final SequenceType[] argTypes = new SequenceType[] {
			SequenceType.ITEM_STAR,
			SequenceType.ofAtomicType((short) 305)
	};

	@Override
	public ResultSequence callTyped(SourceInfo info, QueryContext context, boolean ordered, ResultSequence[] args) {
		return new RemoveResult(info, context, args);
	}

	@Override
	public SequenceType[] getTypes(int nargs) {
		return argTypes;
	}

}
