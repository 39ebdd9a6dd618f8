/*
 * Implements a one-argument function that upper-cases its xs:string argument (code 318) and
 * returns a new string value.
 */
package minetra.engine;

import java.util.Locale;

public class UpperCaseFunction extends FunctionBase {
    
    // xs:string argument
    private final static SequenceType ARG_TYPES[] = {
        SequenceType.ofAtomicType((short) 318, (short) 3)
    };
    
    public boolean checkNargs(final int nargs) {
        return nargs == 1;
    }

    @Override
    public XQueryValue evaluateArgs(final SourceInfo info, final QueryContext context, final XQueryValue[] args) {
        // A missing argument yields the empty string instead of an error.
        if (args[0] == null) {
            return new StringValue("");
        }
        return new StringValue(args[0].asString().toUpperCase(Locale.ENGLISH));
    }

    @Override
    public boolean acceptsNullArgs() {
        return false;
    }

    public SequenceType getType() {
        return SequenceType.ofAtomicType((short) 318);
    }

    @Override
    public SequenceType[] getTypes(final int argc) {
        return ARG_TYPES;
    }

}
