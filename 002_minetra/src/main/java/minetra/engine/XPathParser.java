/*
 * Parses XPath expressions from a token stream by recursive descent and builds a tree of
 * ContextualExpression and XPathNodeIterator objects; XPointer range-to steps are accepted only
 * when that mode is enabled. Control enters at parseExpression and passes down one method per
 * precedence level, from or to union and path expressions. Path expressions split into absolute,
 * relative and step rules, while filter expressions reach literals, numbers, variables and
 * function calls. Two stacks carry state between calls: resultTypeStack holds typing frames that
 * operators write and that predicates and function calls read, and relativeLocationPathStack holds
 * a flag that axis choices clear and path nesting reads. Every pushFollow is paired with a _fsp
 * decrement after the call, and a wrong token is thrown at once rather than repaired.
 */
package minetra.engine;

import java.util.Stack;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.EarlyExitException;
import org.antlr.runtime.FailedPredicateException;
import org.antlr.runtime.IntStream;
import org.antlr.runtime.MismatchedTokenException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

/**
 * Extends XPathBaseParser, from which it inherits the input stream, match, pushFollow, _fsp, the
 * name checks used in lookahead (isKnownAxisName, isNodeTypeName, isProcessingInstructionName,
 * isXPointerEnabled) and the factories that build nodes (createAxis, createPredicateStep,
 * createFunctionCall and the rest).
 */
public class XPathParser extends XPathBaseParser {
    /**
     * Indexed by token type, so index 4 is OR and index 34 is COMMA. The numeric literals compared
     * against input.LA(...) in the methods below are positions in this array, and -1 is end of
     * input.
     */
    public static final String[] tokenNames = new String[]{
        "<invalid>", "<EOR>", "<DOWN>", "<UP>", "OR", "AND", "EQ", "NE", 
        "LT", "GT", "LE", "GE", "PLUS", "MINUS", "MULTIPLY", "DIV", "MOD", 
        "UNION", "SLASH", "SLASHSLASH", "DOT", "DOTDOT", "NCNAME", "LPAREN", 
        "RPAREN", "COLONCOLON", "AT", "LITERAL", "STAR", "COLON", "LBRACKET", 
        "RBRACKET", "DOLLAR", "NUMBER", "COMMA"
    };

    /**
     * One typing frame. resultType holds a short type code plus an enabled flag, and resultFlag is
     * a separate boolean. parseExpression, rangeTo, stepPredicateList, filterPredicate and
     * argument each push a fresh frame with code 1 and resultFlag false.
     */
    protected static class resultTypeScope_scope {
        public ShortBooleanPair resultType;
        public BooleanHolder resultFlag;

        public resultTypeScope_scope() {}
    }
    /**
     * The top frame is the one that operator levels and primaries write into. Methods such as
     * orExpr call peek without pushing a frame, so they must run beneath a method that pushed one;
     * otherwise java.util.Stack throws EmptyStackException.
     */
    public Stack resultTypeStack = new Stack();

    public String[] getTokenNames() { return XPathParser.tokenNames; }
    public String getGrammarFileName() { return "com/example/xpath/parser/XPathParser.g"; }

    /**
     * The xpointer flag is handed to the base class. The decisions in pathExpr and step ask
     * isXPointerEnabled() before they treat a range-to name as a step.
     */
    public XPathParser(TokenStream input, boolean xpointer) {
        super(input, xpointer);
    }

    /**
     * Replaces the base recognizer's mismatch handling, so a wrong token surfaces at once as a
     * MismatchedTokenException carrying the expected type. The follow set is ignored, and no token
     * is inserted or skipped.
     */
    public void mismatch(IntStream input, int ttype, BitSet follow)
        throws RecognitionException {
        throw new MismatchedTokenException(ttype, input);
    }

    /**
     * Top-level entry point. It pushes a fresh typing frame, parses one whole expression and then
     * requires end of input, so trailing tokens such as the second ')' in "(1))" raise
     * MismatchedTokenException instead of being ignored.
     */
    public final ContextualExpression parseExpression() throws RecognitionException {
        resultTypeStack.push(new resultTypeScope_scope());
        ContextualExpression result = null;
        ContextualExpression body = null;

        ((resultTypeScope_scope)resultTypeStack.peek()).resultType = new ShortBooleanPair((short) 1);
        ((resultTypeScope_scope)resultTypeStack.peek()).resultFlag = new BooleanHolder(false);
        try {
            // The follow set pushed here and the _fsp-- after the call must stay paired; the same
            // pairing recurs at every sub-rule call in this class.
            pushFollow(parseExpressionOperandFollow);
            body=expr();

            _fsp--;

            // -1 is the end-of-input token
            match(input,-1,parseExpressionEndFollow); 
            result = body;
        }
        finally {
            // Popping in finally keeps the stack balanced when parsing throws, so this frame does
            // not outlive a failed parse.
            resultTypeStack.pop();
        }
        return result;
    }

    /**
     * Adds no node of its own and returns the orExpr result as is. Predicates, parentheses,
     * range-to arguments and function arguments all re-enter full expression parsing through here.
     */
    public final ContextualExpression expr() throws RecognitionException {
        ContextualExpression result = null;
        ContextualExpression operand = null;

        try {
            pushFollow(exprOperandFollow);
            operand=orExpr();

            _fsp--;

            result =  operand;
        }
        catch (RecognitionException re) {
            throw re;
        }
        return result;
    }

    /**
     * Gathers every operand joined by OR into one flat OrExpression instead of a nested binary
     * tree: "a or b or c" becomes OrExpression over [a, b, c]. With no OR present, the andExpr
     * result is returned unchanged and the typing frame is not touched.
     */
    public final ContextualExpression orExpr() throws RecognitionException {
        ContextualExpression result = null;
        ContextualExpression e1 = null;

        ContextualExpression e2 = null;

        try {
            pushFollow(orExprOperandFollow);
            e1=andExpr();

            _fsp--;

            result =  e1;
            // The outer loop runs its body at most once. The inner loop consumes every OR, so when
            // it exits the lookahead is no longer OR and the next outer pass breaks.
            loop2:
            do {
                int alt2=2;
                int LA2_0 = input.LA(1);

                if ( (LA2_0==4) ) {
                    alt2=1;
                }

                switch (alt2) {
            	case 1 :
            	    {
            	    // The list is seeded with the operand already parsed, so the first operand
            	    // stays at index 0 and each later operand is appended in source order.
            	    ExpressionList nextExpressions1 = new ExpressionList( result );
            	    int cnt1=0;
            	    loop1:
            	    do {
            	        int alt1=2;
            	        int LA1_0 = input.LA(1);

            	        if ( (LA1_0==4) ) {
            	            alt1=1;
            	        }

            	        switch (alt1) {
            	    	case 1 :
            	    	    {
            	    	    match(input,4,orOperatorFollow); 
            	    	    pushFollow(orExprNextFollow);
            	    	    e2=andExpr();

            	    	    _fsp--;

            	    	    nextExpressions1.add( e2 );

            	    	    }
            	    	    break;

            	    	// The outer test has already seen OR, so the first inner pass always
            	    	// matches and this EarlyExitException cannot be raised from here.
            	    	default :
            	    	    if ( cnt1 >= 1 ) break loop1;
            	                EarlyExitException eee =
            	                    new EarlyExitException(1, input);
            	                throw eee;
            	        }
            	        cnt1++;
            	    } while (true);

            	    ((resultTypeScope_scope)resultTypeStack.peek()).resultType.setTypeCode((short) 2 );
            	    // The code 2 written just above replaces whatever the operands stored in the
            	    // same frame, because it comes after they are parsed. In "1 + 2 or x" the
            	    // addition writes 4, the path x writes 1, and this level writes 2 last.
            	    result =  new OrExpression( nextExpressions1 );

            	    }
            	    break;

            	default :
            	    break loop2;
                }
            } while (true);
        }
        catch (RecognitionException re) {
            throw re;
        }
        return result;
    }

    /**
     * Same flat shape as orExpr, one level tighter. In "a and b or c", orExpr receives
     * AndExpression over [a, b] as its first operand and c as its second, so and binds before or.
     */
    public final ContextualExpression andExpr() throws RecognitionException {
        ContextualExpression result = null;
        ContextualExpression e1 = null;

        ContextualExpression e2 = null;

        try {
            pushFollow(andExprOperandFollow);
            e1=equalityExpr();

            _fsp--;

            result =  e1;
            loop4:
            do {
                int alt4=2;
                int LA4_0 = input.LA(1);

                if ( (LA4_0==5) ) {
                    alt4=1;
                }

                switch (alt4) {
            	case 1 :
            	    {
            	    ExpressionList nextExpressions3 = new ExpressionList( result );
            	    int cnt3=0;
            	    loop3:
            	    do {
            	        int alt3=2;
            	        int LA3_0 = input.LA(1);

            	        if ( (LA3_0==5) ) {
            	            alt3=1;
            	        }

            	        switch (alt3) {
            	    	case 1 :
            	    	    {
            	    	    match(input,5,andOperatorFollow); 
            	    	    pushFollow(andExprNextFollow);
            	    	    e2=equalityExpr();

            	    	    _fsp--;

            	    	    nextExpressions3.add( e2 );

            	    	    }
            	    	    break;

            	    	default :
            	    	    if ( cnt3 >= 1 ) break loop3;
            	                EarlyExitException eee =
            	                    new EarlyExitException(3, input);
            	                throw eee;
            	        }
            	        cnt3++;
            	    } while (true);

            	    ((resultTypeScope_scope)resultTypeStack.peek()).resultType.setTypeCode((short) 2 );
            	    // AndExpression receives only operands, with no operator objects between them,
            	    // unlike the comparison and arithmetic levels below.
            	    result =  new AndExpression( nextExpressions3 );

            	    }
            	    break;

            	default :
            	    break loop4;
                }
            } while (true);
        }
        catch (RecognitionException re) {
            throw re;
        }
        return result;
    }

    /**
     * Handles EQ and NE (types 6 and 7). Unlike the logical levels, it stores operator objects in
     * the list, because two operators share this level and the consumer needs to know which one
     * joins each pair.
     */
    public final ContextualExpression equalityExpr() throws RecognitionException {
        ContextualExpression result = null;
        ContextualExpression e1 = null;

        ContextualExpression e2 = null;

        try {
            pushFollow(equalityOperandFollow);
            e1=relationalExpr();

            _fsp--;

            result =  e1;
            loop7:
            do {
                int alt7=2;
                int LA7_0 = input.LA(1);

                if ( ((LA7_0>=6 && LA7_0<=7)) ) {
                    alt7=1;
                }

                switch (alt7) {
            	case 1 :
            	    {
            	    // Operators are stored inline between operands. "a = b != c" gives [a,
            	    // EqualOperator, b, GreaterOrEqualOperator, c], all wrapped in one
            	    // EqualityExpression. Evaluation order therefore depends on the consumer walking
            	    // the list left to right.
            	    ExpressionList nextExpressions6 = new ExpressionList( result );
            	    int cnt6=0;
            	    loop6:
            	    do {
            	        int alt6=2;
            	        int LA6_0 = input.LA(1);

            	        if ( ((LA6_0>=6 && LA6_0<=7)) ) {
            	            alt6=1;
            	        }

            	        switch (alt6) {
            	    	case 1 :
            	    	    {
            	    	    int alt5=2;
            	    	    int LA5_0 = input.LA(1);

            	    	    if ( (LA5_0==6) ) {
            	    	        alt5=1;
            	    	    }
            	    	    else if ( (LA5_0==7) ) {
            	    	        alt5=2;
            	    	    }
            	    	    else {
            	    	        // Only types 6 and 7 reach this choice, because the loop test
            	    	        // admits exactly that range, so this exception cannot be raised
            	    	        // through the loop.
            	    	        NoViableAltException nvae =
            	    	            new NoViableAltException("77:9: ( EQ | NE )", 5, 0, input);

            	    	        throw nvae;
            	    	    }
            	    	    // Operands and operators alternate. The first operand sits at index 0,
            	    	    // each operator at an odd index and its right operand at the next even
            	    	    // index, so a list with n operands holds 2n-1 entries: three operands
            	    	    // give five entries.
            	    	    switch (alt5) {
            	    	        case 1 :
            	    	            {
            	    	            match(input,6,eqOperatorFollow); 
            	    	            nextExpressions6.add( new EqualOperator() );

            	    	            }
            	    	            break;
            	    	        case 2 :
            	    	            {
            	    	            match(input,7,neOperatorFollow); 
            	    	            nextExpressions6.add( new NotEqualOperator() );

            	    	            }
            	    	            break;

            	    	    }

            	    	    // The right operand comes from relationalExpr, so a comparison such as
            	    	    // "a < b" arrives here as a single ExpressionChain entry.
            	    	    pushFollow(equalityNextFollow);
            	    	    e2=relationalExpr();

            	    	    _fsp--;

            	    	    nextExpressions6.add( e2 );

            	    	    }
            	    	    break;

            	    	default :
            	    	    if ( cnt6 >= 1 ) break loop6;
            	                EarlyExitException eee =
            	                    new EarlyExitException(6, input);
            	                throw eee;
            	        }
            	        cnt6++;
            	    } while (true);

            	    ((resultTypeScope_scope)resultTypeStack.peek()).resultType.setTypeCode((short) 2 );
            	    // EqualityExpression gets the whole alternating list in source order; this
            	    // method imposes no grouping beyond that order.
            	    result =  new EqualityExpression( nextExpressions6 );

            	    }
            	    break;

            	default :
            	    break loop7;
                }
            } while (true);
        }
        catch (RecognitionException re) {
            throw re;
        }
        return result;
    }

    /**
     * Same alternating layout as equalityExpr, for the four ordering operators LT, GT, LE and GE
     * (types 8 to 11). This level binds tighter than equality, so "a < b = c" makes an
     * ExpressionChain for "a < b" the first operand of the equality.
     */
    public final ContextualExpression relationalExpr() throws RecognitionException {
        ContextualExpression result = null;
        ContextualExpression e1 = null;

        ContextualExpression e2 = null;

        try {
            pushFollow(relationalOperandFollow);
            e1=additiveExpr();

            _fsp--;

            result =  e1;
            loop10:
            do {
                int alt10=2;
                int LA10_0 = input.LA(1);

                if ( ((LA10_0>=8 && LA10_0<=11)) ) {
                    alt10=1;
                }

                switch (alt10) {
            	case 1 :
            	    {
            	    // Same inline layout as equality. "a < b >= c" gives [a, NotEqualOperator, b,
            	    // GreaterThanOperator, c] inside one ExpressionChain.
            	    ExpressionList nextExpressions9 = new ExpressionList( result );
            	    int cnt9=0;
            	    loop9:
            	    do {
            	        int alt9=2;
            	        int LA9_0 = input.LA(1);

            	        if ( ((LA9_0>=8 && LA9_0<=11)) ) {
            	            alt9=1;
            	        }

            	        switch (alt9) {
            	    	case 1 :
            	    	    {
            	    	    int alt8=4;
            	    	    // A switch over the single lookahead token picks among the four
            	    	    // operators. Each case appends its own operator object before the
            	    	    // right operand is parsed, which keeps the odd and even index layout.
            	    	    switch ( input.LA(1) ) {
            	    	    case 8:
            	    	        {
            	    	        alt8=1;
            	    	        }
            	    	        break;
            	    	    case 9:
            	    	        {
            	    	        alt8=2;
            	    	        }
            	    	        break;
            	    	    case 10:
            	    	        {
            	    	        alt8=3;
            	    	        }
            	    	        break;
            	    	    case 11:
            	    	        {
            	    	        alt8=4;
            	    	        }
            	    	        break;
            	    	    default:
            	    	        NoViableAltException nvae =
            	    	            new NoViableAltException("91:9: ( LT | GT | LE | GE )", 8, 0, input);

            	    	        throw nvae;
            	    	    }

            	    	    switch (alt8) {
            	    	        case 1 :
            	    	            {
            	    	            match(input,8,ltOperatorFollow); 
            	    	            nextExpressions9.add( new LessThanOperator() );

            	    	            }
            	    	            break;
            	    	        case 2 :
            	    	            {
            	    	            match(input,9,gtOperatorFollow); 
            	    	            nextExpressions9.add( new GreaterThanOperator() );

            	    	            }
            	    	            break;
            	    	        case 3 :
            	    	            {
            	    	            match(input,10,leOperatorFollow); 
            	    	            nextExpressions9.add( new LessOrEqualOperator() );

            	    	            }
            	    	            break;
            	    	        case 4 :
            	    	            {
            	    	            match(input,11,geOperatorFollow); 
            	    	            nextExpressions9.add( new GreaterOrEqualOperator() );

            	    	            }
            	    	            break;

            	    	    }

            	    	    pushFollow(relationalNextFollow);
            	    	    e2=additiveExpr();

            	    	    _fsp--;

            	    	    nextExpressions9.add( e2 );

            	    	    }
            	    	    break;

            	    	default :
            	    	    if ( cnt9 >= 1 ) break loop9;
            	                EarlyExitException eee =
            	                    new EarlyExitException(9, input);
            	                throw eee;
            	        }
            	        cnt9++;
            	    } while (true);

            	    ((resultTypeScope_scope)resultTypeStack.peek()).resultType.setTypeCode((short) 2 );
            	    // ExpressionChain gets operands and operators in source order. The frame's
            	    // code becomes 2, as at the equality and logical levels.
            	    result =  new ExpressionChain( nextExpressions9 );

            	    }
            	    break;

            	default :
            	    break loop10;
                }
            } while (true);
        }
        catch (RecognitionException re) {
            throw re;
        }
        return result;
    }

    /**
     * PLUS and MINUS (types 12 and 13) form one alternating list that is passed to
     * ExpressionSequence. A minus at the start of an operand is handled by unaryExpr, not here, so
     * "a - -b" gets NegateExpression(b) as its second operand.
     */
    public final ContextualExpression additiveExpr() throws RecognitionException {
        ContextualExpression result = null;
        ContextualExpression e1 = null;

        ContextualExpression e2 = null;

        try {
            pushFollow(additiveOperandFollow);
            e1=multiplicativeExpr();

            _fsp--;

            result =  e1;
            loop13:
            do {
                int alt13=2;
                int LA13_0 = input.LA(1);

                if ( ((LA13_0>=12 && LA13_0<=13)) ) {
                    alt13=1;
                }

                switch (alt13) {
            	case 1 :
            	    {
            	    // Inline operator layout. "a + b - c" gives [a, AddOperator, b,
            	    // SubtractOperator, c] in one ExpressionSequence, and the scope's type
            	    // code becomes 4.
            	    ExpressionList nextExpressions12 = new ExpressionList( result );
            	    int cnt12=0;
            	    loop12:
            	    do {
            	        int alt12=2;
            	        int LA12_0 = input.LA(1);

            	        if ( ((LA12_0>=12 && LA12_0<=13)) ) {
            	            alt12=1;
            	        }

            	        switch (alt12) {
            	    	case 1 :
            	    	    {
            	    	    int alt11=2;
            	    	    int LA11_0 = input.LA(1);

            	    	    if ( (LA11_0==12) ) {
            	    	        alt11=1;
            	    	    }
            	    	    else if ( (LA11_0==13) ) {
            	    	        alt11=2;
            	    	    }
            	    	    else {
            	    	        NoViableAltException nvae =
            	    	            new NoViableAltException("109:9: ( PLUS | MINUS )", 11, 0, input);

            	    	        throw nvae;
            	    	    }
            	    	    switch (alt11) {
            	    	        case 1 :
            	    	            {
            	    	            match(input,12,plusOperatorFollow); 
            	    	            nextExpressions12.add( new AddOperator() );

            	    	            }
            	    	            break;
            	    	        case 2 :
            	    	            {
            	    	            match(input,13,minusOperatorFollow); 
            	    	            nextExpressions12.add( new SubtractOperator() );

            	    	            }
            	    	            break;

            	    	    }

            	    	    // Operands come from multiplicativeExpr, so "a + b * c" keeps the
            	    	    // product as one ChainedOperation entry at index 2.
            	    	    pushFollow(additiveNextFollow);
            	    	    e2=multiplicativeExpr();

            	    	    _fsp--;

            	    	    nextExpressions12.add( e2 );

            	    	    }
            	    	    break;

            	    	default :
            	    	    if ( cnt12 >= 1 ) break loop12;
            	                EarlyExitException eee =
            	                    new EarlyExitException(12, input);
            	                throw eee;
            	        }
            	        cnt12++;
            	    } while (true);

            	    ((resultTypeScope_scope)resultTypeStack.peek()).resultType.setTypeCode((short) 4 );
            	    result =  new ExpressionSequence( nextExpressions12 );

            	    }
            	    break;

            	default :
            	    break loop13;
                }
            } while (true);
        }
        catch (RecognitionException re) {
            throw re;
        }
        return result;
    }

    /**
     * MULTIPLY, DIV and MOD (types 14 to 16) share one alternating list that is handed to
     * ChainedOperation. Operands come from unaryExpr, so negation binds tighter: a MINUS before
     * the left operand a makes NegateExpression(a) the first list entry.
     */
    public final ContextualExpression multiplicativeExpr() throws RecognitionException {
        ContextualExpression result = null;
        ContextualExpression e1 = null;

        ContextualExpression e2 = null;

        try {
            pushFollow(multiplicativeOperandFollow);
            e1=unaryExpr();

            _fsp--;

            result =  e1;
            loop16:
            do {
                int alt16=2;
                int LA16_0 = input.LA(1);

                if ( ((LA16_0>=14 && LA16_0<=16)) ) {
                    alt16=1;
                }

                switch (alt16) {
            	case 1 :
            	    {
            	    // Inline operator layout. "a * b div c mod d" gives [a, MultiplyOperator, b,
            	    // DivideOperator, c, ModuloOperator, d] in one ChainedOperation.
            	    ExpressionList nextExpressions15 = new ExpressionList( result );
            	    int cnt15=0;
            	    loop15:
            	    do {
            	        int alt15=2;
            	        int LA15_0 = input.LA(1);

            	        if ( ((LA15_0>=14 && LA15_0<=16)) ) {
            	            alt15=1;
            	        }

            	        switch (alt15) {
            	    	case 1 :
            	    	    {
            	    	    // Three-way choice on the same lookahead token the loop just tested.
            	    	    // Each case matches the operator and appends its object before the
            	    	    // right operand.
            	    	    int alt14=3;
            	    	    switch ( input.LA(1) ) {
            	    	    case 14:
            	    	        {
            	    	        alt14=1;
            	    	        }
            	    	        break;
            	    	    case 15:
            	    	        {
            	    	        alt14=2;
            	    	        }
            	    	        break;
            	    	    case 16:
            	    	        {
            	    	        alt14=3;
            	    	        }
            	    	        break;
            	    	    default:
            	    	        NoViableAltException nvae =
            	    	            new NoViableAltException("123:9: ( MULTIPLY | DIV | MOD )", 14, 0, input);

            	    	        throw nvae;
            	    	    }

            	    	    switch (alt14) {
            	    	        case 1 :
            	    	            {
            	    	            match(input,14,multiplyOperatorFollow); 
            	    	            nextExpressions15.add( new MultiplyOperator() );

            	    	            }
            	    	            break;
            	    	        case 2 :
            	    	            {
            	    	            match(input,15,divOperatorFollow); 
            	    	            nextExpressions15.add( new DivideOperator() );

            	    	            }
            	    	            break;
            	    	        case 3 :
            	    	            {
            	    	            match(input,16,modOperatorFollow); 
            	    	            nextExpressions15.add( new ModuloOperator() );

            	    	            }
            	    	            break;

            	    	    }

            	    	    pushFollow(multiplicativeNextFollow);
            	    	    e2=unaryExpr();

            	    	    _fsp--;

            	    	    nextExpressions15.add( e2 );

            	    	    }
            	    	    break;

            	    	default :
            	    	    if ( cnt15 >= 1 ) break loop15;
            	                EarlyExitException eee =
            	                    new EarlyExitException(15, input);
            	                throw eee;
            	        }
            	        cnt15++;
            	    } while (true);

            	    ((resultTypeScope_scope)resultTypeStack.peek()).resultType.setTypeCode((short) 4 );
            	    // Code 4 is written here, as at the additive and negation levels, replacing
            	    // any code the operands wrote.
            	    result =  new ChainedOperation( nextExpressions15 );

            	    }
            	    break;

            	default :
            	    break loop16;
                }
            } while (true);
        }
        catch (RecognitionException re) {
            throw re;
        }
        return result;
    }

    /**
     * Returns either a union expression, or MINUS followed recursively by another unary
     * expression. So "- - x" yields NegateExpression(NegateExpression(x)), and in "-a|b" the whole
     * union is negated. The union branch starts on slash, double slash, dot, double dot, NCNAME,
     * '(', AT, LITERAL, STAR, DOLLAR or NUMBER; any other token raises NoViableAltException.
     */
    public final ContextualExpression unaryExpr() throws RecognitionException {
        ContextualExpression result = null;
        ContextualExpression e1 = null;

        ContextualExpression union = null;

        try {
            int alt17=2;
            int LA17_0 = input.LA(1);

            if ( ((LA17_0>=18 && LA17_0<=23)||(LA17_0>=26 && LA17_0<=28)||(LA17_0>=32 && LA17_0<=33)) ) {
                alt17=1;
            }
            else if ( (LA17_0==13) ) {
                alt17=2;
            }
            else {
                NoViableAltException nvae =
                    new NoViableAltException("134:1: unaryExpr returns [XPathEvaluator result] : ( unionExpr | MINUS e1= unaryExpr );", 17, 0, input);

                throw nvae;
            }
            switch (alt17) {
                case 1 :
                    {
                    pushFollow(negatedUnaryExpr_unionFollow);
                    union=unionExpr();

                    _fsp--;

                     result = union; 

                    }
                    break;
                case 2 :
                    {
                    match(input,13,negateOperatorFollow); 
                    pushFollow(negatedNextFollow);
                    e1=unaryExpr();

                    _fsp--;

                    ((resultTypeScope_scope)resultTypeStack.peek()).resultType.setTypeCode((short) 4 );
                    // The code 4 just written overrides the operand's code, so negating a string
                    // literal leaves 4 in the frame instead of the literal's 3.
                    result = new NegateExpression( e1 );

                    }
                    break;

            }
        }
        catch (RecognitionException re) {
            throw re;
        }
        return result;
    }

    /**
     * Collects path expressions joined by UNION into one flat list. Each operand comes from
     * pathExpr, so location paths and filter expressions can be mixed, as in "$v | a/b".
     */
    public final ContextualExpression unionExpr() throws RecognitionException {
        ContextualExpression result = null;
        ContextualExpression e1 = null;

        ContextualExpression e2 = null;

        try {
            pushFollow(unionOperandFollow);
            e1=pathExpr();

            _fsp--;

            result =  e1;
            loop19:
            do {
                int alt19=2;
                int LA19_0 = input.LA(1);

                if ( (LA19_0==17) ) {
                    alt19=1;
                }

                switch (alt19) {
            	case 1 :
            	    {
            	    // Flattens "a|b|c" into one XPathUnionExpression over [a, b, c]. The type code 1
            	    // is written only when at least one "|" is present.
            	    ExpressionList otherOps18 = new ExpressionList( result );
            	    int cnt18=0;
            	    loop18:
            	    do {
            	        int alt18=2;
            	        int LA18_0 = input.LA(1);

            	        if ( (LA18_0==17) ) {
            	            alt18=1;
            	        }

            	        switch (alt18) {
            	    	case 1 :
            	    	    {
            	    	    match(input,17,unionOperatorFollow); 
            	    	    pushFollow(unionNextFollow);
            	    	    e2=pathExpr();

            	    	    _fsp--;

            	    	    otherOps18.add( e2 );

            	    	    }
            	    	    break;

            	    	default :
            	    	    if ( cnt18 >= 1 ) break loop18;
            	                EarlyExitException eee =
            	                    new EarlyExitException(18, input);
            	                throw eee;
            	        }
            	        cnt18++;
            	    } while (true);

            	    ((resultTypeScope_scope)resultTypeStack.peek()).resultType.setTypeCode((short) 1 );
            	    result = new XPathUnionExpression( otherOps18 );

            	    }
            	    break;

            	default :
            	    break loop19;
                }
            } while (true);
        }
        catch (RecognitionException re) {
            throw re;
        }
        return result;
    }

    /**
     * Decides between a location path and a filter expression using up to two tokens of lookahead
     * plus name checks from the base class. Slash, double slash, dot, double dot, AT and STAR go
     * straight to locationPath; LPAREN, LITERAL, DOLLAR and NUMBER start a filter. An NCNAME needs
     * the second token: a known axis name before '::', or a token that may follow a name test,
     * means a path, and '(' means a step only for node-type, processing-instruction or enabled
     * range-to names.
     */
    public final ContextualExpression pathExpr() throws RecognitionException {
        ContextualExpression result = null;
        XPathNodeIterator p1 = null;

        XPathNodeIterator p2 = null;

        XPathNodeIterator path = null;

        ContextualExpression filter = null;

        try {
            int alt22=2;
            switch ( input.LA(1) ) {
            case 18:
            case 19:
            case 20:
            case 21:
            case 26:
            case 28:
                {
                alt22=1;
                }
                break;
            case 22:
                {
                int LA22_2 = input.LA(2);

                // An NCNAME before '::' that is not a known axis name matches none of the branches
                // here and ends in NoViableAltException.
                if ( (LA22_2==25) && (isKnownAxisName(input.LT(1).getText())) ) {
                    alt22=1;
                }
                else if ( (LA22_2==-1||(LA22_2>=4 && LA22_2<=19)||LA22_2==24||(LA22_2>=29 && LA22_2<=31)||LA22_2==34) ) {
                    alt22=1;
                }
                else if ( (LA22_2==23) ) {
                    input.LA(3);

                    // a node type, processing-instruction or range-to call is a step, anything else a function call
                    if ( ( isXPointerEnabled() && "range-to".equals(input.LT(1).getText()) ) || isNodeTypeName(input.LT(1).getText()) || isProcessingInstructionName(input.LT(1).getText()) ) {
                        alt22=1;
                    }
                    else {
                        // Any other name before '(' is a function call: "count(x)" is parsed by
                        // filterExpr and reaches functionCall through primaryExpr.
                        alt22=2;
                    }
                }
                else {
                    NoViableAltException nvae =
                        new NoViableAltException("156:1: pathExpr returns [XPathEvaluator result] : ( locationPath | filterExpr ( ( SLASH p1= relativeLocationPath | SLASHSLASH p2= relativeLocationPath ) )? );", 22, 2, input);

                    throw nvae;
                }
                }
                break;
            case 23:
            case 27:
            case 32:
            case 33:
                {
                alt22=2;
                }
                break;
            default:
                NoViableAltException nvae =
                    new NoViableAltException("156:1: pathExpr returns [XPathEvaluator result] : ( locationPath | filterExpr ( ( SLASH p1= relativeLocationPath | SLASHSLASH p2= relativeLocationPath ) )? );", 22, 0, input);

                throw nvae;
            }

            switch (alt22) {
                case 1 :
                    {
                    pushFollow(pathLocationFollow);
                    path=locationPath();

                    _fsp--;

                    // A location path sets the frame's code to 1 and disables it. No method in
                    // this class enables a frame again, so later operator writes change the code
                    // while the frame stays disabled; argument also carries a disabled state one
                    // frame outward.
                    ShortBooleanPair rt = ((resultTypeScope_scope)resultTypeStack.peek()).resultType;
                    rt.setTypeCode((short) 1);
                    rt.setEnabled(false);
                    result = new NodeSetExpression( path );

                    }
                    break;
                case 2 :
                    {
                    pushFollow(pathFilterFollow);
                    filter=filterExpr();

                    _fsp--;

                     result = filter; 
                    // After a filter, at most one SLASH or SLASHSLASH continuation is taken here.
                    // Any further slashes are consumed inside relativeLocationPath, so "$v/a/b"
                    // passes "a/b" as one relative path.
                    int alt21=2;
                    int LA21_0 = input.LA(1);

                    if ( (LA21_0>=18 && LA21_0<=19) ) {
                        alt21=1;
                    }
                    switch (alt21) {
                        case 1 :
                            {
                            int alt20=2;
                            int LA20_0 = input.LA(1);

                            if ( (LA20_0==18) ) {
                                alt20=1;
                            }
                            else if ( (LA20_0==19) ) {
                                alt20=2;
                            }
                            else {
                                NoViableAltException nvae =
                                    new NoViableAltException("165:7: ( SLASH p1= relativeLocationPath | SLASHSLASH p2= relativeLocationPath )", 20, 0, input);

                                throw nvae;
                            }
                            switch (alt20) {
                                case 1 :
                                    {
                                    match(input,18,slashOperatorFollow); 
                                    pushFollow(slashPathFollow);
                                    p1=relativeLocationPath();

                                    _fsp--;

                                    // The filter result stays on the left and the relative path is
                                    // applied from it, so "$v/a" becomes FilteredExpression($v,
                                    // a).
                                    result = new FilteredExpression( result, p1 );

                                    }
                                    break;
                                case 2 :
                                    {
                                    match(input,19,doubleSlashOperatorFollow); 
                                    pushFollow(doubleSlashPathFollow);
                                    p2=relativeLocationPath();

                                    _fsp--;

                                    // "//" is modelled as a NestedPath whose left side is
                                    // DescendantOrSelfAxisIterator, with the simple-axes flag fixed at false. This
                                    // is the same shape used in absoluteLocationPath and rlp1.
                                    result = new FilteredExpression( result, new NestedPath( new DescendantOrSelfAxisIterator(), p2, false ) );

                                    }
                                    break;

                            }

                            }
                            break;

                    }

                    }
                    break;

            }
        }
        catch (RecognitionException re) {
            throw re;
        }
        return result;
    }

    /**
     * Chooses by the first token alone: a slash or double slash starts an absolute path, and dot,
     * double dot, NCNAME, AT or STAR start a relative one.
     */
    public final XPathNodeIterator locationPath() throws RecognitionException {
        XPathNodeIterator result = null;
        XPathNodeIterator absolute = null;

        XPathNodeIterator relative = null;

        try {
            int alt23=2;
            int LA23_0 = input.LA(1);

            if ( (LA23_0>=18 && LA23_0<=19) ) {
                alt23=1;
            }
            else if ( ((LA23_0>=20 && LA23_0<=22)||LA23_0==26||LA23_0==28) ) {
                alt23=2;
            }
            else {
                NoViableAltException nvae =
                    new NoViableAltException("173:1: locationPath returns [NodeSet result] : ( absoluteLocationPath | relativeLocationPath );", 23, 0, input);

                throw nvae;
            }
            switch (alt23) {
                case 1 :
                    {
                    pushFollow(locationAbsoluteFollow);
                    absolute=absoluteLocationPath();

                    _fsp--;

                     result = absolute; 

                    }
                    break;
                case 2 :
                    {
                    pushFollow(locationRelativeFollow);
                    relative=relativeLocationPath();

                    _fsp--;

                     result = relative; 

                    }
                    break;

            }
        }
        catch (RecognitionException re) {
            throw re;
        }
        return result;
    }

    /**
     * Builds the node for paths that start at the root. After a single SLASH, the next token
     * decides whether a relative path follows; a token that may end the expression leaves a bare
     * root, so "/ | a" yields ContextRootIterator as the first union operand.
     */
    public final XPathNodeIterator absoluteLocationPath() throws RecognitionException {
        XPathNodeIterator result = null;
        XPathNodeIterator rp = null;

        try {
            int alt25=2;
            int LA25_0 = input.LA(1);

            if ( (LA25_0==18) ) {
                alt25=1;
            }
            else if ( (LA25_0==19) ) {
                alt25=2;
            }
            else {
                NoViableAltException nvae =
                    new NoViableAltException("178:1: absoluteLocationPath returns [NodeSet result] : ( SLASH ( relativeLocationPath | ) | SLASHSLASH relativeLocationPath );", 25, 0, input);

                throw nvae;
            }
            switch (alt25) {
                case 1 :
                    {
                    match(input,18,absoluteSlashFollow); 
                    int alt24=2;
                    int LA24_0 = input.LA(1);

                    if ( ((LA24_0>=20 && LA24_0<=22)||LA24_0==26||LA24_0==28) ) {
                        alt24=1;
                    }
                    else if ( (LA24_0==-1||(LA24_0>=4 && LA24_0<=17)||LA24_0==24||LA24_0==31||LA24_0==34) ) {
                        alt24=2;
                    }
                    else {
                        // A token that neither starts a step nor may end the expression, such as
                        // '[' right after '/', has no alternative here and is rejected.
                        NoViableAltException nvae =
                            new NoViableAltException("180:5: ( relativeLocationPath | )", 24, 0, input);

                        throw nvae;
                    }
                    switch (alt24) {
                        case 1 :
                            {
                            pushFollow(absoluteRelativeFollow);
                            rp=relativeLocationPath();

                            _fsp--;

                            // The relative path after "/" is wrapped in AbsolutePath. For "//",
                            // the same wrapping is applied around the DescendantOrSelfAxisIterator nesting.
                            result = new AbsolutePath(rp);

                            }
                            break;
                        case 2 :
                            {
                            // a lone "/"
                            result = new ContextRootIterator();

                            }
                            break;

                    }

                    }
                    break;
                case 2 :
                    {
                    match(input,19,absoluteDoubleSlashFollow); 
                    pushFollow(absoluteDoubleSlashPathFollow);
                    rp=relativeLocationPath();

                    _fsp--;

                    // The descendant-or-self nesting here always receives false as its simple-axes
                    // flag, whatever axes the following relative path uses.
                    result = new AbsolutePath( new NestedPath( new DescendantOrSelfAxisIterator(), rp, false ) );

                    }
                    break;

            }
        }
        catch (RecognitionException re) {
            throw re;
        }
        return result;
    }

    /**
     * Frame for one relative path. simpleAxesOnly starts true, and axisSpecifier clears it when a
     * step names an axis other than attribute, child or self.
     */
    protected static class relativeLocationPath_scope {
        public BooleanHolder simpleAxesOnly;

        public relativeLocationPath_scope() {}
    }
    /**
     * A nested relative path, such as one inside a predicate, pushes its own frame. So in
     * "a[ancestor::b]/c" the ancestor axis clears only the inner path's flag, and the outer path
     * stays simple.
     */
    public Stack relativeLocationPathStack = new Stack();

    /**
     * Wraps rlp1 in its own flag frame, so every NestedPath built for this path reads the same
     * flag. The frame is popped in finally even when a step fails.
     */
    public final XPathNodeIterator relativeLocationPath() throws RecognitionException {
        relativeLocationPathStack.push(new relativeLocationPath_scope());
        XPathNodeIterator result = null;
        XPathNodeIterator rlp = null;

        ((relativeLocationPath_scope)relativeLocationPathStack.peek()).simpleAxesOnly = new BooleanHolder(true);
        try {
            pushFollow(relativeRestFollow);
            rlp=rlp1();

            _fsp--;

             result = rlp; 
        }
        finally {
            relativeLocationPathStack.pop();
        }
        return result;
    }

    /**
     * Parses one step and, if a slash or double slash follows, the rest of the path by recursion,
     * building right-nested nodes: "a/b/c" becomes NestedPath(a, NestedPath(b, c, f), f). Every
     * recursive call finishes before any NestedPath is built, so each f is the flag after all
     * steps are seen, and a single ancestor axis anywhere makes them all false.
     */
    public final XPathNodeIterator rlp1() throws RecognitionException {
        XPathNodeIterator result = null;
        XPathNodeIterator e1 = null;

        XPathNodeIterator e2 = null;

        XPathNodeIterator s1 = null;

        try {
            pushFollow(rlpStepFollow);
            s1=step();

            _fsp--;

             result = s1; 
            int alt27=2;
            int LA27_0 = input.LA(1);

            if ( (LA27_0>=18 && LA27_0<=19) ) {
                alt27=1;
            }
            // A path of one step returns the step itself, with no NestedPath, and never reads the
            // flag.
            switch (alt27) {
                case 1 :
                    {
                    XPathNodeIterator nextPath = null;
                    int alt26=2;
                    int LA26_0 = input.LA(1);

                    if ( (LA26_0==18) ) {
                        alt26=1;
                    }
                    else if ( (LA26_0==19) ) {
                        alt26=2;
                    }
                    else {
                        NoViableAltException nvae =
                            new NoViableAltException("205:7: ( SLASH e1= rlp1 | SLASHSLASH e2= rlp1 )", 26, 0, input);

                        throw nvae;
                    }
                    switch (alt26) {
                        case 1 :
                            {
                            match(input,18,rlpSlashOperatorFollow); 
                            pushFollow(rlpSlashFollow);
                            e1=rlp1();

                            _fsp--;

                            nextPath = e1;

                            }
                            break;
                        case 2 :
                            {
                            match(input,19,rlpDoubleSlashOperatorFollow); 
                            pushFollow(rlpDoubleSlashFollow);
                            e2=rlp1();

                            _fsp--;

                            // A "//" between steps inserts a DescendantOrSelfAxisIterator nesting before the rest.
                            // "a//b" gives NestedPath(a, NestedPath(DescendantOrSelfAxisIterator, b, false), flag).
                            nextPath = new NestedPath( new DescendantOrSelfAxisIterator(), e2, false );

                            }
                            break;

                    }

                    result = new NestedPath( result, nextPath, ((relativeLocationPath_scope)relativeLocationPathStack.peek()).simpleAxesOnly.getValue());

                    }
                    break;

            }
        }
        catch (RecognitionException re) {
            throw re;
        }
        return result;
    }

    /**
     * Chooses among an axis step with optional predicates, '.' (SelfNodeSet), '..'
     * (ParentElementIterator) and, when XPointer is enabled, a range-to call. An NCNAME needs
     * deeper lookahead, because a name before '(' may be a node-type test, a
     * processing-instruction test with a literal, or range-to; the third and fourth tokens and the
     * base-class name checks tell these apart.
     */
    public final XPathNodeIterator step() throws RecognitionException {
        XPathNodeIterator result = null;
        XPathBaseParser.AxisName axis = null;

        XPathNodeIterator nodeTestResult = null;

        XPathNodeIterator predicates = null;

        XPathNodeIterator range = null;

        try {
            int alt29=4;
            switch ( input.LA(1) ) {
            case 20:
                {
                alt29=2;
                }
                break;
            case 21:
                {
                alt29=3;
                }
                break;
            case 22:
                {
                int LA29_1 = input.LA(2);

                if ( (LA29_1==25) && (isKnownAxisName(input.LT(1).getText())) ) {
                    alt29=1;
                }
                else if ( (LA29_1==-1||(LA29_1>=4 && LA29_1<=19)||LA29_1==24||(LA29_1>=29 && LA29_1<=31)||LA29_1==34) ) {
                    alt29=1;
                }
                else if ( (LA29_1==23) && (( isXPointerEnabled() && "range-to".equals(input.LT(1).getText()) ) || isNodeTypeName(input.LT(1).getText()) || isProcessingInstructionName(input.LT(1).getText())) ) {
                    int LA29_7 = input.LA(3);

                    // NCNAME '(' ')' with a node-type name is an axis step whose node test is that
                    // node type.
                    if ( (LA29_7==24) && (isNodeTypeName(input.LT(1).getText())) ) {
                        alt29=1;
                    }
                    else if ( (LA29_7==27) && (( isXPointerEnabled() && "range-to".equals(input.LT(1).getText()) ) || isProcessingInstructionName(input.LT(1).getText())) ) {
                        // For NCNAME '(' LITERAL, the fourth token separates a
                        // processing-instruction test, which must close with ')', from a range-to
                        // whose argument expression merely starts with a literal.
                        int LA29_9 = input.LA(4);

                        if ( (LA29_9==24) && (( isXPointerEnabled() && "range-to".equals(input.LT(1).getText()) ) || isProcessingInstructionName(input.LT(1).getText())) ) {
                            input.LA(5);

                            // NCNAME '(' LITERAL ')' fits both readings. A processing-instruction
                            // name takes precedence, and range-to applies only when the name does
                            // not pass that check.
                            if ( isProcessingInstructionName(input.LT(1).getText()) ) {
                                alt29=1;
                            }
                            else if ( isXPointerEnabled() && "range-to".equals(input.LT(1).getText()) ) {
                                alt29=4;
                            }
                            else {
                                NoViableAltException nvae =
                                    new NoViableAltException("215:1: step returns [NodeSet result] : ( axisSpecifier nodeTest[$axisSpecifier.axis] ( stepPredicateList[result] )? | DOT | DOTDOT | {...}? => rangeTo );", 29, 11, input);

                                throw nvae;
                            }
                        }
                        else if ( ((LA29_9>=4 && LA29_9<=19)||LA29_9==30) && isXPointerEnabled() && "range-to".equals(input.LT(1).getText()) ) {
                            alt29=4;
                        }
                        else {
                            NoViableAltException nvae =
                                new NoViableAltException("215:1: step returns [NodeSet result] : ( axisSpecifier nodeTest[$axisSpecifier.axis] ( stepPredicateList[result] )? | DOT | DOTDOT | {...}? => rangeTo );", 29, 9, input);

                            throw nvae;
                        }
                    }
                    else if ( (LA29_7==13||(LA29_7>=18 && LA29_7<=23)||LA29_7==26||LA29_7==28||(LA29_7>=32 && LA29_7<=33)) && isXPointerEnabled() && "range-to".equals(input.LT(1).getText()) ) {
                        alt29=4;
                    }
                    else {
                        NoViableAltException nvae =
                            new NoViableAltException("215:1: step returns [NodeSet result] : ( axisSpecifier nodeTest[$axisSpecifier.axis] ( stepPredicateList[result] )? | DOT | DOTDOT | {...}? => rangeTo );", 29, 7, input);

                        throw nvae;
                    }
                }
                else {
                    NoViableAltException nvae =
                        new NoViableAltException("215:1: step returns [NodeSet result] : ( axisSpecifier nodeTest[$axisSpecifier.axis] ( stepPredicateList[result] )? | DOT | DOTDOT | {...}? => rangeTo );", 29, 1, input);

                    throw nvae;
                }
                }
                break;
            case 26:
            case 28:
                {
                alt29=1;
                }
                break;
            default:
                NoViableAltException nvae =
                    new NoViableAltException("215:1: step returns [NodeSet result] : ( axisSpecifier nodeTest[$axisSpecifier.axis] ( stepPredicateList[result] )? | DOT | DOTDOT | {...}? => rangeTo );", 29, 0, input);

                throw nvae;
            }

            switch (alt29) {
                case 1 :
                    {
                    pushFollow(stepAxisFollow);
                    axis=axisSpecifier();

                    _fsp--;

                    pushFollow(stepNodeTestFollow);
                    nodeTestResult=nodeTest(axis);

                    _fsp--;

                     // The node test alone is the step when no '[' follows; otherwise it becomes
                     // the innermost target that the predicates wrap.
                     result = nodeTestResult; 
                    int alt28=2;
                    int LA28_0 = input.LA(1);

                    if ( (LA28_0==30) ) {
                        alt28=1;
                    }
                    switch (alt28) {
                        case 1 :
                            {
                            pushFollow(stepPredicateFollow);
                            predicates=stepPredicateList(result);

                            _fsp--;

                            result = predicates;

                            }
                            break;

                    }

                    }
                    break;
                case 2 :
                    {
                    match(input,20,dotFollow); 
                    // '.' and '..' take no predicates here. The step returns once the token is
                    // matched, so a following '[' is left for an enclosing rule, which is likely
                    // to reject it.
                    result = new SelfNodeSet();

                    }
                    break;
                case 3 :
                    {
                    match(input,21,dotDotFollow); 
                    result = new ParentElementIterator();

                    }
                    break;
                case 4 :
                    {
                    // The predicate is checked again before any token is consumed, so reaching
                    // this branch without XPointer enabled, or with another name, raises
                    // FailedPredicateException.
                    if ( !(( isXPointerEnabled() && "range-to".equals(input.LT(1).getText()) )) ) {
                        throw new FailedPredicateException(input, "step", " (isXPointer() && \"range-to\".equals(input.LT(1).getText())) ");
                    }
                    pushFollow(stepRangeToFollow);
                    range=rangeTo();

                    _fsp--;

                     result = range; 

                    }
                    break;

            }
        }
        catch (RecognitionException re) {
            throw re;
        }
        return result;
    }

    /**
     * Parses NCNAME '(' expr ')' into RangeToLocationSet, then any predicates. Its own typing
     * frame keeps codes written while parsing the argument out of the enclosing expression's
     * frame. The name text is not rechecked here, because step has already required range-to
     * before calling this method.
     */
    public final XPathNodeIterator rangeTo() throws RecognitionException {
        resultTypeStack.push(new resultTypeScope_scope());
        XPathNodeIterator result = null;
        ContextualExpression ex = null;

        XPathNodeIterator predicates = null;

        ((resultTypeScope_scope)resultTypeStack.peek()).resultType = new ShortBooleanPair((short) 1);
        ((resultTypeScope_scope)resultTypeStack.peek()).resultFlag = new BooleanHolder(false);
        try {
            match(input,22,rangeToNameFollow); 
            match(input,23,rangeToLParenFollow); 
            pushFollow(rangeExprFollow);
            ex=expr();

            _fsp--;

            match(input,24,rangeToRParenFollow); 
             result = new RangeToLocationSet(ex); 
            int alt30=2;
            int LA30_0 = input.LA(1);

            if ( (LA30_0==30) ) {
                alt30=1;
            }
            switch (alt30) {
                case 1 :
                    {
                    pushFollow(rangeStepPredicateFollow);
                    predicates=stepPredicateList(result);

                    _fsp--;

                     result = predicates; 

                    }
                    break;

            }
        }
        finally {
            resultTypeStack.pop();
        }
        return result;
    }

    /**
     * Applies one or more bracketed predicates to axisResult, each wrapping the result so far:
     * "a[1][2]" gives createPredicateStep(rt, p2, createPredicateStep(rt, p1, a, pa), pa). One
     * frame is pushed for the whole list, so each call reads the code and flag left in that shared
     * frame, including any value an earlier predicate wrote and a later one did not overwrite.
     */
    public final XPathNodeIterator stepPredicateList(XPathNodeIterator axisResult) throws RecognitionException {
        resultTypeStack.push(new resultTypeScope_scope());
        XPathNodeIterator result = null;
        ContextualExpression predicate = null;

        ((resultTypeScope_scope)resultTypeStack.peek()).resultType = new ShortBooleanPair((short) 1);
        ((resultTypeScope_scope)resultTypeStack.peek()).resultFlag = new BooleanHolder(false);
        // Starting from the step being filtered makes the first predicate wrap axisResult itself.
        result = axisResult;
        try {
            int cnt31=0;
            loop31:
            do {
                int alt31=2;
                int LA31_0 = input.LA(1);

                if ( (LA31_0==30) ) {
                    alt31=1;
                }

                switch (alt31) {
            	case 1 :
            	    {
            	    pushFollow(predicateLoopFollow);
            	    predicate=predicateExpr();

            	    _fsp--;

            	    ShortBooleanPair rt = ((resultTypeScope_scope)resultTypeStack.peek()).resultType;
            	    // Read after the predicate is parsed: in "a[1]" the pair holds code 4 from the
            	    // number literal, while "a[b]" leaves code 1 with the frame disabled.
            	    // resultType is handed over as the object itself, while resultFlag is read out
            	    // as a boolean.
            	    boolean pa = ((resultTypeScope_scope)resultTypeStack.peek()).resultFlag.getValue();
            	    result = createPredicateStep( rt, predicate, result, pa );

            	    }
            	    break;

            	default :
            	    // Callers enter only when the lookahead is '[', so the first pass always
            	    // matches and this exit is taken only after at least one predicate.
            	    if ( cnt31 >= 1 ) break loop31;
                        EarlyExitException eee =
                            new EarlyExitException(31, input);
                        throw eee;
                }
                cnt31++;
            } while (true);
        }
        finally {
            resultTypeStack.pop();
        }
        return result;
    }

    /**
     * Returns the axis for the next step. It consumes 'name ::' or '@' when present and otherwise
     * defaults to CHILD without consuming anything. A node-type or processing-instruction name
     * before '(', a name before a token that may follow a name test, and STAR all take the
     * default, so "text()" and "*" are child steps.
     */
    public final XPathBaseParser.AxisName axisSpecifier() throws RecognitionException {
        XPathBaseParser.AxisName axis = null;
        Token axisToken=null;

        try {
            int alt32=3;
            switch ( input.LA(1) ) {
            case 22:
                {
                int LA32_1 = input.LA(2);

                if ( (LA32_1==23) && (isNodeTypeName(input.LT(1).getText()) || isProcessingInstructionName(input.LT(1).getText())) ) {
                    alt32=3;
                }
                else if ( (LA32_1==25) && (isKnownAxisName(input.LT(1).getText())) ) {
                    alt32=1;
                }
                else if ( (LA32_1==-1||(LA32_1>=4 && LA32_1<=19)||LA32_1==24||(LA32_1>=29 && LA32_1<=31)||LA32_1==34) ) {
                    alt32=3;
                }
                else {
                    NoViableAltException nvae =
                        new NoViableAltException("253:1: axisSpecifier returns [AxisName axis] : ({...}? => NCNAME COLONCOLON | AT | );", 32, 1, input);

                    throw nvae;
                }
                }
                break;
            case 26:
                {
                alt32=2;
                }
                break;
            case 28:
                {
                alt32=3;
                }
                break;
            default:
                NoViableAltException nvae =
                    new NoViableAltException("253:1: axisSpecifier returns [AxisName axis] : ({...}? => NCNAME COLONCOLON | AT | );", 32, 0, input);

                throw nvae;
            }

            switch (alt32) {
                case 1 :
                    {
                    if ( !(( isKnownAxisName(input.LT(1).getText()) )) ) {
                        throw new FailedPredicateException(input, "axisSpecifier", " isAxisName(input.LT(1).getText()) ");
                    }
                    // The token is captured before match consumes it, because its text is needed
                    // after the '::' has been matched too.
                    axisToken=input.LT(1);
                    match(input,22,axisNameFollow); 
                    match(input,25,axisColonFollow); 
                    // Lookahead has already required isKnownAxisName on this text, so axisOf receives
                    // only names that check accepts.
                    axis = axisOf(axisToken.getText());
                    // Any explicit axis other than attribute, child or self clears the current
                    // relative path's flag. The '@' form and the default child axis never reach
                    // this test.
                    if ( (axis != XPathBaseParser.AxisName.ATTRIBUTE) && (axis != XPathBaseParser.AxisName.CHILD) && (axis != XPathBaseParser.AxisName.SELF) )
                    {
                        ((relativeLocationPath_scope)relativeLocationPathStack.peek()).simpleAxesOnly.setValue(false) ;
                    }

                    }
                    break;
                case 2 :
                    {
                    match(input,26,axisAtFollow); 
                     axis = XPathBaseParser.AxisName.ATTRIBUTE; 

                    }
                    break;
                case 3 :
                    {
                     // Nothing is consumed for the default axis; nodeTest then reads the name, the
                     // '*' or the node-type call itself.
                     axis = XPathBaseParser.AxisName.CHILD; 

                    }
                    break;

            }
        }
        catch (RecognitionException re) {
            throw re;
        }
        return axis;
    }

    /**
     * Builds the node test for the given axis. A name test goes to nameTest; NCNAME '(' ')' with a
     * node-type name goes to createNodeTypeAxis; and NCNAME '(' LITERAL ')' with a
     * processing-instruction name passes the literal token's text to createLiteralAxis.
     */
    public final XPathNodeIterator nodeTest(XPathBaseParser.AxisName axis) throws RecognitionException {
        XPathNodeIterator result = null;
        Token nodeTypeToken=null;
        Token literalToken=null;
        XPathNodeIterator nameTestResult = null;

        try {
            int alt33=3;
            int LA33_0 = input.LA(1);

            if ( (LA33_0==28) ) {
                alt33=1;
            }
            else if ( (LA33_0==22) ) {
                int LA33_2 = input.LA(2);

                if ( (LA33_2==-1||(LA33_2>=4 && LA33_2<=19)||LA33_2==24||(LA33_2>=29 && LA33_2<=31)||LA33_2==34) ) {
                    alt33=1;
                }
                else if ( (LA33_2==23) && (isNodeTypeName(input.LT(1).getText()) || isProcessingInstructionName(input.LT(1).getText())) ) {
                    int LA33_3 = input.LA(3);

                    if ( (LA33_3==24) && (isNodeTypeName(input.LT(1).getText())) ) {
                        alt33=2;
                    }
                    else if ( (LA33_3==27) && (isProcessingInstructionName(input.LT(1).getText())) ) {
                        alt33=3;
                    }
                    else {
                        // A node-type name followed by a LITERAL, or a processing-instruction name
                        // followed directly by ')', fails both tests unless the name also passes
                        // the other check, and is rejected here.
                        NoViableAltException nvae =
                            new NoViableAltException("264:1: nodeTest[AxisName axis] returns [NodeSet result] : ( nameTest[axis] | {...}? => NCNAME LPAREN RPAREN | {...}? => NCNAME LPAREN LITERAL RPAREN );", 33, 3, input);

                        throw nvae;
                    }
                }
                else {
                    NoViableAltException nvae =
                        new NoViableAltException("264:1: nodeTest[AxisName axis] returns [NodeSet result] : ( nameTest[axis] | {...}? => NCNAME LPAREN RPAREN | {...}? => NCNAME LPAREN LITERAL RPAREN );", 33, 2, input);

                    throw nvae;
                }
            }
            else {
                NoViableAltException nvae =
                    new NoViableAltException("264:1: nodeTest[AxisName axis] returns [NodeSet result] : ( nameTest[axis] | {...}? => NCNAME LPAREN RPAREN | {...}? => NCNAME LPAREN LITERAL RPAREN );", 33, 0, input);

                throw nvae;
            }
            switch (alt33) {
                case 1 :
                    {
                    pushFollow(nameTestFollow);
                    nameTestResult=nameTest(axis);

                    _fsp--;

                     result = nameTestResult; 

                    }
                    break;
                case 2 :
                    {
                    if ( !(( isNodeTypeName(input.LT(1).getText()) )) ) {
                        throw new FailedPredicateException(input, "nodeTest", " isNodeType(input.LT(1).getText()) ");
                    }
                    nodeTypeToken=input.LT(1);
                    match(input,22,nodeTypeNameFollow); 
                    match(input,23,nodeTypeLParenFollow); 
                    match(input,24,nodeTypeRParenFollow); 
                     // nodeTypeOf receives only text that isNodeTypeName has accepted, both in the
                     // lookahead and in the predicate just above.
                     result = createNodeTypeAxis( axis, nodeTypeOf(nodeTypeToken.getText()) ); 

                    }
                    break;
                case 3 :
                    {
                    if ( !(( isProcessingInstructionName(input.LT(1).getText()) )) ) {
                        throw new FailedPredicateException(input, "nodeTest", " isPiType(input.LT(1).getText()) ");
                    }
                    match(input,22,piNameFollow); 
                    match(input,23,piLParenFollow); 
                    // The literal token is captured before match consumes it, so its text is still
                    // available for createLiteralAxis after the closing ')' is matched.
                    literalToken=input.LT(1);
                    match(input,27,piLiteralFollow); 
                    match(input,24,piRParenFollow); 
                     result = createLiteralAxis( axis, literalToken.getText() ); 

                    }
                    break;

            }
        }
        catch (RecognitionException re) {
            throw re;
        }
        return result;
    }

    /**
     * Handles three shapes. '*' matches any name through createAxis; 'p:*' builds a QualifiedName
     * with local part "*" for createNamedAxis; and a plain or prefixed name goes through qName to
     * createNamedStepAxis. NCNAME ':' followed by anything other than STAR or NCNAME is rejected.
     */
    public final XPathNodeIterator nameTest(XPathBaseParser.AxisName axis) throws RecognitionException {
        XPathNodeIterator result = null;
        Token prefixToken=null;
        QualifiedName name = null;

        try {
            int alt34=3;
            int LA34_0 = input.LA(1);

            if ( (LA34_0==28) ) {
                alt34=1;
            }
            else if ( (LA34_0==22) ) {
                int LA34_2 = input.LA(2);

                if ( (LA34_2==29) ) {
                    int LA34_3 = input.LA(3);

                    if ( (LA34_3==28) ) {
                        alt34=2;
                    }
                    else if ( (LA34_3==22) ) {
                        alt34=3;
                    }
                    else {
                        NoViableAltException nvae =
                            new NoViableAltException("273:1: nameTest[AxisName axis] returns [NodeSet result] : ( STAR | NCNAME COLON STAR | qName );", 34, 3, input);

                        throw nvae;
                    }
                }
                else if ( (LA34_2==-1||(LA34_2>=4 && LA34_2<=19)||LA34_2==24||(LA34_2>=30 && LA34_2<=31)||LA34_2==34) ) {
                    alt34=3;
                }
                else {
                    NoViableAltException nvae =
                        new NoViableAltException("273:1: nameTest[AxisName axis] returns [NodeSet result] : ( STAR | NCNAME COLON STAR | qName );", 34, 2, input);

                    throw nvae;
                }
            }
            else {
                NoViableAltException nvae =
                    new NoViableAltException("273:1: nameTest[AxisName axis] returns [NodeSet result] : ( STAR | NCNAME COLON STAR | qName );", 34, 0, input);

                throw nvae;
            }
            switch (alt34) {
                case 1 :
                    {
                    match(input,28,starFollow); 
                     result = createAxis( axis ); 

                    }
                    break;
                case 2 :
                    {
                    prefixToken=input.LT(1);
                    match(input,22,prefixedNameFollow); 
                    match(input,29,colonFollow); 
                    match(input,28,prefixedStarFollow); 
                     result = createNamedAxis( axis, new QualifiedName( prefixToken.getText(), "*" ) ); 

                    }
                    break;
                case 3 :
                    {
                    pushFollow(qNameFollow);
                    name=qName();

                    _fsp--;

                     result = createNamedStepAxis( axis, name ); 

                    }
                    break;

            }
        }
        catch (RecognitionException re) {
            throw re;
        }
        return result;
    }

    /**
     * Matches '[' expr ']' and returns the inner expression unchanged. It pushes no frame, so any
     * typing state lands in the frame its caller pushed.
     */
    public final ContextualExpression predicateExpr() throws RecognitionException {
        ContextualExpression result = null;
        ContextualExpression body = null;

        try {
            match(input,30,predicateOpenFollow); 
            pushFollow(predicateExprFollow);
            body=expr();

            _fsp--;

            match(input,31,predicateCloseFollow); 
             result = body; 
        }
        catch (RecognitionException re) {
            throw re;
        }
        return result;
    }

    /**
     * A primary expression followed by zero or more predicates, each wrapping the result so far:
     * "$v[1][2]" becomes PredicateExpression(p2, PredicateExpression(p1, $v, ...), ...).
     */
    public final ContextualExpression filterExpr() throws RecognitionException {
        ContextualExpression result = null;
        ContextualExpression primary = null;

        ContextualExpression filterPredicate26 = null;

        try {
            pushFollow(filterPrimaryFollow);
            primary=primaryExpr();

            _fsp--;

             result = primary; 
            loop35:
            do {
                int alt35=2;
                int LA35_0 = input.LA(1);

                if ( (LA35_0==30) ) {
                    alt35=1;
                }

                switch (alt35) {
            	case 1 :
            	    {
            	    pushFollow(filterPredicateFollow);
            	    filterPredicate26=filterPredicate(result);

            	    _fsp--;

            	     result = filterPredicate26; 

            	    }
            	    break;

            	default :
            	    break loop35;
                }
            } while (true);
        }
        catch (RecognitionException re) {
            throw re;
        }
        return result;
    }

    /**
     * Unlike stepPredicateList, each filter predicate gets a fresh frame, so the code and enabled
     * state passed to PredicateExpression come from this one predicate alone. Both are read out as
     * primitive values before the frame is popped.
     */
    public final ContextualExpression filterPredicate(ContextualExpression primaryResult) throws RecognitionException {
        resultTypeStack.push(new resultTypeScope_scope());
        ContextualExpression result = null;
        ContextualExpression predicate = null;

        ((resultTypeScope_scope)resultTypeStack.peek()).resultType = new ShortBooleanPair((short) 1);
        ((resultTypeScope_scope)resultTypeStack.peek()).resultFlag = new BooleanHolder(false);
        try {
            pushFollow(filterPredicateExprFollow);
            predicate=predicateExpr();

            _fsp--;

            ShortBooleanPair rt = ((resultTypeScope_scope)resultTypeStack.peek()).resultType;
            result = new PredicateExpression( predicate, primaryResult, rt.getTypeCode(), rt.isEnabled() ); 
        }
        finally {
            resultTypeStack.pop();
        }
        return result;
    }

    /**
     * Parses the leaf forms, chosen by the first token: variable reference, parenthesised
     * expression, string literal, number and function call. An NCNAME reaching this method is
     * always a function call, because pathExpr sends this way only an NCNAME that is followed by
     * '('.
     */
    public final ContextualExpression primaryExpr() throws RecognitionException {
        ContextualExpression result = null;
        Token literalToken=null;
        Token numberToken=null;
        QualifiedName variableName = null;

        ContextualExpression inner = null;

        ContextualExpression call = null;

        try {
            int alt36=5;
            switch ( input.LA(1) ) {
            case 22:
                {
                alt36=5;
                }
                break;
            case 23:
                {
                alt36=2;
                }
                break;
            case 27:
                {
                alt36=3;
                }
                break;
            case 32:
                {
                alt36=1;
                }
                break;
            case 33:
                {
                alt36=4;
                }
                break;
            default:
                NoViableAltException nvae =
                    new NoViableAltException("306:1: primaryExpr returns [XPathEvaluator result] : ( DOLLAR qName | LPAREN expr RPAREN | LITERAL | NUMBER | functionCall );", 36, 0, input);

                throw nvae;
            }

            switch (alt36) {
                case 1 :
                    {
                    match(input,32,variableDollarFollow); 
                    pushFollow(variableQNameFollow);
                    variableName=qName();

                    _fsp--;

                    // The variable's own type code is copied into the frame right after the
                    // reference is built.
                    result = new VariableReference( variableName );
                    ((resultTypeScope_scope)resultTypeStack.peek()).resultType.setTypeCode(result.getType());
                    }
                    break;
                case 2 :
                    {
                    match(input,23,parenOpenFollow); 
                    pushFollow(parenExprFollow);
                    inner=expr();

                    _fsp--;

                    match(input,24,parenCloseFollow); 
                     // Parentheses add no node and push no frame, so codes written inside "(a or
                     // b)" stay in the enclosing frame.
                     result = inner; 

                    }
                    break;
                case 3 :
                    {
                    literalToken=input.LT(1);
                    match(input,27,literalFollow); 
                    result = new XPathStringLiteral( literalToken.getText() );
                    ((resultTypeScope_scope)resultTypeStack.peek()).resultType.setTypeCode((short) 3 );
                    }
                    break;
                case 4 :
                    {
                    numberToken=input.LT(1);
                    match(input,33,numberFollow); 
                    try
                    {
                        // The number token's text is converted with Double.parseDouble. Text it
                        // rejects is reported as XPathException with code 1 rather than as
                        // NumberFormatException.
                        double value = Double.parseDouble( numberToken.getText() );
                        result = new DoubleLiteralExpr( value );
                    }
                    catch( NumberFormatException e )
                    {
                        throw new XPathException( 1, "INVALID NUMBER ENCOUNTERED" );
                    }
                    ((resultTypeScope_scope)resultTypeStack.peek()).resultType.setTypeCode((short) 4 );
                    }
                    break;
                case 5 :
                    {
                    pushFollow(functionCallFollow);
                    call=functionCall();

                    _fsp--;

                     result = call; 

                    }
                    break;

            }
        }
        catch (RecognitionException re) {
            throw re;
        }
        return result;
    }

    /**
     * Reads an optional 'prefix :' followed by a local NCNAME. Without a COLON as the second
     * token, prefix keeps its initial value and the single NCNAME is the local part; "p:a" yields
     * QualifiedName("p", "a").
     */
    public final QualifiedName qName() throws RecognitionException {
        QualifiedName name = null;
        Token pre=null;
        Token local=null;

        String prefix = "";
        try {
            int alt37=2;
            int LA37_0 = input.LA(1);

            if ( (LA37_0==22) ) {
                int LA37_1 = input.LA(2);

                // Two tokens of lookahead are needed because a lone NCNAME is also a complete
                // qName.
                if ( (LA37_1==29) ) {
                    alt37=1;
                }
            }
            switch (alt37) {
                case 1 :
                    {
                    pre=input.LT(1);
                    match(input,22,qNamePrefixFollow); 
                    match(input,29,qNameColonFollow); 
                    prefix = pre.getText();
                    }
                    break;

            }

            local=input.LT(1);
            match(input,22,qNameLocalFollow); 
            name = new QualifiedName( prefix, local.getText() );
        }
        catch (RecognitionException re) {
            throw re;
        }
        return name;
    }

    /**
     * Parses name '(' arguments ')', where the arguments are separated by commas and may be
     * absent. createFunctionCall receives the current frame's resultType and resultFlag objects,
     * not copies of their values, and by then argument has already carried each argument's
     * disabled state into that frame.
     */
    public final ContextualExpression functionCall() throws RecognitionException {
        ContextualExpression result = null;
        Token functionName=null;

        // Created before any argument is parsed so argument can append to it; for "f()" it reaches
        // createFunctionCall empty.
        ExpressionList argList = new ExpressionList();
        try {
            functionName=input.LT(1);
            match(input,22,functionNameFollow); 
            match(input,23,functionLParenFollow); 
            int alt39=2;
            int LA39_0 = input.LA(1);

            // The argument branch is entered only on a token that can start an expression. "f()"
            // skips it, while "f(,x)" sees COMMA here, skips the arguments and then fails the ')'
            // match.
            if ( (LA39_0==13||(LA39_0>=18 && LA39_0<=23)||(LA39_0>=26 && LA39_0<=28)||(LA39_0>=32 && LA39_0<=33)) ) {
                alt39=1;
            }
            switch (alt39) {
                case 1 :
                    {
                    pushFollow(functionArgFollow);
                    argument(argList);

                    _fsp--;

                    loop38:
                    do {
                        int alt38=2;
                        int LA38_0 = input.LA(1);

                        if ( (LA38_0==34) ) {
                            alt38=1;
                        }

                        switch (alt38) {
                    	case 1 :
                    	    {
                    	    match(input,34,argCommaFollow); 
                    	    pushFollow(functionArgNextFollow);
                    	    argument(argList);

                    	    _fsp--;

                    	    }
                    	    break;

                    	default :
                    	    break loop38;
                        }
                    } while (true);

                    }
                    break;

            }

            match(input,24,functionRParenFollow); 
            result = createFunctionCall( functionName.getText(), argList, ((resultTypeScope_scope)resultTypeStack.peek()).resultType, ((resultTypeScope_scope)resultTypeStack.peek()).resultFlag ); 
        }
        catch (RecognitionException re) {
            throw re;
        }
        return result;
    }

    /**
     * Parses one argument in its own frame, so its type code stays separate, and appends it to
     * argList. If the argument disabled its frame, the frame below, which belongs to the scope
     * holding the call, is disabled too: with "count(a)", the path a disables the argument frame,
     * and that state is copied outward before createFunctionCall reads it.
     */
    public final void argument(ExpressionList argList) throws RecognitionException {
        resultTypeStack.push(new resultTypeScope_scope());
        ContextualExpression arg = null;

        ((resultTypeScope_scope)resultTypeStack.peek()).resultType = new ShortBooleanPair((short) 1);
        ((resultTypeScope_scope)resultTypeStack.peek()).resultFlag = new BooleanHolder(false);
        try {
            pushFollow(argExprFollow);
            arg=expr();

            _fsp--;

            argList.add( arg );
            // a disabled argument also disables the enclosing scope
            if( !((resultTypeScope_scope)resultTypeStack.peek()).resultType.isEnabled() )
            {
                Stack resultTypes = resultTypeStack;
                // size()-2 is the frame just beneath the one this method pushed; when parsing
                // starts at parseExpression, that frame is always present.
                ShortBooleanPair resultType = ((resultTypeScope_scope)resultTypes.get(resultTypes.size()-2)).resultType;
                resultType.setEnabled( false );
            }
        }
        finally {
            resultTypeStack.pop();
        }
    }

    /**
     * Follow sets, one for each call site, named after the token or rule call they go with.
     * pushFollow stores a set before a rule call, and match receives one for a single token. The
     * mismatch override ignores its follow argument, so these sets do not steer recovery on a
     * wrong token; renaming one means updating the call that uses it.
     */
    public static final BitSet parseExpressionOperandFollow = new BitSet(new long[]{0L});
    public static final BitSet parseExpressionEndFollow = new BitSet(new long[]{2L});
    public static final BitSet exprOperandFollow = new BitSet(new long[]{2L});
    public static final BitSet orExprOperandFollow = new BitSet(new long[]{18L});
    public static final BitSet orOperatorFollow = new BitSet(new long[]{13371187200L});
    public static final BitSet orExprNextFollow = new BitSet(new long[]{18L});
    public static final BitSet andExprOperandFollow = new BitSet(new long[]{34L});
    public static final BitSet andOperatorFollow = new BitSet(new long[]{13371187200L});
    public static final BitSet andExprNextFollow = new BitSet(new long[]{34L});
    public static final BitSet equalityOperandFollow = new BitSet(new long[]{194L});
    public static final BitSet eqOperatorFollow = new BitSet(new long[]{13371187200L});
    public static final BitSet neOperatorFollow = new BitSet(new long[]{13371187200L});
    public static final BitSet equalityNextFollow = new BitSet(new long[]{194L});
    public static final BitSet relationalOperandFollow = new BitSet(new long[]{3842L});
    public static final BitSet ltOperatorFollow = new BitSet(new long[]{13371187200L});
    public static final BitSet gtOperatorFollow = new BitSet(new long[]{13371187200L});
    public static final BitSet leOperatorFollow = new BitSet(new long[]{13371187200L});
    public static final BitSet geOperatorFollow = new BitSet(new long[]{13371187200L});
    public static final BitSet relationalNextFollow = new BitSet(new long[]{3842L});
    public static final BitSet additiveOperandFollow = new BitSet(new long[]{12290L});
    public static final BitSet plusOperatorFollow = new BitSet(new long[]{13371187200L});
    public static final BitSet minusOperatorFollow = new BitSet(new long[]{13371187200L});
    public static final BitSet additiveNextFollow = new BitSet(new long[]{12290L});
    public static final BitSet multiplicativeOperandFollow = new BitSet(new long[]{114690L});
    public static final BitSet multiplyOperatorFollow = new BitSet(new long[]{13371187200L});
    public static final BitSet divOperatorFollow = new BitSet(new long[]{13371187200L});
    public static final BitSet modOperatorFollow = new BitSet(new long[]{13371187200L});
    public static final BitSet multiplicativeNextFollow = new BitSet(new long[]{114690L});
    public static final BitSet negatedUnaryExpr_unionFollow = new BitSet(new long[]{2L});
    public static final BitSet negateOperatorFollow = new BitSet(new long[]{13371187200L});
    public static final BitSet negatedNextFollow = new BitSet(new long[]{2L});
    public static final BitSet unionOperandFollow = new BitSet(new long[]{131074L});
    public static final BitSet unionOperatorFollow = new BitSet(new long[]{13371179008L});
    public static final BitSet unionNextFollow = new BitSet(new long[]{131074L});
    public static final BitSet pathLocationFollow = new BitSet(new long[]{2L});
    public static final BitSet pathFilterFollow = new BitSet(new long[]{786434L});
    public static final BitSet slashOperatorFollow = new BitSet(new long[]{342884352L});
    public static final BitSet slashPathFollow = new BitSet(new long[]{2L});
    public static final BitSet doubleSlashOperatorFollow = new BitSet(new long[]{342884352L});
    public static final BitSet doubleSlashPathFollow = new BitSet(new long[]{2L});
    public static final BitSet locationAbsoluteFollow = new BitSet(new long[]{2L});
    public static final BitSet locationRelativeFollow = new BitSet(new long[]{2L});
    public static final BitSet absoluteSlashFollow = new BitSet(new long[]{342884354L});
    public static final BitSet absoluteRelativeFollow = new BitSet(new long[]{2L});
    public static final BitSet absoluteDoubleSlashFollow = new BitSet(new long[]{342884352L});
    public static final BitSet absoluteDoubleSlashPathFollow = new BitSet(new long[]{2L});
    public static final BitSet relativeRestFollow = new BitSet(new long[]{2L});
    public static final BitSet rlpStepFollow = new BitSet(new long[]{786434L});
    public static final BitSet rlpSlashOperatorFollow = new BitSet(new long[]{342884352L});
    public static final BitSet rlpSlashFollow = new BitSet(new long[]{2L});
    public static final BitSet rlpDoubleSlashOperatorFollow = new BitSet(new long[]{342884352L});
    public static final BitSet rlpDoubleSlashFollow = new BitSet(new long[]{2L});
    public static final BitSet stepAxisFollow = new BitSet(new long[]{272629760L});
    public static final BitSet stepNodeTestFollow = new BitSet(new long[]{1073741826L});
    public static final BitSet stepPredicateFollow = new BitSet(new long[]{2L});
    public static final BitSet dotFollow = new BitSet(new long[]{2L});
    public static final BitSet dotDotFollow = new BitSet(new long[]{2L});
    public static final BitSet stepRangeToFollow = new BitSet(new long[]{2L});
    public static final BitSet rangeToNameFollow = new BitSet(new long[]{8388608L});
    public static final BitSet rangeToLParenFollow = new BitSet(new long[]{13371187200L});
    public static final BitSet rangeExprFollow = new BitSet(new long[]{16777216L});
    public static final BitSet rangeToRParenFollow = new BitSet(new long[]{1073741826L});
    public static final BitSet rangeStepPredicateFollow = new BitSet(new long[]{2L});
    public static final BitSet predicateLoopFollow = new BitSet(new long[]{1073741826L});
    public static final BitSet axisNameFollow = new BitSet(new long[]{33554432L});
    public static final BitSet axisColonFollow = new BitSet(new long[]{2L});
    public static final BitSet axisAtFollow = new BitSet(new long[]{2L});
    public static final BitSet nameTestFollow = new BitSet(new long[]{2L});
    public static final BitSet nodeTypeNameFollow = new BitSet(new long[]{8388608L});
    public static final BitSet nodeTypeLParenFollow = new BitSet(new long[]{16777216L});
    public static final BitSet nodeTypeRParenFollow = new BitSet(new long[]{2L});
    public static final BitSet piNameFollow = new BitSet(new long[]{8388608L});
    public static final BitSet piLParenFollow = new BitSet(new long[]{134217728L});
    public static final BitSet piLiteralFollow = new BitSet(new long[]{16777216L});
    public static final BitSet piRParenFollow = new BitSet(new long[]{2L});
    public static final BitSet starFollow = new BitSet(new long[]{2L});
    public static final BitSet prefixedNameFollow = new BitSet(new long[]{536870912L});
    public static final BitSet colonFollow = new BitSet(new long[]{268435456L});
    public static final BitSet prefixedStarFollow = new BitSet(new long[]{2L});
    public static final BitSet qNameFollow = new BitSet(new long[]{2L});
    public static final BitSet predicateOpenFollow = new BitSet(new long[]{13371187200L});
    public static final BitSet predicateExprFollow = new BitSet(new long[]{2147483648L});
    public static final BitSet predicateCloseFollow = new BitSet(new long[]{2L});
    public static final BitSet filterPrimaryFollow = new BitSet(new long[]{1073741826L});
    public static final BitSet filterPredicateFollow = new BitSet(new long[]{1073741826L});
    public static final BitSet filterPredicateExprFollow = new BitSet(new long[]{2L});
    public static final BitSet variableDollarFollow = new BitSet(new long[]{4194304L});
    public static final BitSet variableQNameFollow = new BitSet(new long[]{2L});
    public static final BitSet parenOpenFollow = new BitSet(new long[]{13371187200L});
    public static final BitSet parenExprFollow = new BitSet(new long[]{16777216L});
    public static final BitSet parenCloseFollow = new BitSet(new long[]{2L});
    public static final BitSet literalFollow = new BitSet(new long[]{2L});
    public static final BitSet numberFollow = new BitSet(new long[]{2L});
    public static final BitSet functionCallFollow = new BitSet(new long[]{2L});
    public static final BitSet qNamePrefixFollow = new BitSet(new long[]{536870912L});
    public static final BitSet qNameColonFollow = new BitSet(new long[]{4194304L});
    public static final BitSet qNameLocalFollow = new BitSet(new long[]{2L});
    public static final BitSet functionNameFollow = new BitSet(new long[]{8388608L});
    public static final BitSet functionLParenFollow = new BitSet(new long[]{13387964416L});
    public static final BitSet functionArgFollow = new BitSet(new long[]{17196646400L});
    public static final BitSet argCommaFollow = new BitSet(new long[]{13371187200L});
    public static final BitSet functionArgNextFollow = new BitSet(new long[]{17196646400L});
    public static final BitSet functionRParenFollow = new BitSet(new long[]{2L});
    public static final BitSet argExprFollow = new BitSet(new long[]{2L});

}
