/*
 * Reads a stream of posting entries and splits it into distinct ids and the positions stored under
 * each id. A subclass's fetchNext supplies entries, presumably by calling loadEntry with each raw
 * record. Callers step through ids with hasTimestamp/getTimestamp, and after each getTimestamp may
 * call hasNextPosition/nextPosition to read positions while the loaded entries still carry the
 * same id. Reading positions throws when the entries held no positions.
 */
package minetra.engine;

import java.util.NoSuchElementException;

public abstract class AbstractPostingIterator implements PositionalIterator
{
    private long lastId;
    private boolean hasPending;
    private long currentId;
    private int positionMode;
    private int position;

    public abstract boolean fetchNext();

    /**
     * Marks an entry as pending and decodes its id. positionMode -1 means no positions and 1 means
     * an unread position. For any length other than 8 or 10, the previous positionMode and
     * position are kept.
     */
    public final void loadEntry( final byte[] data, final int offset, final int length )
    {
        hasPending = true;
        currentId = Page.readLong( data, offset );
        // 8 bytes: id only; 10 bytes: id followed by a position
        switch( length )
        {
            case 8:
            {
                positionMode = -1;
            }//  case

            break;

            case 10:
            {
                positionMode = 1;
                position = Page.readUnsignedShort( data, offset + 8 );
            }//  case

            break;
        }//  switch
    }//  loadEntry

    /**
     * Skips entries whose id equals the last returned id, such as the remaining positions of that
     * id. It fetches until it finds a different pending id or the source runs out.
     */
    public final boolean hasTimestamp()
    {
        do
        {
            if( hasPending && currentId != lastId )
                return true;
        } while( fetchNext() );

        return false;
    }//  hasTimestamp

    public final long getTimestamp()
    {
        if( !hasTimestamp() )
            throw new NoSuchElementException();
        lastId = currentId;
        hasPending = false;
        return lastId;
    }//  getTimestamp

    /**
     * positionMode 0 means the held position was already returned, so the next entry is fetched
     * first. A position is only available while that entry's id still equals the id last returned
     * by getTimestamp.
     */
    public final boolean hasNextPosition()
    {
        checkPhraseSupport();
        if( positionMode == 0 )
        {
            if( !fetchNext() )
                return false;
        }//  if 

        return currentId == lastId;
    }//  hasNextPosition

    public final int nextPosition()
    {
        checkPhraseSupport();
        if( !hasNextPosition() )
            throw new NoSuchElementException();
        // Marking the position consumed makes the next hasNextPosition fetch a fresh entry.
        positionMode = 0;
        return position;
    }//  nextPosition

    private void checkPhraseSupport()
    {
        if( positionMode == -1 )
            throw new UnsupportedOperationException( "Phrase search for full text indexes without FTI_SUPPORT_PHRASES option not supported" );
    }//  checkPhraseSupport
}//  AbstractPostingIterator
