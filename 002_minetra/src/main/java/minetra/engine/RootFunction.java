/*
 * Implements a one-argument root function: a non-node argument raises XPTY0004, a document node
 * comes back unchanged, and any other node is followed up its parent chain to the topmost
 * ancestor. A blob node is returned as it is when setting 5 is present and parses as true.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import org.w3c.dom.Node;

public class RootFunction extends FunctionBase {

    private static final SequenceType[] signature = new SequenceType[] { SequenceType.ofNodeType((short) 502, (short) 3) };

    public boolean checkNargs(final int nargs) {
        return nargs == 1;
    }

    @Override
    public XQueryValue evaluateArgs(final SourceInfo info, final QueryContext context, final XQueryValue[] args) {
        XQueryValue node = args[0];
        // if the context item is not a node, an error is raised [err:XPTY0004].
        if (!node.isNode()) {
            throw new MinetraXQueryTypeException(info, "XPTY0004", "root: Context item is not a node");
        }
        if (node.getNodeType() == Node.DOCUMENT_NODE) {
            return node;
        }
        if (node.getNodeType() == MinetraNodeIf.BLOB_NODE) {
            // If the setting is absent or not true, a blob node falls through to the parent walk
            // like any other node.
            final String retBlobs = info.getSettings().getValue(5);
            if ((retBlobs != null) && CollationFactory.parseBoolean(retBlobs)) {
                return node;
            }
        }
        // walk up to the topmost ancestor
        XQueryValue parent;
        // Starting at b in a tree doc/a/b, this climbs to a and then to the document node, whose
        // parent is null, and returns it.
        while ((parent = node.parentNode()) != null) {
            node = parent;
        }
        return node;
    }

    public SequenceType getType() {
        return SequenceType.ofNodeType((short) 9, (short) 0);
    }

    @Override
    public SequenceType[] getTypes(final int argc) {
        return signature;
    }
}
