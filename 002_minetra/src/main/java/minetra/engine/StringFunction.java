/*
 * Implements a one-argument function that returns its argument's string value as a StringValue. It
 * accepts exactly one argument, declared by the single entry in signature, and its result type is
 * atomic type 318.
 */
package minetra.engine;

public class StringFunction
    extends FunctionBase
{
    private static final SequenceType[] signature = new SequenceType[] {
        SequenceType.ofNodeType( (short) 507, (short) 3 ) };

    public boolean checkNargs( final int nargs )
    {
        return nargs == 1;
    }

    @Override
    public XQueryValue evaluateArgs( final SourceInfo info, final QueryContext context, final XQueryValue[] args )
    {
        // A null first argument yields an empty string rather than an error.
        if ( args[ 0 ] == null ) {
            return new StringValue( "" );
        } else {
            return new StringValue( args[ 0 ].asString() );
        }
    }

    @Override
    public boolean acceptsNullArgs()
    {
        return false;
    }

    public SequenceType getType()
    {
        return SequenceType.ofAtomicType( (short) 318 );
    }

    @Override
    public SequenceType[] getTypes( final int argc )
    {
        return signature;
    }
}
