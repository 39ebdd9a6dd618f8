/*
 * Tests whether the second argument's string occurs in the first, using a collator-driven search
 * when a collation resolves and a plain substring test otherwise. Empty needle and empty haystack
 * are settled before any collation lookup.
 */
package minetra.engine;

import com.ibm.icu.text.Collator;
import com.ibm.icu.text.RuleBasedCollator;
import com.ibm.icu.text.StringSearch;

import java.text.StringCharacterIterator;

public class ContainsFunction extends FunctionBase {

  public boolean checkNargs(int nargs) {
    // Two or three arguments are accepted; a third one is passed on as the collation.
    return nargs == 2 || nargs == 3;
  }

  @Override
  public XQueryValue evaluateArgs(
    SourceInfo info,
    QueryContext context,
    XQueryValue args[]
  ) {
    String haystack = (args[0] == null) ? "" : args[0].asString();
    String needle = (args[1] == null) ? "" : args[1].asString();

    // This check precedes the haystack check, so ("", "") yields true.
    if (needle.length() == 0) {
      return AtomicBooleanValue.valueOf(true);
    }

    if (haystack.length() == 0) {
      return AtomicBooleanValue.valueOf(false);
    }

    // With only two arguments, null is passed in place of the collation.
    Collator collator = CollationFactory.getCollatorForUri(
      info,
      (args.length == 3) ? args[2] : null,
      context
    );

    if (collator == null) {
      // without a collation, fall back to a plain substring test
      return AtomicBooleanValue.valueOf(haystack.indexOf(needle) != -1);
    }
    // StringSearch compares by collation elements, so a match follows the collator's equality
    // rules rather than exact characters.
    StringSearch search = new StringSearch(
      needle,
      new StringCharacterIterator(haystack),
      (RuleBasedCollator) collator
    );
    boolean contains = search.first() != StringSearch.DONE;
    return AtomicBooleanValue.valueOf(contains);
  }

  public SequenceType getType() {
    return SequenceType.BOOLEAN;
  }

  @Override
  public boolean acceptsNullArgs() {
    return false;
  }

  private static final SequenceType signature[] = new SequenceType[] {
    SequenceType.ofAtomicType((short) 318, (short) 3),
    SequenceType.ofAtomicType((short) 318, (short) 3),
    SequenceType.ofAtomicType((short) 318),
  };

  @Override
  public SequenceType[] getTypes(int argc) {
    // The same three-entry array serves both argument counts.
    return signature;
  }
}
