package minetra.engine;

import java.util.ArrayList;
import java.util.List;

import com.minetra.dom.interfaces.MinetraDocumentTypeIf;

/**
 * The document type node of a stored document.
 */
public class DocumentTypeImpl extends DocumentTypeRecord implements MinetraDocumentTypeIf {

	public DocumentTypeImpl(Page page, int slot) {
		super(page, slot);
	}

	/** Creates a document type in the given document, or in a temporary one for a library. */
	public static DocumentTypeImpl create(ContainerNode context, String qualifiedName, String publicId, String systemId) {
		// Any other container gets a new temporary document from its session, so the doctype is
		// not placed in the context's tree.
		DocumentNode owner = context instanceof DocumentNode ? (DocumentNode) context : context.getSession().createTemporaryDocument();
		// Argument order differs from this method's parameters: system id comes before public id.
		return createDocumentType(owner, 2, 4, qualifiedName, systemId, publicId);
	}

	public String getNodeName() {
		return getName();
	}

	public short getNodeType() {
		return DOCUMENT_TYPE_NODE;
	}

	public NodeListMap getEntities() {
		List<Entity> entities = new ArrayList<Entity>();
		// Indexes run from 0 to the entity count, not to the tree capacity.
		for (int i = 0; i < getEntityCount(); i++) {
			entities.add(getEntity(i));
		}
		return new NodeListMap(entities);
	}

	public NodeListMap getNotations() {
		List<DocumentNotation> notations = new ArrayList<DocumentNotation>();
		for (int i = 0; i < getNotationCount(); i++) {
			notations.add(getNotation(i));
		}
		return new NodeListMap(notations);
	}

	/** The DTD text of the internal subset, or null when there is none. */
	public String getInternalSubset() {
		SchemaDocument subset = getIntSubsetSchemaDoc();
		return subset == null ? null : subset.toDtdString();
	}

	public void setInternalSubset(SchemaDocument subset) {
		setIntSubsetSchemaDoc(subset);
		// The back link is set only for a non-null subset; passing null clears this side without
		// touching the old subset.
		if (subset != null) {
			subset.setDoctype(this);
		}
	}

	/** Drops the link to the internal subset, as the subset does when it is disposed. */
	public void detachSubset() {
		setIntSubsetSchemaDoc(null);
	}

	/** Frees the internal subset, when an edit that holds this doctype is undone. */
	public void revertInternalSubset() {
		SchemaDocument subset = getIntSubsetSchemaDoc();
		if (subset != null) {
			// The link is dropped before dispose, so the subset is no longer reachable from this
			// doctype while it is freed.
			detachSubset();
			subset.dispose();
		}
	}

	/** The external subset: the catalog's schema document with this doctype's public id, or null. */
	public SchemaDocument getOwningDocument() {
		// Looked up by public id through the owner document's catalog.
		return getDocument().getCatalog().findByName(getPublicId(), true);
	}
}
