package minetra.engine;

/**
 * matchers for terms with wildcard
 */
public class WildcardMatcher extends TermFilterIterator {

    private final String text;
    private final int prefixLength;

    /**
     *
     * @param index the index
     * @param term the term with wildcard characters in it
     */
    public WildcardMatcher(TermLookup index, final String term) {
        int idx;
        // 0xFFFF matches any run of characters, 0xFFFE a single character
        int sidx = term.indexOf(65535);
        int cidx = term.indexOf(65534);
        if (sidx == -1) {
            idx = cidx;
        } else if (cidx == -1) {
            idx = sidx;
        } else {
            idx = Math.min(sidx, cidx);
        }
        final String pre;
        if (idx == -1) {
            pre = term;
        } else {
            pre = term.substring(0, idx);
        }
        prefixLength = pre.length();
        text = term.substring(prefixLength);
        setKeyIterator(index.findKey(pre));
    }

    @Override
    public final boolean matches(String term) {
        return wildcardEquals(text, 0, term, prefixLength);
    }

    private static boolean wildcardEquals(String pattern, int p, String string, int s) {
        while (p < pattern.length()) {
            final char pChar;
            switch (pChar = pattern.charAt(p++)) {
                case '\ufffe':
                    // One character is consumed, or two when a high surrogate is followed by a low
                    // surrogate; a high surrogate at the end or without a low surrogate after it
                    // fails the match.
                    if (s == string.length() || Character.isHighSurrogate(string.charAt(s++)) && (s == string.length() || !Character.isLowSurrogate(string.charAt(s++)))) {
                        return false;
                    }
                    break;
                case '\uffff':
                    // Tries every split point from the longest remaining string down to an empty
                    // run, recursing on the rest of the pattern.
                    for (int s2 = string.length(); s2 >= s; s2--) {
                        if (wildcardEquals(pattern, p, string, s2)) {
                            return true;
                        }
                    }
                    return false;
                default:
                    if (s == string.length() || string.charAt(s++) != pChar) {
                        return false;
                    }
            }
        }
        // The pattern only matches when it has also used up the whole string, so "a" does not
        // match "ab".
        return s == string.length();
    }
}
