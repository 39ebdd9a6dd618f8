/*
 * Builds a string by repeating the first argument as many times as the second argument says.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;

/**
 * This implements the <a target="_top" 
 * href="http://www.w3.org/TR/xpath-functions#func-string-pad" >string-pad</a> function.
 */
public class StringPadFunction extends FunctionBase
{
    private final static SequenceType[] signature = { 
        SequenceType.ofAtomicType((short) 318, (short) 3),
        SequenceType.ofAtomicType((short) 450), 
    };
    
    /**
     * The function accepts exactly two arguments: the string and the count.
     */
    public boolean checkNargs(int nargs)
    {
        return nargs == 2;
    }

    @Override
    public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args)
    {
        final String padString = args[0].asString();
        // The count is converted to an int before the sign check.
        final int padCount = args[1].asInt();

        // A negative count throws an XQuery error that shows the count. A count of 0 passes and
        // yields the empty string.
        if (padCount < 0) {
            throw new MinetraXQueryErrorException(info, null, "Negative count (" + padCount + ") in call to string-pad");
        }

        final StringBuilder result = new StringBuilder();
        // For example, "ab" with count 3 gives "ababab", and the result length is the pad length
        // times the count.
        for (int i = 0; i < padCount; i++) {
            result.append(padString);
        }

        return new StringValue(result.toString());
    }   

    public SequenceType getType()
    {
        return SequenceType.ofAtomicType((short) 318);
    }

    @Override
    public SequenceType[] getTypes(int argc) { return signature; }
}
