/*
 * Tests whether the first string ends with the second, treating a null argument as "". The
 * empty-pattern check comes first, so two empty strings give true, and an empty first string with
 * a non-empty pattern gives false. Without a collator this is String.endsWith; otherwise ICU
 * StringSearch finds the last collation match.
 */
package minetra.engine;

import com.ibm.icu.text.Collator;
import com.ibm.icu.text.RuleBasedCollator;
import com.ibm.icu.text.StringSearch;

import java.text.StringCharacterIterator;

/**
 * The XPath function <code>fn:ends-with(string, pattern, collation)</code>.
 */
public class StringEndsWithFunction extends FunctionBase {

	private static final SequenceType[] signature = {
		SequenceType.ofAtomicType((short) 318, (short) 3),
		SequenceType.ofAtomicType((short) 318, (short) 3),
		SequenceType.ofAtomicType((short) 318)
	};
	
    public boolean checkNargs(int nargs) {
        return (nargs == 2 || nargs == 3);
    }

    @Override
    public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue args[]) {
        final String s1 = (args[0] == null ? "" : args[0].asString());
        final String s2 = (args[1] == null ? "" : args[1].asString());
        
        /* If arg2 is the empty string (or is an empty sequence), the function returns true.*/
        if (s2.length() == 0) {
            return AtomicBooleanValue.valueOf(true);
        }
        
        /* If arg1 is the empty string, the function returns false. */
        if (s1.length() == 0) {
            return AtomicBooleanValue.valueOf(false);
        }

        // The third argument, when present, names the collation.
        final Collator collator = CollationFactory.getCollatorForUri(info,  args.length==3 ? args[2] : null, context);
        
        if (collator == null) {
            final boolean result = s1.endsWith(s2);
            return AtomicBooleanValue.valueOf(result);
        } else {
            StringSearch search = new StringSearch(s2, new StringCharacterIterator(s1), (RuleBasedCollator)collator);
            final int last = search.last();
        
            // The last match must end exactly at the end of s1: for "tattoo" and "too", last is 3
            // and the match length 3, and 3 + 3 equals the length 6.
            final boolean result = ( last != -1 // -1=DONE
                                && (last + search.getMatchLength() == s1.length()));
            return AtomicBooleanValue.valueOf(result);
        }
    }

    public SequenceType getType() {
        return SequenceType.ofAtomicType((short) 301);
    }
    
    @Override
    public boolean acceptsNullArgs() {
        return false;
    }

    @Override
    public SequenceType[] getTypes(int argc) {
    	return signature;
    }
}
