package minetra.engine;

/**
 * A list entry kept in a page slot. link stores through setReference and getNextEntry reads
 * through getReference, so the entry last linked is the one returned as next.
 */
public final class BranchListEntry extends PageReferenceSlot {

public BranchListEntry(Page p,int slot) { super(p,slot); }

public static BranchListEntry create(LibraryChildNode doc,BranchImpl ref)
{
	// The value is set right after allocation, so a new node always holds the given reference.
	BranchListEntry node = allocate(doc); node.setValue(ref); return node;
}

public PageEntry<BranchImpl> getNextEntry() { return getReference();}
/**
 * The cast throws ClassCastException unless the entry is a BranchListEntry.
 */
public void link(PageEntry node) { setReference((BranchListEntry) node);}
public BranchImpl getValue() { return readBranchUnderLock(); }

};
