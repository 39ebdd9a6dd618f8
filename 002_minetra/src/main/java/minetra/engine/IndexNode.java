package minetra.engine;

/**
 * One node of an index's key-type chain. Subclasses supply the key type, the next node and an
 * in-place assign, which links the given node (of the subclass's own family) as the next one.
 */
public abstract class IndexNode extends PersistentObject {

	public IndexNode(Page p,int slot) {
		super(p, slot); }

	public abstract int getKeyType();

	public abstract IndexNode getNext();

	abstract public void assign(IndexNode other); 
}
