package minetra.engine;

public class InsertAfterOperation extends PageEditOperation
{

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
    public static InsertAfterOperation createFromNode(Document2 doc, Node2 afterNode)
    {
        InsertAfterOperation operation = (InsertAfterOperation)createOperation(doc, 2,
                pathOf(afterNode.getPreviousSibling()));
        operation.setSubject(afterNode);

        return operation;
    }

    @Override
    public void apply(Document2 doc)
    {
        // Node to add
        Node2 subject = prepareNode(doc, getSubject());

        // Node after which the subject is inserted
        Node2 node = (Node2)resolvePath(getPath(), doc);
        Node2 parent = (Node2) node.getContainerNode();
        Node2 after = (Node2) node.getNextSibling();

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
        b.append("\nNode to be inserted         : " + getSubject());
        b.append("\nAfter this node             : " + getPath());
        b.append("\n**********************************************");
        return b.toString();
    }

    @Override
    public NodeOperation copy(Document2 doc)
    {
        InsertAfterOperation op = (InsertAfterOperation)createOperation(doc, 2, getPath());
        Node2 copiedSubject = doc.copyNode(getSubject());

        // the copied node must be made writable
        copiedSubject.makeWritable();

        op.setSubject(copiedSubject);
        return op;
    }
}
