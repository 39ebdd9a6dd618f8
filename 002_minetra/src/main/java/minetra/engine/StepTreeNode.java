/*
 * Node of a tree describing an indexed path step or predicate, with public fields filled in
 * directly by callers. type selects what the node is and kind selects its node test. left holds
 * the next step or the first operand, and right holds the predicate or the second operand. flatten
 * splits a conjunction into its operands, and isPositional decides whether a predicate depends on
 * position. toString renders the tree in an XPath-like form, printing "..." where expressions are
 * left out. Per-evaluation state lives in an IndexedPathIterator and is reached through
 * resultIndex and matcherIndex.
 */
package minetra.engine;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Struktura danych dla XPath.
 */
public final class StepTreeNode {
    public short type;
    public short kind;
    public ExpandedQName name;
    public Expression expression;
    public StepTreeNode left;
    public StepTreeNode right;
    public Expression ftsQuery;
    public String literal;
    public boolean negated;
    /**
     * position starts at -1, and isPositional treats a negative position as no explicit position.
     */
    public int position = -1, contextVarId = -1, orderLevel;
    public boolean descending, needsFullNode;
    public String metadataValue;
    /**
     * resultIndex starts at -1 until a predicate state slot in the IndexedPathIterator is assigned
     * for getValue.
     */
    public int resultIndex = -1;
    public boolean cached;
    public int matcherIndex;

    public PredicateState getValue(IndexedPathIterator result) {
        return result.getPredicateState(resultIndex);
    }

    public ExpandedQName.Matcher getMatcher(IndexedPathIterator result) {
        return result.getNameMatcher(matcherIndex);
    }


    /**
     * Recurses through type 6 and 7 nodes, which printExpression prints as and/or, and is true if
     * either operand is positional.
     */
    public static boolean isPositional(StepTreeNode prednode) {
        if (prednode == null)
            return false;

        switch (prednode.type) {
            case 4:
                // A type 4 node is positional when it has an explicit position or a non-zero kind.
                // With kind 0 and no position, it is positional only when its expression is not
                // boolean-typed, since a non-boolean predicate value is taken as a position.
                if (prednode.kind == 0 && prednode.position < 0) {
                    return !prednode.expression.getType().isBoolean();
                } else {
                    return true;
                }

            case 6:
            case 7:
                return isPositional(prednode.left) || isPositional(prednode.right);

            default:
                return false;
        }
    }

    /**
     * Walks the tree and writes each leaf into result starting at index count, then returns the
     * next free index. When result is null, nothing is stored and only the count advances.
     */
    private int collect(int count, StepTreeNode[] result) {
        // non-negated "and" nodes are flattened into their operands
        if (type == 6 && !negated && !left.negated && !right.negated) {
            count = left.collect(count, result);
            count = right.collect(count, result);
        } else {
            if (result != null)
                result[count] = this;
            count++;
        }

        return count;
    }

    /**
     * Makes two passes over the same tree: the first sizes the array, the second fills it in
     * left-to-right order. Example: (a and (b and not(c))) gives [a, (b and not(c))], because an
     * and node with a negated operand is kept whole. A node that is not an and node, or is itself
     * negated, gives a one-element array.
     */
    public StepTreeNode[] flatten() {
        int count = this.collect(0, null);
        StepTreeNode[] result = new StepTreeNode[count];
        this.collect(0, result);
        return result;
    }

    /**
     * Kinds not listed print nothing. For the processing-instruction, attribute and document tests
     * the name is optional; when present, only its local part is printed, in quotes.
     */
    private void printNodeTest(PrintStream out) {
        switch (kind) {
            case 0:
                out.print(name.toString());
                break;

            case 1:
                out.print("node()");
                break;

            case 2:
                out.print("text()");
                break;

            case 3:
                out.print("comment()");
                break;

            case 4:
                out.print("processing-instruction(");
                if (name != null)
                    out.print("\"" + name.getLocalPart() + "\"");
                out.print(')');
                break;

            case 8:
                out.print("attribute(");
                if (name != null)
                    out.print("\"" + name.getLocalPart() + "\"");
                out.print(')');
                break;

            case 9:
                out.print("document(");
                if (name != null)
                    out.print("\"" + name.getLocalPart() + "\"");
                out.print(')');
                break;
        }
    }

    /**
     * Prints the operand shown before a comparison or inside a function call. Kind 10 prints
     * metadataValue between quotes without escaping, and unlisted kinds print nothing.
     */
    private void printAbbreviated(PrintStream out) {
        switch (kind) {
            case 5:
                out.print('.');
                break;

            case 6:
                out.print("text()");
                break;

            case 7:
                out.print('@');
                out.print(name.toString());
                break;

            case 10:
                out.print("minetra:metadata(., \"");
                out.print(metadataValue);
                out.print("\")");
                break;
        }
    }

    /**
     * A predicate is printed with fromStep false, so it gets no leading slash inside the brackets.
     */
    private void printPredicate(PrintStream out) {
        if (right != null) {
            out.print('[');
            printStep(out, right, false);
            out.print(']');
        }
    }

    /**
     * The next step in left is printed with fromStep true, so a child step a followed by a
     * descendant step b prints as child::a/descendant::b.
     */
    private void printAxisStep(PrintStream out, String axis, boolean fromStep) {
        if (fromStep)
            out.print('/');

        out.print(axis);
        out.print("::");
        printNodeTest(out);
        printPredicate(out);
        printStep(out, left, true);
    }

    /**
     * A null step prints nothing, which ends the chain of left links.
     */
    public static void printStep(PrintStream out, StepTreeNode step, boolean fromStep) {
        if (step == null)
            return;

        step.printExpression(out, fromStep);
    }

    @Override
    public String toString() {
        // The PrintStream writes into a byte buffer, which is decoded with the platform default
        // charset.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        printExpression(new PrintStream(baos), false);
        return baos.toString();
    }

    private void printExpression(PrintStream out, boolean fromStep) {
        // The not( wrapper surrounds whatever the type prints, so a negated and node prints as
        // not((x and y)).
        if (negated)
            out.print("not(");

        switch (type) {
            case 0:
                out.print("...");
                printPredicate(out);
                printStep(out, left, true);
                break;

            case 1:
                printAxisStep(out, "child", fromStep);
                break;

            case 2:
                printAxisStep(out, "descendant", fromStep);
                break;

            case 3:
                printAxisStep(out, "descendant-or-self", fromStep);
                break;

            case 4:
            case 5:
                out.print("...");
                break;

            case 6:
            // Operands print without a leading slash and inside parentheses, so nested
            // combinations stay distinguishable.
            case 7:
                out.print('(');
                printStep(out, left, false);
                out.print(type == 6 ? " and " : " or ");
                printStep(out, right, false);
                out.print(')');
                break;

            case 8:
                printAbbreviated(out);
                out.print(" eq ...");
                break;

            case 9:
                printAbbreviated(out);
                out.print(" = ...");
                break;

            case 10:
                printAbbreviated(out);
                out.print(" lt ...");
                break;

            case 11:
                printAbbreviated(out);
                out.print(" < ...");
                break;

            case 12:
                printAbbreviated(out);
                out.print(" le ...");
                break;

            case 13:
                printAbbreviated(out);
                out.print(" <= ...");
                break;

            case 14:
                printAbbreviated(out);
                out.print(" gt ...");
                break;

            case 15:
                printAbbreviated(out);
                out.print(" > ...");
                break;

            case 16:
                printAbbreviated(out);
                out.print(" ge ...");
                break;

            case 17:
                printAbbreviated(out);
                out.print(" >= ...");
                break;

            case 18:
                out.print("starts-with(");
                printAbbreviated(out);
                out.print(", ...)");
                break;
            case 19:
                out.print("fts");
                out.print( "(");
                printAbbreviated(out);
                // The full-text query is printed in quotes through its string form, and only when
                // one is set.
                if (ftsQuery != null) {
                    out.print(", \"");
                    out.print(ftsQuery);
                    out.print('"');
                }
                out.print( ")");
                break;

            case 20:
                printAbbreviated(out);
                break;

            // An unknown type prints nothing apart from the optional not( ) wrapper.
            default:

        }

        if (negated)
            out.print(')');
    }

}
