package minetra.engine;

/**
 * Binary operator that yields a boolean value comparing its two arguments.
 */
public class LessThanOperator extends BinaryOperator {

    /**
     * The combine operator
     */
    @Override
    public AbstractValue combine(AbstractValue firstArgument, AbstractValue secondArgument) throws XPathException {
        // The result is true only when the first argument is less than the second.
        return new BooleanValue(firstArgument.lessThan(secondArgument));
    }
}
