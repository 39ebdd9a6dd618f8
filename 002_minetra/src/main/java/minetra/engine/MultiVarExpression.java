/*
 * Expression that reads a multi-valued variable by its index. Its result takes the variable's
 * value provider once, when the result is created. Each getNext returns the item at the next
 * position, and each lookup runs between a push and a pop of that variable on the context.
 */
package minetra.engine;

public class MultiVarExpression extends Expression {

    private final int variableIndex;

    public MultiVarExpression(SourceInfo info, int variableIndex) {
        super(info);
        this.variableIndex = variableIndex;
    }

    public ResultSequence createResult(QueryContext context, boolean ordered) {
        return new MultiVarResult(context);
    }

    private class MultiVarResult extends ResultSequence {
        public PropertiesProvider values;
        /**
         * Zero-based position of the next item. It goes up by one on every getNext, whether or not
         * findProperty finds a value there.
         */
        public int position;

        public MultiVarResult(QueryContext context) {
            super(MultiVarExpression.this.info, context);
            values = context.getVariable(variableIndex);
            position = 0;
        }

        public XQueryValue getNext() {
            context.pushVariable(variableIndex);
            XQueryValue value = values.findProperty(position++);
            context.popVariable(variableIndex);
            return value;
        }

        public StoredLibrary getLibraryValue() {
            context.pushVariable(variableIndex);
            StoredLibrary lib = values.getLibraryValue();
            context.popVariable(variableIndex);
            return lib;
        }

        /**
         * Unlike the other lookups, this reads the properties without pushing the variable.
         */
        public int getProperties() {
            return values.getProperties();
        }
    }

    public SequenceType getType() {
        return SequenceType.ITEM_STAR;
    }
}
