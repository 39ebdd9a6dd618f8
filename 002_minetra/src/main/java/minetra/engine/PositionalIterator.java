package minetra.engine;

/**
 * Provides the next position of the current item and whether the current item has one left.
 */
public interface PositionalIterator extends Stamped
{
  public int  nextPosition();
  public boolean hasNextPosition();
}
