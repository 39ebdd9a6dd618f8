package minetra.engine;

/**
 * Value node that returns a fixed integer position.
 */
public class PositionVar extends AbstractValueNode
{
    private long value;

    public PositionVar(long position)
    {
        value = position;
    }

    @Override
    public XQueryValue getValue()
    {
        // The position is fixed at construction; each call wraps it in a new IntegerValue.
        return new IntegerValue(value);
    }
}
