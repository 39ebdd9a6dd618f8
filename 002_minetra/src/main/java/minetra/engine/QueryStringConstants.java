package minetra.engine;

/**
 * Token kinds of the full-text query-string grammar read by {@link BoostTokenManager} and
 * {@link QueryStringParser}, with the images used in parse error messages.
 */
public interface QueryStringConstants {
    /**
     * Token kinds index tokenImage, so kind 7 maps to "<AND>" and kind 22 to "<NUMBER>". A new
     * kind needs an entry at the same position.
     */
    int EOF = 0;
    int AND = 7;
    int OR = 8;
    int NOT = 9;
    int PLUS = 10;
    int MINUS = 11;
    int LPAREN = 12;
    int RPAREN = 13;
    int CARAT = 14;
    int QUOTED = 15;
    int SINGLE_QUOTED = 16;
    int TERM = 17;
    int FUZZY = 18;
    int SLOP = 19;
    int PREFIXTERM = 20;
    int WILDTERM = 21;
    int NUMBER = 22;

    /** Lexical state of a boost value after "^". */
    int Boost = 0;
    int DEFAULT = 1;

    String[] tokenImage = {
        "<EOF>", "<_NUM_CHAR>", "<_ESCAPED_CHAR>", "<_TERM_START_CHAR>", "<_TERM_CHAR>", "<_WHITESPACE>",
        "<token of kind 6>", "<AND>", "<OR>", "<NOT>", "\"+\"", "\"-\"", "\"(\"", "\")\"", "\"^\"", "<QUOTED>",
        "<SINGLE_QUOTED>", "<TERM>", "\"~\"", "<SLOP>", "<PREFIXTERM>", "<WILDTERM>", "<NUMBER>",
    };
}
