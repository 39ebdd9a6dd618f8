package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * fn:encode-for-uri (iri false): every character but A-Z, a-z, 0-9, '-', '_', '.' and '~' is
 * percent-encoded. fn:iri-to-uri (iri true): only characters outside printable ASCII and the
 * characters space, '&lt;', '&gt;', '"', '{', '}', '|', '\', '^' and '`' are percent-encoded.
 */
public class UriConversionFunction extends FunctionBase {
    private static final SequenceType[] TYPE_SIGNATURES = new SequenceType[]{SequenceType.ofAtomicType((short) 318, (short) 3)};

    private final boolean iri;

    public UriConversionFunction(boolean iri) {
        this.iri = iri;
    }

    @Override
    public XQueryValue evaluateArgs(final SourceInfo info, final QueryContext context, final XQueryValue[] args) {
        // An absent argument gives the empty string.
        String uri = (args[0] == null) ? "" : args[0].asString();
        StringBuilder result = new StringBuilder(uri.length());
        try {
            // Steps by code point, so a supplementary character is encoded from both surrogates as
            // one unit: U+1F600 gives "%F0%9F%98%80".
            for (int i = 0, n = uri.length(); i < n; i += Character.charCount(uri.codePointAt(i))) {
                int ch = uri.codePointAt(i);
                // In iri mode '%' passes through, so existing escapes stay as they are; in the
                // other mode it becomes "%25".
                if (iri ? (ch > 32 && ch < 127 && "<>\"{}|\\^`".indexOf(ch) < 0)
                        : ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || "-_.~".indexOf(ch) >= 0)) {
                    // The cast keeps the value, as both tests only pass code points below 127.
                    result.append((char) ch);
                } else {
                    // 'é' (U+00E9) gives "%C3%A9", a space "%20".
                    for (byte aByte : new String(Character.toChars(ch)).getBytes("UTF-8")) {
                        // The 0x100 bit forces three hex digits and substring(1) drops it, so byte
                        // 0x0A gives "0A", not "A". ENGLISH keeps upper-casing independent of the
                        // default locale.
                        result.append('%').append(Integer.toHexString((aByte & 0xFF) | 0x100).substring(1).toUpperCase(Locale.ENGLISH));
                    }
                }
            }
        } catch (UnsupportedEncodingException ue) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, ue, "UTF-8 unsupported");
        }
        return new StringValue(result.toString());
    }

    /**
     * Exactly one argument is accepted.
     */
    public boolean checkNargs(final int argc) {
        return argc == 1;
    }

    public SequenceType getType() {
        return SequenceType.ofAtomicType((short) 318);
    }

    @Override
    public SequenceType[] getTypes(final int argc) {
        return TYPE_SIGNATURES;
    }

    @Override
    public boolean acceptsNullArgs() {
        return false;
    }
}
