package minetra.engine;

/**
 * Provides the position of the next item and whether the current item is the last one.
 */
public interface PositionalIterator extends Stamped
{
  public int  nextPosition();
  public boolean isLast();
}
