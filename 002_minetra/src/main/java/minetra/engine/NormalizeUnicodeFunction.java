/*
 * Implements an XQuery function that normalizes a string with ICU's Normalizer. It accepts one or
 * two arguments, takes the normalization form from the second (NFC by default), and returns the
 * normalized string. An unknown form raises FOCH0003.
 */
package minetra.engine;

import com.ibm.icu.text.Normalizer;
import com.minetra.error.xquery.MinetraXQueryErrorException;

public class NormalizeUnicodeFunction extends FunctionBase {

    private static final SequenceType[] ARG_TYPES = new SequenceType[] {
        SequenceType.ofAtomicType((short) 318, (short) 3),
        SequenceType.ofAtomicType((short) 318)
    };


    public boolean checkNargs(int nargs)
    {
        return (nargs == 1 || nargs == 2);
    }


    /**
     * normalize-unicode with an optional normalization form.
     * Supports NFC, NFD, NFKC and NFKD.
     */
    @Override
    public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args)

    {
        // A missing first argument yields the empty string rather than an error.
        if (args[0] == null)
            return new StringValue("");

        String s = args[0].asString();

        // With one argument the form stays NFC. A second argument is trimmed and matched
        // case-insensitively, so " nfkd " selects NFKD.
        String code = "NFC";
        if (args.length == 2)
            code = args[1].asString().trim();

        // A form that is empty after trimming returns the first argument unchanged, without
        // normalizing it.
        if (code.equals(""))
            return args[0];

        Normalizer.Mode mode;
        if (code.equalsIgnoreCase("NFC"))
            mode = Normalizer.NFC;
        else if (code.equalsIgnoreCase("NFD"))
            mode = Normalizer.NFD;
        else if (code.equalsIgnoreCase("NFKC"))
            mode = Normalizer.NFKC;
        else if (code.equalsIgnoreCase("NFKD"))
            mode = Normalizer.NFKD;
        else
            throw new MinetraXQueryErrorException(info, "FOCH0003", "Invalid normalization form \"" + code + '"');

        String outval = Normalizer.normalize(s, mode, 0);

        return new StringValue(outval);
    }


    @Override
    public boolean acceptsNullArgs() { return false; }


    public SequenceType getType() {
      return SequenceType.ofAtomicType((short) 318);
    }

    @Override
    public SequenceType[] getTypes(int argc)
    {
        // The same two argument types are returned whatever argc is; checkNargs limits argc to 1
        // or 2.
        return ARG_TYPES;
    }

}
