/*
 * Splits a string into the pieces between regular-expression matches, taking the input, a pattern
 * and optional flags, and returns them as a sequence of strings. The whole split is done eagerly
 * when TokenizerResult is built: flags are checked, the pattern is compiled, and the text is
 * scanned match by match into a list. getNext then hands that list out one StringValue at a time
 * and returns null when it is exhausted. An absent or empty input gives an empty sequence, and a
 * pattern that matches the empty string or fails to parse raises FORX0002.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.util.ArrayList;
import java.util.Iterator;

public class TokenizeFunction extends TypedFunction {
    private static final SequenceType[] argTypes = new SequenceType[]{
        SequenceType.ofAtomicType((short) 318, (short) 3),
        SequenceType.ATOMIC_ONE,
        SequenceType.ATOMIC_ONE
    };

    /**
     * Accepts only two or three arguments; the third, when present, holds the flags.
     */
    public boolean checkNargs(int argc) {
        return argc == 2 || argc == 3;
    }

    public SequenceType getType() {
        return SequenceType.ofAtomicType((short) 318, (short) 1);
    }

    class TokenizerResult extends ResultSequence {

        private Iterator<String> tokens;

        public TokenizerResult(SourceInfo info, QueryContext context, boolean ordered, ResultSequence[] args) {
            super(info, context);
            XQueryValue input = args[0].getValue();
            ArrayList<String> stringList = new ArrayList<String>();
            if (input != null) {
                String pattern = args[1].getValue().asString();
                String flags;
                if (args.length == 3) {
                    flags = args[2].getValue().asString();
                    MatchesFunction.checkFlags(flags, info);
                } else {
                    flags = "";
                }
                String text = input.asString();
                if (!text.equals("")) {
                    try {

                        final Regex matcher = new Regex(pattern, flags);
                        // A pattern that matches the empty string is rejected up front, because a
                        // zero-length match at start would leave start unchanged and the loop
                        // below would never advance.
                        if (matcher.matches("")) {
                            throw new MinetraXQueryErrorException(info, "FORX0002", "fn:tokenize(): pattern matches empty string");
                        }
                        // Trace for text "a,b," with pattern ",": matches at 1 and 3 add "a" and
                        // "b", then start equals stop, so a trailing "" is added. A leading match,
                        // as in ",a", adds "" first.
                        for (int start = 0, stop = text.length(); start != stop; ) {
                            final MatchResult match = new MatchResult();

                            // With no further match, the rest of the text becomes the last token.
                            if (!matcher.search(text, start, stop, match)) {
                                stringList.add(text.substring(start));
                                break;
                            } else {
                                int from2 = match.getBeginning(0);
                                int to2 = match.getEnd(0);
                                if (from2 == start) {
                                    stringList.add("");
                                } else {
                                    stringList.add(text.substring(start, from2));
                                }
                                start = to2;
                                if (start == stop) {
                                    stringList.add("");
                                }
                            }
                        }
                    } catch (LocatedParseException ex) {
                        throw new MinetraXQueryErrorException(info, "FORX0002", "Regular expression \"" + pattern + "\": " + ex.getMessage());
                    }
                }
            }
            tokens = stringList.iterator();
        }

        @Override
        public XQueryValue getNext() {
            return tokens.hasNext() ? new StringValue(tokens.next()) : null;
        }

        @Override
        public int getProperties() {
            return 0;
        }
    }

    @Override
    public ResultSequence callTyped(SourceInfo info, QueryContext context, boolean ordered, ResultSequence[] args) {
        return new TokenizerResult(info, context, ordered, args);
    }

    @Override
    public SequenceType[] getTypes(int argc) {
        return argTypes;
    }
}
