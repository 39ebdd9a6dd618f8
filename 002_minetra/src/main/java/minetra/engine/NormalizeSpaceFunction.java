/*
 * Normalizes whitespace: leading and trailing whitespace are dropped and each inner run of
 * whitespace becomes one space, so "  a \t b  " becomes "a b". A null argument gives the empty
 * string.
 */
package minetra.engine;

public class NormalizeSpaceFunction extends FunctionBase {
  private static final SequenceType[] signature = new SequenceType[] {SequenceType.ofAtomicType((short) 318, (short) 3), SequenceType.NODE_ONE};

  public boolean checkNargs(int nargs) {
    return nargs == 1;
  }

  @Override
  public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args) {
    if(args[0] == null) {
      return new StringValue("");
    } else {
      String inval = args[0].asString();
      int inlen = inval.length();
      StringBuilder outval = new StringBuilder();
      boolean atStart = true;
      boolean space = true;
      char c;

      // A space is written only before the next non-whitespace character, never before the first
      // one, so trailing whitespace disappears without a final trim. Character.isWhitespace
      // decides what counts as whitespace, so a non-breaking space is kept.
      for(int i = 0; i < inlen; ++i) {
        c = inval.charAt(i);
        if(Character.isWhitespace(c)) {
          space = true;
        } else {
          if(space && !atStart) {
            outval.append(' ');
          }

          outval.append(c);
          atStart = false;
          space = false;
        }
      }

      return new StringValue(outval.toString());
    }
  }

  @Override
  public boolean acceptsNullArgs() {
    return false;
  }

  public SequenceType getType() {
    return SequenceType.ofAtomicType((short) 318);
  }

  @Override
  public SequenceType[] getTypes(int argc) {
    return signature;
  }
}
