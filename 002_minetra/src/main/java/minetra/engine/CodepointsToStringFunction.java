/*
 * Implements an XQuery function that turns a sequence of integer codepoints into one string value;
 * callTyped walks the argument sequence, appending each valid codepoint and raising FOCH0001 on
 * the first invalid one, while checkNargs, getType and getTypes describe a one-argument signature.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import org.apache.xerces.util.XMLChar;

public class CodepointsToStringFunction extends TypedFunction {
	private static final SequenceType[] ARGUMENT_TYPES = { SequenceType.ofAtomicType((short) 305, (short) 1) };

	@Override
	public ResultSequence callTyped(SourceInfo info, QueryContext context, boolean ordered, ResultSequence[] args) {
		StringBuilder s = new StringBuilder();
		ResultSequence result = args[0];
		XQueryValue value;
		while ((value = result.getNext()) != null) {
			int i = value.asInteger().intValue();
			// Negative values are rejected before the Xerces XML character check; a valid
			// codepoint above 0xFFFF is appended as a surrogate pair by appendCodePoint.
			if (i >= 0 && XMLChar.isValid(i)) {
				s.appendCodePoint(i);
			} else {
				throw new MinetraXQueryErrorException(info, "FOCH0001", "codepoints-to-string: Unicode codepoint #" + i
						+ " not legal");
			}
		}
		// An empty argument sequence skips the loop and yields an empty string value.
		return new ConstantValueResult(info, new StringValue(s.toString()));
	}

	public boolean checkNargs(int argc) {
		return argc == 1;
	}

	public SequenceType getType() {
		return SequenceType.ofAtomicType((short) 318);
	}

	@Override
	public SequenceType[] getTypes(int argc) {
		return ARGUMENT_TYPES;
	}
}
