/*
 * Replaces or deletes characters of the first argument by the XPath translate rules, working in
 * code points so surrogate pairs count as one character. A lookup array spans the smallest to
 * largest code point of the map string; each map character takes the trans character at the same
 * position, or is dropped when trans is shorter. For example, "bar" with map "abc" and trans "ABC"
 * gives "BAr", and "--aaa--" with map "abc-" and trans "ABC" gives "AAA".
 */
package minetra.engine;

import java.util.Arrays;

/**
 * Implementation for XPath 2.0 Function "translate".
 */
public class TranslateFunction extends FunctionBase {
  private final static SequenceType signature[] =
    new SequenceType[] {
      SequenceType.ofAtomicType((short) 318, (short) 3),
      SequenceType.ofAtomicType((short) 318),
      SequenceType.ofAtomicType((short) 318)};

  public boolean checkNargs(int nargs) {
    return nargs == 3;
  }
  @Override
  public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args) {
    // An absent input yields an empty string.
    if (args[0] == null)
      return new StringValue("");
    String inval = args[0].asString();
    int inlen = inval.length();
    String map = args[1].asString();
    int maplen = map.length();
    String trans = args[2].asString();
    int translen = trans.length();
    // An empty map changes nothing, so the input is returned as is.
    if (maplen == 0) {
      return args[0];
    }

    // The min..max span sizes the array: map "ca" gives min 'a', max 'c', length 3, and the 'b'
    // slot stays -1.
    int min = map.codePointAt(0);
    int max = min;
    for (int i = 0, codePoint; i < maplen; i += Character.charCount(codePoint)) {
      codePoint = map.codePointAt(i);
      if (codePoint < min) {
        min = codePoint;
      }
      if (codePoint > max) {
        max = codePoint;
      }
    }

    // -1: keep the character, -2: drop it, else the replacement code point
    int[] replace = new int[max - min + 1];
    Arrays.fill(replace, -1);
    // k walks trans in step with the map, one code point at a time.
    int k = 0;
    for (int i = 0, codePoint; i < maplen; i += Character.charCount(codePoint)) {
      codePoint = map.codePointAt(i);
      int transCh;
      if (k < translen) {
        transCh = trans.codePointAt(k);
        k += Character.charCount(transCh);
      } else {
        // Map characters past the end of trans become deletions.
        transCh = -2;
      }
      // A repeated map character keeps its first mapping, so its first occurrence wins.
      if (replace[codePoint - min] == -1) {
        replace[codePoint - min] = transCh;
      }
    }
    StringBuilder outval = new StringBuilder();
    for (int i = 0, codePoint, transch; i < inlen; i += Character.charCount(codePoint)) {
      codePoint = inval.codePointAt(i);
      // Code points outside the span cannot be in the map and are kept without indexing the array.
      if (codePoint < min || codePoint > max) {
        transch = -1;
      } else {
        transch = replace[codePoint - min];
        }
      switch (transch) {
        case -2 : {
          break;
        }
        case -1 : {
          outval.appendCodePoint(codePoint);
          break;
        }
        default : {
          outval.appendCodePoint(transch);
        }
      }
    }
    return new StringValue(outval.toString());
  }
  @Override
  public boolean acceptsNullArgs() {
    return false;
  }
  @Override
  public SequenceType getType() {
    return SequenceType.ofAtomicType((short) 318);
  }
  @Override
  public SequenceType[] getTypes(int argc) {
    return TranslateFunction.signature;
  }
}
