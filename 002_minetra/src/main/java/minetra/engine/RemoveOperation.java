package minetra.engine;

/**
 *  An extended NodeOperation specialized in deleting nodes from  a document.
 */
public class RemoveOperation extends RemoveOperationRecord
{

  public RemoveOperation( Page page, int reclen )
  {
    super( page, reclen );
  }


  static public RemoveOperation create( DocumentNode document, PersistentNode node )
  {
    // The operation stores the node's path rather than the node itself, so it can be applied to
    // another document.
    return create( document, 1, NodeOperation.pathOf( node ) );
  }


  /**
   * Applies this specific remove operation to the given document. It deletes the node.
   * @param document the document to be updated.
   */
  @Override
  public void execute( DocumentNode document )
  {
    // The node is located by its path when the operation is applied. The path must resolve to a
    // node that has a parent.
    final PersistentNode nodeToBeRemoved = selectPath( getStringValue(), document );

    final PersistentNode parent = nodeToBeRemoved.getParent();
    parent.removeNode( nodeToBeRemoved );
  }


  @Override
  public String toString()
  {
    final StringBuilder result = new StringBuilder();

    result.append( "\n*********** Remove EditOperation *************" );
    result.append( "\nNode to be removed          : " + getStringValue() );
    result.append( "\n**********************************************" );
    return result.toString();
  }


  @Override
  public NodeOperation forOwner( DocumentNode document )
  {
    // The copy is rebuilt from the stored path for the target document.
    final RemoveOperation op = create( document, 1, getStringValue() );
    return op;
  }


  /**
   * A remove operation never needs to be updated with a new
   * NameBase.
   */
  @Override
  public void applyRecord( NameBase oldNamebase )
  {
  }


  @Override
  public void undo()
  {
  }


  @Override
  public long sizeInBytes()
  {
    return 0;
  }
}
