/*
 * Splits date, time and duration text into tokens, one per call to mTokens. A single look-ahead
 * character picks the rule, each punctuation or letter rule consumes exactly one character and
 * sets the token type, and matchNumber consumes a run of digits. For example "P1Y" becomes type
 * 11, then 4 for "1", then 12, and "2004-05" becomes 4, 5, 4 because digit runs are taken whole.
 * Any character outside the listed set raises NoViableAltException.
 */
package minetra.engine;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.EarlyExitException;
import org.antlr.runtime.IntStream;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.MismatchedTokenException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;

public class DateLexer extends Lexer {

	/**
	 * Any mismatch during match is reported by throwing MismatchedTokenException for the expected
	 * type.
	 */
	public void mismatch(IntStream input, int ttype, BitSet follow) throws RecognitionException {
		throw new MismatchedTokenException(ttype, input);
	}

	public DateLexer() {
	}

	public DateLexer(CharStream input) {
		super(input);
	}

	public String getGrammarFileName() {
		return "com/minetra/xquery/datetime/Date.g";
	}

	/**
	 * Every single-character rule follows this pattern: match consumes the character or throws,
	 * and only then is the token type stored in type.
	 */
	public final void matchDash() throws RecognitionException {
		try {
			int _type = 5;

			match('-');

			type = _type;
		} finally {
		}
	}

	public final void matchT() throws RecognitionException {
		try {
			int _type = 6;

			match('T');

			type = _type;
		} finally {
		}
	}

	public final void matchColon() throws RecognitionException {
		try {
			int _type = 7;

			match(':');

			type = _type;
		} finally {
		}
	}

	public final void matchDot() throws RecognitionException {
		try {
			int _type = 8;

			match('.');

			type = _type;
		} finally {
		}
	}

	public final void matchZ() throws RecognitionException {
		try {
			int _type = 9;

			match('Z');

			type = _type;
		} finally {
		}
	}

	public final void matchPlus() throws RecognitionException {
		try {
			int _type = 10;

			match('+');

			type = _type;
		} finally {
		}
	}

	public final void matchP() throws RecognitionException {
		try {
			int _type = 11;

			match('P');

			type = _type;
		} finally {
		}
	}

	public final void matchY() throws RecognitionException {
		try {
			int _type = 12;

			match('Y');

			type = _type;
		} finally {
		}
	}

	public final void matchM() throws RecognitionException {
		try {
			int _type = 13;

			match('M');

			type = _type;
		} finally {
		}
	}

	public final void matchD() throws RecognitionException {
		try {
			int _type = 14;

			match('D');

			type = _type;
		} finally {
		}
	}

	public final void matchH() throws RecognitionException {
		try {
			int _type = 15;

			match('H');

			type = _type;
		} finally {
		}
	}

	public final void matchS() throws RecognitionException {
		try {
			int _type = 16;

			match('S');

			type = _type;
		} finally {
		}
	}

	/**
	 * Greedy: keeps consuming while the next character is a digit, so "123" is one token of type
	 * 4.
	 */
	public final void matchNumber() throws RecognitionException {
		try {
			int _type = 4;

			int cnt1 = 0;
			loop1:
			while (true) {
				// 2 means exit; it stays 2 unless the look-ahead is a digit.
				int alt1 = 2;
				int LA1_0 = input.LA(1);

				if (((LA1_0 >= '0' && LA1_0 <= '9'))) {
					alt1 = 1;
				}

				switch (alt1) {
				case 1:
					matchRange('0', '9');

					cnt1++;
					break;

				default:
					// Leaving after zero digits is an error, so at least one digit is required;
					// mTokens only calls this after seeing a digit.
					if (cnt1 >= 1)
						break loop1;
					EarlyExitException eee = new EarlyExitException(1, input);
					throw eee;
				}
			}

			type = _type;
		} finally {
		}
	}

	// $ANTLR start Tokens
	public void mTokens() throws RecognitionException {
		// The initial 13 is overwritten in every case that does not throw.
		int alt2 = 13;
		switch (input.LA(1)) {
		case '-':
			alt2 = 1;
			break;
		case 'T':
			alt2 = 2;
			break;
		case ':':
			alt2 = 3;
			break;
		case '.':
			alt2 = 4;
			break;
		case 'Z':
			alt2 = 5;
			break;
		case '+':
			alt2 = 6;
			break;
		case 'P':
			alt2 = 7;
			break;
		case 'Y':
			alt2 = 8;
			break;
		case 'M':
			alt2 = 9;
			break;
		case 'D':
			alt2 = 10;
			break;
		case 'H':
			alt2 = 11;
			break;
		case 'S':
			alt2 = 12;
			break;
		case '0':
		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '6':
		case '7':
		case '8':
		case '9':
			alt2 = 13;
			break;
		default:
			NoViableAltException nvae = new NoViableAltException("1:1: Tokens : ( T5 | T6 | T7 | T8 | T9 | T10 | T11 | T12 | T13 | T14 | T15 | T16 | NUMBER );",
					2, 0, input);

			throw nvae;
		}

		// The second switch runs the rule chosen above, a choice made from one character of
		// look-ahead alone.
		switch (alt2) {
		case 1:
		{
			matchDash();
		}
		break;
		case 2:
		{
			matchT();
		}
		break;
		case 3:
		{
			matchColon();
		}
		break;
		case 4:
		{
			matchDot();
		}
		break;
		case 5:
		{
			matchZ();
		}
		break;
		case 6:
		{
			matchPlus();
		}
		break;
		case 7:
		{
			matchP();
		}
		break;
		case 8:
		{
			matchY();
		}
		break;
		case 9:
		{
			matchM();
		}
		break;
		case 10:
		{
			matchD();
		}
		break;
		case 11:
		{
			matchH();
		}
		break;
		case 12:
		{
			matchS();
		}
		break;
		case 13:
		{
			matchNumber();
		}
		break;
		}
	}
	// $ANTLR end Tokens
}
