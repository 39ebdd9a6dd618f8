package minetra.engine;

public final class XUpdateNode extends PageReferenceSlot {

public XUpdateNode(Page p,int slot) { super(p,slot); }

public static XUpdateNode create(LibraryChildNode doc,BlobRef ref)
{
	// The value is set right after allocation, so a new node always holds the given reference.
	XUpdateNode node = allocate(doc); node.setValue(ref); return node;
}

public PageEntry<BlobRef> getNextEntry() { return getReference();}
/**
 * The cast throws ClassCastException unless the entry is an XUpdateNode.
 */
public void link(PageEntry node) { setReference((XUpdateNode) node);}
public BlobRef getValue() { return getValue3(); }

};
