/*
 * Parses XPointer query strings with an ANTLR-generated lexer and parser into a list of items.
 * Items passed to add during parseStart end up in the list that parseQuery returns, and
 * parseScheme turns each scheme part into an XPathExpression or a NamespaceBinding.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.util.ArrayList;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.Parser;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.TokenStream;

public abstract class QueryParser extends Parser {

    private ExpressionList items = new ExpressionList();

    public QueryParser(TokenStream tokens) {
        super(tokens);
    }

    /**
     * Parses a query string and returns a list of items (expressions,
     * namespacebindings, ...).
     */
    public static ArrayList<Object> parseQuery(String query) {
        XPointerLexer lexer = new XPointerLexer(new ANTLRStringStream(query));
        TokenStream tokens = new CommonTokenStream(lexer);
        XPointerParser parser = new XPointerParser(tokens);
        try {
            // A RecognitionException is rethrown as a MinetraException carrying the parser's own
            // error message.
            parser.parseStart();
        } catch (RecognitionException re) {
            String msg = parser.getErrorMessage(re, XPointerParser.tokenNames);
            throw new MinetraException(MinetraException.QUERY_PARSE_ERROR, re, msg);
        }
        // The private items field can be reached only through a QueryParser-typed reference, which
        // is why this assignment is needed.
        QueryParser abstractParser = parser;
        return abstractParser.items;
    }

    /**
     * Adds an item (expression, namespacebinding, ...) to the list.
     * 
     * @param item item to add to the list.
     */
    public void add(Object item) {
        items.add(item);
    }

    public Object parseScheme(String scheme, String schemeData) throws RecognitionException {
        String unescaped = unescape(schemeData);
        if ("xpointer".equals(scheme)) {
            return new XPathExpression(unescaped);
        } else if ("xmlns".equals(scheme)) {
            // Splits "prefix=uri" at the first '='; eq > 0 rejects an empty prefix, and anything
            // unmatched falls through to a RecognitionException.
            int eq = unescaped.indexOf('=');
            if (eq > 0) {
                String name = unescaped.substring(0, eq);
                String uri = unescaped.substring(eq + 1);
                return new NamespaceBinding(name, uri);
            }
        }
        throw new RecognitionException(input);
    }

    /**
     * Drops the first and last characters and treats '^' as an escape for the character after it:
     * "(a^)b)" gives "a)b".
     */
    private String unescape(String schemeData) {
        StringBuilder result = new StringBuilder();
        int len = schemeData.length() - 1;
        for (int i = 1; i < len; i++) {
            char c = schemeData.charAt(i);
            if (c == '^') {
                result.append(schemeData.charAt(++i));
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

}
