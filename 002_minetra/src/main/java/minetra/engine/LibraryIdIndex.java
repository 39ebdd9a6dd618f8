/*
 * Index of library child nodes keyed by their node id as a Long; create builds the index under a
 * container and attaches it there.
 */
package minetra.engine;

/**
 * Index of library nodes keyed by their node id.
 */
public class LibraryIdIndex extends LibraryIdIndexRecord {
    public LibraryIdIndex(Page page, int slot){
     	super(page,slot);
    }
   
    public static LibraryIdIndex create(ContainerNode context, String name, int options) {
        LibraryIdIndex record = create(context, 4, name, options);
        record.attachTo(context);
        return record;
    }
    
    @Override
    public int getKeyType() {
        return 2;
    }
    
    @Override
    public Long keyOf(LibraryChildNode node) {
        return node.getId();
    }
    
    @Override
    public String toString() {
        return "Library id index";
    }
    
    @Override
    public int getType() {
    	return 1;
    }
    
	/**
	 * Reserves an entry in the primary index with the given lock type and timeout. A link of 0
	 * means nothing was reserved and gives null; otherwise the node at that link is fetched under
	 * the same lock type.
	 */
	public final PersistentNode tryLock(int lockType, long timeout) {
		long link = primaryIndex().reserve(lockType, timeout);
		if (link == 0) return null;
		return fetchNode(link, lockType);
	}    
}
