/*
 * Updating query function that takes a URI and a document node. Instead of storing the document at
 * once, it queues a modification on the query context and returns a constant result holding null.
 * When the modification is applied, it splits the URI at its last slash and gets or creates the
 * library path before the slash. It then fails if the name after the slash already exists there;
 * otherwise it imports the document, renames it to that name and adds it as a child.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Node;

public class CreateDocumentFunction extends TypedFunction {
    
    /**
     * Argument 0 is exactly one atomic value, the URI; the type of argument 1 comes from
     * ofNodeType.
     */
    private static final SequenceType[] signature = new SequenceType[] { 
            SequenceType.ATOMIC_ONE, 
            SequenceType.ofNodeType((short) 9, (short) 0) };

    @Override
    public ResultSequence callTyped(SourceInfo info, QueryContext context, boolean ordered, ResultSequence[] args) {
        String uri = args[0].getNext().asString();
        XQueryValue content = args[1].getNext();
        DocumentNode docContent = (DocumentNode) content.asPersistentNode();
        StoredLibrary from = context.getStaticContext();
        // Only queued: the store changes when the context later calls apply, so the existing-name
        // check happens then, not during this call.
        context.addModification(new CreateDocumentFunction.InsertDocumentModification(info, from, uri, docContent), info);
        return new ConstantValueResult(info, null);
    }

    public boolean checkNargs(int argc) {
        return argc == 2;
    }

    public SequenceType getType() {
        return SequenceType.ITEM_STAR;
    }

    static class InsertDocumentModification implements Updatable {
        private StoredLibrary parent;
        private final String path;
        private final DocumentNode document;
        private final SourceInfo info;

        public InsertDocumentModification(SourceInfo info, StoredLibrary parent, String path, DocumentNode document) {
            this.info     = info;
            this.parent   = parent;
            this.path     = path;
            this.document = document;
        }

        /**
         * Returns whatever parent holds when called; apply replaces it with the library it
         * resolves from the path.
         */
        public Collection<? extends PersistentNode> getNodes() {
            return Collections.singleton(parent);
        }

        public void apply() {
            String filename;
            // Example: "a/b/doc.xml" gives library path "a/b" and filename "doc.xml"; a plain
            // "doc.xml" stays in the starting library, and a trailing slash leaves an empty
            // filename.
            int slashIndex = path.lastIndexOf("/");
            if (slashIndex != -1) {
                parent = CreateLibraryFunction.getOrCreateLibrary(parent, path.substring(0, slashIndex), true, info);
                filename = path.substring(slashIndex + 1);
            } else {
                filename = path;
            }

            if (this.parent.get(filename) != null) {
            	throw new MinetraXQueryErrorException(info, null, "minetra:create-document: A document with the URI " + path + " already exists!");
            }

            // The document is imported into the target library with the deep flag set before it is
            // renamed and added.
            DocumentNode importedDocument = (DocumentNode) this.parent.importNode(this.document, true);
            importedDocument.setName(filename);
            this.parent.addChild((Node) importedDocument);
        }
    }

    @Override
    public SequenceType[] getTypes(int argc) {
        return signature;
    }

    @Override
    public boolean isUpdating() {
        return true;
    }
}
