package minetra.engine;

import com.minetra.dom.interfaces.MinetraDocumentIf;

/**
 * A stored XML document.
 */
public class Document2 extends DocumentNodeRecord implements MinetraDocumentIf {

	public Document2(Page page, int slot) {
		super(page, slot);
	}
}
