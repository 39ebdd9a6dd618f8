package minetra.engine;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Escapes a URI part. The second argument tells whether reserved characters are escaped too.
 */
public class EscapeUriFunction extends FunctionBase {

    private static final SequenceType[] parameterTypes = new SequenceType[] {
            SequenceType.ofAtomicType((short) 318, (short) 3),
            SequenceType.ofAtomicType((short) 301) };

    public boolean checkNargs(final int nargs) {
        // Exactly two arguments; unlike EscapeHtmlUriFunction there is no one-argument form.
        return nargs == 2;
    }

    @Override
    public XQueryValue evaluateArgs(final SourceInfo info, final QueryContext context, final XQueryValue[] args) {
        // empty argument means empty string
        if (args[0] == null) {
            return new StringValue("");
        } else {
            final StringBuilder uri = new StringBuilder();
            String uriPart = args[0].asString();
            // The second argument is read only when the first one is present.
            boolean escapeReserved = args[1].asBoolean();

            try {
                for (int i = 0; i < uriPart.length(); i++) {
                    final char c = uriPart.charAt(i);
                    // i < length - 2 guarantees that both following characters exist.
                    if (c == '%') {
                        // a percent sign followed by two letters or digits is kept, otherwise it is escaped
                        if ((i < (uriPart.length() - 2)) && Character.isLetterOrDigit(uriPart.charAt(i + 1))
                                && Character.isLetterOrDigit(uriPart.charAt(i + 2))) {
                            uri.append(c);
                        } else {
                            // Too few characters follow, or they are not letters or digits: "ab%4"
                            // becomes "ab%254", and "100%" becomes "100%25".
                            uri.append("%25");
                        }
                    } else if (Character.isLetterOrDigit(c) || (c == '-') || (c == '_') || (c == '.') || (c == '!')
                            || (c == '~') || (c == '*') || (c == '\'') || (c == '(') || (c == ')')) {
                        uri.append(c);
                    } else if (!escapeReserved
                            && ((c == ';') || (c == '/') || (c == '?') || (c == ':') || (c == '@') || (c == '&')
                                    || (c == '=') || (c == '+') || (c == '$') || (c == ',') || (c == '#') || (c == '[') || (c == ']'))) {
                        // When escapeReserved is false, reserved characters pass through
                        // unchanged.
                        uri.append(c);
                    } else {
                        // Each char (or surrogate pair) is encoded to UTF-8 bytes, and each byte is written as '%'
                        // plus uppercase hex. For example, 'é' gives bytes C3 A9, so it becomes
                        // "%C3%A9", and a space becomes "%20".
                        final int len = (Character.isHighSurrogate(c) && (i + 1 < uriPart.length())
                                && Character.isLowSurrogate(uriPart.charAt(i + 1))) ? 2 : 1;
                        // The substring holds a whole surrogate pair (len 2) or a single char (len
                        // 1); an unpaired surrogate is encoded alone.
                        final byte[] utf8bytes = uriPart.substring(i, i + len).getBytes("UTF-8");
                        // Together with the loop's i++, this steps past the low surrogate of a
                        // pair.
                        i += len - 1;
                        for (final byte utf8byte : utf8bytes) {
                            uri.append('%');
                            final String hex = Integer.toHexString(utf8byte & 0xFF);
                            // A byte below 0x10 gives a single hex digit, so a zero is prepended:
                            // byte 0x09 becomes "%09".
                            if (hex.length() == 1) {
                                uri.append('0');
                            }
                            uri.append(hex.toUpperCase(Locale.ENGLISH));
                        }
                    }
                }
            } catch (final UnsupportedEncodingException ue) {
                // UTF-8 is always supported
            }
            // An UnsupportedEncodingException would leave only the characters appended so far.
            return new StringValue(uri.toString());
        }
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
        // The same two-parameter signature is returned whatever argc is passed.
        return parameterTypes;
    }
}
