/*
 * Wraps a fixed XQuery value as a value node, and getValue returns it unchanged.
 */
package minetra.engine;

public class ValueWrapper extends AbstractValueNode
    {
    private final XQueryValue value;

    public ValueWrapper(XQueryValue val)
        {
        value=val;
        }

    @Override
    public XQueryValue getValue()
        {
        return value;
        }
    }
