/*
 * Decides whether all merged positional iterators can share one position, advancing the head
 * cursor until it reaches the tail's position and then rotating it to the end.
 */
package minetra.engine;

public final class MergeIterator
  extends AbstractMergeIterator
{
  public MergeIterator(PositionalIterator[] iters)
  {
    super(iters);
  }

  @Override
  public boolean matches()
  {
    // Put all iterators into the pending queue.
    for(Cursor csr = head; csr != null; csr = csr.next)
    {
      csr.firstPosition();
      pending.add(csr);
    }
    pqToList();
    while(head.position < tail.position)
    {
      do
      {
        if (!head.nextPosition()) return false;
      }
      while(head.position < tail.position);
      firstToLast();
    }
    return true;
  }
}
