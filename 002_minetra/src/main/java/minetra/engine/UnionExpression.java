/*
 * Evaluates the union of two operand expressions by merging their results in node order.
 * UnionResult wraps each operand's result in a NodeSetResult and keeps one look-ahead item per
 * side. getNext returns the head that NodeOrder.compare puts first and refills that side. The
 * static type allows any number of items.
 */
package minetra.engine;

public class UnionExpression extends BinaryExpression 
{
  public UnionExpression( SourceInfo info, Expression e1, Expression e2 )
  {
    super( info, e1, e2 );
  }

  @Override
  public ResultSequence createResult( QueryContext context,
				      boolean mustKeepOrder )
  {
    return new UnionResult( info, context, mustKeepOrder,
			    leftOperand, rightOperand );
  }

  @Override
  public SequenceType getType()
  {
    return SequenceType.ITEM_STAR;
  }

  public static class UnionResult 
	extends ResultSequence 
  {
    private ResultSequence   leftIterator;

    private ResultSequence   rightIterator;

    private XQueryValue leftHead;
    private XQueryValue rightHead;

    public UnionResult( SourceInfo info, QueryContext context, boolean mustKeepOrder,
			Expression e1, Expression e2 )
    {
      super( info,  context );
      Expression expr1 = e1;
      Expression expr2 = e2;

      this.leftIterator  = new NodeSetResult( info, context, true,
					      expr1.createResult( context, mustKeepOrder ) );
      // Each side is primed right after its result is built, so both heads hold the first items
      // before any getNext call; a null head means that side is exhausted.
      advanceLeft();
      this.rightIterator = new NodeSetResult( info, context, true,
					      expr2.createResult( context, mustKeepOrder ) );
      advanceRight();
    }

    private XQueryValue advanceLeft()
    {
      XQueryValue tmp = leftHead;
      leftHead = leftIterator.getNext();
      return tmp;
    }

    private XQueryValue advanceRight()
    {
      XQueryValue tmp = rightHead;
      rightHead = rightIterator.getNext();
      return tmp;
    }

    @Override
    public XQueryValue getNext()
    {
      XQueryValue tmp = null;
      if ( leftHead == null ) {
	// Once one side is exhausted, the rest of the other side is returned as it comes.
	if ( ( rightHead == null ) )
	  return null;
	else
	  return advanceRight();
      }
      if ( rightHead == null )
	return advanceLeft();

      // Equal nodes advance both sides, so duplicates are returned once
      int cmp = NodeOrder.compare( leftHead, rightHead );
      // With cmp below 0 only the left head is taken, and with cmp above 0 only the right; at 0
      // both sides advance and tmp ends up holding the old right head.
      if ( cmp <= 0 ) {
	tmp =  advanceLeft();
      }
      if ( cmp >= 0 ) {
	tmp =  advanceRight();
      }
      return tmp;
    }

    @Override
    public int getProperties() 
    {
      return 3;
    }
  }
}
