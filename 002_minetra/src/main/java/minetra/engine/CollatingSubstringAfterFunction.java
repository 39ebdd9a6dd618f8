/*
 * Implements a substring-after function: it returns the part of the first string that follows the
 * first occurrence of the second string. An optional third argument selects a collation for the
 * match. A null argument is treated as the empty string. An empty search string returns the first
 * string whole, and no match returns the empty string.
 */
package minetra.engine;

import com.ibm.icu.text.Collator;
import com.ibm.icu.text.RuleBasedCollator;
import com.ibm.icu.text.StringSearch;

import java.text.StringCharacterIterator;

public class CollatingSubstringAfterFunction extends FunctionBase {
   private static final SequenceType[] signature = {
      SequenceType.ofAtomicType((short)318, (short)3), 
      SequenceType.ofAtomicType((short)318, (short)3), 
      SequenceType.ofAtomicType((short)318)
   };

   /**
    * Two arguments, or three when a collation argument is given.
    */
   public boolean checkNargs(int nargs) {
      return nargs == 2 || nargs == 3;
   }

   @Override
   public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args) {
      String s2 = args[1] == null ? "" : args[1].asString();
      int len2 = s2.length();
      String s1 = args[0] == null ? "" : args[0].asString();
      // Example: s1 "abc" and s2 "" give "abc" without looking up any collator.
      if (len2 == 0) {
         return new StringValue(s1);
      } else {
         String result = "";
         // When no collator comes back, matching falls back to indexOf on plain characters.
         Collator collator = CollationFactory.getCollatorForUri(info, args.length == 3 ? args[2] : null, context);
         if (collator == null) {
            // Example: s1 "tattoo" and s2 "t" give index 0, so the result is s1.substring(1),
            // which is "attoo".
            int index = s1.indexOf(s2);
            if (index != -1) {
               result = s1.substring(index + len2);
            }
         } else {
            // StringSearch finds the first match that is equal under the collation. The cast
            // requires the collator to be a RuleBasedCollator.
            StringSearch search = new StringSearch(s2, new StringCharacterIterator(s1), (RuleBasedCollator)collator);
            int index = search.first();
            if (index != -1) {
               result = s1.substring(index + len2);
            }
         }

         return new StringValue(result);
      }
   }

   @Override
   public boolean acceptsNullArgs() {
      return false;
   }

   public SequenceType getType() {
      return SequenceType.ofAtomicType((short)318);
   }

   @Override
   public SequenceType[] getTypes(int argc) {
      return signature;
   }
}
