package minetra.engine;

import org.w3c.dom.CharacterData;

/**
 * Base of the stored character data nodes: text, CDATA sections and comments.
 */
public abstract class StoredNode5 extends Node2 implements CharacterData {

	public StoredNode5(Page page, int slot) {
		super(page, slot);
	}
}
