/*
 * Splits an XQuery source string into ANTLR tokens, one per call to nextToken, using a numbered
 * mode that decides how the next characters are read: operands, operators after an operand, prolog
 * declarations, sequence types, kind tests, direct XML constructors, comments and processing
 * instructions. scanToken dispatches on the current mode to one lex method. That method appends
 * the token text, advances the position, may change the mode, and returns a numeric token type, or
 * 0 to scan again without emitting anything. Constructs that must come back to an earlier mode,
 * such as enclosed expressions, element constructors, kind tests and nested comments, push the
 * mode to resume on a stack and pop it at their closing delimiter. Name and whitespace classes
 * follow XML 1.0 or XML 1.1 rules through Xerces, chosen by the version passed in. Errors in the
 * query text are thrown as MinetraXQueryParseException with a W3C code and the file name and start
 * position of the token being read.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenSource;
import org.apache.xerces.util.XML11Char;
import org.apache.xerces.util.XMLChar;

public final class XQueryLexer
  implements TokenSource
{
  /**
   * Whole query text. All reads go through peekChar and nextChar, which treat positions past its
   * end as -1 or as an end-of-input error respectively.
   */
  private final String input;
  private final String fileName;
  /**
   * Offset of the next unread UTF-16 unit in input. Only nextChar, appendAdvance and appendChar
   * move it, and it never moves backwards.
   */
  private int index;
  /**
   * Current lexing mode, 0 to 27. It picks the lex method in scanToken and decides whether
   * whitespace and comments are skipped first. Mode 0 expects an operand; mode 2 follows a
   * complete one.
   */
  private int state = 0;
  /**
   * Modes to resume later, with stackTop counting the entries in use. An opening construct pushes
   * the mode to come back to, and its closing delimiter pops it.
   */
  private int[] stateStack = new int[16];
  private int stackTop;
  /**
   * 1-based line and column of the next unread character, copied into each token's start position.
   * nextChar counts a CR LF pair as a single line break.
   */
  private int line = 1;
  private int column = 1;
  /**
   * Text of the token being built. It is cleared before every scan pass, so text gathered by a
   * pass that returns 0 is dropped.
   */
  private final StringBuilder tokenText = new StringBuilder();
  /**
   * Token under construction. It is also the position source for error messages, which therefore
   * report where the current token began rather than the failing character.
   */
  private CommonToken currentToken;
  /**
   * Selects XML 1.1 or XML 1.0 character classes for names, whitespace and valid character
   * references.
   */
  private final MinetraXQueryCompilerIf.XMLVersion xmlVersion;
  
  public XQueryLexer(String input, String fileName, MinetraXQueryCompilerIf.XMLVersion xmlVersion)
  {
    this.input = input;
    this.fileName = fileName;
    this.xmlVersion = xmlVersion;
  }
  
  /**
   * Tells whether c may appear inside an XML name under the given version. A negative c, which
   * peekChar returns past the end of input, is never a name character.
   */
  public static boolean isNameChar(int c, MinetraXQueryCompilerIf.XMLVersion xmlVersion)
  {
    if (c < 0) {
      return false;
    }
    if (xmlVersion == MinetraXQueryCompilerIf.XMLVersion.XML11) {
      return XML11Char.isXML11Name(c);
    }
    return XMLChar.isName(c);
  }
  
  /**
   * Same check for the first character of a name. Digits, '-' and '.' pass isNameChar but are
   * rejected here.
   */
  public static boolean isNameStartChar(int c, MinetraXQueryCompilerIf.XMLVersion xmlVersion)
  {
    if (c < 0) {
      return false;
    }
    if (xmlVersion == MinetraXQueryCompilerIf.XMLVersion.XML11) {
      return XML11Char.isXML11NameStart(c);
    }
    return XMLChar.isNameStart(c);
  }
  
  /**
   * Builds one token. Each pass may skip leading whitespace and comments, records the start line,
   * column and index, then lets the mode's lex method read. A pass that returns 0 repeats with the
   * same CommonToken, so its start position is rewritten to where the next pass begins. Example:
   * 'for $x in 1' gives 70 (text 'for $', mode 17), 159 ('x', mode 2), 73 ('in', mode 0), 198
   * ('1', mode 2), then -1 at the end.
   */
  public CommonToken scanToken()
  {
    // The type starts as 0 and is set only after a pass returns a nonzero type.
    this.currentToken = new CommonToken(0);
    int type;
    do
    {
      // whitespace and comments are significant inside direct constructors and pragma content
      switch (this.state)
      {
      case 16: 
      case 18: 
      case 19: 
      case 20: 
      case 21: 
      case 23: 
      case 24: 
      case 25: 
      case 26: 
      case 27: 
        break;
      default: 
        // The skip offset is measured from index and then walked with nextChar, so line and column
        // stay correct across skipped line breaks.
        skipTo(this.index + skipWhitespaceAndComments(0));
      }
      this.currentToken.setLine(this.line);
      this.currentToken.setCharPositionInLine(this.column);
      this.currentToken.setStartIndex(this.index);
      
      this.tokenText.setLength(0);
      // At the end of input no lex method is called; the token gets -1, ANTLR's end-of-file type,
      // with empty text.
      if (this.index >= this.input.length()) {
        type = -1;
      } else {
        switch (this.state)
        {
        case 0: 
          type = lexDefault();
          break;
        case 1: 
          type = lexOrderingMode();
          break;
        case 2: 
          type = lexAfterOperand();
          break;
        case 3: 
          type = lexXmlDecl();
          break;
        case 4: 
          type = lexAfterAt();
          break;
        case 5: 
          type = lexVersionString();
          break;
        case 6: 
          type = lexDeclBoundary();
          break;
        case 7: 
          type = lexCopyNamespaces();
          break;
        case 8: 
          type = lexNamespaceName();
          break;
        case 9: 
          type = lexSequenceType();
          break;
        case 10: 
          type = lexElementTest();
          break;
        case 11: 
          type = lexAfterElementName();
          break;
        case 12: 
          type = lexAfterNameTest();
          break;
        case 13: 
          type = lexOccurrence();
          break;
        case 14: 
          type = lexQNameOnly();
          break;
        case 15: 
          type = lexPostName();
          break;
        case 16: 
          type = lexPragma();
          break;
        case 17: 
          type = lexNameAfterColon();
          break;
        case 18: 
          type = lexStartTagContent();
          break;
        case 19: 
          type = lexElementContent();
          break;
        case 20: 
          type = lexEndTagEnd();
          break;
        case 21: 
          type = lexXmlCommentBody();
          break;
        case 22: 
          type = lexPiTarget();
          break;
        case 23: 
          type = lexPiTargetEnd();
          break;
        case 24: 
          type = lexPiBody();
          break;
        case 25: 
          type = lexCDataBody();
          break;
        case 26: 
          type = lexAttributeValue(true);
          break;
        case 27: 
          type = lexAttributeValue(false);
          break;
        default: 
          throw new MinetraXQueryInternalException(new SourceInfo(this.fileName, this.currentToken), "unexpected lexer state");
        }
      }
    } while (type == 0);
    this.currentToken.setType(type);
    this.currentToken.setText(this.tokenText.toString());
    // The stop index is the position after the last character read, which includes any blanks or
    // comments that the name rule in lexDefault consumed after a name.
    this.currentToken.setStopIndex(this.index);
    
    return this.currentToken;
  }
  
  /**
   * Only the mode returns to 0. Read position, line, column and the mode stack are left as they
   * are.
   */
  public void reset()
  {
    this.state = 0;
  }
  
  /**
   * Whether c is an allowed XML character for the chosen version; used to vet character
   * references.
   */
  private boolean isValid(int c)
  {
    if (this.xmlVersion == MinetraXQueryCompilerIf.XMLVersion.XML11) {
      return XML11Char.isXML11Valid(c);
    }
    return XMLChar.isValid(c);
  }
  
  private boolean isName(int c)
  {
    return isNameChar(c, this.xmlVersion);
  }
  
  /**
   * Namespace-aware start check: unlike the name checks above, ':' is excluded, so QNames are read
   * as prefix and local part separately.
   */
  private boolean isNCNameStart(int c)
  {
    if (c < 0) {
      return false;
    }
    if (this.xmlVersion == MinetraXQueryCompilerIf.XMLVersion.XML11) {
      return XML11Char.isXML11NCNameStart(c);
    }
    return XMLChar.isNCNameStart(c);
  }
  
  private boolean isNCName(int c)
  {
    if (c < 0) {
      return false;
    }
    if (this.xmlVersion == MinetraXQueryCompilerIf.XMLVersion.XML11) {
      return XML11Char.isXML11NCName(c);
    }
    return XMLChar.isNCName(c);
  }
  
  /**
   * XML whitespace for the chosen version. The -1 from peekChar is not whitespace, which ends the
   * skipping loops at end of input.
   */
  private boolean isWhitespace(int c)
  {
    if (c < 0) {
      return false;
    }
    if (this.xmlVersion == MinetraXQueryCompilerIf.XMLVersion.XML11) {
      return XML11Char.isXML11Space(c);
    }
    return XMLChar.isSpace(c);
  }
  
  /**
   * A name character other than '-' or '.'. It is used after keywords and numbers, so 'div-'
   * passes the end check, but 'divx' and '10div' raise an error.
   */
  private boolean isWordChar(int c)
  {
    return (c != 45) && (c != 46) && (isName(c));
  }
  
  private void pushCurrentState()
  {
    pushState(this.state);
  }
  
  /**
   * Appends newState, doubling the array when full (16, 32, 64, ...), so nesting depth is bounded
   * only by memory.
   */
  private void pushState(int newState)
  {
    if (this.stackTop == this.stateStack.length)
    {
      int[] newStack = new int[2 * this.stackTop];
      System.arraycopy(this.stateStack, 0, newStack, 0, this.stackTop);
      this.stateStack = newStack;
    }
    this.stateStack[(this.stackTop++)] = newState;
  }
  
  /**
   * Restores the most recently pushed mode. Precondition: stackTop is positive; only the '}'
   * handlers test it before calling.
   */
  private void popState()
  {
    this.state = this.stateStack[(--this.stackTop)];
  }
  
  /**
   * Returns the UTF-16 unit pos places after index, or -1 beyond the end. It never moves the
   * position and does not fold CR into LF as nextChar does.
   */
  private int peekChar(int pos)
  {
    int n = this.index + pos;
    if (n >= this.input.length()) {
      return -1;
    }
    return this.input.charAt(n);
  }
  
  /**
   * Raises XPST0003 when a word character follows directly, so text such as 'returnx' is rejected
   * instead of being split into keyword and name. op only names the construct in the message.
   */
  private void checkKeywordEnd(String op)
  {
    int c = peekChar(0);
    if (isWordChar(c)) {
      raiseError("XPST0003", new StringBuilder().append("'").append(op).append("' directly followed by namechar characters, ").append("separate by whitespace to fix").toString());
    }
  }
  
  /**
   * Always throws, so code after a call never runs. The reported position is the start of the
   * token being scanned.
   */
  private void raiseError(String w3cCode, String message)
  {
    throw new MinetraXQueryParseException(new SourceInfo(this.fileName, this.currentToken), w3cCode, message);
  }
  
  /**
   * Consumes the offending character to show it, then throws. Characters outside printable ASCII
   * also get their hex code: a tab adds ' (#x9)'. At end of input, nextChar throws its
   * end-of-input error first.
   */
  private void unexpectedChar()
  {
    int c = nextChar();
    String message = "unexpected character '" + (char)c + '\'';
    if ((c < 32) || (c > 126)) {
      message = message + " (#x" + Integer.toHexString(c).toUpperCase() + ")";
    }
    raiseError("XPST0003", message);
  }
  
  // ' ' in the key requires whitespace, '_' allows optional whitespace; returns the matched length or -1
  private int matchKeyword(String key)
  {
    // Nothing is consumed; n counts characters from index. Example: key 'declare function' against
    // 'declare  function' gives 7, then the space needs at least one blank and the two blanks take
    // n to 9, then 8 more letters give 17. A differing character, or a required gap with no
    // whitespace, yields -1.
    int len = key.length();
    int n = 0;
    for (int k = 0; k < len; k++) {
      switch (key.charAt(k))
      {
      case '_': 
        n = skipWhitespaceAndComments(n);
        break;
      case ' ': 
        int n2 = skipWhitespaceAndComments(n);
        if (n2 == n) {
          return -1;
        }
        n = n2;
        break;
      default: 
        if (peekChar(n) != key.charAt(k)) {
          return -1;
        }
        n++;
      }
    }
    return n;
  }
  
  /**
   * Returns the offset from index of the first character after any run of whitespace and '(: ...
   * :)' comments starting at start, without consuming anything. Comments nest because the body
   * loop calls this method recursively. In '(: a (: b :) c :)' the inner comment is skipped whole,
   * so its ':)' does not close the outer one. A comment still open at end of input raises
   * XPST0003.
   */
  private int skipWhitespaceAndComments(int start)
  {
    int n = start;
    for (;;)
    {
      while (isWhitespace(peekChar(n))) {
        n++;
      }
      if ((peekChar(n) != 40) || (peekChar(n + 1) != 58)) {
        return n;
      }
      n += 2;
      for (;;)
      {
        n = skipWhitespaceAndComments(n);
        if ((peekChar(n) == 58) && (peekChar(n + 1) == 41)) {
          break;
        }
        if (peekChar(n) != -1) {
          n++;
        } else {
          raiseError("XPST0003", "Unclosed comment starting at " + this.line + ':' + this.column);
        }
      }
      n += 2;
    }
  }
  
  /**
   * Offset just past an NCName beginning at start, or start itself when no name begins there; it
   * only reads.
   */
  private int scanNCNameEnd(int start)
  {
    int n = start;
    if (isNCNameStart(peekChar(start))) {
      do
      {
        n++;
      } while (isNCName(peekChar(n)));
    }
    return n;
  }
  
  /**
   * Extends the NCName by ':' and a local part, so 'p:x' scanned from 0 ends at 3.
   */
  private int scanQNameEnd(int start)
  {
    int n = scanNCNameEnd(start);
    if (peekChar(n) == 58) {
      n = scanNCNameEnd(n + 1);
    }
    return n;
  }
  
  /**
   * The one place where input is consumed with line tracking. A CR, or a CR LF pair, is returned
   * as one '\n', bumps the line and resets the column to 1; any other character advances the
   * column. At end of input it throws with the start position of the current token, which is how
   * unterminated literals, attribute values and constructor bodies are reported.
   */
  private char nextChar()
  {
    if (this.index == this.input.length()) {
      raiseError("XPST0003", new StringBuilder().append("unexpected end of input. start of token at ").append(this.fileName).append(":").append(this.currentToken.getLine()).append(":").append(this.currentToken.getCharPositionInLine()).toString());
    }
    char c = this.input.charAt(this.index++);
    if (c == '\r')
    {
      if (peekChar(0) == 10) {
        this.index += 1;
      }
      c = '\n';
    }
    if (c == '\n')
    {
      this.line += 1;
      this.column = 1;
    }
    else
    {
      this.column += 1;
    }
    return c;
  }
  
  private void skipChars(int number)
  {
    skipTo(this.index + number);
  }
  
  /**
   * Consumes up to newIndex through nextChar so line and column stay right. Nothing is appended to
   * the token text.
   */
  private void skipTo(int newIndex)
  {
    while (this.index < newIndex) {
      nextChar();
    }
  }
  
  /**
   * Requires this literal text at the current position and consumes it without appending. On a
   * mismatch, the error quotes the expected and the found character.
   */
  private void expectString(String string)
  {
    for (int i = 0; i < string.length(); i++)
    {
      char c = string.charAt(i);
      if (peekChar(0) == c) {
        nextChar();
      } else {
        raiseError("XPST0003", "expected '" + c + "', found '" + nextChar() + '\'');
      }
    }
  }
  
  /**
   * Consumes one character and appends it to the token text; a CR LF pair becomes one '\n'.
   */
  private void consume()
  {
    char c = nextChar();
    this.tokenText.append(c);
  }
  
  /**
   * Appends the raw input over number positions, including whitespace or comments inside a
   * multi-word keyword, so 'order  by' keeps both blanks in its text.
   */
  private void consumeChars(int number)
  {
    int end = this.index + number;
    while (this.index < end) {
      consume();
    }
  }
  
  /**
   * Appends f and moves index and column past it without reading input or counting lines.
   * Precondition: the input at index already equals f, as checked by the caller's peeks, and f
   * holds no line break.
   */
  private void appendAdvance(String f)
  {
    this.tokenText.append(f);
    int skip = f.length();
    this.index += skip;
    this.column += skip;
  }
  
  /**
   * Single-character form of appendAdvance, with the same precondition.
   */
  private void appendChar(char c)
  {
    this.tokenText.append(c);
    this.index += 1;
    this.column += 1;
  }
  
  /**
   * Decodes one reference starting at '&' into the token text: a character reference, or one of
   * the five predefined entities gt, lt, quot, apos and amp, chosen by their first letters. Any
   * other name raises XPST0003 through unexpectedChar, for example 'a' followed by anything but
   * 'p' or 'm'.
   */
  private void parseEntityReference()
  {
    expectString("&");
    switch (peekChar(0))
    {
    case 35: 
      nextChar();
      parseCharReference();
      break;
    case 103: 
      nextChar();
      expectString("t;");
      this.tokenText.append('>');
      break;
    case 108: 
      nextChar();
      expectString("t;");
      this.tokenText.append('<');
      break;
    case 113: 
      nextChar();
      expectString("uot;");
      this.tokenText.append('"');
      break;
    case 97: 
      nextChar();
      switch (peekChar(0))
      {
      case 112: 
        nextChar();
        expectString("os;");
        this.tokenText.append('\'');
        break;
      case 109: 
        nextChar();
        expectString("p;");
        this.tokenText.append('&');
        break;
      default: 
        unexpectedChar();
      }
      break;
    default: 
      unexpectedChar();
    }
  }
  
  /**
   * After '&#', a leading 'x' selects hex digits, otherwise decimal. The code point must be a
   * valid XML character for the chosen version, else XQST0090. Points at or above 65536 become a
   * surrogate pair: for &#x1F600; bits = 128512 - 65536 = 62976, high = 55296 + 61 = 55357, low =
   * 56320 + 512 = 56832.
   */
  private void parseCharReference()
  {
    int value;
    if (peekChar(0) == 120)
    {
      nextChar();
      value = parseHexValue();
    }
    else
    {
      value = parseDecimalValue();
    }
    if (!isValid(value)) {
      raiseError("XQST0090", "XML character reference to an illegal character, codepoint " + value);
    }
    if (value < 65536)
    {
      this.tokenText.append((char)value);
    }
    else if (value < 1114112)
    {
      // encode as a UTF-16 surrogate pair
      int bits = value - 65536;
      this.tokenText.append((char)(55296 + (bits >> 10)));
      this.tokenText.append((char)(56320 + (bits & 0x3FF)));
    }
    else
    {
      String message = "illegal character reference " + value;
      raiseError("XPST0003", message);
    }
  }
  
  /**
   * Reads decimal digits up to and including ';', which is consumed but not part of the value. At
   * least one digit is required because the first character is tested before ';' is looked for, so
   * '&#;' raises XPST0003. The long accumulator is checked after every digit, so values past the
   * int range raise XQST0090 instead of wrapping.
   */
  private int parseDecimalValue()
  {
    long value = 0L;
    do
    {
      int c = peekChar(0);
      if ((c >= 48) && (c <= 57))
      {
        nextChar();
        value = 10L * value + (c - 48);
        if (value > 2147483647L) {
          raiseError("XQST0090", "XML character reference to an illegal character, codepoint " + value);
        }
      }
      else
      {
        unexpectedChar();
      }
    } while (peekChar(0) != 59);
    nextChar();
    return (int)value;
  }
  
  /**
   * Same for hex digits 0-9, a-f and A-F after the 'x'. '&#x;' raises XPST0003, and '&#x41;' gives
   * 4*16+1 = 65.
   */
  private int parseHexValue()
  {
    long value = 0L;
    int c = peekChar(0);
    do
    {
      int d;
      if ((c >= 48) && (c <= 57))
      {
        d = c - 48;
      }
      else
      {
        if ((c >= 97) && (c <= 102)) {
          d = c - 97 + 10;
        } else {
          if ((c >= 65) && (c <= 70))
          {
            d = c - 65 + 10;
          }
          else
          {
            unexpectedChar();
            return -1;
          }
        }
      }
      nextChar();
      value = 16L * value + d;
      if (value > 2147483647L) {
        raiseError("XQST0090", "XML character reference to an illegal character, codepoint " + value);
      }
      c = peekChar(0);
    } while (c != 59);
    nextChar();
    return (int)value;
  }
  
  /**
   * Appends one NCName. It raises XPST0003 if the current character cannot start one, so callers
   * use it where a name is mandatory.
   */
  private void consumeNCName()
  {
    if (!isNCNameStart(peekChar(0))) {
      unexpectedChar();
    }
    do
    {
      consume();
    } while (isNCName(peekChar(0)));
  }
  
  /**
   * Appends a numeric literal and classifies it: 198 for digits only, 199 when a '.' was seen, 200
   * whenever an exponent follows. Examples: '12' gives 198, '1.' and '.5' give 199, '1.5e-3' gives
   * 200. A leading '.' must be followed by a digit, and 'e' or 'E' needs at least one digit after
   * an optional sign, so '1e+' raises an error. A word character right after the literal, as in
   * '12abc', is rejected by checkKeywordEnd.
   */
  private int scanNumber()
  {
    boolean dotSeen = false;
    boolean dotFirst = true;
    int c = peekChar(0);
    while ((c >= 48) && (c <= 57))
    {
      consume();
      c = peekChar(0);
      dotFirst = false;
    }
    if (c == 46)
    {
      dotSeen = true;
      consume();
      c = peekChar(0);
      if ((c >= 48) && (c <= 57)) {
        do
        {
          consume();
          c = peekChar(0);
        } while ((c >= 48) && (c <= 57));
      } else if (dotFirst) {
        unexpectedChar();
      }
    }
    if ((c == 101) || (c == 69))
    {
      consume();
      c = peekChar(0);
      if ((c == 43) || (c == 45))
      {
        consume();
        c = peekChar(0);
      }
      if ((c < 48) || (c > 57)) {
        unexpectedChar();
      }
      do
      {
        consume();
        c = peekChar(0);
      } while ((c >= 48) && (c <= 57));
      checkKeywordEnd("numeric literal");
      return 200;
    }
    checkKeywordEnd("numeric literal");
    return dotSeen ? 199 : 198;
  }
  
  /**
   * Appends a name with an optional prefix. After a ':' a local NCName is mandatory, so 'p:'
   * followed by a non-name raises XPST0003.
   */
  private void consumeQName()
  {
    consumeNCName();
    if (peekChar(0) == 58)
    {
      appendChar(':');
      consumeNCName();
    }
  }
  
  /**
   * Appends one or more whitespace characters; at least one is required.
   */
  private void consumeWhitespace()
  {
    if (!isWhitespace(peekChar(0))) {
      unexpectedChar();
    }
    do
    {
      consume();
    } while (isWhitespace(peekChar(0)));
  }
  
  /**
   * Reads a quoted literal whose opening quote is at index and appends only its decoded value. A
   * doubled quote stands for one quote, and '&' starts a reference. The quotes themselves are
   * consumed but not appended, so 'it''s &amp; co' yields it's & co. End of input inside the
   * literal raises the end-of-input error from nextChar.
   */
  private void consumeStringLiteral(int quote)
  {
    if ((peekChar(0) != quote) || ((quote != 39) && (quote != 34))) {
      unexpectedChar();
    }
    nextChar();
    for (;;)
    {
      int c1 = peekChar(0);
      if (c1 == quote)
      {
        if (peekChar(1) == quote)
        {
          consume();
          nextChar();
        }
        else
        {
          break;
        }
      }
      else if (c1 == 38) {
        parseEntityReference();
      } else {
        consume();
      }
    }
    nextChar();
  }
  
  /**
   * Matches an axis name followed, after optional blanks or comments, by '::'. It emits the name
   * plus '::' without the gap, so 'child ::' has the text 'child::'. Because '::' must follow,
   * 'children::' does not match 'child'. When no '::' follows, nothing is consumed.
   */
  private boolean matchAxis(String axis)
  {
    if (matchKeyword(axis) == -1) {
      return false;
    }
    int length = axis.length();
    int k = skipWhitespaceAndComments(length);
    if ((peekChar(k) == 58) && (peekChar(k + 1) == 58))
    {
      appendAdvance(axis);
      // The gap between name and '::' is skipped through nextChar, so a line break there still
      // updates the line count.
      skipChars(k - length);
      appendAdvance("::");
      return true;
    }
    return false;
  }
  
  /**
   * Consumes a matched keyword phrase into the token text. The end check only runs when the key
   * ends in a word character; keys ending in '$', '(' or '{' already carry their delimiter. A
   * match followed by a word character throws instead of returning false, so a longer phrase must
   * be tried before any phrase that is its prefix, as with 'delete nodes' before 'delete node'.
   */
  private boolean matchKeywordConsume(String key)
  {
    int length = matchKeyword(key);
    if (length == -1) {
      return false;
    }
    consumeChars(length);
    if (isWordChar(key.charAt(key.length() - 1))) {
      checkKeywordEnd(key);
    }
    return true;
  }
  
  /**
   * Matches a keyword phrase followed by a string literal and consumes both, keeping only the
   * literal's value as token text: 'xquery version "1.0"' gives the text 1.0. Without a quote
   * after the phrase, nothing is consumed and false lets other rules try.
   */
  private boolean matchKeywordString(String key)
  {
    int length = matchKeyword(key);
    if (length == -1) {
      return false;
    }
    length = skipWhitespaceAndComments(length);
    int quote = peekChar(length);
    if ((quote == 34) || (quote == 39))
    {
      skipTo(this.index + length);
      consumeStringLiteral(quote);
    }
    else
    {
      return false;
    }
    return true;
  }
  
  /**
   * Matches a keyword followed by '{' and consumes through the brace without appending text. With
   * exprRequired, a '{' whose next non-blank character is '}' raises XPST0003. Keys must not
   * contain the '_' or ' ' markers, because the offset after the key is taken as key.length().
   */
  private boolean matchKeywordBlock(String key, boolean exprRequired)
  {
    if (matchKeyword(key) == -1) {
      return false;
    }
    int length = key.length();
    int k = skipWhitespaceAndComments(length);
    if (peekChar(k) != 123) {
      return false;
    }
    if (exprRequired)
    {
      if (peekChar(skipWhitespaceAndComments(k + 1)) == 125) {
        raiseError("XPST0003", "The enclosed expression is not optional.");
      }
    }
    skipChars(k + 1);
    return true;
  }
  
  /**
   * Matches keyword, name and '{', as in 'element p:x {', and keeps only the name as token text.
   * The keyword, the blanks and the brace are consumed without being appended. Callers try
   * matchKeywordBlock first, so a brace straight after the keyword is handled there.
   */
  private boolean matchKeywordQNameBlock(String key)
  {
    if (matchKeyword(key) == -1) {
      return false;
    }
    int startQName = skipWhitespaceAndComments(key.length());
    int endQName = scanQNameEnd(startQName);
    int k = skipWhitespaceAndComments(endQName);
    if (peekChar(k) != 123) {
      return false;
    }
    skipChars(startQName);
    consumeChars(endQName - startQName);
    skipChars(k - endQName + 1);
    return true;
  }
  
  /**
   * Matches a keyword followed by '(' and appends the keyword, any gap and the '(' to the token
   * text, so 'text (' keeps the blank.
   */
  private boolean matchKeywordParen(String key)
  {
    if (matchKeyword(key) == -1) {
      return false;
    }
    int length = key.length();
    int k = skipWhitespaceAndComments(length);
    if (peekChar(k) != 40) {
      return false;
    }
    appendAdvance(key);
    consumeChars(k - length + 1);
    return true;
  }
  
  // operators shared by the operator states; returns -1 when nothing matched
  private int lexOperator()
  {
    // Word operators are narrowed by their first one or two letters before matchKeywordConsume is
    // tried. Most operators return to mode 0 because an operand comes next. 'treat as' and
    // 'instance of' switch to mode 9 for a sequence type, and '$' goes to mode 17 to read a
    // variable name.
    switch (peekChar(0))
    {
    case 58: 
      if (peekChar(1) == 61)
      {
        appendAdvance(":=");
        this.state = 0;
        return 63;
      }
      break;
    case 44: 
      appendChar(',');
      this.state = 0;
      return 48;
    case 36: 
      appendChar('$');
      this.state = 17;
      return 72;
    case 33: 
      consume();
      if (peekChar(0) == 61)
      {
        consume();
        this.state = 0;
        return 104;
      }
      raiseError("XPST0003", new StringBuilder().append("expected '!=', found '!").append((char)peekChar(0)).append("'").toString());
      break;
    case 40: 
      if (peekChar(1) == 58)
      {
        // A comment here becomes a mode 22 pass. The current mode is pushed so that the comment's
        // end restores it.
        skipChars(2);
        pushCurrentState();
        this.state = 22;
        return 0;
      }
      break;
    case 115: 
      if (matchKeywordConsume("satisfies"))
      {
        this.state = 0;
        return 87;
      }
      break;
    case 114: 
      if (matchKeywordConsume("return"))
      {
        this.state = 0;
        return 84;
      }
      break;
    case 119: 
      if (matchKeywordConsume("where"))
      {
        this.state = 0;
        return 75;
      }
      break;
    case 116: 
      switch (peekChar(1))
      {
      case 104: 
        if (matchKeywordConsume("then"))
        {
          this.state = 0;
          return 100;
        }
        break;
      case 111: 
        if (matchKeywordConsume("to"))
        {
          this.state = 0;
          return 118;
        }
        break;
      case 114: 
        if (matchKeywordConsume("treat as"))
        {
          this.state = 9;
          return 130;
        }
        break;
      }
      break;
    case 117: 
      if (matchKeywordConsume("union"))
      {
        this.state = 0;
        return 126;
      }
      break;
    case 110: 
      if (matchKeywordConsume("ne"))
      {
        this.state = 0;
        return 110;
      }
      break;
    case 108: 
      switch (peekChar(1))
      {
      case 101: 
        // The third-letter test keeps 'let' from matching 'le', which would then fail the end
        // check on 't'. 'let $' is instead handled by lexAfterOperand after this returns -1.
        if ((peekChar(2) != 116) && (matchKeywordConsume("le")))
        {
          this.state = 0;
          return 112;
        }
        break;
      case 116: 
        if (matchKeywordConsume("lt"))
        {
          this.state = 0;
          return 111;
        }
        break;
      }
      break;
    case 105: 
      switch (peekChar(1))
      {
      case 115: 
        if (matchKeywordConsume("is"))
        {
          this.state = 0;
          return 115;
        }
        break;
      case 110: 
        if (matchKeywordConsume("intersect"))
        {
          this.state = 0;
          return 127;
        }
        if (matchKeywordConsume("instance of"))
        {
          this.state = 9;
          return 129;
        }
        break;
      case 100: 
        if (matchKeywordConsume("idiv"))
        {
          this.state = 0;
          return 123;
        }
        break;
      }
      break;
    case 103: 
      switch (peekChar(1))
      {
      case 116: 
        if (matchKeywordConsume("gt"))
        {
          this.state = 0;
          return 113;
        }
        break;
      case 101: 
        if (matchKeywordConsume("ge"))
        {
          this.state = 0;
          return 114;
        }
        break;
      }
      break;
    case 100: 
      if (matchKeywordConsume("div"))
      {
        this.state = 0;
        return 122;
      }
      break;
    case 60: 
      switch (peekChar(1))
      {
      case 61: 
        appendAdvance("<=");
        this.state = 0;
        return 106;
      case 60: 
        appendAdvance("<<");
        this.state = 0;
        return 116;
      }
      appendChar('<');
      this.state = 0;
      return 105;
    case 62: 
      switch (peekChar(1))
      {
      case 61: 
        appendAdvance(">=");
        this.state = 0;
        return 108;
      case 62: 
        appendAdvance(">>");
        this.state = 0;
        return 117;
      }
      appendChar('>');
      this.state = 0;
      return 107;
    case 61: 
      appendChar('=');
      this.state = 0;
      return 36;
    case 45: 
      appendChar('-');
      this.state = 0;
      return 120;
    case 59: 
      appendChar(';');
      this.state = 0;
      return 33;
    case 124: 
      appendChar('|');
      this.state = 0;
      return 125;
    case 91: 
      appendChar('[');
      this.state = 0;
      return 137;
    }
    // -1 leaves the character unread for the caller's own cases.
    return -1;
  }
  
  /**
   * Mode 0, where an operand may start: literals, variables, parentheses, path steps, numbers,
   * direct and computed constructors, axes, kind tests, and keyword-led expressions and
   * declarations. Anything not matched by a case is read as a name. Once an operand is complete
   * the mode becomes 2, so a following word is taken as an operator. Constructs with a closing
   * delimiter push mode 2 as the place to resume.
   */
  private int lexDefault()
  {
    int c = peekChar(0);
    switch (c)
    {
    case 39: 
    case 34: 
      consumeStringLiteral(c);
      this.state = 2;
      return 37;
    case 36: 
      appendChar('$');
      this.state = 17;
      return 72;
    case 40: 
      if (peekChar(1) == 58)
      {
        appendAdvance("(:");
        pushCurrentState();
        this.state = 22;
        return 0;
      }
      if (peekChar(1) == 35)
      {
        appendAdvance("(#");
        this.state = 15;
        return 0;
      }
      appendChar('(');
      return 81;
    case 41: 
      appendChar(')');
      
      // A ')' followed, past blanks and comments, by the letters 'as' switches to mode 9, so the
      // next words are read as a sequence type. Otherwise an operand just ended and mode 2
      // follows.
      int k = skipWhitespaceAndComments(0);
      if ((peekChar(k) == 97) && (peekChar(k + 1) == 115)) {
        this.state = 9;
      } else {
        this.state = 2;
      }
      return 82;
    case 42: 
      consume();
      this.state = 2;
      // '*:' followed by an NCName is a wildcard with any prefix (154); a lone '*' gives 121.
      if (peekChar(0) == 58)
      {
        consume();
        consumeNCName();
        return 154;
      }
      return 121;
    case 43: 
      appendChar('+');
      return 119;
    case 44: 
      appendChar(',');
      return 48;
    case 45: 
      appendChar('-');
      return 120;
    case 46: 
      int dot1 = peekChar(1);
      this.state = 2;
      // '..' is checked first, then '.' followed by a digit is a number such as '.5'; a lone '.'
      // gives 139.
      if (dot1 == 46)
      {
        appendAdvance("..");
        checkKeywordEnd("..");
        return 140;
      }
      if ((dot1 >= 48) && (dot1 <= 57))
      {
        return scanNumber();
      }
      appendChar('.');
      return 139;
    case 47: 
      if (peekChar(1) == 47)
      {
        appendAdvance("//");
        // '/' and '//' stay in mode 0 to read the following step, unless a blank follows directly,
        // in which case the slash stood alone and mode 2 expects an operator.
        if (isWhitespace(peekChar(0))) {
          this.state = 2;
        }
        return 136;
      }
      appendChar('/');
      if (isWhitespace(peekChar(0))) {
        this.state = 2;
      }
      return 135;
    case 48: 
    case 49: 
    case 50: 
    case 51: 
    case 52: 
    case 53: 
    case 54: 
    case 55: 
    case 56: 
    case 57: 
      this.state = 2;
      return scanNumber();
    case 59: 
      appendChar(';');
      return 33;
    case 60: 
      // In operand position '<' starts XML: '<?' a processing instruction, '<!--' a comment,
      // '<![CDATA[' a CDATA section, and anything else, including an unmatched '<!', a start tag.
      // Each pushes mode 2 so that the construct's end resumes as a completed operand.
      switch (peekChar(1))
      {
      case 63: 
        appendAdvance("<?");
        pushState(2);
        this.state = 23;
        return 185;
      case 33: 
        if (peekChar(2) == 45)
        {
          if (peekChar(3) == 45)
          {
            appendAdvance("<!--");
            pushState(2);
            this.state = 21;
            return 182;
          }
        }
        else if ((peekChar(2) == 91) && (peekChar(3) == 67) && (peekChar(4) == 68) && (peekChar(5) == 65) && (peekChar(6) == 84) && (peekChar(7) == 65) && (peekChar(8) == 91))
        {
          appendAdvance("<![CDATA[");
          pushState(2);
          this.state = 25;
          return 179;
        }
        break;
      }
      appendChar('<');
      this.state = 18;
      pushState(2);
      return 164;
    case 64: 
      appendChar('@');
      return 141;
    case 97: 
      switch (peekChar(1))
      {
      case 116: 
        if (matchAxis("attribute")) {
          return 142;
        }
        if (matchKeywordParen("attribute"))
        {
          pushState(2);
          this.state = 10;
          return 210;
        }
        if (matchKeywordBlock("attribute", false))
        {
          pushState(2);
          return 192;
        }
        if (matchKeywordQNameBlock("attribute"))
        {
          pushState(2);
          return 191;
        }
        if (matchKeywordString("at"))
        {
          this.state = 4;
          return 60;
        }
        break;
      case 110: 
        // Index 8 is the character right after 'ancestor', so a '-' there means the longer axis
        // 'ancestor-or-self'. The same test uses 10 for 'descendant' and 9 for 'following' and
        // 'preceding'.
        if (peekChar(8) == 45)
        {
          if (matchAxis("ancestor-or-self")) {
            return 149;
          }
        }
        else if (matchAxis("ancestor")) {
          return 148;
        }
        break;
      }
      break;
    case 99: 
      switch (peekChar(1))
      {
      case 104: 
        if (matchAxis("child")) {
          return 144;
        }
        break;
      case 111: 
        // 'copy $' reads its variable name in mode 17, like 'for $', 'let $', 'some $' and 'every
        // $'.
        if (matchKeywordConsume("copy $"))
        {
          this.state = 17;
          return 215;
        }
        if (matchKeywordParen("comment"))
        {
          this.state = 10;
          pushState(2);
          return 156;
        }
        if (matchKeywordBlock("comment", true))
        {
          pushState(2);
          return 197;
        }
        break;
      }
      break;
    case 100: 
      switch (peekChar(1))
      {
      case 111: 
        if (matchKeywordParen("document-node"))
        {
          pushState(2);
          this.state = 10;
          return 208;
        }
        if (matchKeywordBlock("document", false))
        {
          pushState(2);
          return 193;
        }
        break;
      case 101: 
        switch (peekChar(2))
        {
        case 115: 
          if (peekChar(10) == 45)
          {
            if (matchAxis("descendant-or-self")) {
              return 146;
            }
          }
          else if (matchAxis("descendant")) {
            return 145;
          }
          break;
        case 108: 
          if ((matchKeywordConsume("delete nodes")) || (matchKeywordConsume("delete node")))
          {
            pushState(2);
            return 217;
          }
          break;
        case 99: 
          // Each declaration phrase selects the mode for what follows it: for example 1 for the
          // ordering word, 4 after namespace, collation or base-uri keywords, 14 for an option
          // name and 17 for a variable name.
          if (matchKeywordConsume("declare boundary-space"))
          {
            this.state = 7;
            return 211;
          }
          if (matchKeywordConsume("declare construction"))
          {
            this.state = 2;
            return 213;
          }
          if (matchKeywordConsume("declare copy-namespaces"))
          {
            this.state = 6;
            return 45;
          }
          if (matchKeywordConsume("declare default element"))
          {
            this.state = 6;
            return 59;
          }
          if (matchKeywordConsume("declare default function"))
          {
            this.state = 6;
            return 203;
          }
          if (matchKeywordConsume("declare option"))
          {
            this.state = 14;
            return 40;
          }
          if (matchKeywordConsume("declare default collation"))
          {
            this.state = 4;
            return 204;
          }
          if (matchKeywordConsume("declare namespace"))
          {
            this.state = 4;
            return 202;
          }
          if (matchKeywordConsume("declare ordering"))
          {
            this.state = 1;
            return 42;
          }
          if (matchKeywordConsume("declare default order"))
          {
            this.state = 2;
            return 51;
          }
          if (matchKeywordConsume("declare function")) {
            return 214;
          }
          if (matchKeywordConsume("declare base-uri"))
          {
            this.state = 4;
            return 41;
          }
          if (matchKeywordConsume("declare revalidation strict")) {
            return 54;
          }
          if (matchKeywordConsume("declare revalidation lax")) {
            return 55;
          }
          if (matchKeywordConsume("declare revalidation skip")) {
            return 56;
          }
          if (matchKeywordConsume("declare validation lax"))
          {
            pushState(2);
            this.state = 10;
            return 65;
          }
          if (matchKeywordConsume("declare validation strict"))
          {
            pushState(2);
            this.state = 10;
            return 66;
          }
          if (matchKeywordConsume("declare validation skip"))
          {
            pushState(2);
            this.state = 10;
            return 67;
          }
          if (matchKeywordConsume("declare variable $"))
          {
            this.state = 17;
            return 62;
          }
          if (matchKeywordConsume("declare updating function")) {
            return 216;
          }
          break;
        }
        break;
      }
      break;
    case 101: 
      switch (peekChar(1))
      {
      case 118: 
        if (matchKeywordConsume("every $"))
        {
          this.state = 17;
          return 86;
        }
        break;
      case 108: 
        if (matchKeywordParen("element"))
        {
          pushState(2);
          this.state = 10;
          return 209;
        }
        if (matchKeywordBlock("element", false))
        {
          pushState(2);
          return 190;
        }
        if (matchKeywordQNameBlock("element"))
        {
          pushState(2);
          return 189;
        }
        break;
      }
      break;
    case 102: 
      switch (peekChar(2))
      {
      case 108: 
        if (peekChar(9) == 45)
        {
          if (matchAxis("following-sibling")) {
            return 151;
          }
        }
        else if (matchAxis("following")) {
          return 150;
        }
        break;
      case 114: 
        if (matchKeywordConsume("for $"))
        {
          this.state = 17;
          return 70;
        }
        break;
      }
      break;
    case 105: 
      switch (peekChar(1))
      {
      case 110: 
        if ((matchKeywordConsume("insert nodes")) || (matchKeywordConsume("insert node")))
        {
          pushState(2);
          return 218;
        }
        break;
      case 102: 
        // The '_' allows blanks before '('. The parenthesis becomes part of the token text, and
        // the mode stays 0 for the condition.
        if (matchKeywordConsume("if_(")) {
          return 99;
        }
        break;
      case 109: 
        if (matchKeywordConsume("import module"))
        {
          this.state = 6;
          return 61;
        }
        if (matchKeywordConsume("import schema"))
        {
          this.state = 6;
          return 57;
        }
        break;
      }
      break;
    case 108: 
      if (matchKeywordConsume("let $"))
      {
        this.state = 17;
        return 74;
      }
      break;
    case 109: 
      if (matchKeywordConsume("module namespace"))
      {
        this.state = 4;
        return 34;
      }
      break;
    case 110: 
      if ((peekChar(1) == 111) && (matchKeywordParen("node")))
      {
        pushState(2);
        this.state = 10;
        return 158;
      }
      break;
    case 111: 
      // The '{' is consumed with the keyword, so mode 2 is pushed here just as a bare '{' would
      // push it; the matching '}' pops it.
      if (matchKeywordConsume("ordered_{"))
      {
        pushState(2);
        return 160;
      }
      break;
    case 112: 
      switch (peekChar(1))
      {
      case 97: 
        if (matchAxis("parent")) {
          return 147;
        }
        break;
      case 114: 
        switch (peekChar(2))
        {
        case 101: 
          if (peekChar(9) == 45)
          {
            if (matchAxis("preceding-sibling")) {
              return 153;
            }
          }
          else if (matchAxis("preceding")) {
            return 152;
          }
          break;
        case 111: 
          if (matchKeywordBlock("processing-instruction", false))
          {
            pushState(2);
            return 196;
          }
          if (matchKeywordQNameBlock("processing-instruction"))
          {
            pushState(2);
            return 195;
          }
          if (matchKeywordParen("processing-instruction"))
          {
            pushState(2);
            this.state = 11;
            return 155;
          }
          break;
        }
        break;
      }
      break;
    case 114: 
      if (matchKeywordConsume("rename node"))
      {
        pushState(2);
        return 219;
      }
      if (matchKeywordConsume("replace value of node"))
      {
        pushState(2);
        return 221;
      }
      if (matchKeywordConsume("replace node"))
      {
        pushState(2);
        return 220;
      }
      break;
    case 115: 
      switch (peekChar(1))
      {
      case 101: 
        if (matchAxis("self")) {
          return 143;
        }
        break;
      case 111: 
        if (matchKeywordConsume("some $"))
        {
          this.state = 17;
          return 85;
        }
        break;
      case 99: 
        if (matchKeywordParen("schema-attribute"))
        {
          pushState(2);
          this.state = 10;
          return 29;
        }
        if (matchKeywordParen("schema-element"))
        {
          pushState(2);
          this.state = 10;
          return 30;
        }
        break;
      }
      break;
    case 116: 
      switch (peekChar(1))
      {
      case 121: 
        if (matchKeywordConsume("typeswitch_(")) {
          return 96;
        }
        break;
      case 101: 
        if (matchKeywordParen("text"))
        {
          pushState(2);
          this.state = 10;
          return 157;
        }
        if (matchKeywordBlock("text", true))
        {
          pushState(2);
          return 194;
        }
        break;
      }
      break;
    case 117: 
      if (matchKeywordConsume("unordered_{"))
      {
        pushState(2);
        return 14;
      }
      break;
    case 118: 
      if (matchKeywordConsume("validate_{"))
      {
        pushState(2);
        return 161;
      }
      if (matchKeywordConsume("validate lax_{"))
      {
        pushState(2);
        return 163;
      }
      if (matchKeywordConsume("validate strict_{"))
      {
        pushState(2);
        return 162;
      }
      break;
    case 120: 
      // The version literal's value becomes the text. Mode 3 then reads an optional encoding
      // literal and the ';'.
      if (matchKeywordString("xquery version"))
      {
        this.state = 3;
        return 38;
      }
      break;
    case 123: 
      appendChar('{');
      // Mode 2 is pushed as the state after the matching '}', and mode 0 reads the enclosed
      // expression.
      pushState(2);
      this.state = 0;
      return 68;
    case 125: 
      appendChar('}');
      // An unmatched '}' leaves the mode unchanged instead of popping an empty stack.
      if (this.stackTop > 0) {
        popState();
      }
      return 69;
    }
    // Any other start is read as a name, and consumeNCName throws if none can start here. 'p:*' is
    // a wildcard with a fixed prefix.
    consumeNCName();
    if (peekChar(0) == 58)
    {
      appendChar(':');
      if (peekChar(0) == 42)
      {
        appendChar('*');
        this.state = 2;
        return 154;
      }
      consumeNCName();
    }
    // Blanks and comments after the name are consumed now, so the '(' test below sees the next
    // real character.
    skipTo(this.index + skipWhitespaceAndComments(0));
    // A name followed by '(' is a function name (201), and the mode stays 0 so the '(' is read
    // next. Otherwise it is a plain name (35), such as a path step, and an operator may follow.
    // Example: 'count (' gives 201, while the x in 'x + 1' gives 35.
    if ((peekChar(0) != 40) || (peekChar(1) == 58) || (peekChar(1) == 35))
    {
      this.state = 2;
      return 35;
    }
    return 201;
  }
  
  /**
   * Mode 1: exactly one of the words 'ordered' or 'unordered', then back to mode 0. Anything else
   * raises XPST0003.
   */
  private int lexOrderingMode()
  {
    switch (peekChar(0))
    {
    case 117: 
      if (matchKeywordConsume("unordered"))
      {
        this.state = 0;
        return 44;
      }
      break;
    case 111: 
      if (matchKeywordConsume("ordered"))
      {
        this.state = 0;
        return 43;
      }
      break;
    }
    unexpectedChar();
    return 0;
  }
  
  /**
   * Mode 2, after a complete operand: shared operators first, then words that only follow an
   * operand, such as clause keywords, 'else', 'and', 'or', update keywords and order modifiers.
   * Most switch to mode 0 for the next operand. 'ascending', 'descending', 'default' and 'empty
   * greatest' stay in mode 2, as do a string literal, ')', ']' and '?', so the next word is again
   * read in operator position.
   */
  private int lexAfterOperand()
  {
    int result = lexOperator();
    if (result != -1) {
      return result;
    }
    int c = peekChar(0);
    switch (c)
    {
    case 39: 
    case 34: 
      consumeStringLiteral(c);
      return 37;
    case 41: 
      appendChar(')');
      return 82;
    case 42: 
      appendChar('*');
      this.state = 0;
      return 121;
    case 43: 
      appendChar('+');
      this.state = 0;
      return 119;
    case 47: 
      this.state = 0;
      if (peekChar(1) == 47)
      {
        appendAdvance("//");
        return 136;
      }
      appendChar('/');
      return 135;
    case 63: 
      appendChar('?');
      return 205;
    case 93: 
      appendChar(']');
      return 138;
    case 97: 
      switch (peekChar(1))
      {
      case 102: 
        if (matchKeywordConsume("after"))
        {
          this.state = 0;
          return 91;
        }
        break;
      case 110: 
        if (matchKeywordConsume("and"))
        {
          this.state = 0;
          return 103;
        }
        break;
      case 115: 
        // A third letter 'c' separates 'ascending' from the 'as' phrases. Among those, 'as last
        // into' and 'as first into' are tried before bare 'as', which moves to mode 9 for a type.
        if (peekChar(2) == 99)
        {
          if (matchKeywordConsume("ascending if_("))
          {
            this.state = 0;
            return 80;
          }
          if (matchKeywordConsume("ascending")) {
            return 78;
          }
        }
        else
        {
          if (matchKeywordConsume("as last into"))
          {
            this.state = 0;
            return 89;
          }
          if (matchKeywordConsume("as first into"))
          {
            this.state = 0;
            return 88;
          }
          if (matchKeywordConsume("as"))
          {
            this.state = 9;
            return 93;
          }
        }
        break;
      case 116: 
        if (matchKeywordConsume("at"))
        {
          this.state = 0;
          return 71;
        }
        break;
      }
      break;
    case 98: 
      if (matchKeywordConsume("before"))
      {
        this.state = 0;
        return 92;
      }
      break;
    case 99: 
      // The letters pick the candidate: 'co' for collation, whose URI literal mode 5 reads; a 't'
      // at index 3 for 'cast' or 'castable', whose type name mode 8 reads; otherwise 'case', with
      // mode 9 for its type.
      if (peekChar(1) == 111)
      {
        if (matchKeywordConsume("collation"))
        {
          this.state = 5;
          return 83;
        }
      }
      else if (peekChar(3) == 116)
      {
        if (matchKeywordConsume("castable as"))
        {
          this.state = 8;
          return 131;
        }
        if (matchKeywordConsume("cast as"))
        {
          this.state = 8;
          return 132;
        }
      }
      else if (matchKeywordConsume("case"))
      {
        this.state = 9;
        return 98;
      }
      break;
    case 100: 
      if (matchKeywordConsume("default")) {
        return 97;
      }
      if (matchKeywordConsume("descending")) {
        return 79;
      }
      break;
    case 101: 
      switch (peekChar(1))
      {
      case 108: 
        if (matchKeywordConsume("else"))
        {
          this.state = 0;
          return 101;
        }
        break;
      case 109: 
        if (matchKeywordConsume("empty greatest")) {
          return 52;
        }
        if (matchKeywordConsume("empty least")) {
          return 53;
        }
        break;
      case 113: 
        if (matchKeywordConsume("eq"))
        {
          this.state = 0;
          return 109;
        }
        break;
      case 120: 
        if (peekChar(2) == 99)
        {
          if (matchKeywordConsume("except"))
          {
            this.state = 0;
            return 128;
          }
        }
        else if ((peekChar(2) == 116) && 
          (matchKeywordConsume("external")))
        {
          this.state = 0;
          return 64;
        }
        break;
      }
      break;
    case 102: 
      if (matchKeywordConsume("for $"))
      {
        this.state = 17;
        return 70;
      }
      break;
    case 105: 
      switch (peekChar(1))
      {
      case 110: 
        // 'into' is tried before 'in', since 'in' would match the start of 'into' and then throw
        // on the 't'.
        if (matchKeywordConsume("into"))
        {
          this.state = 0;
          return 90;
        }
        if (matchKeywordConsume("in"))
        {
          this.state = 0;
          return 73;
        }
        break;
      }
      break;
    case 108: 
      if (matchKeywordConsume("let $"))
      {
        this.state = 17;
        return 74;
      }
      break;
    case 109: 
      if (matchKeywordConsume("modify"))
      {
        this.state = 0;
        return 95;
      }
      if (matchKeywordConsume("mod"))
      {
        this.state = 0;
        return 124;
      }
      break;
    case 111: 
      // A 'd' at index 2 separates 'order by' from 'or'. Without this test, 'or' would match the
      // start of 'order' and throw at the 'd'.
      if (peekChar(1) == 114)
      {
        if (peekChar(2) == 100)
        {
          if (matchKeywordConsume("order by"))
          {
            this.state = 0;
            return 77;
          }
        }
        else if (matchKeywordConsume("or"))
        {
          this.state = 0;
          return 102;
        }
      }
      break;
    case 112: 
      if (matchKeywordConsume("preserve"))
      {
        this.state = 0;
        return 46;
      }
      break;
    case 115: 
      switch (peekChar(1))
      {
      case 116: 
        if (matchKeywordConsume("stable order by"))
        {
          this.state = 0;
          return 76;
        }
        if (matchKeywordConsume("strip"))
        {
          this.state = 0;
          return 212;
        }
        break;
      }
      break;
    case 119: 
      if (matchKeywordConsume("with"))
      {
        this.state = 0;
        return 94;
      }
      break;
    case 123: 
      appendChar('{');
      pushState(2);
      this.state = 0;
      return 68;
    case 125: 
      appendChar('}');
      if (this.stackTop > 0) {
        popState();
      }
      return 69;
    }
    unexpectedChar();
    return 0;
  }
  
  /**
   * Mode 3, after the version literal: an optional 'encoding' literal (39, with its value as
   * text), then ';' must come next. The ';' is not consumed: mode 0 is set, and when no encoding
   * was read, 0 makes the same ';' scan again in mode 0.
   */
  private int lexXmlDecl()
  {
    int result = 0;
    if (matchKeywordString("encoding")) {
      result = 39;
    }
    if (peekChar(0) == 59)
    {
      this.state = 0;
      return result;
    }
    unexpectedChar();
    return 0;
  }
  
  /**
   * Mode 4, used after namespace, collation, base-uri and 'at' keywords. It reads literals, ',',
   * '=', further 'at' literals and names, staying in mode 4 until ';' returns to mode 0. Example:
   * 'namespace p = "u";' gives 35 for p, 36, 37 for u, then 33.
   */
  private int lexAfterAt()
  {
    int c = peekChar(0);
    switch (c)
    {
    case 44: 
      appendChar(',');
      return 48;
    case 40: 
      if (peekChar(1) == 58)
      {
        skipChars(2);
        pushCurrentState();
        this.state = 22;
        return 0;
      }
      break;
    case 61: 
      appendChar('=');
      return 36;
    case 59: 
      appendChar(';');
      this.state = 0;
      return 33;
    case 39: 
    case 34: 
      consumeStringLiteral(c);
      return 37;
    case 97: 
      if (matchKeywordString("at")) {
        return 60;
      }
      break;
    }
    consumeNCName();
    return 35;
  }
  
  /**
   * Mode 5: one string literal, then mode 2. consumeStringLiteral throws if no quote is next.
   */
  private int lexVersionString()
  {
    this.state = 2;
    consumeStringLiteral(peekChar(0));
    return 37;
  }
  
  /**
   * Mode 6, after import and some declare phrases: setting words, commas and string literals.
   * 'inherit' or 'no-inherit' ends the setting and returns to mode 0. A literal or 'namespace'
   * moves to mode 4 for the rest of the declaration.
   */
  private int lexDeclBoundary()
  {
    int c = peekChar(0);
    switch (c)
    {
    case 44: 
      consume();
      return 48;
    case 39: 
    case 34: 
      consumeStringLiteral(c);
      this.state = 4;
      return 37;
    case 40: 
      if (peekChar(1) == 58)
      {
        skipChars(2);
        pushCurrentState();
        this.state = 22;
        return 0;
      }
      break;
    case 110: 
      if (matchKeywordConsume("namespace"))
      {
        this.state = 4;
        return 58;
      }
      if (matchKeywordConsume("no-preserve")) {
        return 47;
      }
      if (matchKeywordConsume("no-inherit"))
      {
        this.state = 0;
        return 50;
      }
      break;
    case 105: 
      if (matchKeywordConsume("inherit"))
      {
        this.state = 0;
        return 49;
      }
      break;
    case 100: 
      if (matchKeywordConsume("default element")) {
        return 59;
      }
      break;
    case 112: 
      if (matchKeywordConsume("preserve")) {
        return 46;
      }
      break;
    }
    unexpectedChar();
    return 0;
  }
  
  /**
   * Mode 7: the single word 'preserve' or 'strip', then mode 0.
   */
  private int lexCopyNamespaces()
  {
    switch (peekChar(0))
    {
    case 112: 
      if (matchKeywordConsume("preserve"))
      {
        this.state = 0;
        return 46;
      }
      break;
    case 115: 
      if (matchKeywordConsume("strip"))
      {
        this.state = 0;
        return 212;
      }
      break;
    case 40: 
      if (peekChar(1) == 58)
      {
        skipChars(2);
        pushCurrentState();
        this.state = 22;
        return 0;
      }
      break;
    }
    unexpectedChar();
    return 0;
  }
  
  /**
   * Mode 8, after 'cast as' or 'castable as': the target type's QName, then mode 2, so an optional
   * '?' or an operator follows.
   */
  private int lexNamespaceName()
  {
    if ((peekChar(0) == 40) && (peekChar(1) == 58))
    {
      skipChars(2);
      pushCurrentState();
      this.state = 22;
      return 0;
    }
    consumeQName();
    this.state = 2;
    return 35;
  }
  
  /**
   * Mode 9, a sequence type. Kind tests push mode 13, so their closing ')' leads to the
   * occurrence-indicator check; a plain type name goes straight to mode 13. Shared operators and
   * several clause keywords are accepted too, so a word that ends the type, such as 'in' or
   * 'else', is still recognised. 'empty-sequence()' goes to mode 2, skipping the occurrence check.
   */
  private int lexSequenceType()
  {
    int result = lexOperator();
    if (result != -1) {
      return result;
    }
    switch (peekChar(0))
    {
    case 97: 
      if (matchKeywordParen("attribute"))
      {
        pushState(13);
        this.state = 10;
        return 210;
      }
      // 'at' followed by a literal moves to mode 4. A bare 'at', as in 'for $x as T at $i',
      // returns to mode 0.
      if (matchKeywordString("at"))
      {
        this.state = 4;
        return 60;
      }
      if (matchKeywordConsume("at"))
      {
        this.state = 0;
        return 71;
      }
      if (matchKeywordConsume("and"))
      {
        this.state = 0;
        return 103;
      }
      if (matchKeywordConsume("as")) {
        return 93;
      }
      break;
    case 100: 
      if (matchKeywordParen("document-node"))
      {
        pushState(13);
        this.state = 10;
        return 208;
      }
      break;
    case 40: 
      if (peekChar(1) == 35)
      {
        appendAdvance("(#");
        this.state = 15;
        return 0;
      }
      appendChar('(');
      this.state = 0;
      return 81;
    case 41: 
      // ')' is taken here only when 'as' follows. Otherwise it falls to consumeQName, which throws
      // because ')' cannot start a name.
      int k = skipWhitespaceAndComments(1);
      if ((peekChar(k) == 97) && (peekChar(k + 1) == 115))
      {
        appendChar(')');
        return 82;
      }
      break;
    case 105: 
      if (matchKeywordConsume("item(_)"))
      {
        this.state = 13;
        return 207;
      }
      if (matchKeywordConsume("in"))
      {
        this.state = 0;
        return 73;
      }
      break;
    case 115: 
      if (matchKeywordParen("schema-attribute"))
      {
        pushState(13);
        this.state = 10;
        return 29;
      }
      if (matchKeywordParen("schema-element"))
      {
        pushState(13);
        this.state = 10;
        return 30;
      }
      if (matchKeywordConsume("stable order by"))
      {
        this.state = 0;
        return 76;
      }
      break;
    case 109: 
      if (matchKeywordConsume("mod"))
      {
        this.state = 0;
        return 124;
      }
      break;
    case 116: 
      if (matchKeywordParen("text"))
      {
        this.state = 10;
        pushState(13);
        
        return 157;
      }
      break;
    case 112: 
      if (matchKeywordParen("processing-instruction"))
      {
        this.state = 11;
        pushState(13);
        
        return 155;
      }
      break;
    case 111: 
      if (matchKeywordConsume("order by"))
      {
        this.state = 0;
        return 77;
      }
      if (matchKeywordConsume("or"))
      {
        this.state = 0;
        return 102;
      }
      break;
    case 110: 
      if (matchKeywordParen("node"))
      {
        this.state = 10;
        pushState(13);
        return 158;
      }
      break;
    case 101: 
      if (matchKeywordParen("element"))
      {
        pushState(13);
        this.state = 10;
        return 209;
      }
      if (matchKeywordConsume("empty-sequence(_)"))
      {
        this.state = 2;
        return 206;
      }
      if (matchKeywordConsume("else"))
      {
        this.state = 0;
        return 101;
      }
      if (matchKeywordConsume("external"))
      {
        this.state = 0;
        return 64;
      }
      if (matchKeywordConsume("except"))
      {
        this.state = 0;
        return 128;
      }
      if (matchKeywordConsume("eq"))
      {
        this.state = 0;
        return 109;
      }
      break;
    case 99: 
      if (peekChar(1) == 97)
      {
        if (matchKeywordConsume("castable as"))
        {
          this.state = 8;
          return 131;
        }
        if (matchKeywordConsume("cast as"))
        {
          this.state = 8;
          return 132;
        }
        if (matchKeywordConsume("case")) {
          return 98;
        }
      }
      else if (matchKeywordParen("comment"))
      {
        pushState(13);
        this.state = 10;
        return 156;
      }
      break;
    }
    // Any other word is read as a type name; mode 13 then looks for '?', '*' or '+'.
    consumeQName();
    this.state = 13;
    return 35;
  }
  
  /**
   * Mode 10, inside a kind test's parentheses. A nested 'element(' or 'schema-element(' pushes
   * this mode again, '*' or a name moves to mode 12, and ')' pops back to what the opening test
   * pushed. Example: after 'element(' (209, pushing 2), 'p:e, t)' gives 35 (mode 12), 48 (mode
   * 10), 35 for t, then 82, restoring mode 2.
   */
  private int lexElementTest()
  {
    switch (peekChar(0))
    {
    case 101: 
      if (matchKeywordParen("element"))
      {
        pushCurrentState();
        return 209;
      }
      break;
    case 40: 
      if (peekChar(1) == 58)
      {
        skipChars(2);
        pushCurrentState();
        this.state = 22;
        return 0;
      }
      break;
    case 115: 
      if (matchKeywordParen("schema-element"))
      {
        pushCurrentState();
        return 30;
      }
      break;
    case 42: 
      appendChar('*');
      this.state = 12;
      return 121;
    case 123: 
      appendChar('{');
      pushState(2);
      this.state = 0;
      return 68;
    case 41: 
      appendChar(')');
      popState();
      return 82;
    }
    consumeQName();
    this.state = 12;
    return 35;
  }
  
  /**
   * Mode 11, inside 'processing-instruction(': a target given as an NCName or a string literal,
   * then ')' pops the saved mode. A '(' that does not open a comment raises XPST0003.
   */
  private int lexAfterElementName()
  {
    int c = peekChar(0);
    switch (c)
    {
    case 41: 
      appendChar(')');
      popState();
      return 82;
    case 39: 
    case 34: 
      consumeStringLiteral(c);
      return 37;
    case 40: 
      if (peekChar(1) == 58)
      {
        skipChars(2);
        pushCurrentState();
        this.state = 22;
        return 0;
      }
      unexpectedChar();
    }
    consumeNCName();
    return 35;
  }
  
  /**
   * Mode 12, after a name or '*' in a kind test: ',' returns to mode 10 for the type name, '?' is
   * returned as 205, and ')' pops. Any other character raises XPST0003.
   */
  private int lexAfterNameTest()
  {
    switch (peekChar(0))
    {
    case 44: 
      appendChar(',');
      this.state = 10;
      return 48;
    case 40: 
      if (peekChar(1) == 58)
      {
        skipChars(2);
        pushCurrentState();
        this.state = 22;
        return 0;
      }
      break;
    case 63: 
      appendChar('?');
      return 205;
    case 123: 
      pushState(2);
      this.state = 0;
      return 68;
    case 41: 
      appendChar(')');
      popState();
      return 82;
    }
    unexpectedChar();
    return 0;
  }
  
  /**
   * Mode 13, right after a sequence type: '*', '+' or '?' is an occurrence indicator. Anything
   * else returns 0 with mode 2, so the same character is read again as an operator. Example: 'as
   * xs:int*' gives 121 for the '*', while in 'as xs:int := 1' the ':=' is rescanned in mode 2 as
   * 63.
   */
  private int lexOccurrence()
  {
    switch (peekChar(0))
    {
    case 40: 
      if (peekChar(1) == 58)
      {
        skipChars(2);
        pushCurrentState();
        this.state = 22;
        return 0;
      }
      break;
    case 42: 
      appendChar('*');
      this.state = 2;
      return 121;
    case 43: 
      appendChar('+');
      this.state = 2;
      return 119;
    case 63: 
      appendChar('?');
      this.state = 2;
      return 205;
    }
    this.state = 2;
    return 0;
  }
  
  /**
   * Mode 14, after 'declare option': the option's QName, then mode 0, where its string literal is
   * read.
   */
  private int lexQNameOnly()
  {
    consumeQName();
    this.state = 0;
    return 35;
  }
  
  private int lexPostName()
  {
    consumeQName();
    this.state = 16;
    return 133;
  }
  
  /**
   * Mode 16: at least one whitespace character must separate the name from the content, which runs
   * up to '#)'. The token text is that whitespace plus the content; '#)' is consumed without being
   * appended, and mode 2 follows. Example: '(# p:x  abc #)' gives 134 with the text '  abc '.
   */
  private int lexPragma()
  {
    if ((peekChar(0) == 35) && (peekChar(1) == 41))
    {
      this.state = 2;
      return 0;
    }
    if (isWhitespace(peekChar(0))) {
      consumeWhitespace();
    } else {
      raiseError("XPST0003", ">missing whitespace between extension key and extension content");
    }
    while ((peekChar(0) != 35) || (peekChar(1) != 41)) {
      consume();
    }
    skipChars(2);
    this.state = 2;
    return 134;
  }
  
  /**
   * Mode 17, after '$': the variable's QName. A ':' is taken as a prefix separator only when '='
   * does not follow, so '$x:=1' yields the name x and leaves ':=' for mode 2.
   */
  private int lexNameAfterColon()
  {
    switch (peekChar(0))
    {
    case 40: 
      if (peekChar(1) == 58)
      {
        skipChars(2);
        pushCurrentState();
        this.state = 22;
        return 0;
      }
      unexpectedChar();
      return 0;
    default: 
      consumeNCName();
      if ((peekChar(0) == 58) && (peekChar(1) != 61))
      {
        consume();
        consumeNCName();
      }
      this.state = 2;
      return 159;
    }
  }
  
  /**
   * Mode 18, inside a start tag. Blanks are not skipped before it, so they come back as 170
   * tokens. '>' moves to content mode 19 without pushing, so the entry pushed at '<' is popped at
   * the end tag's '>'; '/>' pops it at once. A quote opens an attribute value in mode 26 (double)
   * or 27 (single); other text is an element or attribute QName.
   */
  private int lexStartTagContent()
  {
    int c = peekChar(0);
    switch (c)
    {
    case 62: 
      appendChar('>');
      this.state = 19;
      return 167;
    case 47: 
      if (peekChar(1) == 62)
      {
        appendAdvance("/>");
        popState();
        return 166;
      }
      unexpectedChar();
      return 0;
    case 61: 
      appendChar('=');
      return 173;
    case 9: 
    case 10: 
    case 13: 
    case 32: 
      // Only tab, LF, CR and space start a blank run here, whichever XML version is chosen.
      consumeWhitespace();
      return 170;
    case 39: 
      appendChar('\'');
      this.state = 27;
      return 176;
    case 34: 
      appendAdvance("\"");
      this.state = 26;
      return 174;
    }
    consumeQName();
    return 165;
  }
  
  /**
   * Mode 19, between tags. Markup openers come first: '</' goes to end-tag mode 20, while '<?',
   * '<!--', '<![CDATA[', a nested '<' and a lone '{' each push mode 19 to return here. Otherwise
   * it gathers character data up to the next '<' or lone '{', decoding references and turning '{{'
   * into '{' and '}}' into '}'. A lone '}' raises XPST0003. Text made only of literal blanks is
   * 168, anything else 172; a reference such as '&#32;' counts as non-blank.
   */
  private int lexElementContent()
  {
    int c = peekChar(0);
    switch (c)
    {
    case 60: 
      if (peekChar(1) == 47)
      {
        appendAdvance("</");
        this.state = 20;
        return 169;
      }
      if (peekChar(1) == 63)
      {
        appendAdvance("<?");
        pushCurrentState();
        this.state = 23;
        return 185;
      }
      if (peekChar(1) == 33)
      {
        if (peekChar(2) == 45)
        {
          if (peekChar(3) == 45)
          {
            appendAdvance("<!--");
            pushCurrentState();
            this.state = 21;
            return 182;
          }
        }
        else if ((peekChar(2) == 91) && (peekChar(3) == 67) && (peekChar(4) == 68) && (peekChar(5) == 65) && (peekChar(6) == 84) && (peekChar(7) == 65) && (peekChar(8) == 91))
        {
          appendAdvance("<![CDATA[");
          pushCurrentState();
          this.state = 25;
          return 179;
        }
      }
      appendChar('<');
      pushCurrentState();
      this.state = 18;
      return 164;
    case 123: 
      if (peekChar(1) == 123) {
        break;
      }
      appendChar('{');
      pushCurrentState();
      this.state = 0;
      
      return 68;
    }
    boolean whiteSpace = true;
    for (;;)
    {
      switch (c)
      {
      case 10: 
      case 13: 
      case 32: 
      case 9: 
        consume();
        break;
      case 38: 
        whiteSpace = false;
        parseEntityReference();
        break;
      // A lone '{' falls through to the '<' case and ends the text, leaving the brace for the next
      // pass.
      case 123: 
        if (peekChar(1) == c)
        {
          nextChar();
          appendChar('{');
          whiteSpace = false;
          break;
        }
      case 60: 
        if (this.tokenText.length() == 0) {
          return 0;
        }
        if (whiteSpace) {
          return 168;
        }
        return 172;
      case 125: 
        if (peekChar(1) != c) {
          unexpectedChar();
        }
        nextChar();
        appendChar('}');
        whiteSpace = false;
        break;
      default: 
        consume();
        whiteSpace = false;
      }
      c = peekChar(0);
    }
  }
  
  /**
   * Mode 20, after '</': the closing name (165), blanks (170), and finally '>'. The '>' pops the
   * mode pushed at the matching '<': 2 for a constructor in an expression, 19 for a nested
   * element.
   */
  private int lexEndTagEnd()
  {
    int c = peekChar(0);
    if (c == 62)
    {
      appendChar('>');
      popState();
      return 171;
    }
    if (isNCNameStart(c))
    {
      consumeQName();
      return 165;
    }
    consumeWhitespace();
    return 170;
  }
  
  /**
   * Mode 21: comment text up to '-->' is one 183 token, and '-->' itself is 184 and pops the saved
   * mode. A body that reaches end of input throws from nextChar.
   */
  private int lexXmlCommentBody()
  {
    if ((peekChar(0) == 45) && (peekChar(1) == 45) && (peekChar(2) == 62))
    {
      appendAdvance("-->");
      popState();
      return 184;
    }
    do
    {
      consume();
    } while ((peekChar(0) != 45) || (peekChar(1) != 45) || (peekChar(2) != 62));
    return 183;
  }
  
  /**
   * Mode 22 skips the body of a '(: :)' comment and never emits a token. ':)' pops the mode saved
   * when the comment opened, and a nested '(:' pushes 22 again, so each level needs its own ':)'.
   * Text consumed here is dropped because every return is 0.
   */
  private int lexPiTarget()
  {
    for (;;)
    {
      int c = peekChar(0);
      if ((c == 58) && (peekChar(1) == 41))
      {
        skipChars(2);
        popState();
        return 0;
      }
      if ((c == 40) && (peekChar(1) == 58))
      {
        skipChars(2);
        pushCurrentState();
        this.state = 22;
        return 0;
      }
      consume();
    }
  }
  
  /**
   * Mode 23, after '<?': either '?>' at once (188, pop) or the target NCName (186). Whitespace
   * after the target is consumed and moves to mode 24 for the instruction body; without it, mode
   * 23 stays and the next pass expects '?>'.
   */
  private int lexPiTargetEnd()
  {
    if ((peekChar(0) == 63) && (peekChar(1) == 62))
    {
      appendAdvance("?>");
      popState();
      return 188;
    }
    consumeNCName();
    while (isWhitespace(peekChar(0)))
    {
      nextChar();
      this.state = 24;
    }
    return 186;
  }
  
  /**
   * Mode 24: text up to '?>' is one 187 token, then '?>' gives 188 and pops.
   */
  private int lexPiBody()
  {
    if ((peekChar(0) == 63) && (peekChar(1) == 62))
    {
      appendAdvance("?>");
      popState();
      return 188;
    }
    do
    {
      consume();
    } while ((peekChar(0) != 63) || (peekChar(1) != 62));
    return 187;
  }
  
  /**
   * Mode 25: CDATA text up to ']]>' is one 180 token with no reference decoding; ']]>' gives 181
   * and pops.
   */
  private int lexCDataBody()
  {
    if ((peekChar(0) == 93) && (peekChar(1) == 93) && (peekChar(2) == 62))
    {
      appendAdvance("]]>");
      popState();
      return 181;
    }
    do
    {
      consume();
    } while ((peekChar(0) != 93) || (peekChar(1) != 93) || (peekChar(2) != 62));
    return 180;
  }
  
  /**
   * Modes 26 and 27, where quot tells whether the value uses double quotes. Text pieces (178) end
   * at a lone '{' or the closing quote, which the next pass returns as 175 or 177 while going back
   * to mode 18. References are decoded, doubled braces and a doubled delimiter quote become one
   * character, the other quote is literal, and '<' or a lone '}' raises XPST0003. Example: in
   * "a""b{{c" the text is a"b{c.
   */
  private int lexAttributeValue(boolean quot)
  {
    int c = peekChar(0);
    int quotApos = quot ? 34 : 39;
    // '{' opens an enclosed expression inside the attribute value. This state is pushed, so the
    // matching '}' in state 0 returns here. "{{" is an escaped brace, read as text below.
    if (c == 123 && peekChar(1) != 123)
    {
      consume();
      pushCurrentState();
      this.state = 0;
      return 68;
    }
    if (c == quotApos)
    {
      consume();
      this.state = 18;
      return quot ? 175 : 177;
    }
    for (;;)
    {
      switch (c)
      {
      case 60: 
        raiseError("XPST0003", "Illegal attribute content, '<' must be escaped as '&lt;'");
        break;
      case 38: 
        parseEntityReference();
        break;
      case 123: 
        if (peekChar(1) == 123)
        {
          nextChar();
          appendChar('{');
          break;
        }
        return quot ? 178 : 178;
      case 125: 
        if (peekChar(1) == 125)
        {
          nextChar();
          appendChar('}');
          break;
        }
        raiseError("XPST0003", "Illegal attribute content, '}' must be escaped as '}}'");
        break;
      case 39: 
      case 34: 
        if (c != quotApos)
        {
          consume();
        }
        else if (peekChar(1) == quotApos)
        {
          nextChar();
          appendChar((char)quotApos);
        }
        else
        {
          return quot ? 178 : 178;
        }
        break;
      default: 
        consume();
      }
      c = peekChar(0);
    }
  }
  
  /**
   * ANTLR's TokenSource entry point; each call continues from where the previous token ended, in
   * the mode that token left.
   */
  public Token nextToken()
  {
    return scanToken();
  }
}
