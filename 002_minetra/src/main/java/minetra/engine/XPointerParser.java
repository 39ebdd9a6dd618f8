/*
 * Recognises an XPointer expression in a token stream and passes each pointer it builds to add.
 * parseStart runs parseXpointer and then matches end of input. parseXpointer chooses one of four
 * forms by looking at up to two tokens. A bare name becomes a ShorthandPointer, a name followed by
 * a child sequence becomes an IdLookupExpr, and a child sequence alone becomes a
 * ChildSequencePointer. A name followed by scheme data or ':' is read by parseParts as scheme
 * parts, and parseScheme turns each part into an expression. Each nested rule call sits between
 * pushFollow and _fsp--, which keeps the follow-set stack balanced.
 */
package minetra.engine;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.EarlyExitException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

public class XPointerParser extends QueryParser 
{
  /**
   * Indexed by token type, so 4 is NCNAME, 5 NUMBER, 6 WS, 7 SCHEMEDATA, 11 '/' and 12 ':'; the
   * parse methods compare lookahead values against these numbers.
   */
  public static final String[] tokenNames = new String[]
  {
      "<invalid>",
      "<EOR>",
      "<DOWN>",
      "<UP>",
      "NCNAME",
      "NUMBER",
      "WS",
      "SCHEMEDATA",
      "NAMESTART",
      "NAMECHAR",
      "ESCAPEDDATA",
      "'/'",
      "':'"
  };

  public XPointerParser(TokenStream input)
  {
    super(input);
  }

  public String[] getTokenNames() { return tokenNames; }
  public String getGrammarFileName() { return "com/minetra/xpath/parser/XPointer.g"; }

    public final void parseStart() throws RecognitionException 
    {
        try 
        {
            // The follow set is pushed for the length of the parseXpointer call only, and match
            // with type -1 (end of input) checks that nothing follows the pointer.
            pushFollow(followStart);
            parseXpointer();
            _fsp--;
            match(input,-1,followEof);

        }
        finally 
        {
        }
        return ;
    }


    public final void parseXpointer() throws RecognitionException 
    {
        Token NCNAME1=null;
        Token NCNAME2=null;
        ExpressionList childSeq3 = null;


        ExpressionList childSeq4 = null;


        try 
        {
            // The initial 4 is never used as it stands, because every branch below either assigns
            // alt1 or throws.
            int alt1=4;
            int LA1_0 = input.LA(1);

            if ( (LA1_0==4) ) 
            {
                // A leading name is settled by the second token. End of input means a bare name,
                // '/' means a child sequence follows, and SCHEMEDATA or ':' means a scheme part
                // starts. For example, NCNAME '/' NUMBER selects alternative 2.
                switch ( input.LA(2) ) 
                {
                case -1:
                    {
                    alt1=1;
                    }
                    break;
                case 11:
                    {
                    alt1=2;
                    }
                    break;
                case 7: case 12:
                    {
                    alt1=4;
                    }
                    break;
                default:
                    // The arguments give the decision number and the lookahead state where no
                    // alternative fit: state 1 after a leading name, state 0 at the first token.
                    NoViableAltException nvae =
                        new NoViableAltException("34:1: xpointer : ( NCNAME | NCNAME childSeq | childSeq | fullXPtr );", 1, 1, input);

                    throw nvae;
                }

            }
            else if ( (LA1_0==11) ) 
            {
                alt1=3;
            }
            else 
            {
                NoViableAltException nvae =
                    new NoViableAltException("34:1: xpointer : ( NCNAME | NCNAME childSeq | childSeq | fullXPtr );", 1, 0, input);

                throw nvae;
            }
            switch (alt1) 
            {
                case 1 :
                    {
                    // The token is read with LT(1) before match consumes it, so its text stays
                    // available afterwards.
                    NCNAME1=(Token)input.LT(1);
                    match(input,4,followNameOnly);
                    add( new ShorthandPointer( NCNAME1.getText() ) );

                    }
                    break;
                case 2 :
                    {
                    NCNAME2=(Token)input.LT(1);
                    match(input,4,followNameSlash);
                    pushFollow(followChildSeqAfterName);
                    childSeq3=parseChildSequence();
                    _fsp--;
                    add( new IdLookupExpr( NCNAME2.getText(), childSeq3 ) );

                    }
                    break;
                case 3 :
                    {
                    pushFollow(followChildSeq);
                    childSeq4=parseChildSequence();
                    _fsp--;
                    add( new ChildSequencePointer( childSeq4 ) );

                    }
                    break;
                case 4 :
                    {
                    pushFollow(followFullXPtr);
                    // parseParts adds its expressions itself through parsePart, so nothing is
                    // added here.
                    parseParts();
                    _fsp--;

                    }
                    break;

            }
        }
        finally 
        {
        }
        return ;
    }


    public final ExpressionList parseChildSequence() throws RecognitionException 
    {
        ExpressionList argList = null;

        Token NUMBER5=null;
        argList = new ExpressionList();
        try 
        {
            int cnt2=0;
            // Reads one or more '/' NUMBER pairs. cnt2 counts the pairs, so input with none throws
            // EarlyExitException, and any other token after at least one pair ends the loop. For
            // '/1/3' the list becomes [1, 3].
            loop2:
            do 
            {
                int alt2=2;
                int LA2_0 = input.LA(1);

                if ( (LA2_0==11) ) 
                {
                    alt2=1;
                }


                switch (alt2) 
                {
                case 1 :
                    {
                    match(input,11,followSlash);
                    NUMBER5=(Token)input.LT(1);
                    match(input,5,followNumber);
                    try 
                    {
                      // Number text that Integer.valueOf cannot parse, such as a value beyond int
                      // range, is left out of the list and the parse goes on.
                      argList.add( Integer.valueOf(NUMBER5.getText()) );
                    }
                    catch( NumberFormatException ictf )
                    {
		      // ignored
                    }

                    }
                    break;

                default :
                    if ( cnt2 >= 1 ) break loop2;
                        EarlyExitException eee =
                            new EarlyExitException(2, input);
                        throw eee;
                }
                cnt2++;
            } while (true);

        }
        finally 
        {
        }
        return argList;
    }


    public final void parseParts() throws RecognitionException 
    {
        try 
        {
            // At least one part is required. More parts are read while the next token is a name or
            // whitespace, and a single whitespace token between parts is consumed if present.
            pushFollow(followPartStart);
            parsePart();
            _fsp--;
            loop4:
            do 
            {
                int alt4=2;
                int LA4_0 = input.LA(1);

                if ( (LA4_0==4) ) 
                {
                    alt4=1;
                }
                else if ( (LA4_0==6) ) 
                {
                    alt4=1;
                }


                switch (alt4) 
                {
                case 1 :
                    {
                    int alt3=2;
                    int LA3_0 = input.LA(1);

                    if ( (LA3_0==6) ) 
                    {
                        alt3=1;
                    }
                    switch (alt3) 
                    {
                        case 1 :
                            {
                            match(input,6,followSeparator);

                            }
                            break;

                    }

                    pushFollow(followPartLoop);
                    parsePart();
                    _fsp--;

                    }
                    break;

                default :
                    break loop4;
                }
            } while (true);

        }
        finally 
        {
        }
        return ;
    }


    public final void parsePart() throws RecognitionException 
    {
        Token SCHEMEDATA7=null;
        qName_return qName6 = null;


        try 
        {
            // The scheme name is read as a qName and then its SCHEMEDATA token. parseScheme
            // receives the source text from the qName's start token to its stop token, which
            // includes any prefix and colon, together with the scheme data text.
            pushFollow(followPart);
            qName6=parseQName();
            _fsp--;
            SCHEMEDATA7=(Token)input.LT(1);
            match(input,7,followSchemeData);
            add( parseScheme( input.toString(qName6.start,qName6.stop), SCHEMEDATA7.getText() ) );

        }
        finally 
        {
        }
        return ;
    }

    /**
     * Carries only the start and stop tokens from ParserRuleReturnScope, which parsePart uses to
     * recover the name text.
     */
    public static class qName_return extends ParserRuleReturnScope {
    };


    public final XPointerParser.qName_return parseQName() throws RecognitionException 
    {
        XPointerParser.qName_return retval = new XPointerParser.qName_return();
        retval.start = input.LT(1);

        try 
        {
            // A prefix is taken only when a name is directly followed by ':'. So 'ns:name' matches
            // name, colon and name, while a plain 'name' goes straight to the final match.
            int alt5=2;
            int LA5_0 = input.LA(1);

            if ( (LA5_0==4) ) 
            {
                int LA5_1 = input.LA(2);

                if ( (LA5_1==12) ) 
                {
                    alt5=1;
                }
            }
            switch (alt5) 
            {
                case 1 :
                    {
                    match(input,4,followQNameNs);
                    match(input,12,followColon);

                    }
                    break;

            }

            match(input,4,followQNameEnd);

        }
        finally 
        {
        }
        // LT(-1) is the last consumed token, so stop is the final name of the qName.
        retval.stop = input.LT(-1);

        return retval;
    }



           /**
            * Follow sets that are passed to pushFollow and match, one for each token or rule
            * reference; the ANTLR runtime consults them when a token does not match.
            */
           public static final BitSet followStart = new BitSet(new long[]{0x0000000000000000L});
           public static final BitSet followEof = new BitSet(new long[]{0x0000000000000002L});
           public static final BitSet followNameOnly = new BitSet(new long[]{0x0000000000000002L});
           public static final BitSet followNameSlash = new BitSet(new long[]{0x0000000000000800L});
           public static final BitSet followChildSeqAfterName = new BitSet(new long[]{0x0000000000000002L});
           public static final BitSet followChildSeq = new BitSet(new long[]{0x0000000000000002L});
           public static final BitSet followFullXPtr = new BitSet(new long[]{0x0000000000000002L});
           public static final BitSet followSlash = new BitSet(new long[]{0x0000000000000020L});
           public static final BitSet followNumber = new BitSet(new long[]{0x0000000000000802L});
           public static final BitSet followPartStart = new BitSet(new long[]{0x0000000000000052L});
           public static final BitSet followSeparator = new BitSet(new long[]{0x0000000000000010L});
           public static final BitSet followPartLoop = new BitSet(new long[]{0x0000000000000052L});
           public static final BitSet followPart = new BitSet(new long[]{0x0000000000000080L});
           public static final BitSet followSchemeData = new BitSet(new long[]{0x0000000000000002L});
           public static final BitSet followQNameNs = new BitSet(new long[]{0x0000000000001000L});
           public static final BitSet followColon = new BitSet(new long[]{0x0000000000000010L});
           public static final BitSet followQNameEnd = new BitSet(new long[]{0x0000000000000002L});
}
