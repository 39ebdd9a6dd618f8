package minetra.engine;

import org.w3c.dom.DocumentFragment;

/**
 * A stored document fragment.
 */
public class DocumentFragmentNode extends ParentNodeRecord implements DocumentFragment {

	/**
	 * Takes an existing page and slot; new fragments are made through
	 * DocumentNode.createDocumentFragment.
	 */
	public DocumentFragmentNode(Page page, int slot) {
		super(page, slot);
	}

	public String getNodeName() {
		return "#document-fragment";
	}

	public short getNodeType() {
		return DOCUMENT_FRAGMENT_NODE;
	}
}
