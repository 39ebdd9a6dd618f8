package minetra.engine;

public class InsertAfterOperation extends PageEditOperation
{

    /**
     * The tag selects the operation type; this class always uses 2.
     */
    public InsertAfterOperation(Page page, int tag)
    {
        super(page, tag);
    }

    /**
     * Factory Method
     * @param doc  Document
     * @param afterNode  node to insert, placed after its current previous sibling
     * @return InsertAfterOperation
     */
    public static InsertAfterOperation createFromNode(DocumentNode doc, PersistentNode afterNode)
    {
        InsertAfterOperation operation = create(doc, 2,
                pathOf(afterNode.getPreviousSibling()));
        operation.setReference(afterNode);

        return operation;
    }

    @Override
    public void execute(DocumentNode doc)
    {
        // Node to add
        PersistentNode subject = importNode(doc, getNode());

        // Node after which the subject is inserted
        PersistentNode node = selectPath(getStringValue(), doc);
        // The node found by the path must have a parent to insert into.
        PersistentNode parent = node.getParent();
        PersistentNode after = node.getNextSibling();

        // If the node is the last child, there is no sibling to insert before, so the subject is
        // appended.
        if(after == null)
        {
            // Add subject
            parent.appendNode(subject);
        }
        else
        {
            // Add subject
            parent.insertNodeBefore(subject, after);
        }

    }

    /** Pretty Print */
    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder();
        b.append("\n******** InsertAfter EditOperation ***********");
        b.append("\nNode to be inserted         : " + getNode());
        b.append("\nAfter this node             : " + getStringValue());
        b.append("\n**********************************************");
        return b.toString();
    }

    @Override
    public NodeOperation forOwner(DocumentNode doc)
    {
        InsertAfterOperation op = create(doc, 2, getStringValue());
        PersistentNode copiedSubject = doc.importNode(getNode());

        // the copied node must be made writable
        copiedSubject.makeWritable();

        op.setReference(copiedSubject);
        return op;
    }
}
