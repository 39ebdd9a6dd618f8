package minetra.engine;

import org.apache.xerces.impl.xpath.regex.ParseException;
import org.apache.xerces.impl.xpath.regex.RegularExpression;

/**
 * An XQuery regular expression with its flags (s, m, i, x), matched by Xerces'
 * {@link RegularExpression}. Syntax errors are raised as {@link LocatedParseException}.
 */
public class Regex {
    /**
     * The Xerces expression is compiled once here and shared by every match call.
     */
    private final RegularExpression expression;

    public Regex(String pattern, String flags) {
        try {
            expression = new RegularExpression(pattern, flags);
        } catch (ParseException e) {
            // Only Xerces' ParseException is translated, and its message and error position are
            // carried over unchanged.
            throw new LocatedParseException(e.getMessage(), e.getLocation());
        }
    }

    /** Whether the pattern matches somewhere in the text. */
    public boolean matches(String text) {
        return expression.matches(text);
    }

    /**
     * Same test as matches(String), but the match groups are also filled into result.
     */
    public boolean matches(String text, MatchResult result) {
        return expression.matches(text, result);
    }

    /** Looks for the first match between start and end; the groups go into result. */
    public boolean search(String text, int start, int end, MatchResult result) {
        return expression.matches(text, start, end, result);
    }
}
