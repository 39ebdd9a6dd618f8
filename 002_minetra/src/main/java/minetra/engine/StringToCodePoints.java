/*
 * Turns a string into a lazy sequence of its Unicode code points as integers.
 */
package minetra.engine;

public class StringToCodePoints extends TypedFunction {

	public boolean checkNargs(int nargs) {
		return nargs == 1;
	}

	private static class StringToCodePointsResult extends ResultSequence {
		private ResultSequence input;
		private String text;
		private int index;

		public StringToCodePointsResult(SourceInfo info, QueryContext context, boolean ordered,
				ResultSequence[] args) {
			super(info, context);
			input = args[0];
			// Only the first input item is read; an empty input gives an empty string and so an
			// empty result.
			XQueryValue first = input.getNext();
			if (first == null) {
				text = "";
			} else {
				text = first.asString();
			}
			index = 0;
		}

		@Override
		public XQueryValue getNext() {
			if (index >= text.length()) {
				return null;
			}
			// A supplementary character takes two chars but yields one value, so index advances by
			// charCount; for the text ab the calls return 97, 98 and then null.
			int c = text.codePointAt(index);
			index += Character.charCount(c);
			return new IntegerValue(c);
		}

		@Override
		public int getProperties() {
			return 0;
		}
	}

	public SequenceType getType() {
		return SequenceType.ofAtomicType((short) 305, (short) 1);
	}

	private static final SequenceType[] argTypes = new SequenceType[] {
			SequenceType.ofAtomicType((short) 318, (short) 3)
	};

	@Override
	public SequenceType[] getTypes(int nargs) {
		return argTypes;
	}

	@Override
	public ResultSequence callTyped(SourceInfo info, QueryContext context, boolean ordered, ResultSequence[] args) {
		return new StringToCodePointsResult(info, context, ordered, args);
	}
}
