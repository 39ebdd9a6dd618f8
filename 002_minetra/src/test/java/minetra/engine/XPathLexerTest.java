package minetra.engine;

import static minetra.engine.XPathLexer.*;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenSource;
import org.junit.Test;

public class XPathLexerTest {

    private static List<Integer> tokens(String xpath) {
        TokenSource source = new OperatorTokenSource(new XPathLexer(new ANTLRStringStream(xpath)));
        List<Integer> types = new ArrayList<Integer>();
        for (Token t = source.nextToken(); t.getType() != Token.EOF; t = source.nextToken())
            types.add(t.getType());
        return types;
    }

    @Test
    public void operatorNamesAndStarDependOnThePrecedingToken() {
        // A leading div is a name and after a name an operator; * after an operator is a wildcard;
        // after @, div is a name again.
        assertEquals(Arrays.asList(NCNAME, DIV, NUMBER, MULTIPLY, STAR, AND, AT, NCNAME, NE, LITERAL),
                tokens("div div 2.5 * * and @div != 'x y'"));
    }

    @Test
    public void namesAfterDollarAndCommaStayNames() {
        // After $ a name stays a name; after a comma, * is a wildcard.
        assertEquals(Arrays.asList(NCNAME, LPAREN, DOLLAR, NCNAME, COMMA, STAR, RPAREN, SLASHSLASH, DOTDOT),
                tokens("f($mod, *)//.."));
    }
}
