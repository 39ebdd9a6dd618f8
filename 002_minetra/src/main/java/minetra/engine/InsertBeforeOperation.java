package minetra.engine;

/**
 * Edit operation that inserts its subject before the node at its path (operation kind 1).
 */
public class InsertBeforeOperation extends PageEditOperation
{

    public InsertBeforeOperation(Page page, int tag)
    {
        super(page, tag);
    }

    @Override
    public void apply(Document2 doc)
    {
        Node2 subject = prepareNode(doc, getSubject());
        // Node before which the subject is inserted
        Node2 node = (Node2)resolvePath(getPath(), doc);
        Node2 parent = (Node2) node.getContainerNode();
        parent.insertNodeBefore(subject, node);
    }

    /** Pretty Print */
    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder();
        b.append("\n******** InsertBefore EditOperation **********");
        b.append("\nNode to be inserted         : " + getSubject());
        b.append("\nBefore this node            : " + getPath());
        b.append("\n**********************************************");
        return b.toString();
    }

    @Override
    public NodeOperation copy(Document2 doc)
    {
        InsertBeforeOperation op = (InsertBeforeOperation)createOperation(doc, 1, getPath());
        Node2 copiedSubject = doc.copyNode(getSubject());

        // the copied node must be made writable
        copiedSubject.makeWritable();

        op.setSubject(copiedSubject);
        return op;
    }
}
