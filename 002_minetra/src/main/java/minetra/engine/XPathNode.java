/*
 * Node in an index query plan tree, holding a type, a node-test subtype and two child links. For
 * step nodes, leftChild is the next step and rightChild is a bracketed predicate; AND joins two
 * predicates, and IN or NOT_IN hold a subtree in leftChild. simplify rewrites the tree in place,
 * children first. It turns document tests on ancestor axes into OWNER_DOCUMENT nodes, drops node()
 * steps that only lead to one, and removes predicate leaves that test nothing. printNode renders
 * the tree as XPath-like text.
 */
package minetra.engine;

import java.io.PrintStream;
import java.util.HashSet;

public final class XPathNode {

    /**
     * previous is the nearest enclosing step, and parent and grandparent are the links used for
     * splicing. mainBranch is true along the leftChild chain and false inside predicates. Children
     * are simplified before this node is examined, so an OWNER_DOCUMENT child already exists when
     * its parent is checked.
     */
    public static void simplify(XPathNode previous, XPathNode grandparent, XPathNode parent, XPathNode node, boolean mainBranch) {
        if (node == null) {
            return;
        }
        switch (node.type) {
            case DOCUMENT:
            case SELF:
            case PARENT:
            case ANCESTOR:
            case ANCESTOR_OR_SELF:
                // A step passes itself as both previous and parent to its children.
                simplify(node, parent, node, node.leftChild, mainBranch);
                simplify(node, parent, node, node.rightChild, false);
                break;
            // AND does not simplify itself. Its operands see it as parent and the outer node as
            // grandparent, so either operand can replace it.
            case AND:
                simplify(previous, parent, node, node.leftChild, mainBranch);
                simplify(previous, parent, node, node.rightChild, false);
                return;
            case IN:
            case NOT_IN:
                // The subtree under IN or NOT_IN starts fresh as a main branch with no context.
                simplify(null, null, null, node.leftChild, true);
                break;
            default:
                return;
        }
        if (mainBranch) {
            switch (node.subtype) {
                case DOCUMENT_TEST:
                    switch (node.type) {
                        case ANCESTOR:
                            // ancestor::document() becomes owner-document only when the preceding
                            // step is a root step; ancestor-or-self::document() always does.
                            if (previous != null && previous.isRootStep()) {
                                node.type = OWNER_DOCUMENT;
                                node.subtype = FROM_ANCESTOR;
                            }
                            break;
                        case ANCESTOR_OR_SELF:
                            node.type = OWNER_DOCUMENT;
                            node.subtype = FROM_ANCESTOR_OR_SELF;
                            break;
                    }
                    break;
                case TEST_ALL_NODES:
                    // A node() step is dropped only when its sole continuation is owner-document
                    // and it has no predicate.
                    if (node.leftChild == null || node.leftChild.type != OWNER_DOCUMENT || node.rightChild != null) {
                        break;
                    }
                    switch (node.type) {
                        case PARENT:
                        case ANCESTOR:
                            // parent::node() or ancestor::node() stays when the owner-document
                            // came from ancestor; self, ancestor-or-self, or an owner-document
                            // from ancestor-or-self is spliced out.
                            if (node.leftChild.subtype == FROM_ANCESTOR) {
                                break;
                            }
                            // fall through
                        case ANCESTOR_OR_SELF:
                        case SELF:
                            // For example, self::node() followed by owner-document(.) becomes just
                            // owner-document(.) under the parent.
                            if (parent != null) {
                                parent.leftChild = node.leftChild;
                            }
                            break;
                    }
                    break;
            }
        } else {
            // Off the main branch, only leaf steps with neither children nor predicate can be
            // removed.
            if (node.leftChild != null || node.rightChild != null) {
                return;
            }
            // Types not listed in this switch reach the removal below without further test.
            switch (node.type) {
                case SELF:
                    if (node.subtype != TEST_ALL_NODES) {
                        return;
                    }
                    break;
                case PARENT:
                    if (node.subtype != TEST_ALL_NODES || !previous.isRootStep()) {
                        return;
                    }
                    break;
                case ANCESTOR:
                    if (node.subtype != DOCUMENT_TEST && node.subtype != TEST_ALL_NODES || !previous.isRootStep()) {
                        return;
                    }
                    break;
                case ANCESTOR_OR_SELF:
                    if (node.subtype != DOCUMENT_TEST && node.subtype != TEST_ALL_NODES) {
                        return;
                    }
                    break;
            }
            // Under AND, the grandparent takes the other operand in place of the AND. For a step
            // with predicate [a and b] where b is removable, the step's rightChild becomes a.
            // Otherwise the parent's link to the node is cleared.
            if (parent.type == AND) {
                if (grandparent.leftChild == parent) {
                    if (parent.leftChild == node) {
                        grandparent.leftChild = parent.rightChild;
                    } else {
                        grandparent.leftChild = parent.leftChild;
                    }
                } else {
                    if (parent.leftChild == node) {
                        grandparent.rightChild = parent.rightChild;
                    } else {
                        grandparent.rightChild = parent.leftChild;
                    }
                }
            } else {
                if (parent.leftChild == node) {
                    parent.leftChild = null;
                } else {
                    parent.rightChild = null;
                }
            }
        }
    }

    /**
     * Node type codes stored in type.
     */
    private static final int DOCUMENT = 1;
    private static final int SELF = 2;
    private static final int PARENT = 3;
    private static final int ANCESTOR = 4;
    private static final int ANCESTOR_OR_SELF = 5;
    private static final int QUERY = 6;
    private static final int AND = 7;
    private static final int OWNER_DOCUMENT = 8;
    private static final int IN = 9;
    private static final int NOT_IN = 10;

    /**
     * Node-test codes stored in subtype.
     */
    private static final int DOCUMENT_TEST = 0;
    private static final int NAME_TEST = 1;
    private static final int TEST_ALL_NODES = 2;
    // subtypes of an owner-document node, telling which axis it replaced
    private static final int FROM_ANCESTOR = 4;
    private static final int FROM_ANCESTOR_OR_SELF = 5;

    /**
     * A document node always counts as a root step; axis steps count only with a name test.
     */
    private boolean isRootStep() {
        switch (type) {
            case DOCUMENT:
                return true;
            case SELF:
            case PARENT:
            case ANCESTOR:
            case ANCESTOR_OR_SELF:
                return subtype == NAME_TEST;
            default:
                return false;
        }
    }

    public short type;
    public short subtype;
    public boolean isRange;
    public boolean prefixLookup;
    public boolean descending;
    public String options;
    public XPathNode leftChild;
    public XPathNode rightChild;

    public StepTreeNode pathExpr;
    public ExpandedQName.Matcher matcher;

    public boolean fullText;

    public boolean metadata;
    public int depth;
    public boolean startExclusive;
    public boolean endExclusive;
    public HashSet<XQueryValue> cachedNodes;
    public Object rangeKey;

    public XQueryValue valueNode;
    public NodeIterator predicateExpr;
    public IndexKeyIterator keyIterator;
    public IndexValueIterator nodeTest;
    /**
     * When set, a DOCUMENT node prints as index(name) instead of ().
     */
    public KeyedIndexBase indexName;


    /**
     * Null-safe entry point; step true means the node follows another step and is prefixed with
     * '/'.
     */
    public static void printNode(PrintStream out, XPathNode node, boolean step) {
        if (node == null) {
            return;
        }
        node.printExpr(out, step);
    }

    private void printExpr(PrintStream out, boolean step) {
        switch (type) {
            case AND:
                out.print('(');
                printNode(out, leftChild, false);
                out.print(" and ");
                printNode(out, rightChild, false);
                out.print(')');
                break;
            case DOCUMENT:
                if (indexName == null) {
                    out.print("()");
                } else {
                    out.print("index(" + indexName.getName() + ')');
                }
                printPredicate(out);
                printNode(out, leftChild, true);
                break;
            // QUERY nodes are printed by StepTreeNode from pathExpr.
            case QUERY:
                StepTreeNode.printStep(out, pathExpr, false);
                break;
            case SELF:
                printAxis(out, "self", step);
                break;
            case OWNER_DOCUMENT:
                if (step) {
                    out.print('/');
                }
                out.print("owner-document(.)");
                printPredicate(out);
                break;
            case PARENT:
                printAxis(out, "parent", step);
                break;
            case ANCESTOR:
                printAxis(out, "ancestor", step);
                break;
            case ANCESTOR_OR_SELF:
                printAxis(out, "ancestor-or-self", step);
                break;
            case IN:
                out.print(". in ");
                printNode(out, leftChild, false);
                break;
            case NOT_IN:
                out.print(". not in ");
                printNode(out, leftChild, false);
                break;
            default:
                out.print("UNKNOWN");
                break;
        }
    }

    private void printPredicate(PrintStream out) {
        if (rightChild != null) {
            out.print('[');
            printNode(out, rightChild, false);
            out.print(']');
        }
    }

    /**
     * Prints axis::test, then the predicate in brackets, then the next step, for example
     * /self::node()/owner-document(.).
     */
    private void printAxis(PrintStream out, String axis, boolean step) {
        if (step) {
            out.print('/');
        }
        out.print(axis);
        out.print("::");
        printNodeTest(out);
        printPredicate(out);
        printNode(out, leftChild, true);
    }

    /**
     * Subtypes other than the three tests print nothing.
     */
    private void printNodeTest(PrintStream out) {
        switch (subtype) {
            case NAME_TEST:
                out.print(matcher.toString());
                break;
            case TEST_ALL_NODES:
                out.print("node()");
                break;
            case DOCUMENT_TEST:
                out.print("document()");
                break;
        }
    }
}
