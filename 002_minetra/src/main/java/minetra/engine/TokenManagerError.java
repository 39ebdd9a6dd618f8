package minetra.engine;

/**
 * Raised by {@link BoostTokenManager} when the query string holds a character no token can start
 * with.
 */
public class TokenManagerError extends Error {

    /**
     * Extends Error, so it is unchecked and escapes catch blocks written for exceptions.
     */
    public TokenManagerError(String message) {
        super(message);
    }

    public TokenManagerError(boolean eofSeen, int lexState, int errorLine, int errorColumn, String errorAfter, char curChar,
            int reason) {
        this(lexicalError(eofSeen, errorLine, errorColumn, errorAfter, curChar));
    }

    /** For example: Lexical error at line 1, column 5.  Encountered: "!" (33), after : "ab" */
    private static String lexicalError(boolean eofSeen, int errorLine, int errorColumn, String errorAfter, char curChar) {
        // The character is shown escaped and as its decimal code; at end of input <EOF> replaces
        // both.
        return "Lexical error at line " + errorLine + ", column " + errorColumn + ".  Encountered: "
                + (eofSeen ? "<EOF> " : "\"" + ParseException.escape(String.valueOf(curChar)) + "\" (" + (int) curChar + "), ")
                + "after : \"" + ParseException.escape(errorAfter) + "\"";
    }
}
