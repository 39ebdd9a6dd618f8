package minetra.engine;

import java.util.Collection;
import java.util.Collections;

/**
 * minetra:rename-to($node, $name as xs:QName): gives the node the new name once the query's
 * updates are applied.
 */
public class RenameFunction extends TypedFunction {

    /**
     * getTypes ignores argc and always returns these two types, and checkNargs admits exactly two
     * arguments.
     */
    private static final SequenceType[] ARG_TYPES = new SequenceType[]{SequenceType.NODE_ONE, SequenceType.ofAtomicType((short) 332)};

    @Override
    public ResultSequence callTyped(SourceInfo info, QueryContext context, boolean ordered, ResultSequence[] args) {
        // NODE_ONE guarantees exactly one node, so only the first item is taken.
        PersistentNode target = args[0].getNext().asPersistentNode();
        QNameValue name = (QNameValue) args[1].getNext();
        // Nothing is renamed at this point. The modification is registered with the context, and
        // the rename runs only in apply().
        context.addModification(new RenameModification(target, name), info);
        return new ConstantValueResult(info, null);
    }

    @Override
    public SequenceType[] getTypes(int argc) {
        return ARG_TYPES;
    }

    public boolean checkNargs(int argc) {
        return argc == 2;
    }

    public SequenceType getType() {
        return SequenceType.ITEM_STAR;
    }

    @Override
    public boolean isUpdating() {
        return true;
    }

    static class RenameModification implements Updatable {
        private final PersistentNode target;
        private final QNameValue name;

        RenameModification(PersistentNode target, QNameValue name) {
            this.target = target;
            this.name = name;
        }

        public Collection<? extends PersistentNode> getNodes() {
            return Collections.singleton(target);
        }

        public void apply() {
            // The namespace URI and the qualified name, prefix included, are passed as two
            // separate arguments.
            target.getDocument().renameNode(target, name.getURI(), name.getQualifiedName());
        }
    }
}
