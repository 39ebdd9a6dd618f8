/*
 * Immutable holder that pairs a SequenceType and an Expression with an int variable address, all
 * set once in the constructor and read through getters.
 */
package minetra.engine;

public class TypeSwitchCase {

    public TypeSwitchCase(int varAddress, SequenceType type, Expression expr) {
        this.varAddress = varAddress;
        this.type = type;
        this.expr = expr;
    }

    public int getVarAddress() {
        return varAddress;
    }

    public SequenceType getType() {
        return type;
    }

    public Expression getExpr() {
        return expr;
    }

    private final int varAddress;
    private final SequenceType type;
    private final Expression expr;
}
