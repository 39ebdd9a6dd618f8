/*
 * Query function of one argument that returns a document node's name as a string value; for any
 * other node type, or a document whose name is null, it returns null.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraDocumentIf;

import org.w3c.dom.Node;

public class DocumentNameFunction extends FunctionBase
{

    private static final SequenceType[] signature = {SequenceType.ofNodeType((short) 502, (short) 3)};

    public boolean checkNargs(int nargs)
    {
        return nargs == 1;
    }

    @Override
    public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args)
    {
        Node node = args[0].asPersistentNode();
        switch (node.getNodeType())
        {
            case Node.DOCUMENT_NODE :
                // The cast relies on the DOCUMENT_NODE case; every other type falls to the default
                // branch.
                MinetraDocumentIf document = (MinetraDocumentIf) node;
                String name = document.getName();
                if (name == null)
                    return null;
                else
                    return new StringValue(name);
            default :
                return null;
        }
    }

    public SequenceType getType()
    {
        return SequenceType.ofAtomicType((short) 318, (short) 3);
    }

    @Override
    public SequenceType[] getTypes(int argc)
    {
        return signature;
    }

}
