/*
 * Tracks which database sessions are registered against a key entry or against a tree root page,
 * so they can later be aborted or woken. Each map value is an immutable singly linked list of
 * sessions, swapped as a whole with putIfAbsent, replace or remove in a retry loop, so readers
 * walk a snapshot without locking. Keys come in two forms, a packed search key and a separate
 * key/value pair. Their equals and hashCode agree across forms, so either form can find an entry
 * registered with the other.
 */
package minetra.engine;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class SessionRegistry {

    static abstract class Key {
    }
    
    /**
     * Holds key and value in one array: the last valueSize bytes are a separator byte followed by
     * valueSize - 1 value bytes. Against another PackedSearchKey the whole array, separator
     * included, is compared.
     */
    private static final class PackedSearchKey
        extends Key
    {
        public PackedSearchKey( final long rootPage,
                    final byte[] searchKey,
                    final int valueSize )
        {
            this.rootPage   = rootPage;
            this.searchKey  = searchKey;
            this.valueSize  = valueSize;
        }
        
        /**
         * The separator byte at keyEnd is skipped, so the hash matches EntryKey over the same key and
         * value. With length 10 and valueSize 4, bytes 0..5 are the key and 7..9 are the value.
         */
        public int hashCode()
        {
            final int keyEnd = searchKey.length - valueSize;
            return ( (int) rootPage )
                 ^ SessionRegistry.hashBytes( searchKey, 0, keyEnd )
                 ^ SessionRegistry.hashBytes( searchKey, keyEnd + 1, searchKey.length );
        }
        
        public boolean equals( final Object obj )
        {
            if ( obj == this ) return true;
            // A null argument throws NullPointerException from getClass rather than returning
            // false; EntryKey.equals behaves the same way.
            final Class<?> objClass = obj.getClass();
            if ( objClass == PackedSearchKey.class ) {
                final PackedSearchKey other = (PackedSearchKey) obj;
                return  ( other.rootPage == rootPage )
                     && ( SessionRegistry.equalRanges( other.searchKey, 0, other.searchKey.length,
                                                       searchKey,  0, searchKey.length ) );
            } else if ( objClass == EntryKey.class ) {
                final EntryKey other = (EntryKey) obj;
                // Lengths must match as well, so an EntryKey can equal this only if key.length is
                // searchKey.length - valueSize and value.length is valueSize - 1.
                return  ( other.rootPage == rootPage )
                     && ( SessionRegistry.equalRanges( other.key,   0, other.key.length,
                                                       searchKey,  0, searchKey.length - valueSize ) )
                     && ( SessionRegistry.equalRanges( other.value, 0, other.value.length,
                                                       searchKey,  searchKey.length - valueSize + 1, valueSize - 1  ) );
            } else return false;
        }
        
        private final long       rootPage;
        private final byte[]    searchKey;
        private final int         valueSize;
    }

    
    /**
     * Keeps key and value as separate arrays with no separator byte; its hash XORs the low 32 bits
     * of rootPage with both range hashes, which matches PackedSearchKey.
     */
    private static final class EntryKey
        extends Key
    {
        public EntryKey( final long rootPage, final byte[] key, final byte[] value )
        {
            this.rootPage = rootPage;
            this.key      = key;
            this.value    = value;
        }
        
        public int hashCode()
        {
            return ( (int) rootPage )
                 ^ SessionRegistry.hashBytes( key,   0, key.length   )
                 ^ SessionRegistry.hashBytes( value, 0, value.length );
        }

        public boolean equals( final Object obj )
        {
            if ( obj == this ) return true;
            final Class<?> objClass = obj.getClass();
            if ( objClass == PackedSearchKey.class ) {
                final PackedSearchKey other = (PackedSearchKey) obj;
                return  ( other.rootPage == rootPage )
                     && ( SessionRegistry.equalRanges( other.searchKey, 0, other.searchKey.length - other.valueSize, key, 0, key.length ) )
                     && ( SessionRegistry.equalRanges( other.searchKey, other.searchKey.length - other.valueSize + 1, other.valueSize - 1, value, 0, value.length ) );
            } else if ( objClass == EntryKey.class ) {
                final EntryKey other = (EntryKey) obj;
                return  ( other.rootPage == rootPage )
                     && ( SessionRegistry.equalRanges( other.key,   0, other.key.length,
                                                       key,   0, key.length ) )
                     && ( SessionRegistry.equalRanges( other.value, 0, other.value.length,
                                                       value, 0, value.length  ) );
            } else return false;
        }
        
        private final long rootPage;
        private final byte[]    key;
        private final byte[]  value;
    }
    
    
    /**
     * One immutable list cell holding a session and the rest of the list. Both fields are final,
     * so addSession and removeSession build a new head and publish it with a single
     * compare-and-set.
     */
    private static final class Value {
        
        public Value( final DbSession session, final Value next )
        {
            this.session = session;
            this.next    = next;
        }
        
        public static DbSession getSession( final Value value )
        {
            return value.session;
        }
        
        public static Value getNext( final Value value )
        {
            return value.next;
        }
        
        private final DbSession session;
        private final Value       next;
    }

    /**
     * Callers only see the package-private Key type, so the concrete key classes stay private to
     * this registry.
     */
    public static Key newSearchKey( final long rootPage, final byte[] searchKey, final int valueSize )
    {
        return new PackedSearchKey( rootPage, searchKey, valueSize );
    }

    public static Key newEntryKey( final long rootPage, final byte[] key, final byte[] value )
    {
        return new EntryKey( rootPage, key, value );
    }

    public void register( final Key key, final DbSession session )
    {
        addSession( keyedSessions, key, session );
    }

    public void registerRoot( final long rootPage, final DbSession session )
    {
        addSession( rootSessions, rootPage, session );
    }
    
    private static <K> void addSession( final ConcurrentMap<K, Value> map,
                                        final K key,
                                        final DbSession     session  )
    {
        // Prepends the session to the current list. An absent key needs putIfAbsent to succeed, an
        // existing one needs replace to find the exact old list; if another thread changed the
        // mapping in between, the loop rereads and retries. Registering the same session twice
        // leaves it in the list twice.
        for ( boolean ok = false; !ok; ) {
            final Value oldValue = map.get( key );
            final Value newValue = new Value( session, oldValue );
            ok = ( oldValue == null ? ( map.putIfAbsent( key, newValue ) == null )
                                    : map.replace ( key, oldValue, newValue        ) );
        }
    }
    
    public void unregister( final Key key, final DbSession session )
    {
        removeSession( keyedSessions, key, session );
    }
    
    public void unregisterRoot( final long rootPage, final DbSession session )
    {
        removeSession( rootSessions, rootPage, session );
    }
    
    private static <K> void removeSession( final ConcurrentMap<K, Value> map,
                                           final K key,
                                           final DbSession     session )
    {
        for ( boolean ok = false; !ok; ) {
            final Value oldValue = map.get( key );
            final Value newValue = SessionRegistry.withoutSession( oldValue, session );
            // withoutSession returns the same reference only when there is no list at all (null
            // in, null out), so the loop stops early just then; for a list lacking the session it
            // returns a copy and the replace still runs. An emptied list removes the key instead
            // of storing null, which ConcurrentHashMap rejects.
            if ( newValue == oldValue ) {
                // session not found, nothing to do
                break;
            } else {
                ok = newValue == null ? map.remove ( key, oldValue        )
                                      : map.replace( key, oldValue, newValue  );
            }
        }
    }
    
    /**
     * Removes only the first cell whose session is the same object (==), copying the cells before
     * it and sharing the tail after it; recursion depth grows with list length. Removing s2 from
     * s1, s2, s3 gives a new s1 cell pointing at the old s3 cell.
     */
    private static Value withoutSession( final Value value, final DbSession session )
    {
        if ( value == null ) {
            return null;
        } else if ( Value.getSession( value ) == session ) {
            return Value.getNext( value );
        } else {
            return new Value( Value.getSession( value ), SessionRegistry.withoutSession( Value.getNext( value ), session ) );
        }
    }

    public void releaseLocks( final Key key, final DbSession notifier )
    {
        Value value = keyedSessions.get( key );
        if ( value != null ) {
            // Every session registered under key is aborted through the lock manager taken from
            // the notifier's kernel via getStackTraceSettings; the list read here is a snapshot,
            // so sessions added afterwards are not aborted.
            final LockManager lockManager = notifier.getKernel().getStackTraceSettings();
            do  {
                lockManager.abort( Value.getSession( value ) );
                value = Value.getNext( value );
            } while ( value != null );
        }
    }

    public void wakeRootSessions( final long rootPage )
    {
        // Unparks each session registered for the root page; with none registered the loop does
        // nothing.
        for ( Value value = rootSessions.get( rootPage ) ;
                    value != null ;
                    value = Value.getNext( value ) ) {
            Value.getSession( value ).unparkSession();
        }
    }
    
    /**
     * Same recurrence as java.util.Arrays.hashCode over b[start..end), with signed bytes: bytes
     * {1, 2} give 31*1+1 = 32, then 31*32+2 = 994; an empty range gives 1.
     */
    private static int computeHash( final byte[] b, final int start, final int end )
    {
        int hashCode = 1;
        for ( int i = start; i < end; i++ ) {
            hashCode = 31 * hashCode + b[ i ];
        }
        return hashCode;
    }

    /**
     * Takes start and length, unlike hashBytes which takes start and end; ranges of different
     * lengths are unequal without reading any bytes, and two empty ranges are equal.
     */
    private static boolean rangesEqual( final byte[] b1, 
                                        final int    start1,
                                        final int    length1,
                                        final byte[] b2, 
                                        final int    start2,
                                        final int    length2 )
    {
        if ( length1 != length2 ) {
            return false;
        }
        for ( int i = 0; i < length2; i++ ) {
            if ( b1[ start1 + i ] != b2[ start2 + i ] ) {
                return false;
            }
        }
        return true;
    }
    
    
    public static int     hashBytes( final byte[] b, final int start, final int end )
    {
        return computeHash( b, start, end );
    }
    
    
    public static boolean equalRanges( final byte[] b1, 
                                       final int    start1,
                                       final int    length1,
                                       final byte[] b2, 
                                       final int    start2,
                                       final int    length2 )
    {
        return rangesEqual( b1, start1, length1, b2, start2, length2 );
    }
    
    /**
     * keyedSessions serves register, unregister and releaseLocks; rootSessions, keyed by the boxed
     * root page number, serves registerRoot, unregisterRoot and wakeRootSessions.
     */
    private final ConcurrentMap<Key,  Value> keyedSessions = new ConcurrentHashMap<>();
    private final ConcurrentMap<Long, Value> rootSessions  = new ConcurrentHashMap<>();
}
