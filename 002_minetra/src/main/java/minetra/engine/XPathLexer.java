package minetra.engine;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;

/**
 * Lexer for XPath 1.0 and XPointer expressions, producing the token types of
 * {@link XPathParser#tokenNames}. Operator names (and, or, div, mod) and the multiply star come
 * out as NCNAME and STAR; {@link OperatorTokenSource} retypes them by context.
 */
public class XPathLexer extends org.antlr.runtime.Lexer {
    public static final int OR = 4, AND = 5, EQ = 6, NE = 7, LT = 8, GT = 9, LE = 10, GE = 11, PLUS = 12,
            MINUS = 13, MULTIPLY = 14, DIV = 15, MOD = 16, UNION = 17, SLASH = 18, SLASHSLASH = 19, DOT = 20,
            DOTDOT = 21, NCNAME = 22, LPAREN = 23, RPAREN = 24, COLONCOLON = 25, AT = 26, LITERAL = 27, STAR = 28,
            COLON = 29, LBRACKET = 30, RBRACKET = 31, DOLLAR = 32, NUMBER = 33, COMMA = 34;

    public XPathLexer(CharStream input) {
        super(input);
    }

    public String getGrammarFileName() {
        return "XPath.g";
    }

    public void mTokens() throws RecognitionException {
        // Each call produces at most one token, chosen by the next character alone, except where a
        // second character is peeked.
        int c = input.LA(1);
        switch (c) {
        // A run of whitespace is consumed in one go and skipped, so no token is emitted for it.
        case ' ': case '\t': case '\r': case '\n':
            while (isWhitespace(input.LA(1)))
                input.consume();
            skip();
            return;
        case '(': single(LPAREN); return;
        case ')': single(RPAREN); return;
        case '[': single(LBRACKET); return;
        case ']': single(RBRACKET); return;
        case '@': single(AT); return;
        case ',': single(COMMA); return;
        case '|': single(UNION); return;
        case '+': single(PLUS); return;
        case '-': single(MINUS); return;
        case '=': single(EQ); return;
        case '*': single(STAR); return;
        case '$': single(DOLLAR); return;
        // '!' is only valid as part of "!="; a lone '!' makes match fail with a recognition error.
        case '!': match("!="); type = NE; return;
        case '<': pair('=', LE, LT); return;
        case '>': pair('=', GE, GT); return;
        case '/': pair('/', SLASHSLASH, SLASH); return;
        case ':': pair(':', COLONCOLON, COLON); return;
        // A dot followed by a digit starts a number, so ".5" lexes as one NUMBER and ".." as
        // DOTDOT.
        case '.':
            if (input.LA(2) == '.') {
                match(".."); type = DOTDOT;
            } else if (isDigit(input.LA(2))) {
                mNumber();
            } else {
                single(DOT);
            }
            return;
        // No escapes: the literal ends at the next quote of the kind that opened it, so "it's" is
        // allowed. An unterminated literal reaches EOF and match fails. The token text keeps both
        // quotes.
        case '"': case '\'':
            input.consume();
            while (input.LA(1) != c && input.LA(1) != CharStream.EOF)
                input.consume();
            match(c);
            type = LITERAL;
            return;
        default:
            if (isDigit(c)) {
                mNumber();
            } else if (isNameStart(c)) {
                input.consume();
                // '-' and '.' continue a name, so "a-b" is one NCNAME. ':' does not, so "p:x"
                // lexes as NCNAME COLON NCNAME.
                while (isNameStart(input.LA(1)) || isNameChar(input.LA(1)))
                    input.consume();
                type = NCNAME;
            } else {
                throw new NoViableAltException("unexpected character", 0, 0, input);
            }
        }
    }

    /** Digits ('.' Digits?)? | '.' Digits */
    private void mNumber() {
        while (isDigit(input.LA(1)))
            input.consume();
        if (input.LA(1) == '.') {
            input.consume();
            while (isDigit(input.LA(1)))
                input.consume();
        }
        type = NUMBER;
    }

    private void single(int tokenType) {
        input.consume();
        type = tokenType;
    }

    /**
     * Consumes the first character, then the second only if it matches. For example "<=" gives LE
     * and "<" gives LT.
     */
    private void pair(int second, int pairType, int singleType) {
        input.consume();
        if (input.LA(1) == second) {
            input.consume();
            type = pairType;
        } else {
            type = singleType;
        }
    }

    private static boolean isWhitespace(int c) {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n';
    }

    private static boolean isDigit(int c) {
        return c >= '0' && c <= '9';
    }

    private static boolean isNameStart(int c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '_' || (c >= '\u00C0' && c <= '\uFFFD');
    }

    private static boolean isNameChar(int c) {
        return c == '-' || c == '.' || isDigit(c) || c == '\u00B7';
    }
}
