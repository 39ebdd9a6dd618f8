package minetra.engine;

/**
 * Implements the union operator.
 */
public class UnionNodeSet extends XPathNodeIterator
{
  /**
   * contains all the operands.
   */
  private ExpressionList operands;

  /**
   * The enumeration over the operands.
   */
  private transient ExpressionCursor operandIterator;

  /**
   * The current operand.
   */
  private transient XPathNodeIterator currentOperand;


  /**
   * Create a union of the node sets given by aList.
   * @param aList a list of nodesets
   * @exception EvaluationException
   */
  public UnionNodeSet( ExpressionList aList )
                                             throws XPathException
  {
    operands = aList;
    // Results come operand after operand, so the set is marked unordered.
    ordered  = false;
  }


  /**
   * Evaluates an expression.
   * @param evaluator the expression
   * @return evaluated set of nodes
   */
  public XPathNodeIterator evaluateOperand( ContextualExpression evaluator )
  {
    // Every operand is evaluated in this set's own context.
    evaluator.setContext( contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot );
    final XPathNodeIterator nodeSet = evaluator.evaluateInternal().toSequence();

    return nodeSet;
  }


  @Override
  public PathNode getFirstNode()
                                throws XPathException
  {
    PathNode minNode = null;

    // Every operand is evaluated afresh on each call. The result is picked with
    // DocumentOrderComparator from the operands' first nodes, not taken from the first operand
    // alone.
    final ExpressionCursor e = operands.asSequence();

    while( e.hasMoreElements() )
    {
      final XPathNodeIterator nodeSet = evaluateOperand( (ContextualExpression)e.nextElement() );

      final PathNode nodePointer = nodeSet.getFirstNode();

      if( DocumentOrderComparator.compareNodes( minNode, nodePointer ) == 1 )
        minNode = nodePointer;
    }
    return minNode;
  }


  // Get to next available node. If none available, set cachedNode to null
  public PathNode nextOperandNode( ExpressionCursor iterator )
  {

    // First set to next operand in the iterator.
    while( iterator.hasMoreElements() )
    {
      final ContextualExpression currentExpr = (ContextualExpression)iterator.nextElement();
      currentExpr.setContext( contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot );
      currentOperand = currentExpr.evaluateInternal().toSequence();
      cachedNode     = currentOperand.getFirstBooleanNode();
      if( cachedNode != null )
      {
        currentIndex++;
        return cachedNode;
      }
    }

    cachedNode = null;
    return cachedNode;
  }


  @Override
  public PathNode getFirstBooleanNode()
                                       throws XPathException
  {
    // A restart re-creates the operand cursor and resets the index.
    currentOperand = null;
    currentIndex   = 0;
    operandIterator = operands.asSequence();
    return nextOperandNode( operandIterator );
  }


  @Override
  public PathNode getNextNode()
                               throws XPathException
  {
    // getFirstBooleanNode must be called first. Before it, currentOperand is null.
    cachedNode = currentOperand.getNextNode();

    if( cachedNode != null )
    {
      currentIndex++;
      return cachedNode;
    }
    // When the current operand is exhausted, iteration continues with the next one.
    return nextOperandNode( operandIterator );
  }


  @Override
  public int getSize()
                      throws XPathException
  {
    // The size is computed once, from a SortedNodeSet over a bound copy, so this set's own
    // iteration state is not disturbed.
    if( size == -1 )
    {
      // not calculated yet
      final UnionNodeSet mCopy = (UnionNodeSet)copyNodeSet();

      mCopy.reset( contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot );
      final SortedNodeSet orderedUniqueNodeSet = new SortedNodeSet( mCopy );

      orderedUniqueNodeSet.reset( contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot );
      size = orderedUniqueNodeSet.getSize();
    }
    return size;
  }


  @Override
  public XPathNodeIterator copyNodeSet()
                                        throws XPathException
  {
    // The copy shares the operand list but none of the iteration state.
    return new UnionNodeSet( operands );
  }
}
