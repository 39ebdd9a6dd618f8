package minetra.engine;

/**
 * A syntax error in a full-text query string. Built from the token that could not be matched, it
 * lists the tokens that were expected there.
 */
public class ParseException extends Exception {

    public ParseException() {
        super();
    }

    public ParseException(String message) {
        super(message);
    }

    public ParseException(QueryStringToken currentToken, int[][] expectedTokenSequences, String[] tokenImage) {
        super(message(currentToken, expectedTokenSequences, tokenImage));
    }

    /**
     * For example: Encountered " ")" ") "" at line 1, column 4. Was expecting one of: &lt;TERM&gt; ...
     */
    private static String message(QueryStringToken currentToken, int[][] expectedTokenSequences, String[] tokenImage) {
        // Each expected sequence goes on its own indented line. Its token images are separated by
        // spaces and closed by "...".
        StringBuilder expected = new StringBuilder();
        for (int[] sequence : expectedTokenSequences) {
            expected.append("\n    ");
            for (int kind : sequence) {
                expected.append(tokenImage[kind]).append(' ');
            }
            expected.append("...");
        }
        StringBuilder found = new StringBuilder();
        QueryStringToken tok = currentToken.next;
        // Shows at most as many tokens as the longest expected sequence. The listing starts at
        // currentToken.next, the token that failed to match.
        for (int i = 0; tok != null && i < maxLength(expectedTokenSequences); i++, tok = tok.next) {
            if (i != 0) {
                found.append(' ');
            }
            // A token of kind 0 is shown by tokenImage[0] alone and ends the listing.
            if (tok.kind == 0) {
                found.append(tokenImage[0]);
                break;
            }
            found.append(" ").append(tokenImage[tok.kind]).append(" \"").append(escape(tok.image)).append(" \"");
        }
        // Without a next token there is no position, so the quoted text is followed directly by
        // the period.
        String position = currentToken.next == null ? ""
                : " at line " + currentToken.next.beginLine + ", column " + currentToken.next.beginColumn;
        // An empty expectedTokenSequences still gets the "one of" wording, with nothing listed
        // after it.
        return "Encountered \"" + found + "\"" + position + "." + (expectedTokenSequences.length == 1 ? "\nWas expecting:" : "\nWas expecting one of:") + expected;
    }

    private static int maxLength(int[][] sequences) {
        // Starts at 1 so that one found token is shown even when no sequence is expected.
        int max = 1;
        for (int[] sequence : sequences) {
            max = Math.max(max, sequence.length);
        }
        return max;
    }

    /** Shows control characters, quotes and backslashes as escapes. */
    static String escape(String str) {
        StringBuilder escaped = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            switch (ch) {
            // NUL characters are dropped, not escaped.
            case 0: continue;
            case '\b': escaped.append("\\b"); continue;
            case '\t': escaped.append("\\t"); continue;
            case '\n': escaped.append("\\n"); continue;
            case '\f': escaped.append("\\f"); continue;
            case '\r': escaped.append("\\r"); continue;
            case '"': escaped.append("\\\""); continue;
            case '\'': escaped.append("\\'"); continue;
            case '\\': escaped.append("\\\\"); continue;
            default:
                if (ch < 0x20 || ch > 0x7e) {
                    String hex = "0000" + Integer.toString(ch, 16);
                    escaped.append("\\u").append(hex.substring(hex.length() - 4));
                } else {
                    escaped.append(ch);
                }
            }
        }
        return escaped.toString();
    }
}
