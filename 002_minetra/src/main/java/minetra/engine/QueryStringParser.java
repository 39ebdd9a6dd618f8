/*
 * Parses a full-text query string into an ExecutionPlan with a hand-written recursive-descent
 * parser. The static parse builds an instance whose default conjunction comes from defaultOp, then
 * reinit loads the query text and parseQueryBody reads modifiers, clauses and conjunctions. Each
 * clause goes through addClause, which sets its required and prohibited flags from the default
 * conjunction. Lookahead runs through peekKind and consume, which share currentToken, nextKind and
 * tokenCount. When a choice point finds no match, it records tokenCount in expectedChoices, and
 * generateParseException later reads these entries to list the expected token kinds.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryValueException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;

/**
 * Parser for full-text query strings. A query is a sequence of clauses, each with optional modifiers and joined by an
 * optional conjunction; a clause is either a parenthesized query or a term, which may be a phrase, prefix, wildcard or
 * fuzzy term with an optional slop or boost.
 */
public class QueryStringParser implements QueryStringConstants {
	/**
	 * Default conjunction; it decides how clauses with no explicit conjunction are flagged in
	 * addClause.
	 */
	private enum Operator {
		OR, AND
	}

	/**
	 * Parse the given query string into a query
	 */
	public static ExecutionPlan parse(String query, Analyzer analyzer, String defaultOp, boolean analyzeWildcards)
			throws ParseException {
		// TokenManagerError from the scanner is rethrown as ParseException, so callers handle a
		// single checked exception type.
		try {
			QueryStringParser parser = new QueryStringParser(analyzer, defaultOp, analyzeWildcards);
			return parser.parseQuery(query);
		} catch (TokenManagerError tokenError) {
			throw new ParseException(tokenError.getMessage());
		}
	}

	private Operator conjunction;
	private Analyzer analyzer;
	private boolean analyzeWildcards;

	private QueryStringParser(Analyzer analyzer, String defaultOp, boolean analyzeWildcards) {
		// The token manager needs a stream when it is built, so an empty one is passed here and
		// parseQuery swaps in the real text. A null defaultOp falls back to OR, and any value
		// other than OR or AND throws.
		this(new CharStreamAdapter(new StringReader("")));
		this.analyzer = analyzer;
		if (defaultOp == null || "OR".equals(defaultOp)) {
			conjunction = Operator.OR;
		} else if ("AND".equals(defaultOp)) {
			conjunction = Operator.AND;
		} else {
			throw new MinetraXQueryValueException(new String[] { "fts-conjunction", defaultOp });
		}
		this.analyzeWildcards = analyzeWildcards;
	}

	private ExecutionPlan parseQuery(String query) throws ParseException, TokenManagerError {
		// reinit also clears the lookahead and the expectedChoices markers, so each parse starts
		// from a clean state.
		reinit(new CharStreamAdapter(new StringReader(query)));
		return parseQueryBody();
	}

	/**
	 * conj: 1 joins with AND, 2 with OR; mods: 10 marks a prohibited clause, 11 a required one.
	 */
	private void addClause(List<AttributeUse> clauses, int conj, int mods, ExecutionPlan q) {
		// An AND between clauses makes the previous clause required too, so for "a AND b" both
		// clauses end up required unless the first is prohibited.
		if (clauses.size() > 0 && conj == 1) {
			AttributeUse c = clauses.get(clauses.size() - 1);
			if (!c.isProhibited()) {
				c.setRequired(true);
			}
		}
		// With AND as the default, an explicit OR turns the previous clause back to optional, so
		// "a OR b" gives two optional clauses.
		if (clauses.size() > 0 && conjunction == Operator.AND && conj == 2) {
			AttributeUse c = clauses.get(clauses.size() - 1);
			if (!c.isProhibited()) {
				c.setRequired(false);
			}
		}

		// A null query still applies the changes above to the previous clause, but adds no clause
		// of its own.
		if (q == null) {
			return;
		}

		boolean required, prohibited;
		// With OR as the default, a clause is required only when it carries the required modifier
		// or follows AND. With AND as the default, it is required unless it is prohibited or
		// follows OR.
		if (conjunction == Operator.OR) {
			prohibited = mods == 10;
			required = (mods == 11);
			if (conj == 1 && !prohibited) {
				required = true;
			}
		} else {
			prohibited = mods == 10;
			required = !prohibited && conj != 2;
		}
		if (required && prohibited) {
			throw new RuntimeException("Clause cannot be both required and prohibited");
		}

		clauses.add(new AttributeUse(q, required, prohibited));
	}

	/**
	 * Analyzes the term when analyzeWildcards is switched on
	 */
	private String analyzeTerm(String term) {
		if (analyzeWildcards && analyzer != null) {
			// Only the first token the analyzer produces is used. If no token comes out, or an
			// IOException is thrown, the raw term is kept.
			TokenStream source = analyzer.tokenStream(null, new StringReader(term));
			Token t;
			try {
				t = source.next();
			} catch (IOException e) {
				t = null;
			}
			return t == null ? term : t.termText();
		}
		return term;
	}

	/**
	 * Returns 0 when the next token is not a conjunction, and marks the choice point so that a
	 * later error can list the conjunction kinds.
	 */
	public final int Conjunction() throws ParseException {
		int ret = 0;
		switch ((nextKind == -1) ? peekKind() : nextKind) {
		case 7:
		case 8: {
			switch ((nextKind == -1) ? peekKind() : nextKind) {
			case 7: {
				consume(7);
				ret = 1;
				break;
			}
			case 8: {
				consume(8);
				ret = 2;
				break;
			}
			default:
				expectedChoices[0] = tokenCount;
				consume(-1);
				throw new ParseException();
			}
			break;
		}
		default:
			expectedChoices[1] = tokenCount;
		}
		return ret;
	}

	/**
	 * Kinds 9 and 11 both map to the prohibited code 10, and kind 10 maps to the required code 11.
	 * Returns 0 when no modifier is present.
	 */
	public final int Modifiers() throws ParseException {
		int ret = 0;
		switch ((nextKind == -1) ? peekKind() : nextKind) {
		case 9:
		case 10:
		case 11: {
			switch ((nextKind == -1) ? peekKind() : nextKind) {
			case 9: {
				consume(9);
				ret = 10;
				break;
			}
			case 10: {
				consume(10);
				ret = 11;
				break;
			}
			case 11: {
				consume(11);
				ret = 10;
				break;
			}
			default:
				expectedChoices[2] = tokenCount;
				consume(-1);
				throw new ParseException();
			}
			break;
		}
		default:
			expectedChoices[3] = tokenCount;
		}
		return ret;
	}

	public final ExecutionPlan parseQueryBody() throws ParseException {
		List<AttributeUse> clauses = new ArrayList();
		ExecutionPlan firstQuery = null;
		int mods = Modifiers();
		ExecutionPlan q = parseClause();
		addClause(clauses, 0, mods, q);
		// A clause is remembered only when it has no modifier, so that a lone unmodified clause
		// can be returned without a BooleanQuery around it.
		if (mods == 0) {
			firstQuery = q;
		}
		// The loop keeps going while the next token can start a conjunction, a modifier or a
		// clause; any other token ends the body, for example the closing parenthesis.
		label_1: while (true) {
			switch ((nextKind == -1) ? peekKind() : nextKind) {
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 15:
			case 16:
			case 17:
			case 20:
			case 21:
			case 22: {
				int conj = Conjunction();
				mods = Modifiers();
				q = parseClause();
				addClause(clauses, conj, mods, q);
				break;
			}
			default:
				expectedChoices[4] = tokenCount;
				break label_1;
			}
		}
		// When more clauses follow, or the single clause carried a modifier, they are collected
		// into a BooleanQuery in their original order.
		if (clauses.size() == 1 && firstQuery != null) {
			return firstQuery;
		} else {
			BooleanQuery query = new BooleanQuery();
			for (int i = 0; i < clauses.size(); i++) {
				query.addClause(clauses.get(i));
			}
			return query;
		}
	}

	public final ExecutionPlan parseClause() throws ParseException {
		QueryStringToken fieldToken = null;
		ExecutionPlan q;
		switch ((nextKind == -1) ? peekKind() : nextKind) {
		case 12: {
			// parenthesized query
			consume(12);
			// Parenthesized groups recurse into parseQueryBody, so nesting depth is limited only
			// by the stack; kind 13 must close the group.
			q = parseQueryBody();
			consume(13);
			break;
		}
		case 15:
		case 16:
		case 17:
		case 20:
		case 21:
		case 22: {
			q = parseTerm();
			break;
		}
		default:
			expectedChoices[5] = tokenCount;
			consume(-1);
			throw new ParseException();
		}
		return q;
	}

	public final ExecutionPlan parseTerm() throws ParseException {
		QueryStringToken boost = null, slop = null;
		boolean prefix = false, wildcard = false, fuzzy = false;
		QueryStringToken term;
		ExecutionPlan q;
		switch ((nextKind == -1) ? peekKind() : nextKind) {
		case 15:
		case 16: {
			switch ((nextKind == -1) ? peekKind() : nextKind) {
			case 15: {
				term = consume(15);
				break;
			}
			case 16: {
				term = consume(16);
				break;
			}
			default:
				expectedChoices[10] = tokenCount;
				consume(-1);
				throw new ParseException();
			}
			switch ((nextKind == -1) ? peekKind() : nextKind) {
			case 19: {
				slop = consume(19);
				break;
			}
			default:
				expectedChoices[11] = tokenCount;
			}
			switch ((nextKind == -1) ? peekKind() : nextKind) {
			case 14: {
				consume(14);
				boost = consume(22);
				break;
			}
			default:
				expectedChoices[12] = tokenCount;
			}
			// Drops the first and last characters of the quoted image before unescaping. For
			// example, a 7-character image keeps the 5 characters between positions 1 and 6.
			String unquoted = term.image.substring(1, term.image.length() - 1);
			String noEscapes = QueryParsing.unescape(unquoted);
			q = QueryParsing.parse(analyzer, noEscapes);
			if (slop != null && q instanceof PhraseQuery) {
				try {
					// Skips the first character of the slop image, parses the rest as a float and
					// truncates it, so a remainder of 2.7 gives a slop of 2. Slop is applied only
					// when the analyzed text becomes a PhraseQuery.
					int s = Float.valueOf(slop.image.substring(1)).intValue();
					((PhraseQuery) q).setSlop(s);
				} catch (Exception ignored) {
				}
			}
			break;
		}
		case 17:
		case 20:
		case 21:
		case 22: {
			switch ((nextKind == -1) ? peekKind() : nextKind) {
			case 17: {
				term = consume(17);
				break;
			}
			case 20: {
				term = consume(20);
				prefix = true;
				break;
			}
			case 21: {
				term = consume(21);
				wildcard = true;
				break;
			}
			case 22: {
				term = consume(22);
				break;
			}
			default:
				expectedChoices[6] = tokenCount;
				consume(-1);
				throw new ParseException();
			}
			switch ((nextKind == -1) ? peekKind() : nextKind) {
			case 18: {
				consume(18);
				fuzzy = true;
				break;
			}
			default:
				expectedChoices[7] = tokenCount;
			}
			switch ((nextKind == -1) ? peekKind() : nextKind) {
			case 14: {
				consume(14);
				boost = consume(22);
				// The fuzzy marker is accepted either before or after the boost.
				switch ((nextKind == -1) ? peekKind() : nextKind) {
				case 18: {
					consume(18);
					fuzzy = true;
					break;
				}
				default:
					expectedChoices[8] = tokenCount;
				}
				break;
			}
			default:
				expectedChoices[9] = tokenCount;
			}
			// Wildcard takes precedence over prefix, and prefix over fuzzy; only plain terms go
			// through full analysis in QueryParsing.parse.
			String termImage = QueryParsing.unescape(term.image);
			if (wildcard) {
				q = new WildcardQuery(analyzeTerm(termImage));
			} else if (prefix) {
				// The last character of a prefix term is removed before analysis, and what remains
				// becomes the prefix.
				q = new PrefixQuery(analyzeTerm(termImage.substring(0, termImage.length() - 1)));
			} else if (fuzzy) {
				q = new FuzzyTermQuery(analyzeTerm(termImage));
			} else {
				q = QueryParsing.parse(analyzer, termImage);
			}
			break;
		}
		default:
			expectedChoices[13] = tokenCount;
			consume(-1);
			throw new ParseException();
		}
		return q;
	}

	/**
	 * Each slot holds the tokenCount at which that choice point last failed to match, and -1 when
	 * it has not failed.
	 */
	private final int[] expectedChoices = new int[14];
	private static int[] choiceMasks;

	/**
	 * Each entry is a bitmask of token kinds for the matching choice point, where bit j means kind
	 * j was acceptable there.
	 */
	private static void initChoiceMasks() {
		choiceMasks = new int[] { 384, 384, 3584, 3584, 7577472, 7573504, 7471104, 262144, 262144, 16384, 98304,
				524288, 16384, 7569408 };
	}

	static {
		initChoiceMasks();
	}

	public BoostTokenManager tokenManager;
	public QueryStringToken currentToken, peekToken;
	private int nextKind, tokenCount;

	/**
	 * Sets up a fresh token chain with no lookahead (nextKind -1) and no recorded choice points.
	 */
	public QueryStringParser(QueryStringCharStream stream) {
		tokenManager = new BoostTokenManager(stream);
		currentToken = new QueryStringToken();
		nextKind = -1;
		for (int i = 0; i < 14; i++)
			expectedChoices[i] = -1;
		tokenCount = 0;
	}

	public void reinit(QueryStringCharStream stream) {
		tokenManager.setInputStream(stream);
		currentToken = new QueryStringToken();
		nextKind = -1;
		for (int i = 0; i < 14; i++)
			expectedChoices[i] = -1;
		tokenCount = 0;
	}

	/**
	 * Reuses a token that peekKind has already scanned before asking the scanner for another. On a
	 * kind mismatch it restores the previous token and throws, with the wanted kind added to the
	 * expected list.
	 */
	private final QueryStringToken consume(int kind) throws ParseException {
		QueryStringToken oldToken;
		if ((oldToken = currentToken).next != null)
			currentToken = currentToken.next;
		else
			currentToken = currentToken.next = tokenManager.scanNextToken();
		nextKind = -1;
		if (currentToken.kind == kind) {
			tokenCount++;
			return currentToken;
		}
		currentToken = oldToken;
		expectedKind = kind;
		throw generateParseException();
	}

	/**
	 * Caches the kind in nextKind so that the nested switches do not rescan; consume resets it to
	 * -1.
	 */
	private final int peekKind() {
		if ((peekToken = currentToken.next) == null) {
			return nextKind = (currentToken.next = tokenManager.scanNextToken()).kind;
		} else {
			return nextKind = peekToken.kind;
		}
	}

	private Vector expectedList = new Vector();
	private int[] sequenceBuffer;
	private int expectedKind = -1;

	/**
	 * Marks the kind consume wanted, plus every kind allowed at choice points that failed at the
	 * current tokenCount, and reports each as a one-token expected sequence.
	 */
	public ParseException generateParseException() {
		expectedList.removeAllElements();
		boolean[] la1tokens = new boolean[23];
		for (int i = 0; i < 23; i++)
			la1tokens[i] = false;
		if (expectedKind >= 0) {
			la1tokens[expectedKind] = true;
			expectedKind = -1;
		}
		for (int i = 0; i < 14; i++) {
			if (expectedChoices[i] == tokenCount) {
				for (int j = 0; j < 32; j++) {
					if ((choiceMasks[i] & (1 << j)) != 0)
						la1tokens[j] = true;
				}
			}
		}
		for (int i = 0; i < 23; i++) {
			if (la1tokens[i]) {
				sequenceBuffer = new int[1];
				sequenceBuffer[0] = i;
				expectedList.addElement(sequenceBuffer);
			}
		}
		int[][] exptokseq = new int[expectedList.size()][];
		for (int i = 0; i < expectedList.size(); i++) {
			exptokseq[i] = (int[]) expectedList.elementAt(i);
		}
		return new ParseException(currentToken, exptokseq, tokenImage);
	}

}
