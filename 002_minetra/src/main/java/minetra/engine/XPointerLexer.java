package minetra.engine;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.EarlyExitException;
import org.antlr.runtime.IntStream;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.MismatchedTokenException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;

public class XPointerLexer extends Lexer {

    
    public void mismatch(IntStream input, int ttype, BitSet follow) throws RecognitionException	{
    	throw new MismatchedTokenException(ttype, input);
    }

    public XPointerLexer(){;} 
    public XPointerLexer(CharStream input) {
        super(input);
    } public String getGrammarFileName() { return "com/minetra/xpath/parser/XPointer.g"; }

    // $ANTLR start Slash
    public final void mSlash() throws RecognitionException {
        try {
            int _type = 11;
            // '/'
            {
            match('/'); 

            }

            this.type = _type;
        }
        finally {
        }
    }
    // $ANTLR end Slash

    // $ANTLR start Colon
    public final void mColon() throws RecognitionException {
        try {
            int _type = 12;
            // ':'
            {
            match(':'); 

            }

            this.type = _type;
        }
        finally {
        }
    }
    // $ANTLR end Colon

    // $ANTLR start NCName
    public final void mNCName() throws RecognitionException {
        try {
            int _type = 4;
            // NameStartChar ( NameChar )*
            {
            mNameStartChar(); 
            // ( NameChar )*
            loop1:
            do {
                int alt1=2;
                int LA1_0 = input.LA(1);

                if ( (LA1_0=='-'||LA1_0=='.'||(LA1_0>='0' && LA1_0<='9')||(LA1_0>='A' && LA1_0<='Z')||LA1_0=='_'||(LA1_0>='a' && LA1_0<='z')||LA1_0=='\u00B7'||(LA1_0>='\u00C0' && LA1_0<='\uFFFD')) ) {
                    alt1=1;
                }


                switch (alt1) {
                case 1 :
                    {
                    mNameChar(); 

                    }
                    break;

                default :
                    break loop1;
                }
            } while (true);


            }

            this.type = _type;
        }
        finally {
        }
    }
    // $ANTLR end NCName

    // $ANTLR start NameStartChar
    public final void mNameStartChar() throws RecognitionException {
        try {
            // ( 'A' .. 'Z' | '_' | 'a' .. 'z' | '\\u00C0' .. '\\uFFFD' )
            {
            if ( (input.LA(1)>='A' && input.LA(1)<='Z')||input.LA(1)=='_'||(input.LA(1)>='a' && input.LA(1)<='z')||(input.LA(1)>='\u00C0' && input.LA(1)<='\uFFFD') ) {
                input.consume();

            }
            else {
                MismatchedSetException mse = new MismatchedSetException(null,input);
                recover(mse);
                throw mse;
            }


            }

        }
        finally {
        }
    }
    // $ANTLR end NameStartChar

    // $ANTLR start NameChar
    public final void mNameChar() throws RecognitionException {
        try {
            // ( 'A' .. 'Z' | '_' | 'a' .. 'z' | '\\u00C0' .. '\\uFFFD' | '.' | '-' | '\\u00B7' | '0' .. '9' )
            {
            if ( (input.LA(1)>='-' && input.LA(1)<='.')||(input.LA(1)>='0' && input.LA(1)<='9')||(input.LA(1)>='A' && input.LA(1)<='Z')||input.LA(1)=='_'||(input.LA(1)>='a' && input.LA(1)<='z')||input.LA(1)=='\u00B7'||(input.LA(1)>='\u00C0' && input.LA(1)<='\uFFFD') ) {
                input.consume();

            }
            else {
                MismatchedSetException mse = new MismatchedSetException(null,input);
                recover(mse);
                throw mse;
            }


            }

        }
        finally {
        }
    }
    // $ANTLR end NameChar

    // $ANTLR start Digits
    public final void mDigits() throws RecognitionException {
        try {
            int _type = 5;
            // ( '0' .. '9' )*
            {
            loop2:
            do {
                int alt2=2;
                int LA2_0 = input.LA(1);

                if ( ((LA2_0>='0' && LA2_0<='9')) ) {
                    alt2=1;
                }


                switch (alt2) {
                case 1 :
                    {
                    matchRange('0','9'); 

                    }
                    break;

                default :
                    break loop2;
                }
            } while (true);


            }

            this.type = _type;
        }
        finally {
        }
    }
    // $ANTLR end Digits

    // $ANTLR start Whitespace
    public final void mWhitespace() throws RecognitionException {
        try {
            int _type = 6;
            // ( ( '\\u0020' | '\\t' | '\\r' | '\\n' ) )+
            {
            int cnt3=0;
            loop3:
            do {
                int alt3=2;
                int LA3_0 = input.LA(1);

                if ( ((LA3_0>='\t' && LA3_0<='\n')||LA3_0=='\r'||LA3_0==' ') ) {
                    alt3=1;
                }


                switch (alt3) {
                case 1 :
                    {
                    if ( (input.LA(1)>='\t' && input.LA(1)<='\n')||input.LA(1)=='\r'||input.LA(1)==' ' ) {
                        input.consume();

                    }
                    else {
                        MismatchedSetException mse = new MismatchedSetException(null,input);
                        recover(mse);
                        throw mse;
                    }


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


            }

            this.type = _type;
        }
        finally {
        }
    }
    // $ANTLR end Whitespace

    // $ANTLR start SchemeData
    public final void mSchemeData() throws RecognitionException {
        try {
            int _type = 7;
            // '(' ( ESCAPEDDATA )* ')'
            {
            match('('); 
            // ( ESCAPEDDATA )*
            loop4:
            do {
                int alt4=2;
                int LA4_0 = input.LA(1);

                if ( ((LA4_0>='\u0000' && LA4_0<='(')||(LA4_0>='*' && LA4_0<='\uFFFE')) ) {
                    alt4=1;
                }


                switch (alt4) {
                case 1 :
                    {
                    mEscapedData(); 

                    }
                    break;

                default :
                    break loop4;
                }
            } while (true);

            match(')'); 

            }

            this.type = _type;
        }
        finally {
        }
    }
    // $ANTLR end SchemeData

    // $ANTLR start EscapedData
    public final void mEscapedData() throws RecognitionException {
        try {
            // ( (~ ( '(' | ')' | '^' ) | '^(' | '^)' | '^^' | SCHEMEDATA ))
            int alt5=5;
            int LA5_0 = input.LA(1);

            if ( ((LA5_0>='\u0000' && LA5_0<='\'')||(LA5_0>='*' && LA5_0<=']')||(LA5_0>='_' && LA5_0<='\uFFFE')) ) {
                alt5=1;
            }
            else if ( (LA5_0=='^') ) {
                switch ( input.LA(2) ) {
                case '(':
                    {
                    alt5=2;
                    }
                    break;
                case ')':
                    {
                    alt5=3;
                    }
                    break;
                case '^':
                    {
                    alt5=4;
                    }
                    break;
                default:
                    NoViableAltException nvae =
                        new NoViableAltException("75:10: fragment ESCAPEDDATA : (~ ( '(' | ')' | '^' ) | '^(' | '^)' | '^^' | SCHEMEDATA );", 5, 2, input);

                    throw nvae;
                }

            }
            else if ( (LA5_0=='(') ) {
                alt5=5;
            }
            else {
                NoViableAltException nvae =
                    new NoViableAltException("75:10: fragment ESCAPEDDATA : (~ ( '(' | ')' | '^' ) | '^(' | '^)' | '^^' | SCHEMEDATA );", 5, 0, input);

                throw nvae;
            }
            switch (alt5) {
                case 1 :
                    // ~ ( '(' | ')' | '^' )
                    {
                    if ( (input.LA(1)>='\u0000' && input.LA(1)<='\'')||(input.LA(1)>='*' && input.LA(1)<=']')||(input.LA(1)>='_' && input.LA(1)<='\uFFFE') ) {
                        input.consume();

                    }
                    else {
                        MismatchedSetException mse = new MismatchedSetException(null,input);
                        recover(mse);
                        throw mse;
                    }


                    }
                    break;
                case 2 :
                    // '^('
                    {
                    match("^("); 


                    }
                    break;
                case 3 :
                    // '^)'
                    {
                    match("^)"); 


                    }
                    break;
                case 4 :
                    // '^^'
                    {
                    match("^^"); 


                    }
                    break;
                case 5 :
                    // SCHEMEDATA
                    {
                    mSchemeData(); 

                    }
                    break;

            }
        }
        finally {
        }
    }
    // $ANTLR end EscapedData

    public void mTokens() throws RecognitionException {
        // ( Slash | Colon | NCName | Digits | Whitespace | SchemeData )
        int alt6=6;
        int LA6_0 = input.LA(1);

        if ( (LA6_0=='/') ) {
            alt6=1;
        }
        else if ( (LA6_0==':') ) {
            alt6=2;
        }
        else if ( ((LA6_0>='A' && LA6_0<='Z')||LA6_0=='_'||(LA6_0>='a' && LA6_0<='z')||(LA6_0>='\u00C0' && LA6_0<='\uFFFD')) ) {
            alt6=3;
        }
        else if ( ((LA6_0>='\t' && LA6_0<='\n')||LA6_0=='\r'||LA6_0==' ') ) {
            alt6=5;
        }
        else if ( (LA6_0=='(') ) {
            alt6=6;
        }
        else if ( ((LA6_0>='0' && LA6_0<='9')) ) {
            alt6=4;
        }
        else {
            NoViableAltException nvae =
                new NoViableAltException("1:1: Tokens : ( Slash | Colon | NCName | Digits | Whitespace | SchemeData );", 6, 0, input);

            throw nvae;
        }

        switch (alt6) {
            case 1 :
                // Slash
                {
                mSlash(); 

                }
                break;
            case 2 :
                // Colon
                {
                mColon(); 

                }
                break;
            case 3 :
                // NCName
                {
                mNCName(); 

                }
                break;
            case 4 :
                // Digits
                {
                mDigits(); 

                }
                break;
            case 5 :
                // Whitespace
                {
                mWhitespace(); 

                }
                break;
            case 6 :
                // SchemeData
                {
                mSchemeData(); 

                }
                break;

        }

    }


 

}
