/*
 * Compares two strings, under a collator looked up from an optional third argument, and returns
 * the integer -1, 0 or 1. When the lookup yields no collator, the comparison falls back to Java's
 * UTF-16 code-unit order.
 */
package minetra.engine;

import com.ibm.icu.text.Collator;

public class CompareStringsFunction extends FunctionBase {
  private static final SequenceType[] signature = new SequenceType[] {SequenceType.ofAtomicType((short) 318, (short) 3), SequenceType.ofAtomicType((short) 318, (short) 3), SequenceType.ofAtomicType((short) 318)};

  public boolean checkNargs(int nargs) {
    return nargs == 2 || nargs == 3;
  }

  @Override
  public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args) {
    String s1 = args[0].asString();
    String s2 = args[1].asString();
    // Only the three-argument form hands a collation value to the factory; the two-argument form
    // passes null.
    Collator collator = CollationFactory.getCollatorForUri(info, args.length == 3?args[2]:null, context);
    int result;
    if(collator == null) {
      result = s1.compareTo(s2);
    } else {
      result = collator.compare(s1, s2);
    }

    // String.compareTo can return any magnitude, so the result is clamped. For example,
    // "c".compareTo("a") is 2, which becomes 1 here.
    if(result > 1) {
      result = 1;
    } else if(result < -1) {
      result = -1;
    }

    return new IntegerValue(result);
  }

  public SequenceType getType() {
    return SequenceType.ofAtomicType((short) 305, (short) 3);
  }

  @Override
  public SequenceType[] getTypes(int argc) {
    return signature;
  }
}
