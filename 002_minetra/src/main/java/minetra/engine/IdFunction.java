/*
 * Implements an id lookup that splits each string of the first argument on whitespace and looks up
 * each token as an element id in a single document, returning the elements it finds. The document
 * comes from the node in the optional second argument, or else from the context library. Results
 * are produced lazily by the nested sequence, which is wrapped in a NodeSetResult.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.util.StringTokenizer;

public class IdFunction extends TypedFunction {
    /**
     * The first entry types the id strings and the second types the optional node that selects the
     * document.
     */
    private static final SequenceType[] argumentTypes = {
            SequenceType.ofAtomicType((short) 318, (short) 1),
            SequenceType.NODE_ONE
    };

    public boolean checkNargs(int n) {
        return n == 1 || n == 2;
    }
    
    private static class XFIdResult extends ResultSequence {
        private ResultSequence argument;
        private MinetraDocumentIf document;
        private StringTokenizer tokenizer;

        public XFIdResult(SourceInfo info, QueryContext context, ResultSequence[] args) {
            super(info, context);
            argument = args[0];
            // With two arguments the document owning the given node is searched; otherwise the
            // library's document is used.
            if (args.length == 2) {
                document = args[1].getValue().asPersistentNode().getDocument();
            } else {
                document = context.getLibrary().getDocument();
            }
            // Fails at construction, before any token is read, when no document or no owning
            // library is available.
            if(document == null || document.getOwnerLibrary() == null){
                throw new MinetraXQueryErrorException(info, "FODC0001", "fn:id(): context document undefined");
            }
        }
        
        @Override
        public XQueryValue getNext() {
            // Each pass either drains the current tokenizer or fetches the next argument string,
            // so an empty string or one made only of whitespace simply moves on to the next
            // string.
            for(;;){
                if(tokenizer != null && tokenizer.hasMoreTokens()){
                    String id = tokenizer.nextToken();
                    XQueryValue value = (XQueryValue)document.getElementById(id);
                    if(value != null){
                        return value;
                    }
                    // Ids that match no element are skipped rather than returned as null, because
                    // null ends the sequence.
                    continue;
                }
                XQueryValue subresult = argument.getNext();
                if (subresult == null) {
                    return null;
                }
                // StringTokenizer splits on spaces, tabs and line breaks, so "a  b" gives the two
                // ids "a" and "b".
                tokenizer = new StringTokenizer(subresult.asString());
            }
        }

        @Override
        public int getProperties() {
            return 0;
        }

    }

    public SequenceType getType() {
        return SequenceType.NODE_STAR;
    }

    @Override
    public ResultSequence callTyped(SourceInfo info, QueryContext context, boolean check, ResultSequence[] args) {
        return new NodeSetResult(info, context, check, new XFIdResult(info, context, args));
    }

    @Override
    public SequenceType[] getTypes(int argc) {
        return argumentTypes;
    }
}
