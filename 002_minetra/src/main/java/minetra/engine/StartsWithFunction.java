/*
 * Tests whether one string starts with another, with an optional third collation argument. A
 * missing argument counts as an empty string, an empty prefix always gives true, and an empty
 * subject with a non-empty prefix gives false. Otherwise the result comes from plain
 * String.startsWith when no collator is resolved. When a collator is resolved, an ICU StringSearch
 * is used and its first match must be at offset 0.
 */
package minetra.engine;

import com.ibm.icu.text.Collator;
import com.ibm.icu.text.RuleBasedCollator;
import com.ibm.icu.text.StringSearch;

import java.text.StringCharacterIterator;

public class StartsWithFunction extends FunctionBase {

    private static final SequenceType[] signature
        = new SequenceType[]{ SequenceType.ofAtomicType((short) 318, (short) 3),
                                             SequenceType.ofAtomicType((short) 318, (short) 3),
                                             SequenceType.ofAtomicType((short) 318) };

    public boolean checkNargs(final int nargs)
    {
        return nargs == 2 || nargs == 3;
    }

    @Override
    public XQueryValue evaluateArgs(final SourceInfo info,
                                    final QueryContext context,
                                    final XQueryValue[] args)
    {
        final String s1 = args[0] == null ? "" : args[0].asString();
        final String s2 = args[1] == null ? "" : args[1].asString();

        // Checked before s1, so two empty strings give true.
        if(s2.length() == 0)
        return AtomicBooleanValue.valueOf(true);
        if(s1.length() == 0)
        return AtomicBooleanValue.valueOf(false);

        final Collator collator = CollationFactory.getCollatorForUri(info, args.length == 3 ? args[2] : null, context);
        if(collator == null)
        {
            final boolean result = s1.startsWith(s2);
            return AtomicBooleanValue.valueOf(result);
        }
        else
        {
            // StringSearch compares under the collator's rules, so its first match may differ from
            // a plain character match; a first match at any offset other than 0, or no match at
            // all, gives false.
            final StringSearch search = new StringSearch(s2, new StringCharacterIterator(s1), (RuleBasedCollator)(Object)collator);
            final boolean result = search.first() == 0;
            return AtomicBooleanValue.valueOf(result);
        }
    }

    public SequenceType getType()
    {
        return SequenceType.ofAtomicType((short) 301);
    }

    @Override
    public boolean acceptsNullArgs()
    {
        return false;
    }

    @Override
    public SequenceType[] getTypes(final int argc) {
        return signature;
    }


}
