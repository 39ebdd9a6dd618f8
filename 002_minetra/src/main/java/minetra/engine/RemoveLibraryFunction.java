/*
 * Implements a one-argument updating function that queues removal of a stored library found by
 * URI. The removal itself happens later, when the queued modification's apply runs.
 */
package minetra.engine;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Node;

public class RemoveLibraryFunction extends TypedFunction {
    private SequenceType[] signature;

    public RemoveLibraryFunction() {
        signature = new SequenceType[] {SequenceType.ATOMIC_ONE};
    }

    @Override
    public ResultSequence callTyped(SourceInfo info, QueryContext context, boolean ordered, ResultSequence[] args) {

        StoredLibrary from = context.getStaticContext();
        String uri = args[0].getNext().asString();
        StoredLibrary lib = CreateLibraryFunction.getOrCreateLibrary(from, uri, false, info);
        // Only queues the change; the library stays in place until apply is called.
        context.addModification(new RemoveLibraryModification(lib), info);
        // The function's own result is a constant null value.
        return new ConstantValueResult(info, null);
    }

    public boolean checkNargs(int argc) {
        return argc == 1;
    }


    @Override
    public boolean isUpdating() {
        return true;
    }

    public SequenceType getType() {
        return SequenceType.ITEM_STAR;
    }

    @Override
    public SequenceType[] getTypes(int argc) {
        return signature;
    }

    private static class RemoveLibraryModification implements Updatable {

        private final StoredLibrary library;

        public RemoveLibraryModification(StoredLibrary library2) {
            this.library = library2;
        }

        /**
         * Reports the library as the single node touched by this change.
         */
        public Collection<? extends PersistentNode> getNodes() {
            return Collections.singleton(library);
        }

        public void apply() {
            StoredLibrary parentDir = library.getOwnerLibrary();
            // A library with no owner library is left unchanged.
            if(parentDir != null) {
                parentDir.removeEntry((Node) library);
            }
        }
    }
}
