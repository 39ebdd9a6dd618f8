package minetra.engine;

/**
 * Subclasses supply the key type, a copy and an in-place assign.
 */
public abstract class IndexNode extends PersistentObject {

	public IndexNode(Page p,int slot) {
		super(p, slot); }

	public abstract int getKeyType();

	abstract public IndexNode copy(); 
	abstract public void assign(IndexNode other); 
}
