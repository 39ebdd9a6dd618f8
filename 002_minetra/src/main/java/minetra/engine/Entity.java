package minetra.engine;

/**
 * An entity declared in a stored document type.
 */
public class Entity extends DocumentType3 implements org.w3c.dom.Entity {

	public Entity(Page page, int slot) {
		super(page, slot);
	}
}
