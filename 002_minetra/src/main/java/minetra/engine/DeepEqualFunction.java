/*
 * Implements a deep-equality function over two item sequences, with an optional third argument
 * that selects a collation. callTyped wraps the arguments in a DeepEqualResult, whose getValue
 * pulls items from both sequences in lockstep and yields one boolean. Atomic items are compared
 * through compareWithCollator and nodes through nodesEqual. nodesEqual checks node type, name,
 * attributes and values, and hands content to childrenEqual, which calls back into nodesEqual for
 * each element or text child pair. getValue consumes both argument sequences as it reads them.
 */
package minetra.engine;

import com.ibm.icu.text.Collator;
import com.minetra.dom.interfaces.MinetraNamedNodeMapIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.util.interfaces.IterableIterator;
import org.w3c.dom.Node;

public class DeepEqualFunction extends TypedFunction {

    /**
     * One entry per argument position; getTypes returns this same array whatever the argument
     * count, and the third entry describes the optional collation argument.
     */
    private static final SequenceType[] argTypes = {
            SequenceType.ITEM_STAR,
            SequenceType.ITEM_STAR,
            SequenceType.ATOMIC_ONE
    };

    public boolean checkNargs(int argc) {
        // Exactly two or three arguments are accepted; the third is the collation.
        return (argc == 2) | (argc == 3);
    }

    private static class DeepEqualResult extends SingleValueIterator {
        /**
         * Null when only two arguments were given, in which case compareWithCollator receives
         * null.
         */
        private Collator collator;
        private ResultSequence sequence1;
        private ResultSequence sequence2;

        public DeepEqualResult(SourceInfo info, QueryContext context, boolean ordered, ResultSequence[] args) {
            super(info, context);
            if (args.length == 2) {
                collator = null;
            } else {
                // The collation is read with args[2].getValue() and resolved once, at
                // construction.
                collator = CollationFactory.getCollatorForUri(info, args[2].getValue(), context);
            }
            sequence1 = args[0];
            sequence2 = args[1];
        }

        @Override
        public XQueryValue getValue() {
            // Walks both sequences one pair at a time: a matching pair continues the loop, and any
            // other outcome falls through to the break with result settled. For (1, 2) against (1,
            // 2, 3), the first two pairs continue, then null meets 3 and result becomes false. For
            // (1, 2) against (1, 2), both return null together and result stays true.
            boolean result = true;
            while (true) {
                XQueryValue value1 = sequence1.getNext();
                XQueryValue value2 = sequence2.getNext();
                // Both sequences ending at the same step is the only way to leave the loop with
                // true.
                if (value1 == null) {
                    if (value2 != null) {
                        result = false;
                    }
                } else if (value2 == null) {
                    result = false;
                } else {
                    // A node never equals an atomic value, whichever side it is on.
                    if (value1.isNode()) {
                        if (!value2.isNode()) {
                            result = false;
                        } else if (!nodesEqual(value1.asPersistentNode(), value2.asPersistentNode())) {
                            result = false;
                        } else {
                            continue;
                        }
                    } else {
                        // Two NaN numbers are taken as a match before compareWithCollator is
                        // consulted. Every other atomic pair must compare to 0 under the collator,
                        // or under the null collator when none was given.
                        if (value2.isNode()) {
                            result = false;
                        } else if (value1.isNumber() && value1.toNumericValue().isNaN()
                                && value2.isNumber() && value2.toNumericValue().isNaN()) {
                            continue;
                        } else if (value1.compareWithCollator(value2, collator) != 0) {
                            result = false;
                        } else {
                            continue;
                        }
                    }
                }
                break;
            }
            return AtomicBooleanValue.valueOf(result);
        }



        /**
         * Dispatches on the DOM node type. Documents are compared by children; elements by name,
         * attribute set, subtype status and children; attributes and processing instructions by
         * name and value; text and comments by value. A null on either side gives false, and node
         * types outside these cases count as equal once their types match.
         */
        private boolean nodesEqual(PersistentNode node1, PersistentNode node2) {
            if ((node1 == null) || (node2 == null)) {
                return false;
            }
            if (node1.getNodeType() != node2.getNodeType()) {
                return false;
            }
            switch (node1.getNodeType()) {
            case 9:
                return childrenEqual(node1, node2);

            case 1:
                // First the name of the element node
                if (!node1.getNodeName().equals(node2.getNodeName())) {
                    return false;
                }
                // Second the attribute value pairs
                MinetraNamedNodeMapIf attrMap1 = node1.getAttributes();
                MinetraNamedNodeMapIf attrMap2 = node2.getAttributes();
                // Equal counts, plus every attribute of node1 finding a same-named, same-valued
                // attribute in node2, make the sets equal regardless of attribute order. For
                // example, a=1 b=2 matches b=2 a=1.
                if (attrMap1.getLength() != attrMap2.getLength()) {
                    return false;
                }
                for (int i = attrMap1.getLength() - 1; i >= 0; i--) {
                    MinetraNodeIf item1 = attrMap1.item(i);
                    MinetraNodeIf item2 = attrMap2.getNamedItem(item1.getNodeName());
                    if ((item2 == null) ||
                        !(item1.getNodeValue().equals(item2.getNodeValue()))) {
                        return false;
                    }
                }
                // Both or neither must have a simple type; at the end, the children need to be equal.
                if (AbstractAtomicValue.isSubtypeOf(node1.getTypeCode(), (short) 349)) {
                    if (!AbstractAtomicValue.isSubtypeOf(node2.getTypeCode(), (short) 349)) {
                        return false;
                    }
                    if (node1.getNodeType() != node2.getNodeType()) {
                        return false;
                    }
                } else if (AbstractAtomicValue.isSubtypeOf(node2.getTypeCode(), (short) 349)) {
                    return false;
                }
                return childrenEqual(node1, node2);

            case 2:
                // Name of node
                if (!node1.getNodeName().equals(node2.getNodeName())) {
                    return false;
                }
                // Value of node
                return (node1.getNodeValue().equals(node2.getNodeValue()));

            case 3:
            case 8:
                return node1.getNodeValue().equals(node2.getNodeValue());

            case 7:
                if (!node1.getNodeName().equals(node2.getNodeName())) {
                    return false;
                }
                return node1.getNodeValue().equals(node2.getNodeValue());

            // Other node types
            default:
                return true;
            }
        }

        /**
         * Compares element and text children pairwise in document order, skipping all other child
         * kinds on both sides. iterator2 is shared across the outer loop, so each inner loop
         * resumes after the child it last matched. For children (A, comment, B) against (A, B),
         * the comment is skipped and the result is true.
         */
        private boolean childrenEqual(PersistentNode node1, PersistentNode node2) {
            // The same node has the same children, so the walk is skipped.
            if ((node1 == node2) || node1.isSameNode(node2)) {
                return true;
            }
            IterableIterator<? extends PersistentNode> iterator1 = node1.getChildren();
            IterableIterator<? extends PersistentNode> iterator2 = node2.getChildren();

            for (PersistentNode child1 : iterator1) {
                if ((child1.getNodeType() == Node.ELEMENT_NODE) || (child1.getNodeType() == Node.TEXT_NODE)) {
                    boolean matched = false;
                    for (PersistentNode child2 : iterator2) {
                        if (((child2.getNodeType() == Node.ELEMENT_NODE) || (child2.getNodeType() == Node.TEXT_NODE))) {
                            // The first element or text child found in node2 must match child1; a
                            // mismatch ends the comparison at once rather than searching further.
                            if (nodesEqual(child1, child2)) {
                                matched = true;
                                break;
                            } else {
                                return false;
                            }
                        }
                    }
                    // The second node ran out of children first
                    if (!matched) {
                        return false;
                    }
                }
            }
            // Any element or text child left in node2 after node1 is exhausted means node2 has
            // extra content.
            for (PersistentNode child2 : iterator2) {
                if (((child2.getNodeType() == Node.ELEMENT_NODE) || (child2.getNodeType() == Node.TEXT_NODE))) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Declares the result as atomic type code 301; getValue produces it as an AtomicBooleanValue.
     */
    public SequenceType getType() {
        return SequenceType.ofAtomicType((short) 301);
    }

    @Override
    public ResultSequence callTyped(SourceInfo info, QueryContext context, boolean ordered, ResultSequence[] args) {
        ResultSequence res = new DeepEqualResult(info, context, ordered, args);
        return res;
    }

    @Override
    public SequenceType[] getTypes(int argc) {
        return argTypes;
    }
}
