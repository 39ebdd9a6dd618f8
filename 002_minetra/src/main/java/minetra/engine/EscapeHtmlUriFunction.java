package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class EscapeHtmlUriFunction
    extends FunctionBase
{
    /**
     * One signature array serves every argument count; checkNargs limits the count to exactly one.
     */
    private static final SequenceType[] TYPE_SIGNATURES = new SequenceType[]{SequenceType.ofAtomicType((short) 318, (short) 3)};

    @Override
    public XQueryValue evaluateArgs(final SourceInfo info, final QueryContext context, final XQueryValue[] args)
    {
        // An absent argument encodes as the empty string.
        String uri = (args[0] == null) ? "" : args[0].asString();

        StringBuilder result = new StringBuilder(uri.length()); // the result is most likely longer

        try
        {
            for (int i = 0, n = uri.length(); i < n; )
            {
                // codePointAt keeps surrogate pairs together. A supplementary character yields
                // four encoded bytes and advances i by 2.
                int ch = uri.codePointAt(i);
                // Printable ASCII (32 to 126), including space, '%' and '/', passes through
                // unchanged. Everything else is percent-encoded as UTF-8 bytes, so 'é' (U+00E9)
                // becomes "%C3%A9".
                if ((ch < 32) || (ch > 126))
                {
                    byte[] bytes = new String(Character.toChars(ch)).getBytes("UTF-8");

                    for (byte aByte : bytes)
                    {
                        result.append('%');
                        // Masking with 0xFF avoids the sign extension that would turn byte 0xC3
                        // into "ffffffc3".
                        String hex = Integer.toHexString(aByte & 0xFF);
                        // A byte below 0x10 gives a single hex digit and gets a leading zero, so
                        // byte 0x0A is written "%0A".
                        if (hex.length() < 2)
                        {
                            result.append('0');
                        }
                        result.append(hex.toUpperCase(Locale.ENGLISH));
                    }
                }
                else
                {
                    // ch lies between 32 and 126 here, so the cast keeps it whole.
                    result.append((char)ch);
                }
                i += Character.charCount(ch);
            }
        }
        catch (UnsupportedEncodingException ue)
        {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, ue, "UTF-8 unsupported"); // this can't happen, Java spec says UTF-8 is supported
        }

        return new StringValue(result.toString());
    }

    public boolean checkNargs(final int argc)
    {
        return argc == 1;
    }

    public SequenceType getType()
    {
        return SequenceType.ofAtomicType((short) 318);
    }

    @Override
    public SequenceType[] getTypes(final int argc)
    {
        return TYPE_SIGNATURES;
    }

    @Override
    public boolean acceptsNullArgs()
    {
        // evaluateArgs still handles a null first argument itself, giving the empty string.
        return false;
    }
}
