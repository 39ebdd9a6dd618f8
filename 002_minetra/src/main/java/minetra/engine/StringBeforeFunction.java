/*
 * Returns the part of the first string that comes before the first match of the second. The result
 * is the empty string when the pattern is empty or not found, and a null argument is treated as
 * "". For example "tattoo" and "attoo" give index 1 and result "t".
 */
package minetra.engine;

import com.ibm.icu.text.Collator;
import com.ibm.icu.text.RuleBasedCollator;
import com.ibm.icu.text.StringSearch;

import java.text.StringCharacterIterator;

/**
 * The XPath function <code>fn:substring-before(string, pattern, collation)</code>.
 */
public class StringBeforeFunction extends FunctionBase {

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
        final String s2 = (args[1] == null ? "" : args[1].asString());
        
        /* If arg2 is the empty string (or is an empty sequence), the function returns the empty string.*/
        if (s2.length() == 0) {
            return new StringValue("");
        }
 
        final String s1 = (args[0] == null ? "" : args[0].asString());
        String result = "";
        // A null collator means plain code-point matching with String.indexOf; otherwise ICU
        // StringSearch matches under the collator, which must be a RuleBasedCollator for the cast.
        final Collator collator = CollationFactory.getCollatorForUri(info,  args.length==3 ? args[2] : null, context);
        
        if (collator == null) {
        /* If arg1 does not contain arg2, the function returns the empty string. */
        final int index = s1.indexOf(s2);
        if (index != -1) result = s1.substring(0, index);
        } else {
            StringSearch search = new StringSearch(s2, new StringCharacterIterator(s1), (RuleBasedCollator)collator);
        
            // first returns -1 when there is no match, leaving the result empty.
            final int index = search.first();
            if (index != -1) result = s1.substring(0, index);
        }
        return new StringValue(result);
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
    	// The same three-entry array is returned for any argument count.
    	return signature;
    }
}
