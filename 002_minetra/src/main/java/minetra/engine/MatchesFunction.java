/*
 * Tests an input string against a regular expression, with optional flags as a third argument, and
 * returns a boolean atomic value. Flag errors raise FORX0001 and pattern errors raise FORX0002.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;

public class MatchesFunction extends FunctionBase {

	private static final SequenceType[] argTypes = new SequenceType[] {
			SequenceType.ofAtomicType( (short) 318, (short) 3 ),
			SequenceType.ofAtomicType( (short) 318 ),
			SequenceType.ofAtomicType( (short) 318 )};

	public boolean checkNargs( int nargs ) {
		return nargs == 2 || nargs == 3;
	}

	@Override
	public XQueryValue evaluateArgs( SourceInfo info, QueryContext context, XQueryValue[] args ) {

		// Because acceptsNullArgs returns false, an empty input arrives here as null and is
		// matched as the empty string.
		final String input = args[0]==null ? "" : args[0].asString();
		String regexp = args[1].asString();
		String flags = "";
		if (args.length == 3) {
			flags = args[2].asString();
			// Flags are checked before the pattern is compiled, so a bad flag reports FORX0001
			// even when the pattern is also invalid.
			checkFlags(flags, info);
		}

		MatchResult result = new MatchResult();
		try {
            Regex re = new Regex( regexp, flags );
            return AtomicBooleanValue.valueOf(re.matches(input, result));
		}
		catch (LocatedParseException pe) {
			throw new MinetraXQueryErrorException(info, "FORX0002", "Regular expression \"" + regexp + "\": " + pe.getMessage());
		}
	}

	/**
	 * Accepts only s, m, i and x, in any order and with repeats; an empty flag string passes.
	 */
	public static void checkFlags( String args, SourceInfo info ) {
		for (int i = 0; i < args.length(); i++) {
			char ch = args.charAt(i);
			switch (ch) {
			case 's':
			case 'm':
			case 'i':
			case 'x':
				break;
			default:
				throw new MinetraXQueryErrorException(info, "FORX0001", "Illegal regular expression flag: \"" + ch + "\"");
			}
		}
	}

    @Override
    public boolean acceptsNullArgs(){
        // This makes callTyped skip evaluateFallback and pass empty arguments through as null.
        return false;
    }

	public SequenceType getType() {
		return SequenceType.ofAtomicType( (short) 301 );
	}

	@Override
	public SequenceType[] getTypes( int argc ) {
		return argTypes;
	}

}
