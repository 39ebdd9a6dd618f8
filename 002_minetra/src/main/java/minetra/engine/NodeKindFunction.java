/*
 * Implements a one-argument function that maps a node's DOM node type to its XQuery node-kind name
 * and returns that name as a string value.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryInternalException;

public class NodeKindFunction extends FunctionBase
{
	private static final SequenceType[] signature = { SequenceType.ofNodeType((short) 502, (short) 3) };
	
    public boolean checkNargs(int nargs)
    {
        return nargs == 1;
    }

    @Override
    public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args) 
    {
        String result;
        PersistentNode node = args[0].asPersistentNode();
        // DOM types 3 and 4, text and CDATA section, both report "text". Any other type, such as
        // 10 for a document type node, throws an internal error that names the node's type.
        switch(node.getNodeType())
        {
        case 1:  result = "element"; break;
        case 2:  result = "attribute"; break;
        case 3:  result = "text"; break;
        case 7:  result = "processing-instruction"; break;
        case 8:  result = "comment"; break;
        case 9:  result = "document"; break;
        case 4:  result = "text"; break;
        default:
            throw new MinetraXQueryInternalException(info, "Unexpected node kind " + node.getXQueryTypeName()); 
        }
        return new StringValue(result);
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
