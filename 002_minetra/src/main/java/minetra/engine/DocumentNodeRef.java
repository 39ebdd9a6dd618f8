/*
 * Base for operation records that act on a persistent node, which a subclass supplies through
 * getNode. Finishing releases that node before the superclass finish runs. Undo and size do work
 * only when the node is a document type node: undo reverts its internal subset, and size reports
 * the storage pages of the subset's schema document.
 */
package minetra.engine;

import org.w3c.dom.Node;

public abstract class DocumentNodeRef extends NodeOperation
{
    public DocumentNodeRef(Page page, int slot)
    {
        super(page, slot);
    }

    public abstract PersistentNode getNode();

    public final PersistentNode importNode(DocumentNode doc, PersistentNode node)
    {
        return doc.importNode(node);
    }

    @Override
    public void finish()
    {
        getNode().release();
        super.finish();
    }

    @Override
    public void applyRecord(NameBase oldNamebase)
    {
        getNode().updateNamebase(oldNamebase);
    }

    @Override
    public void undo()
    {
        PersistentNode node = getNode();
        if (node.getNodeType() == Node.DOCUMENT_TYPE_NODE)
        {
            DocumentTypeImpl docType = (DocumentTypeImpl) node;
            docType.revertInternalSubset();
        }
    }

    @Override
    public long sizeInBytes()
    {
        PersistentNode node = getNode();
        if (node.getNodeType() == Node.DOCUMENT_TYPE_NODE)
        {
            DocumentTypeImpl docType = (DocumentTypeImpl) node;
            SchemaDocument internalSubsetDoc = docType.getIntSubsetSchemaDoc();
            if (internalSubsetDoc != null)
            {
                // The page count serves as the size. The result is zero when the node has another
                // type or when there is no internal subset schema document.
                return internalSubsetDoc.getStoragePages();
            }
        }
        return 0;
    }

}
