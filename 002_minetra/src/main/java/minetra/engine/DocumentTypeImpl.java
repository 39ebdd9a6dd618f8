package minetra.engine;

import com.minetra.dom.interfaces.MinetraDocumentTypeIf;

/**
 * The document type node of a stored document.
 */
public class DocumentTypeImpl extends DocumentType2 implements MinetraDocumentTypeIf {

	public DocumentTypeImpl(Page page, int slot) {
		super(page, slot);
	}
}
