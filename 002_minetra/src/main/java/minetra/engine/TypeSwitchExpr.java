package minetra.engine;

import java.util.ArrayList;

public class TypeSwitchExpr extends Expression {
    private final Expression operand;
    private final ArrayList<TypeSwitchCase> cases = new ArrayList<TypeSwitchCase>();

    public TypeSwitchExpr(SourceInfo info, Expression srcExpr) {
        super(info);
        operand = srcExpr;
    }

    public void addCase(TypeSwitchCase caseClause) {
        cases.add(caseClause);
    }

    public ResultSequence createResult(QueryContext ctx, boolean subExpr) {
        LazyBufferedSequence source = new LazyBufferedSequence(operand, ctx, subExpr);
        TypeSwitchCase match = null;
        for (int i = 0; i < cases.size() - 1; i++) {
            TypeSwitchCase caseClause = cases.get(i);
            boolean matched = true;
            int index = 0;
            // Items are fetched by index from the shared buffer, so each case reads the same
            // source starting from index 0.
            XQueryValue val = source.findProperty(index++);
            if (val != null) {
                do {
                    if (!caseClause.getType().matches(val)) {
                        matched = false;
                    }
                    val = source.findProperty(index++);
                    // A second item fails any type that does not allow many. For example, (1,2)
                    // fails a single-item type even if both items match it.
                    if (val != null && !caseClause.getType().allowsMany()) {
                        matched = false;
                        break;
                    }
                } while (val != null && matched);
            } else {
                // An empty operand matches only a type that allows empty.
                matched = caseClause.getType().allowsEmpty();
            }
            if (matched) {
                match = caseClause;
                break;
            }
        }
        if (match == null) {
            match = cases.get(cases.size() - 1);
        }
        QueryContext pContext = ctx;
        // A bound variable receives the buffered operand in a cloned context, leaving the caller's
        // context unchanged; -1 means the case binds no variable.
        if (match.getVarAddress() != -1) {
            pContext = ctx.cloneContext();
            pContext.setVariable(match.getVarAddress(), source);
        }
        return match.getExpr().createResult(pContext, subExpr);
    }

    public SequenceType getType() {
        return SequenceType.ITEM_STAR;
    }
}
