package minetra.engine;

/**
 * Strip the quotes from a string literal and create a string.
 */
public class XPathStringLiteral extends ContextualExpression
{
    /**
     * Holds the literal without quotes. It is fixed at construction, so each evaluation returns
     * the same string.
     */
    private final String value;

    /**
     * A null text throws NullPointerException at the length check.
     */
    public XPathStringLiteral(String text)
    {
        // The text must still carry its surrounding quotes. For example 'ab' with its quotes
        // yields ab, and text of length two or less yields "".
        if (text.length() <= 2) { // nothing but the quotes, so just report empty.
            value = "";
        } else { // strip begin and end
            value = text.substring(1, text.length() - 1);
        }
    }

    @Override
    public AbstractValue evaluateInternal()
    {
        return new XPathString(this.value);
    }
}
