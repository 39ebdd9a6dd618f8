/*
 * Splits an element content model into tokens: parentheses, the markers ?, * and +, comma and pipe
 * separators, the literal #PCDATA, and names. mTokens is the per-token entry point; it looks at
 * one character and chooses a rule, and that rule consumes the characters and stores its token
 * type in this.type. For "(a|b)*" the rules fire as Lparen, Name, Pipe, Name, Rparen, Times. No
 * rule matches whitespace, digits or '-' at a token start, so such input raises an exception
 * instead of being skipped.
 */
package minetra.engine;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.IntStream;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.MismatchedTokenException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;

public class EltDeclarationLexer extends Lexer {
    /**
     * Always throws a MismatchedTokenException carrying the expected type, with no attempt to
     * continue; nothing in this class calls it.
     */
    public void mismatch(IntStream input, int ttype, BitSet follow)
        throws RecognitionException
    {
        throw new MismatchedTokenException(ttype, input);
    }


    /**
     * Creates a lexer with no character stream, so mTokens cannot run until input is supplied.
     */
    public EltDeclarationLexer() {;} 
    public EltDeclarationLexer(CharStream input) {
        super(input);
    }
    public String getGrammarFileName() { return "com/minetra/core/parser/EltDeclaration.g"; }

    // $ANTLR start T15
    public final void mLparen() throws RecognitionException {
        try {
            // The code stored here, 15, is the type the emitted '(' token carries; each rule has
            // its own distinct code, from 6 for NAME to 16 for ')'.
            int _type = 15;

            // match consumes '(' or throws a recognition exception if the next character differs;
            // mTokens calls this only after seeing '(', so that failure is not reached from there.
            match('(');

            // Set after match returns, so when match throws this rule does not update the type.
            this.type = _type;
        }
        finally {
        }
    }
    // $ANTLR end T15

    // $ANTLR start T16
    public final void mRparen() throws RecognitionException {
        try {
            int _type = 16;

            match(')');

            this.type = _type;
        }
        finally {
        }
    }
    // $ANTLR end T16

    // $ANTLR start QUESTION_MARK
    public final void mQuestion() throws RecognitionException {
        try {
            // Codes are assigned per rule, not in character order: ? is 10, * is 9 and + is 11.
            int _type = 10;

            match('?');

            this.type = _type;
        }
        finally {
        }
    }
    // $ANTLR end QUESTION_MARK

    // $ANTLR start TIMES
    public final void mTimes() throws RecognitionException {
        try {
            int _type = 9;

            match('*');

            this.type = _type;
        }
        finally {
        }
    }
    // $ANTLR end TIMES

    // $ANTLR start PLUS
    public final void mPlus() throws RecognitionException {
        try {
            int _type = 11;

            match('+');

            this.type = _type;
        }
        finally {
        }
    }
    // $ANTLR end PLUS

    // $ANTLR start COMMA
    public final void mComma() throws RecognitionException {
        try {
            int _type = 12;

            match(',');

            this.type = _type;
        }
        finally {
        }
    }
    // $ANTLR end COMMA

    // $ANTLR start PIPE
    public final void mPipe() throws RecognitionException {
        try {
            int _type = 8;

            match('|');

            this.type = _type;
        }
        finally {
        }
    }
    // $ANTLR end PIPE

    // $ANTLR start PCDATA
    public final void mPcdata() throws RecognitionException {
        try {
            int _type = 7;

            // Matching the string is case-sensitive and character by character, so '#pcdata' fails
            // at the second character with a recognition exception.
            match("#PCDATA");

            this.type = _type;
        }
        finally {
        }
    }
    // $ANTLR end PCDATA

    // $ANTLR start NAME
    public final void mName() throws RecognitionException {
        try {
            int _type = 6;

            // The first character must come from the narrower start set; mNameStartChar throws
            // otherwise.
            mNameStartChar();
            loop1:
            do {
                // alt1 is 1 to take one more name character and 2 to stop; the loop ends at the
                // first character outside the name set without consuming it, so "x-1|y" yields the
                // NAME "x-1" and leaves '|' for the next token.
                int alt1=2;
                int LA1_0 = input.LA(1);

                if ( ((LA1_0>='-' && LA1_0<='.')||(LA1_0>='0' && LA1_0<=':')||(LA1_0>='A' && LA1_0<='Z')||LA1_0=='_'||(LA1_0>='a' && LA1_0<='z')||LA1_0=='\u00B7'||(LA1_0>='\u00C0' && LA1_0<='\uFFFD')) ) {
                    alt1=1;
                }


                switch (alt1) {
                case 1 :
                    mNameChar();

                    break;

                default :
                    break loop1;
                }
            } while (true);


            this.type = _type;
        }
        finally {
        }
    }
    // $ANTLR end NAME

    // $ANTLR start NameStartChar
    public final void mNameStartChar() throws RecognitionException {
        try {
            if ( input.LA(1)==':'||(input.LA(1)>='A' && input.LA(1)<='Z')||input.LA(1)=='_'||(input.LA(1)>='a' && input.LA(1)<='z')||(input.LA(1)>='\u00C0' && input.LA(1)<='\uFFFD') ) {
                input.consume();

            }
            else {
                MismatchedSetException mse =
                    new MismatchedSetException(null,input);
                // In ANTLR's Lexer, recover consumes the offending character, so the input has
                // moved past it when the exception reaches the caller.
                recover(mse);
                throw mse;}


        }
        finally {
        }
    }
    // $ANTLR end NameStartChar

    // $ANTLR start NameChar
    public final void mNameChar() throws RecognitionException {
        try {
            // Same test as the loop guard in mName, so a character admitted there is always
            // consumed here.
            if ( (input.LA(1)>='-' && input.LA(1)<='.')||(input.LA(1)>='0' && input.LA(1)<=':')||(input.LA(1)>='A' && input.LA(1)<='Z')||input.LA(1)=='_'||(input.LA(1)>='a' && input.LA(1)<='z')||input.LA(1)=='\u00B7'||(input.LA(1)>='\u00C0' && input.LA(1)<='\uFFFD') ) {
                input.consume();

            }
            else {
                MismatchedSetException mse =
                    new MismatchedSetException(null,input);
                recover(mse);
                throw mse;}


        }
        finally {
        }
    }
    // $ANTLR end NameChar

    public void mTokens() throws RecognitionException {
        // alt2 picks the rule from one character of lookahead, 1 to 9 in the order Lparen, Rparen,
        // Question, Times, Plus, Comma, Pipe, Pcdata, Name.
        int alt2=9;
        switch ( input.LA(1) ) {
        case '(':
            {
            alt2=1;
            }
            break;
        case ')':
            {
            alt2=2;
            }
            break;
        case '?':
            {
            alt2=3;
            }
            break;
        case '*':
            {
            alt2=4;
            }
            break;
        case '+':
            {
            alt2=5;
            }
            break;
        case ',':
            {
            alt2=6;
            }
            break;
        case '|':
            {
            alt2=7;
            }
            break;
        // Every '#' is sent to PCDATA, so '#' never starts a name.
        case '#':
            {
            alt2=8;
            }
            break;
        case ':':
        case 'A':
        case 'B':
        case 'C':
        case 'D':
        case 'E':
        case 'F':
        case 'G':
        case 'H':
        case 'I':
        case 'J':
        case 'K':
        case 'L':
        case 'M':
        case 'N':
        case 'O':
        case 'P':
        case 'Q':
        case 'R':
        case 'S':
        case 'T':
        case 'U':
        case 'V':
        case 'W':
        case 'X':
        case 'Y':
        case 'Z':
        case '_':
        case 'a':
        case 'b':
        case 'c':
        case 'd':
        case 'e':
        case 'f':
        case 'g':
        case 'h':
        case 'i':
        case 'j':
        case 'k':
        case 'l':
        case 'm':
        case 'n':
        case 'o':
        case 'p':
        case 'q':
        case 'r':
        case 's':
        case 't':
        case 'u':
        case 'v':
        case 'w':
        case 'x':
        case 'y':
        case 'z':
        case '\u00C0':
        case '\u00C1':
        case '\u00C2':
        case '\u00C3':
        case '\u00C4':
        case '\u00C5':
        case '\u00C6':
        case '\u00C7':
        case '\u00C8':
        case '\u00C9':
        case '\u00CA':
        case '\u00CB':
        case '\u00CC':
        case '\u00CD':
        case '\u00CE':
        case '\u00CF':
        case '\u00D0':
        case '\u00D1':
        case '\u00D2':
        case '\u00D3':
        case '\u00D4':
        case '\u00D5':
        case '\u00D6':
        case '\u00D8':
        case '\u00D9':
        case '\u00DA':
        case '\u00DB':
        case '\u00DC':
        case '\u00DD':
        case '\u00DE':
        case '\u00DF':
        case '\u00E0':
        case '\u00E1':
        case '\u00E2':
        case '\u00E3':
        case '\u00E4':
        case '\u00E5':
        case '\u00E6':
        case '\u00E7':
        case '\u00E8':
        case '\u00E9':
        case '\u00EA':
        case '\u00EB':
        case '\u00EC':
        case '\u00ED':
        case '\u00EE':
        case '\u00EF':
        case '\u00F0':
        case '\u00F1':
        case '\u00F2':
        case '\u00F3':
        case '\u00F4':
        case '\u00F5':
        case '\u00F6':
        case '\u00F8':
        case '\u00F9':
        case '\u00FA':
        case '\u00FB':
        case '\u00FC':
        case '\u00FD':
        case '\u00FE':
        case '\u00FF':
        case '\u0100':
        case '\u0101':
        case '\u0102':
        case '\u0103':
        case '\u0104':
        case '\u0105':
        case '\u0106':
        case '\u0107':
        case '\u0108':
        case '\u0109':
        case '\u010A':
        case '\u010B':
        case '\u010C':
        case '\u010D':
        case '\u010E':
        case '\u010F':
        case '\u0110':
        case '\u0111':
        case '\u0112':
        case '\u0113':
        case '\u0114':
        case '\u0115':
        case '\u0116':
        case '\u0117':
        case '\u0118':
        case '\u0119':
        case '\u011A':
        case '\u011B':
        case '\u011C':
        case '\u011D':
        case '\u011E':
        case '\u011F':
        case '\u0120':
        case '\u0121':
        case '\u0122':
        case '\u0123':
        case '\u0124':
        case '\u0125':
        case '\u0126':
        case '\u0127':
        case '\u0128':
        case '\u0129':
        case '\u012A':
        case '\u012B':
        case '\u012C':
        case '\u012D':
        case '\u012E':
        case '\u012F':
        case '\u0130':
        case '\u0131':
        case '\u0134':
        case '\u0135':
        case '\u0136':
        case '\u0137':
        case '\u0138':
        case '\u0139':
        case '\u013A':
        case '\u013B':
        case '\u013C':
        case '\u013D':
        case '\u013E':
        case '\u013F':
        case '\u0140':
        case '\u0141':
        case '\u0142':
        case '\u0143':
        case '\u0144':
        case '\u0145':
        case '\u0146':
        case '\u0147':
        case '\u0148':
        case '\u0149':
        case '\u014A':
        case '\u014B':
        case '\u014C':
        case '\u014D':
        case '\u014E':
        case '\u014F':
        case '\u0150':
        case '\u0151':
        case '\u0154':
        case '\u0155':
        case '\u0156':
        case '\u0157':
        case '\u0158':
        case '\u0159':
        case '\u015A':
        case '\u015B':
        case '\u015C':
        case '\u015D':
        case '\u015E':
        case '\u015F':
        case '\u0160':
        case '\u0161':
        case '\u0162':
        case '\u0163':
        case '\u0164':
        case '\u0165':
        case '\u0166':
        case '\u0167':
        case '\u0168':
        case '\u0169':
        case '\u016A':
        case '\u016B':
        case '\u016C':
        case '\u016D':
        case '\u016E':
        case '\u016F':
        case '\u0170':
        case '\u0171':
        case '\u0172':
        case '\u0173':
        case '\u017A':
        case '\u017B':
        case '\u017C':
        case '\u017D':
        case '\u017E':
        case '\u017F':
        case '\u0180':
        case '\u0181':
        case '\u0182':
        case '\u0183':
        case '\u0184':
        case '\u0185':
        case '\u0186':
        case '\u0187':
        case '\u0188':
        case '\u0189':
        case '\u018A':
        case '\u018B':
        case '\u018C':
        case '\u018D':
        case '\u018E':
        case '\u018F':
        case '\u0190':
        case '\u0191':
        case '\u0194':
        case '\u0195':
        case '\u0196':
        case '\u0197':
        case '\u0198':
        case '\u0199':
        case '\u019A':
        case '\u019B':
            {
            alt2=9;
            }
            break;
        default:
            // any other name start character
            if (input.LA(1)>='\u00C0' && input.LA(1)<='\uFFFD') {
                alt2=9;
            }
            else {
                // Anything else, such as a space, a digit or '-', fails here without consuming
                // input; the message lists the nine rule alternatives.
                NoViableAltException nvae =
                    new NoViableAltException("1:1: Tokens : ( T15 | T16 | QUESTION_MARK | TIMES | PLUS | COMMA | PIPE | PCDATA | NAME );", 2, 0, input);

                throw nvae;
            }
        }

        // Each branch runs exactly one rule, so each call to mTokens reads exactly one token.
        switch (alt2) {
            case 1 :
                {
                mLparen(); 

                }
                break;
            case 2 :
                {
                mRparen(); 

                }
                break;
            case 3 :
                {
                mQuestion(); 

                }
                break;
            case 4 :
                {
                mTimes(); 

                }
                break;
            case 5 :
                {
                mPlus(); 

                }
                break;
            case 6 :
                {
                mComma(); 

                }
                break;
            case 7 :
                {
                mPipe(); 

                }
                break;
            case 8 :
                {
                mPcdata(); 

                }
                break;
            case 9 :
                {
                mName(); 

                }
                break;

        }

    }


 

}
