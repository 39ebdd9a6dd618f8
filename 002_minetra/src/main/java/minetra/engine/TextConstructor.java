/*
 * Builds a text node from an expression's atomized values when the result is evaluated.
 * createResult only wraps the work in a SingleValueIterator, so the operand is evaluated inside
 * getValue. The static type reports node kind 3 with occurrence 0.
 */
package minetra.engine;

import org.w3c.dom.Document;
import org.w3c.dom.Text;

public class TextConstructor extends UnaryExpression
{
    public TextConstructor( SourceInfo si, Expression text )
    {
        super( si, text );
    }//  TextConstructor

    @Override
    public ResultSequence createResult( QueryContext ec, boolean ordered )
    {
        return new TextConstructorResult( ec );
    }//  createResult

    @Override
    public SequenceType getType()
    {
        return SequenceType.ofNodeType( (short)3, (short)0 );
    }//  getType

    private class TextConstructorResult extends SingleValueIterator
    {
        /**
         * Holds the atomized operand sequence from the most recent getValue call.
         */
        private ResultSequence r;

        public TextConstructorResult( QueryContext ec )
        {
            super( info, ec );
        }//  TextConstructorResult

        /**
         * Joins the string forms of all atomized items with single spaces; for example, items 1, 2
         * and 3 give "1 2 3". An empty sequence or a null operand yields null instead of an empty
         * text node. The node is created by the Document from context.getCollectionRegistry and
         * cast to XQueryValue.
         */
        @Override
        public XQueryValue getValue()
        {
            StringBuilder s = new StringBuilder();
            if( operand != null )
            {
                r = operand.createResult( context, true ).atomize();
                XQueryValue v = r.getNext();
                if( v == null )
                    return null;

                s.append( v.asString() );

                for( v = r.getNext(); v != null; )
                {
                    s.append( ' ' ).append( v.asString() );
                    v = r.getNext();
                }//  for 

                Document doc = context.getCollectionRegistry();
                Text text = doc.createTextNode( s.toString() );
                return (XQueryValue)text;
            }//  if 
            else
                return null;
        }//  getValue
    }//  TextConstructorResult
}//  TextConstructor
