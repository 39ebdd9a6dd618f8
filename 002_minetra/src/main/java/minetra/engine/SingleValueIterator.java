/*
 * Presents one computed value as a sequence: the first getNext returns getValue, and later calls
 * return null.
 */
package minetra.engine;

/**************************************************************************
Iterator that yields a single value once.
*************************************************************************/
public abstract class SingleValueIterator extends ResultSequence {

  public boolean consumed = false;

  public SingleValueIterator(SourceInfo ctx,QueryContext info) { super(ctx,info); }

  public XQueryValue getNext()
  {
  if (consumed) return null;
  // Setting consumed before calling getValue means a later call returns null even if getValue
  // threw.
  consumed = true; return getValue();
  }

  public abstract XQueryValue getValue();

  public int getProperties() { return 15; }
};
