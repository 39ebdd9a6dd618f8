/*
 * One-argument function that returns the lowercase form of its argument's string value, or an
 * empty string when the argument is null.
 */
package minetra.engine;

import java.util.Locale;

public class LowerCaseFunction extends FunctionBase {

	private static final SequenceType[] signature = { SequenceType.ofAtomicType((short) 318, (short) 3)};

	public boolean checkNargs(int nargs) {
		return nargs == 1;
	}

	@Override
	public XQueryValue evaluateArgs(SourceInfo info, QueryContext context,
			XQueryValue[] args) {
		if (args[0] == null) {
			return new StringValue("");
		} else {
			// Locale.ENGLISH keeps the result independent of the default locale, for example under
			// Turkish rules for dotted and dotless i.
			return new StringValue(args[0].asString().toLowerCase(Locale.ENGLISH));
		}
	}

	@Override
	public boolean acceptsNullArgs() {
		return false;
	}

	public SequenceType getType() {
		return SequenceType.ofAtomicType((short) 318);
	}

	@Override
	public SequenceType[] getTypes(int argc) {
		return signature;
	}
}
