package minetra.engine;

import static org.junit.Assert.assertEquals;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.junit.Test;

public class XPathParserTest {

    /** Parsed as XPathExpression parses it; constant expressions need no context node. */
    private static String evaluate(String xpath) throws Exception {
        XPathLexer lexer = new XPathLexer(new ANTLRStringStream(xpath));
        XPathParser parser = new XPathParser(new CommonTokenStream(new OperatorTokenSource(lexer)), false);
        return parser.parseExpression().evaluateInternal().getStringValue();
    }

    @Test
    public void operatorsBindByXPathPrecedenceAndAssociateLeft() throws Exception {
        assertEquals("7", evaluate("1 + 2 * 3"));
        // Left association: (12 div 2) div 3 = 2, whereas 12 div (2 div 3) would be 18.
        assertEquals("2", evaluate("12 div 2 div 3"));
        // Unary minus binds tighter than binary: (-2) - 1 = -3.
        assertEquals("-3", evaluate("- 2 - 1"));
        assertEquals("2", evaluate("20 mod 6 mod 4"));
        // and binds tighter than or: 1 = 1 or (2 < 1 and 0).
        assertEquals("true", evaluate("1 = 1 or 2 < 1 and 0"));
        assertEquals("true", evaluate("'5' > 4"));
        assertEquals("ell", evaluate("substring('hello', 2, 3)"));
    }
}
