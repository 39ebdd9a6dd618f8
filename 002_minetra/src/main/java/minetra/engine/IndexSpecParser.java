/*
 * Parses a textual index specification into a tree of PathStep nodes with a hand-written
 * recursive-descent parser. Every method shares one input string and one cursor, pos, which is
 * never reset, so each instance parses once. Steps of a path hang off firstChildStep and union
 * alternatives off nextSiblingStep. Predicate values hang off firstChildValue and
 * nextSiblingValue, and the same value object is set on every step of the tree it follows. Syntax
 * errors throw MinetraException with INVALID_PARAMETER, quoting the position and the whole input.
 */
package minetra.engine;

import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexIf;

import java.lang.reflect.Field;

public final class IndexSpecParser {
	private final String input;
	private int pos;
	private final NodeFactory<PathStep> stepFactory = PathStep.FACTORY;

	public IndexSpecParser(String input) {
		this.input = input;
	}

	/**
	 * Only the ' ' character counts as space, not tabs or newlines. pos is advanced past the
	 * spaces, so a following skip() consumes exactly the character returned. End of input is
	 * reported as -1.
	 */
	private int peekNonSpace() {
		for (;;) {
			int c = pos < input.length() ? input.charAt(pos) : -1;
			if (c != ' ')
				return c;
			skip();
		}
	}

	private void skip() {
		++pos;
	}

	private boolean accept(int c) {
		boolean result = peekNonSpace() == c;
		if (result)
			skip();
		return result;
	}

	private int next() { // skip char and return peek of next
		skip();
		return peekNonSpace();
	}

	/**
	 * Always throws, so a call to it inside a switch case never falls through to the next case.
	 */
	private void fail() {
		String message;
		int c = peekNonSpace();
		if (c == -1)
			message = "Unexpected end of input in \"" + input + '"';
		else
			message = "Unexpected character '" + (char) c + "' at position " + pos + " in \"" + input + '"';
		throw new MinetraException(MinetraException.INVALID_PARAMETER, message);
	}

	/**
	 * The root path must start with '/'. It may be followed by a type in angle brackets or by one
	 * bracketed predicate, and a single entry is allowed in that top-level predicate. Anything
	 * left over after that is an error.
	 */
	public PathStep parse() {
		PathStep root = parsePath(false);
		checkIndexable(root);
		switch (peekNonSpace()) {
		case -1:
			break;

		case '<':
			parseTypeSpec(root);
			break;

		case '[':
			PathStep predicate = parsePredicate(false);
			setFirstChildValue(root, predicate);
			break;
		default:
			fail();
		}
		if (peekNonSpace() != -1)
			fail();

		validatePaths(root, true);
		return root;
	}

	/**
	 * Recurses into child steps and follows siblings, so each step of a chain or union receives
	 * the same predicate object.
	 */
	private void setFirstChildValue(PathStep spec, PathStep firstChildValue) {
		while (spec != null) {
			spec.setFirstChildValue(firstChildValue);
			setFirstChildValue(spec.getFirstChildStep(), firstChildValue);
			spec = spec.getNextSiblingStep();
		}
	}

	/**
	 * A self-axis step, such as the one built for "/.", must have a child step. Otherwise the spec
	 * would index the document node itself, which is rejected.
	 */
	private void checkIndexable(PathStep root) {
		PathStep step = root;
		while (step != null) {
			if (step.isSelfAxis()) {
				PathStep child = step.getFirstChildStep();
				if (child == null)
					throw new MinetraException(MinetraException.INVALID_PARAMETER, "Cannot index document node");
				checkIndexable(child);
			}
			step = step.getNextSiblingStep();
		}
	}

	/**
	 * Only the top-level path counts as the root path. Nested predicate values reached through
	 * firstChildValue are checked with rootPath false.
	 */
	private void validatePaths(PathStep path, boolean rootPath) {
		while (path != null) {
			checkAttributes(path, rootPath);
			validatePaths(path.getFirstChildValue(), false);
			path = path.getNextSiblingValue();
		}
	}

	private void checkAttributes(PathStep spec, boolean rootPath) {
		while (spec != null) {
			// Attribute and metadata steps are forbidden anywhere in the root path. Inside a
			// predicate they must be last, with no child step and no value after them.
			if ((spec.isAttribute() || spec.isMetadata()) && (rootPath || spec.getFirstChildStep() != null || spec.getFirstChildValue() != null))
				throw new MinetraException(MinetraException.INVALID_PARAMETER, "Attributes and metadata can only occur at end of value");
			checkAttributes(spec.getFirstChildStep(), rootPath);
			spec = spec.getNextSiblingStep();
		}
	}

	/**
	 * Consumes the '[' and then reads steps separated by '+' up to ']'. With requireMultiple, a
	 * single entry such as "[a]" fails, while "[a+b]" links b as the next sibling value of every
	 * step of a.
	 */
	private PathStep parsePredicate(boolean requireMultiple) {
		skip();
		PathStep path = parseStep(), last = path;
		for (;;) {
			switch (peekNonSpace()) {
			case ']':
				if (requireMultiple && last == path)
					fail();
				skip();
				return path;

			case '+':
				skip();
				PathStep next = parseStep();
				setNextSibling(last, next);
				last = next;
				break;

			default:
				fail();
			}
		}
	}

	private void setNextSibling(PathStep spec, PathStep nextSiblingValue) {
		while (spec != null) {
			spec.setNextSiblingValue(nextSiblingValue);
			setNextSibling(spec.getFirstChildStep(), nextSiblingValue);
			spec = spec.getNextSiblingStep();
		}
	}

	/**
	 * A suffix '!', '#' or '?' sets the cardinality to 3, 2 or 1. It may be followed by a type or
	 * by a nested predicate, and a nested predicate must hold at least two entries.
	 */
	private PathStep parseStep() {
		PathStep path = parsePath(true);
		switch (peekNonSpace()) {
		case '!':
			skip();
			path.setCardinality(3);
			break;
		case '#':
			skip();
			path.setCardinality(2);
			break;
		case '?':
			skip();
			path.setCardinality(1);
			break;
		}
		switch (peekNonSpace()) {
		case '<':
			parseTypeSpec(path);
			break;

		case '[':
			PathStep predicate = parsePredicate(true);
			setFirstChildValue(path, predicate);
			break;
		}
		return path;
	}

	/**
	 * With implicitChild the first step needs no leading '/', as inside predicates and unions.
	 * Later steps are chained beneath every leaf of the steps already parsed.
	 */
	private PathStep parsePath(boolean implicitChild) {
		PathStep step = parseAxisStep(implicitChild), last = step;
		// The '/' is only peeked so that parseAxisStep(false) can consume it itself and detect a
		// following second '/' for the descendant axis.
		while (peekNonSpace() == '/') { // We don't use 'accept' to keep the special case below
			PathStep next = parseAxisStep(false);
			appendChain(last, next);
			last = next;
		}
		return step;
	}

	/**
	 * Attaches next below every leaf of the tree, following each sibling alternative. For
	 * "(a|b)/c", a and b both get the same c object as their child.
	 */
	private void appendChain(PathStep last, PathStep next) {
		do {
			PathStep child = last.getFirstChildStep();
			if (child == null)
				last.setFirstChildStep(next);
			else
				appendChain(child, next);
			last = last.getNextSiblingStep();
		} while (last != null);
	}

	/**
	 * Accepts '.', './', './/', '/', '//', a parenthesised union, a '%{key}' metadata step, or an
	 * optional '@' followed by '*' or by an optionally {uri}-prefixed name.
	 */
	private PathStep parseAxisStep(boolean implicitChild) {
		boolean descendant = false;
		//
		// Optional '.'
		//
		if (implicitChild) {
			if (accept('.')) {
				// Either '.' or './'
				if (!accept('/')) // single '.'
					return simpleStep(false);
				descendant = accept('/'); // './/'
			}
		} else {
			//
			// A '/', '//' or './/' must be present
			//
			if (!accept('/'))
				fail();
			descendant = accept('/');
		}
		if (accept('.')) // '.' or './'
			return simpleStep(descendant);

		// A union needs at least two alternatives separated by '|'. A preceding '//' marks the
		// first step of each alternative as a descendant step.
		if (accept('(')) {
			PathStep first = parsePath(true), last = first;
			if (descendant)
				first.setDescendant(true);
			if (!accept('|'))
				fail();
			do {
				PathStep next = parsePath(true);
				if (descendant)
					next.setDescendant(true);
				last.setNextSiblingStep(next);
				last = next;
			} while (accept('|'));
			if (!accept(')'))
				fail();
			return first;
		}
		// readBraced leaves the closing '}' current, and skip() consumes it. The key is passed
		// where a step name goes.
		if (accept('%')) {
			if (peekNonSpace() != '{')
				fail();
			String key = readBraced();
			skip();
			return stepFactory.create(false, false, false, true, null, null, null, null, 0, null, key, 0, null);
		}
		String uri, localname;
		// '*' leaves both the URI and the local name null. Name characters are read through
		// next(), which skips spaces, so "a b" reads as the name "ab".
		boolean attribute = accept('@');
		if (accept('*')) {
			localname = uri = null;
		} else {
			int c = peekNonSpace();
			if (c == '{') {
				uri = readBraced();
				c = next();
			} else
				uri = null;
			if (!isNameStart(c))
				fail();
			StringBuilder buf = new StringBuilder();
			do {
				buf.append((char) c);
				c = next();
			} while (isNameChar(c));
			localname = buf.toString();
		}
		return stepFactory.create(descendant, false, attribute, false, null, null, null, null, 0, uri, localname, 0, null);
	}

	/**
	 * Entity references inside the braces are decoded. Reaching end of input before '}' fails.
	 */
	private String readBraced() { // Return string excl braces; the closing '}' is left as the current
									// character (opening one already peeked)
		StringBuilder buf = new StringBuilder();
		for (;;) {
			int c = next();
			switch (c) {
			case -1:
				fail();

			case '}':
				return buf.toString();

			case '&':
				readEntity(buf);
				break;

			default:
				buf.append((char) c);
				break;
			}
		}
	}

	private PathStep simpleStep(boolean descendant) {
		return stepFactory.create(descendant, true, false, false, null, null, null, null, 0, null, null, 0, null);
	}

	/**
	 * Looks up a public static int field of MinetraIndexIf by name through reflection. An unknown
	 * name is a parameter error, and an access failure is an internal error.
	 */
	private int lookupConstant(String fieldname) {
		try {
			Class<?> clazz = MinetraIndexIf.class;
			Field field = clazz.getField(fieldname);
			return field.getInt(null);
		} catch (NoSuchFieldException e) {
			throw new MinetraException(MinetraException.INVALID_PARAMETER, e, "Unknown field " + fieldname);
		} catch (IllegalAccessException e) {
			throw new MinetraException(MinetraException.INTERNAL_ERROR, e);
		}
	}

	/**
	 * The text between '<' and '>' gets the prefix "TYPE_". For example, "<FULL_TEXT:X:A,B>"
	 * becomes "TYPE_FULL_TEXT:X:A,B" and splits into three parts. That gives analyzer class X and
	 * options FTI_A | FTI_B combined by OR. Type characters exclude digits.
	 */
	private void parseTypeSpec(PathStep spec) {
		int c = next();
		if (!isTypeChar(c))
			fail();
		StringBuilder buf = new StringBuilder("TYPE_");
		do {
			buf.append((char) c);
			c = next();
		} while (isTypeChar(c));
		if (!accept('>'))
			fail();

		String typestring = new String(buf);
		String[] parts = typestring.split(":");
		if (parts[0].equals("TYPE_FULL_TEXT")) {
			if (parts.length < 1 || parts.length > 3)
				throw new MinetraException(MinetraException.INVALID_PARAMETER, null, "Invalid type string " + typestring);
			spec.setType(0);
			int fullTextOptions = 0;
			String analyzerClassName = null;
			if (parts.length >= 2 && parts[1].length() > 0) {
				analyzerClassName = parts[1];
			}

			if (parts.length == 3) {
				String optionString = parts[2];
				parts = optionString.split(",");
				for (int i = 0; i < parts.length; ++i)
					fullTextOptions |= lookupConstant("FTI_" + parts[i]);
			}

			FtSpecBase ftSpec = new FtSpecBase(fullTextOptions, analyzerClassName);
			spec.setFullTextInfo(ftSpec);
		} else {
			// Types other than full text cannot contain ':'. The whole prefixed string must name a
			// constant field.
			if (parts.length != 1)
				throw new MinetraException(MinetraException.INVALID_PARAMETER, null, "Invalid type string " + typestring);
			spec.setType(lookupConstant(parts[0]));
		}
	}

	/**
	 * Covers ASCII letters, ':', '_' and every character at or above 0x80.
	 */
	private static boolean isNameStart(int c) {
		return c == ':' || c >= 'A' && c <= 'Z' || c == '_' || c >= 'a' && c <= 'z' || c >= 0x80;
	}

	private static boolean isNameChar(int c) {
		return c == '-' || c == '.' || (c >= '0' && c <= '9') || isNameStart(c);
	}

	/**
	 * Fails if the input ends before a ';' appears.
	 */
	private String readUntilSemicolon() { // The ';' itself is neither appended nor skipped
		StringBuilder buf = new StringBuilder();
		int c = peekNonSpace();
		do {
			if (c == -1)
				fail();
			buf.append((char) c);
			c = next();
		} while (c != ';');
		return buf.toString();
	}

	/**
	 * A numeric reference is decimal, as in "&#65;", or hexadecimal after 'x', as in "&#x41;", and
	 * both give 'A' through appendCodePoint. After 'x', next() moves to the first digit. Symbolic
	 * names are limited to the list below.
	 */
	private void readEntity(StringBuilder buf) { // Read the entity after '&'; the trailing ';' stays current
		int c = next();
		if (c == '#') { // Numeric entity
			c = next();
			int radix;
			if (c == 'x') {
				radix = 16;
				next();
			} else
				radix = 10;
			String number = readUntilSemicolon();
			int value;
			try {
				value = Integer.parseInt(number, radix);
			} catch (NumberFormatException e) {
				throw new MinetraException(MinetraException.INVALID_PARAMETER, e, "Invalid character reference");
			}
			buf.appendCodePoint(value);
		} else { // Possibly symbolic entity
			String name = readUntilSemicolon();
			char value;
			if (name.equals("amp"))
				value = '&';
			else if (name.equals("apos"))
				value = '\'';
			else if (name.equals("gt"))
				value = '>';
			else if (name.equals("lbrace") || name.equals("lcub"))
				value = '{';
			else if (name.equals("lt"))
				value = '<';
			else if (name.equals("quot"))
				value = '"';
			else if (name.equals("rbrace") || name.equals("rcub"))
				value = '}';
			else
				throw new MinetraException(MinetraException.INVALID_PARAMETER, "Unknown entity reference \"" + name + '"');
			buf.append(value);
		}
	}

	/**
	 * ':' and ',' are allowed so that full-text specs can carry an analyzer and an option list.
	 */
	private static boolean isTypeChar(int c) {
		return c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == ':' || c == '.' || c == ',';
	}
}
