/*
 * Splits a query string into tokens using two hand-coded automata. scanNextToken asks the stream
 * to begin a token, runs the automaton of the current lexical state, and backs the stream up to
 * the end of the longest match. It then either builds a QueryStringToken or skips the text and
 * loops. The DEFAULT state (lexState 1) first tries single-character literals and otherwise runs
 * runBoostMachine, while the Boost state (lexState 0) runs jjMoveNfa_1; jjnewLexState enters Boost
 * after kind 14 and returns after kind 22. The automata share curChar, the two-half stateQueue,
 * stateMarks with generation, and the matchedKind/matchedPosition result fields.
 */
package minetra.engine;

import java.io.IOException;
import java.io.PrintStream;

/** Token Manager. */
public class BoostTokenManager implements QueryStringConstants {

	public PrintStream debugStream = System.out;

	/**
	 * Records a one-character match ending at pos and returns the number of characters consumed,
	 * which scanNextToken uses as curPos.
	 */
	private final int jjStopAtPos(int pos, int kind) {
		matchedKind = kind;
		matchedPosition = pos;
		return pos + 1;
	}

	/**
	 * Entry for the DEFAULT state: five characters map directly to literal kinds 10 to 14, whose
	 * images are in jjstrLiteralImages. The kind 18 character may still grow into a longer token
	 * through NFA state 21, and any other character runs the NFA from state 0.
	 */
	private final int jjMoveStringLiteralDfa0_0() {
		switch (curChar) {
		case 40:
			return jjStopAtPos(0, 12);
		case 41:
			return jjStopAtPos(0, 13);
		case 43:
			return jjStopAtPos(0, 10);
		case 45:
			return jjStopAtPos(0, 11);
		case 94:
			return jjStopAtPos(0, 14);
		case 126:
			return jjStartNfaWithStates_0(0, 18, 21);
		default:
			return runBoostMachine(0, 0);
		}
	}

	/**
	 * Records kind as a match at pos, reads one more character and continues the NFA from state.
	 * The NFA overwrites matchedKind only when it accepts, so the literal stays the result unless
	 * a longer token is found; at end of input the one-character match is returned at once.
	 */
	private final int jjStartNfaWithStates_0(int pos, int kind, int state) {
		matchedKind = kind;
		matchedPosition = pos;
		try {
			curChar = inputStream.readChar();
		} catch (IOException e) {
			return pos + 1;
		}
		return runBoostMachine(state, pos + 1);
	}

	/**
	 * Queues state for the next character unless it was already queued in this step. A state
	 * counts as queued when its mark equals the current generation, so stateMarks needs no
	 * clearing between steps.
	 */
	private final void jjCheckNAdd(int state) {
		if (stateMarks[state] != generation) {
			stateQueue[queueSize++] = state;
			stateMarks[state] = generation;
		}
	}

	/**
	 * Queues nextStates[start] through nextStates[end] inclusive, with no duplicate check; for
	 * example (5, 7) adds states 30, 31 and 32.
	 */
	private final void jjAddStates(int start, int end) {
		do {
			stateQueue[queueSize++] = nextStates[start];
		} while (start++ != end);
	}

	private final void jjCheckNAddTwoStates(int state1, int state2) {
		jjCheckNAdd(state1);
		jjCheckNAdd(state2);
	}

	/**
	 * Same range walk as jjAddStates but with the duplicate check; (0, 4) queues 27, 30, 31, 32
	 * and 28.
	 */
	private final void jjCheckNAddStates(int start, int end) {
		do {
			jjCheckNAdd(nextStates[start]);
		} while (start++ != end);
	}

	/**
	 * Bit tables read by charMatches for characters at or above 128. unicodeBitsLow is indexed by
	 * bits 6-7 of the low byte when the high byte is zero; otherwise unicodeBitsHigh is indexed by
	 * the high byte's top two bits.
	 */
	public static final long[] unicodeBitsHigh = { 0xfffffffffffffffeL, 0xffffffffffffffffL, 0xffffffffffffffffL,
			0xffffffffffffffffL };
	public static final long[] unicodeBitsLow = { 0x0L, 0x0L, 0xffffffffffffffffL, 0xffffffffffffffffL };

	// Runs the NFA of the DEFAULT lexical state.
	private final int runBoostMachine(int startState, int curPos) {
		// stateQueue is used as two halves of 35 slots. States for the current character are
		// popped from one half, from top down to startsAt, while successors are appended to the
		// other half starting at queueSize; here the start state sits at slot 0 and successors
		// begin at 35.
		int startsAt = 0;
		queueSize = 35;
		int top = 1;
		stateQueue[0] = startState;
		// kind holds the lowest kind number accepted at this character, with 0x7fffffff meaning
		// none, so lower kinds win when several states accept the same text.
		int kind = 0x7fffffff;
		while (true) {
			// A new generation per character invalidates all marks at once; the marks are reset
			// before the counter can overflow.
			if (++generation == 0x7fffffff) {
				resetStateMarks();
			}
			// Characters below 64 are tested as bit curChar of a 64-bit mask. Characters 64 to 127
			// use bit curChar - 64 of another set of masks, and higher characters go through
			// charMatches.
			if (curChar < 64) {
				long bit = 1L << curChar;
				do {
					switch (stateQueue[--top]) {
					case 0:
						if ((0xfbffd4f8fffffdffL & bit) != 0L) {
							if (kind > 21)
								kind = 21;
							jjCheckNAddTwoStates(23, 24);
						} else if ((0x100000200L & bit) != 0L) {
							if (kind > 6)
								kind = 6;
						} else if (curChar == 34)
							jjCheckNAdd(15);
						else if (curChar == 33) {
							if (kind > 9)
								kind = 9;
						}
						// A character can pass both this test and the one above, starting a kind
						// 21 path and a kind 17 path together. While both accept, kind 17 wins
						// because it is lower, so kind 21 is reported only if its path runs
						// longer.
						if ((0x7bffd0f8fffffdffL & bit) != 0L) {
							if (kind > 17)
								kind = 17;
							jjCheckNAddStates(0, 4);
						}
						if (curChar == 39)
							jjCheckNAdd(18);
						else if (curChar == 38)
							stateQueue[queueSize++] = 4;
						break;
					case 4:
						if (curChar == 38 && kind > 7)
							kind = 7;
						break;
					case 5:
						if (curChar == 38)
							stateQueue[queueSize++] = 4;
						break;
					case 13:
						if (curChar == 33 && kind > 9)
							kind = 9;
						break;
					case 14:
						if (curChar == 34)
							jjCheckNAdd(15);
						break;
					case 15:
						if ((~0x400000000L & bit) != 0L)
							jjCheckNAddTwoStates(15, 16);
						break;
					case 16:
						if (curChar == 34 && kind > 15)
							kind = 15;
						break;
					case 17:
						if (curChar == 39)
							jjCheckNAdd(18);
						break;
					case 18:
						if ((~0x8000000000L & bit) != 0L)
							jjCheckNAddTwoStates(18, 19);
						break;
					case 19:
						if (curChar == 39 && kind > 16)
							kind = 16;
						break;
					case 21:
						if ((0x3ff000000000000L & bit) == 0L)
							break;
						if (kind > 19)
							kind = 19;
						// State 21 re-queues itself, so each further character from its mask
						// extends the kind 19 match.
						stateQueue[queueSize++] = 21;
						break;
					case 22:
						if ((0xfbffd4f8fffffdffL & bit) == 0L)
							break;
						if (kind > 21)
							kind = 21;
						jjCheckNAddTwoStates(23, 24);
						break;
					case 23:
						if ((0xfbfffcf8fffffdffL & bit) == 0L)
							break;
						if (kind > 21)
							kind = 21;
						jjCheckNAddTwoStates(23, 24);
						break;
					case 25:
						if ((0x84002f0600000000L & bit) == 0L)
							break;
						if (kind > 21)
							kind = 21;
						jjCheckNAddTwoStates(23, 24);
						break;
					case 26:
						if ((0x7bffd0f8fffffdffL & bit) == 0L)
							break;
						if (kind > 17)
							kind = 17;
						jjCheckNAddStates(0, 4);
						break;
					case 27:
						if ((0x7bfff8f8fffffdffL & bit) == 0L)
							break;
						if (kind > 17)
							kind = 17;
						jjCheckNAddTwoStates(27, 28);
						break;
					case 29:
						if ((0x84002f0600000000L & bit) == 0L)
							break;
						if (kind > 17)
							kind = 17;
						jjCheckNAddTwoStates(27, 28);
						break;
					case 30:
						if ((0x7bfff8f8fffffdffL & bit) != 0L)
							jjAddStates(5, 7);
						break;
					case 31:
						if (curChar == 42 && kind > 20)
							kind = 20;
						break;
					case 33:
						if ((0x84002f0600000000L & bit) != 0L)
							jjAddStates(5, 7);
						break;
					default:
						break;
					}
				} while (top != startsAt);
			} else if (curChar < 128) {
				long bit = 1L << (curChar & 077);
				do {
					switch (stateQueue[--top]) {
					case 0:
						if ((0x97ffffff97ffffffL & bit) != 0L) {
							if (kind > 17)
								kind = 17;
							jjCheckNAddStates(0, 4);
						} else if (curChar == 126)
							stateQueue[queueSize++] = 21;
						if ((0x97ffffff97ffffffL & bit) != 0L) {
							if (kind > 21)
								kind = 21;
							jjCheckNAddTwoStates(23, 24);
						}
						if (curChar == 92)
							jjCheckNAddStates(8, 10);
						else if (curChar == 78)
							stateQueue[queueSize++] = 11;
						else if (curChar == 124)
							stateQueue[queueSize++] = 8;
						else if (curChar == 79)
							stateQueue[queueSize++] = 6;
						else if (curChar == 65)
							stateQueue[queueSize++] = 2;
						break;
					case 1:
						if (curChar == 68 && kind > 7)
							kind = 7;
						break;
					case 2:
						if (curChar == 78)
							stateQueue[queueSize++] = 1;
						break;
					case 3:
						if (curChar == 65)
							stateQueue[queueSize++] = 2;
						break;
					case 6:
						if (curChar == 82 && kind > 8)
							kind = 8;
						break;
					case 7:
						if (curChar == 79)
							stateQueue[queueSize++] = 6;
						break;
					case 8:
						if (curChar == 124 && kind > 8)
							kind = 8;
						break;
					case 9:
						if (curChar == 124)
							stateQueue[queueSize++] = 8;
						break;
					case 10:
						if (curChar == 84 && kind > 9)
							kind = 9;
						break;
					case 11:
						if (curChar == 79)
							stateQueue[queueSize++] = 10;
						break;
					case 12:
						if (curChar == 78)
							stateQueue[queueSize++] = 11;
						break;
					case 15:
						jjAddStates(11, 12);
						break;
					case 18:
						jjAddStates(13, 14);
						break;
					case 20:
						if (curChar == 126)
							stateQueue[queueSize++] = 21;
						break;
					case 22:
					case 23:
						if ((0x97ffffff97ffffffL & bit) == 0L)
							break;
						if (kind > 21)
							kind = 21;
						jjCheckNAddTwoStates(23, 24);
						break;
					// States 24, 28, 32 and 34 are escape prefixes: on char 92 they queue the
					// state that accepts the next character from a separate mask, and that state
					// rejoins the surrounding loop.
					case 24:
						if (curChar == 92)
							jjCheckNAddTwoStates(25, 25);
						break;
					case 25:
						if ((0x6800000078000000L & bit) == 0L)
							break;
						if (kind > 21)
							kind = 21;
						jjCheckNAddTwoStates(23, 24);
						break;
					case 26:
						if ((0x97ffffff97ffffffL & bit) == 0L)
							break;
						if (kind > 17)
							kind = 17;
						jjCheckNAddStates(0, 4);
						break;
					case 27:
						if ((0x97ffffff97ffffffL & bit) == 0L)
							break;
						if (kind > 17)
							kind = 17;
						jjCheckNAddTwoStates(27, 28);
						break;
					case 28:
						if (curChar == 92)
							jjCheckNAddTwoStates(29, 29);
						break;
					case 29:
						if ((0x6800000078000000L & bit) == 0L)
							break;
						if (kind > 17)
							kind = 17;
						jjCheckNAddTwoStates(27, 28);
						break;
					case 30:
						if ((0x97ffffff97ffffffL & bit) != 0L)
							jjAddStates(5, 7);
						break;
					case 32:
						if (curChar == 92)
							jjCheckNAddTwoStates(33, 33);
						break;
					case 33:
						if ((0x6800000078000000L & bit) != 0L)
							jjAddStates(5, 7);
						break;
					case 34:
						if (curChar == 92)
							jjCheckNAddStates(8, 10);
						break;
					default:
						break;
					}
				} while (top != startsAt);
			} else {
				// Splits a 16-bit character for charMatches; for example 0x4E2D gives hiByte 78,
				// wordIndex1 1, hiMask bit 14, wordIndex2 0 and loMask bit 45.
				int hiByte = (curChar >> 8);
				int wordIndex1 = hiByte >> 6;
				long hiMask = 1L << (hiByte & 077);
				int wordIndex2 = (curChar & 0xff) >> 6;
				long loMask = 1L << (curChar & 077);
				do {
					switch (stateQueue[--top]) {
					case 0:
						if (charMatches(hiByte, wordIndex1, wordIndex2, hiMask, loMask)) {
							if (kind > 21)
								kind = 21;
							jjCheckNAddTwoStates(23, 24);
						}
						if (charMatches(hiByte, wordIndex1, wordIndex2, hiMask, loMask)) {
							if (kind > 17)
								kind = 17;
							jjCheckNAddStates(0, 4);
						}
						break;
					case 15:
						if (charMatches(hiByte, wordIndex1, wordIndex2, hiMask, loMask)) {
							jjAddStates(11, 12);
						}
						break;
					case 18:
						if (charMatches(hiByte, wordIndex1, wordIndex2, hiMask, loMask)) {
							jjAddStates(13, 14);
						}
						break;
					case 22:
					case 23:
						if (!charMatches(hiByte, wordIndex1, wordIndex2, hiMask, loMask))
							break;
						if (kind > 21)
							kind = 21;
						jjCheckNAddTwoStates(23, 24);
						break;
					case 26:
						if (!charMatches(hiByte, wordIndex1, wordIndex2, hiMask, loMask))
							break;
						if (kind > 17)
							kind = 17;
						jjCheckNAddStates(0, 4);
						break;
					case 27:
						if (!charMatches(hiByte, wordIndex1, wordIndex2, hiMask, loMask))
							break;
						if (kind > 17)
							kind = 17;
						jjCheckNAddTwoStates(27, 28);
						break;
					case 30:
						if (charMatches(hiByte, wordIndex1, wordIndex2, hiMask, loMask)) {
							jjAddStates(5, 7);
						}
						break;
					default:
						break;
					}
				} while (top != startsAt);
			}
			// An accept is recorded after every character, so the last one recorded is the longest
			// match; curPos is the index of the character just read.
			if (kind != 0x7fffffff) {
				matchedKind = kind;
				matchedPosition = curPos;
				kind = 0x7fffffff;
			}
			++curPos;
			// Swaps halves: the successors just queued become the states to process, new ones go
			// to the other half, and startsAt flips between 0 and 35. If nothing was queued, the
			// automaton is dead and curPos, now the count of characters read, is returned.
			int actualSize = top = queueSize;
			queueSize = startsAt;
			if (actualSize == (startsAt = 35 - startsAt))
				return curPos;
			// End of input stops the scan and keeps whatever match was already recorded.
			try {
				curChar = inputStream.readChar();
			} catch (IOException e) {
				return curPos;
			}
		}
	}

	private final int jjMoveStringLiteralDfa0_1() {
		return jjMoveNfa_1(0, 0);
	}

	// Runs the NFA of the Boost lexical state, which matches numbers.
	private final int jjMoveNfa_1(int startState, int curPos) {
		// Uses the same two-half scheme as runBoostMachine but with 3-slot halves. Only characters
		// below 64 can advance this automaton, because the other branches have no states.
		int startsAt = 0;
		queueSize = 3;
		int top = 1;
		stateQueue[0] = startState;
		int kind = 0x7fffffff;
		while (true) {
			if (++generation == 0x7fffffff) {
				resetStateMarks();
			}
			if (curChar < 64) {
				long bit = 1L << curChar;
				do {
					switch (stateQueue[--top]) {
					case 0:
						// State 0 accepts kind 22 and queues nextStates[15..16], which are itself
						// and state 1. State 1 leads to state 2, which loops on the same mask and
						// also accepts kind 22.
						if ((0x3ff000000000000L & bit) == 0L)
							break;
						if (kind > 22)
							kind = 22;
						jjAddStates(15, 16);
						break;
					case 1:
						if (curChar == 46)
							jjCheckNAdd(2);
						break;
					case 2:
						if ((0x3ff000000000000L & bit) == 0L)
							break;
						if (kind > 22)
							kind = 22;
						jjCheckNAdd(2);
						break;
					default:
						break;
					}
				} while (top != startsAt);
			} else if (curChar < 128) {
				long bit = 1L << (curChar & 077);
				do {
					switch (stateQueue[--top]) {
					default:
						break;
					}
				} while (top != startsAt);
			} else {
				int hiByte = (curChar >> 8);
				int wordIndex1 = hiByte >> 6;
				long hiMask = 1L << (hiByte & 077);
				int wordIndex2 = (curChar & 0xff) >> 6;
				long loMask = 1L << (curChar & 077);
				do {
					switch (stateQueue[--top]) {
					default:
						break;
					}
				} while (top != startsAt);
			}
			if (kind != 0x7fffffff) {
				matchedKind = kind;
				matchedPosition = curPos;
				kind = 0x7fffffff;
			}
			++curPos;
			int actualSize = top = queueSize;
			queueSize = startsAt;
			if (actualSize == (startsAt = 3 - startsAt))
				return curPos;
			try {
				curChar = inputStream.readChar();
			} catch (IOException e) {
				return curPos;
			}
		}
	}

	/**
	 * Successor lists addressed by index ranges: 0-4 and 5-7 for the DEFAULT NFA, 8-10 from states
	 * 0 and 34, 11-12 from state 15, 13-14 from state 18, and 15-16 from the Boost NFA's state 0.
	 */
	public static final int[] nextStates = { 27, 30, 31, 32, 28, 30, 31, 32, 29, 33, 25, 15, 16, 18, 19, 0, 1, };

	/**
	 * Only hiByte 0 consults unicodeBitsLow through i2 and mask2. Every other high byte is decided
	 * by unicodeBitsHigh through i1 and mask1 alone, ignoring the low byte.
	 */
	private static final boolean charMatches(int hiByte, int i1, int i2, long mask1, long mask2) {
		switch (hiByte) {
		case 0:
			return ((unicodeBitsLow[i2] & mask2) != 0L);
		default:
			if ((unicodeBitsHigh[i1] & mask1) != 0L) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Fixed images for literal kinds; a null entry makes buildToken take the matched text from the
	 * stream instead. Index 0 is the end-of-input kind.
	 */
	public static final String[] jjstrLiteralImages = { "", null, null, null, null, null, null, null, null, null, "+",
			"-", "(", ")", "^", null, null, null, "~", null, null, null, null, };
	public static final String[] lexStateNames = { "Boost", "DEFAULT", };

	/**
	 * Lexical state to enter after each kind, where -1 means stay; index 14 switches to 0 (Boost)
	 * and index 22 switches back to 1 (DEFAULT), matching lexStateNames.
	 */
	public static final int[] jjnewLexState = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, -1, -1,
			-1, -1, -1, -1, 1, };

	/**
	 * 0x7fff81 has bits 0, 7 and 8 through 22 set. Under the check in scanNextToken, kinds 1 to 6
	 * are therefore dropped, including the kind 6 recognised in NFA state 0.
	 */
	public static final long[] skipTokenMask = { 0x7fff81L };
	public static final long[] specialTokenMask = { 0x40L };

	public QueryStringCharStream inputStream;

	/**
	 * Sets every mark below the restarted generation so that no state looks already queued.
	 */
	private final void resetStateMarks() {
		generation = Integer.MIN_VALUE + 1;
		for (int i = 35; i-- > 0;)
			stateMarks[i] = Integer.MIN_VALUE;
	}

	/**
	 * Rebinds the manager to a new stream and returns to initialLexState, discarding the queue
	 * position, match position and marks left from the previous stream.
	 */
	public void setInputStream(QueryStringCharStream stream) {
		queueSize = 0;
		matchedPosition = 0;
		lexState = initialLexState;
		inputStream = stream;
		resetStateMarks();
	}

	private final int[] stateMarks = new int[35];
	private final int[] stateQueue = new int[70];
	/**
	 * Character under examination, shared by all automaton methods; each method reads ahead into
	 * it.
	 */
	public char curChar;

	public BoostTokenManager(QueryStringCharStream stream) {
		inputStream = stream;
	}

	/**
	 * Must run after the stream's span has been set for the current match, by BeginToken and any
	 * backup, because positions and non-literal images are read from the stream.
	 */
	public QueryStringToken buildToken() {
		String im = jjstrLiteralImages[matchedKind];
		QueryStringToken t = QueryStringToken.newToken(matchedKind);
		t.kind = matchedKind;
		im = (im == null) ? inputStream.GetImage() : im;
		t.image = im;
		t.beginLine = inputStream.getBeginLine();
		t.beginColumn = inputStream.getBeginColumn();
		t.endLine = inputStream.getEndLine();
		t.endColumn = inputStream.getEndColumn();
		return t;
	}

	public int lexState = 1;
	public int initialLexState = 1;

	/**
	 * Loops until a returnable token is found: each pass starts a token, runs the current state's
	 * automaton, and on a match pushes back any characters read past it. Skipped kinds may still
	 * change lexState before the next pass.
	 */
	public QueryStringToken scanNextToken() {
		QueryStringToken matchedToken = null;
		int curPos = 0;

		EOFLoop: for (;;) {
			try {
				// An IOException here means no input is left, and an end-of-input token of kind 0
				// is returned.
				curChar = inputStream.BeginToken();
			} catch (IOException e) {
				matchedKind = 0;
				matchedToken = buildToken();
				return matchedToken;
			}

			switch (lexState) {
			case 0:
				matchedKind = Integer.MAX_VALUE;
				matchedPosition = 0;
				curPos = jjMoveStringLiteralDfa0_1();
				break;
			case 1:
				matchedKind = Integer.MAX_VALUE;
				matchedPosition = 0;
				curPos = jjMoveStringLiteralDfa0_0();
				break;
			}
			if (matchedKind != Integer.MAX_VALUE) {
				// matchedPosition is the index of the last accepted character, so curPos -
				// matchedPosition - 1 characters were read beyond it. For example, curPos 5 and
				// matchedPosition 2 back up 2 characters, leaving a 3-character token.
				if (matchedPosition + 1 < curPos)
					inputStream.backup(curPos - matchedPosition - 1);
				// kinds whose bit is set are returned to the caller, the others are skipped
				if ((skipTokenMask[matchedKind >> 6] & (1L << (matchedKind & 077))) != 0L) {
					matchedToken = buildToken();
					if (jjnewLexState[matchedKind] != -1)
						lexState = jjnewLexState[matchedKind];
					break EOFLoop;
				}
				if (jjnewLexState[matchedKind] != -1)
					lexState = jjnewLexState[matchedKind];
				continue EOFLoop;
			}
			// No state accepted even one character, so the position, the text read so far and
			// whether input ended are reported in a TokenManagerError.
			int error_line = inputStream.getEndLine();
			int error_column = inputStream.getEndColumn();
			String error_after = null;
			boolean EOFSeen = false;
			// Probing one more character shows whether the failure happened at end of input; on
			// end of input the column or line is advanced past the offending character.
			try {
				inputStream.readChar();
				inputStream.backup(1);
			} catch (IOException e1) {
				EOFSeen = true;
				error_after = curPos <= 1 ? "" : inputStream.GetImage();
				if (curChar == '\n' || curChar == '\r') {
					error_line++;
					error_column = 0;
				} else
					error_column++;
			}
			if (!EOFSeen) {
				inputStream.backup(1);
				error_after = curPos <= 1 ? "" : inputStream.GetImage();
			}
			throw new TokenManagerError(EOFSeen, lexState, error_line, error_column, error_after, curChar, 0);
		}
		return matchedToken;
	}

	/**
	 * queueSize is the next free slot in the stateQueue half being filled, and generation is
	 * compared against stateMarks.
	 */
	public int queueSize;
	public int generation;
	/**
	 * Result of the last automaton run: matchedKind stays Integer.MAX_VALUE until some state
	 * accepts, and matchedPosition is the zero-based index of the match's last character.
	 */
	public int matchedPosition;
	public int matchedKind;

}
