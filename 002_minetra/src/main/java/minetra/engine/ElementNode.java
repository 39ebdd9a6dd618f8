package minetra.engine;

import com.minetra.dom.interfaces.MinetraElementIf;

/**
 * A stored element.
 */
public class ElementNode extends PageAttribute implements MinetraElementIf {

	public ElementNode(Page page, int slot) {
		super(page, slot);
	}
}
