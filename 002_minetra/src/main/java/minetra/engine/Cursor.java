/*
 * Wraps a PositionalIterator so its timestamps act as sort keys and its positions are shifted down
 * by a fixed offset. The next field lets cursors be linked.
 */
package minetra.engine;

public final class Cursor
{
	private final PositionalIterator source;
	private final int offset;
	public long key;
	public int position;
	public Cursor next;

	public Cursor(PositionalIterator source, int offset)
	{
		this.source = source;
		this.offset = offset;
	}

	public boolean next()
	{
		if (source.hasTimestamp()) {
			key = source.getTimestamp();
			position = 0;
			return true;
		}
		else {
			// An exhausted cursor gets the largest long as its key, so it orders after any cursor
			// that still has a timestamp.
			key = Long.MAX_VALUE;
			return false;
		}
	}

	public void firstPosition()
	{
		nextPosition();
	}

	public boolean nextPosition()
	{
		if (source.hasNextPosition()) {
			position = source.nextPosition() - offset;
			return true;
		}
		else
			return false;
	}
}
