package minetra.engine;

import com.minetra.dom.interfaces.MinetraAttrIf;

/**
 * A stored attribute.
 */
public class AttributeNode extends StoredAttr implements MinetraAttrIf {

	public AttributeNode(Page page, int slot) {
		super(page, slot);
	}
}
