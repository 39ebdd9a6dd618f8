/*
 * Keeps an immutable sorted map as a red-black tree ordered by the keys' compareTo, where each
 * node is both a map over its subtree and that subtree's root entry. Updates go through with and
 * without on a black root. with calls the recursive insertNode, and a black parent repairs any
 * red-red pair it returns by rotation. without calls removeKey, which merges a removed node's
 * children through join and rebalances on the way up with the balanceLeft and balanceRightSide
 * families. Both entry points recolour a red result black, and red nodes reject with and without.
 * One shared EmptyMap instance stands for every empty subtree, and unchanged subtrees come back by
 * identity so parents can reuse them.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Immutable red-black tree: every update returns a new root that shares untouched subtrees. Roots
 * handed out by with(k, v) and without(k) are black; red roots appear only as intermediate results
 * of insertNode, removeKey and the join and balance helpers.
 */
public abstract class PersistentSortedMap<K extends Comparable<? super K>, V> extends AbstractMap<K, V> implements SortedMapView<K, V> {
    /**
     * A single instance serves every K and V through the unchecked cast in emptyTree; it holds no
     * entries, so no key or value of the wrong type can come out of it.
     */
    private static final EmptyMap<?, ?> empty = new EmptyMap<>();

    @Override
    public final Comparator<? super K> comparator() {
        // Null tells SortedMap users that keys follow their natural ordering, which is what
        // compareKey applies through Comparable.compareTo.
        return null;
    }

    /**
     * Gives instance code the shared empty tree typed with this tree's own parameters.
     */
    public final PersistentSortedMap<K, V> emptyNode() {
        return (PersistentSortedMap<K, V>) emptyTree();
    }

    public abstract Iterator<Map.Entry<K, V>> entryIterator();

    /**
     * @return true if the root node is red
     */
    public abstract boolean isRed();

    public abstract Node<K, V> toNode();

    public abstract PersistentSortedMap<K, V> with(K key, V value);

    /**
     * Recursive insert step that may return a red root or a red child with one red child; a black
     * parent repairs such a result, and with(k, v) recolours the root black.
     */
    public abstract Node<K, V> insertNode(K key, V value);

    public abstract PersistentSortedMap<K, V> without(K key);

    /**
     * remove entry
     */
    public abstract PersistentSortedMap<K, V> removeKey(K key);

    @Override
    public PersistentSortedMap<K, V> withAll(Map<? extends K, ? extends V> map) {
        // Inserts entries one at a time through with, so every intermediate root is black; an
        // empty argument returns this unchanged, and a key already present takes the later value.
        PersistentSortedMap<K, V> result = this;
        for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
            result = result.with(entry.getKey(), entry.getValue());
        }
        return result;
    }

    @Override
    public final K firstKey() {
        // An empty map yields a null entry, so firstKey returns null rather than throwing.
        Map.Entry<K, V> entry = firstEntry();
        return entry == null ? null : entry.getKey();
    }

    @Override
    public final K lastKey() {
        Map.Entry<K, V> entry = lastEntry();
        return entry == null ? null : entry.getKey();
    }

    @Override
    public final MapKeySet<K> keySet() {
        return keySetView();
    }

    @Override
    public final MapKeySet<K> keySetView() {
        return new MapKeySet<>(this);
    }

    @Override
    public final SortedMapView<K, V> subMap(K fromKey, K toKey) {
        // Follows the SortedMap convention: fromKey is inclusive and toKey exclusive; likewise
        // headMap excludes toKey while tailMap includes fromKey.
        return subMapView(fromKey, true, toKey, false);
    }

    @Override
    public final SortedMapView<K, V> headMap(K toKey) {
        return headView(toKey, false);
    }

    @Override
    public final SortedMapView<K, V> tailMap(K fromKey) {
        return tailView(fromKey, true);
    }

    /**
     * Join the entries in 2 trees where all keys in left tree less than all keys in right tree.
     *
     * @return resulting tree
     */
    private static <K extends Comparable<? super K>, V> PersistentSortedMap<K, V> join(
            PersistentSortedMap<K, V> left, PersistentSortedMap<K, V> right) {
        // An empty side needs no merging and is never passed to toNode, which EmptyMap refuses.
        if (right.isEmpty()) return left;
        if (left.isEmpty()) return right;
        return joinNodes(left.toNode(), right.toNode());
    }

    /**
     * Merges two non-empty subtrees where every key on the left sorts before every key on the
     * right, as removeKey does with a removed node's two children. The inner halves b and c meet
     * in the middle, so they are joined recursively while the outer halves a and d stay in place.
     */
    private static <K extends Comparable<? super K>, V> Node<K, V> joinNodes(Node<K, V> left, Node<K, V> right) {
        PersistentSortedMap<K, V> a = left.getLeft();
        PersistentSortedMap<K, V> b = left.getRight();
        PersistentSortedMap<K, V> c = right.getLeft();
        PersistentSortedMap<K, V> d = right.getRight();
        if (left.isRed()) {
            if (right.isRed()) {
                // Both red: the joined middle goes between them. If it comes back red, its root is
                // lifted to the top with left and right rebuilt red beneath it; otherwise right
                // hangs below left.
                PersistentSortedMap<K, V> bc = join(b, c);
                if (bc.isRed()) {
                    Node<K, V> bcNode = bc.toNode();
                    return new RedNonLeafNode<>(bcNode, newRedNode(left, a, bcNode.getLeft()), newRedNode(right, bcNode.getRight(), d));
                } else {
                    return new RedNonLeafNode<>(left, a, newRedNode(right, bc, d));
                }
            } else {
                // Only left is red, so it stays on top with a, and the whole black right tree is
                // joined into its right side.
                return newRedNode(left, a, join(b, right));
            }
        } else {
            if (right.isRed()) {
                // Only right is red: the mirror case, joining the whole left tree into right's
                // left side.
                return newRedNode(right, join(left, c), d);
            } else {
                // Both black: a red joined middle lifts its root to the top over two black halves.
                // A black middle goes under right, and balanceLeft treats a as the side that may
                // be one black level short.
                PersistentSortedMap<K, V> bc = join(b, c);
                if (bc.isRed()) {
                    Node<K, V> bcNode = bc.toNode();
                    return new RedNonLeafNode<>(bcNode, newBlackNode(left, a, bcNode.getLeft()), newBlackNode(right, bcNode.getRight(), d));
                } else {
                    return balanceLeft(left, a, newBlackNode(right, bc, d));
                }
            }
        }
    }

    /**
     * Rebuilds node after its left subtree may have lost one black level, as when removeKey took
     * an entry from a black left child. A red left is recoloured black, a red right gets a
     * right-left rotation, and otherwise balanceRight handles the black right sibling.
     */
    private static <K extends Comparable<? super K>, V> Node<K, V> balanceLeft(
            Node<K, V> node, PersistentSortedMap<K, V> left, PersistentSortedMap<K, V> right) {
        if (left.isRed()) {
            // Blackening the red left subtree restores the missing black level, so no rotation is
            // needed.
            return new RedNonLeafNode<>(node, makeBlack(left), right);
        } else if (right.isRed()) {
            /*
            this/node
            /    \
        left    /\
               r /  right
               l/  \
                 rl  rr
              Right-Left Rotation
            */
            // right-left with black node
            Node<K, V> rightNode = right.toNode();
            PersistentSortedMap<K, V> rightRight = rightNode.getRight();
            // rightLeft becomes the new top, with node and left on its left and the rest of the
            // old right subtree on its right.
            Node<K, V> rightLeft = rightNode.getLeft().toNode();
            assert !rightLeft.isRed();

            PersistentSortedMap<K, V> rightLeftRight = rightLeft.getRight();

            Node<K, V> newRight;
            // A red rightLeftRight is blackened to stand in for the black rightLeft that moved up;
            // otherwise balanceRight rebuilds the right half.
            if (rightLeftRight.isRed()) newRight = new RedNonLeafNode<>(rightNode, makeBlack(rightLeftRight), rightRight);
            else newRight = balanceRight(rightNode, rightLeftRight, rightRight);
            return new RedNonLeafNode<>(rightLeft, newBlackNode(node, left, rightLeft.getLeft()), newRight);
        } else {
            return balanceRight(node, left, right);
        }
    }

    /**
     * Handles a shortened left side when the right subtree r is black. A red grandchild under r
     * lets one rotation produce a red top with two black children. With no red grandchild, r is
     * recoloured red, lowering its side by one black level, and node stays black.
     */
    private static <K extends Comparable<? super K>, V> Node<K, V> balanceRight(
            Node<K, V> node, PersistentSortedMap<K, V> left, PersistentSortedMap<K, V> r) {
        // right-right
        Node<K, V> right = r.toNode();
        PersistentSortedMap<K, V> rightLeft = right.getLeft();
        PersistentSortedMap<K, V> rightRight = right.getRight();
        // Example: when rightLeft is red its key lies between node and right, so it becomes the
        // top; node keeps left plus rightLeft's left child, and right keeps rightLeft's right
        // child plus rightRight.
        if (rightLeft.isRed()) {
            Node<K, V> rightLeftNode = rightLeft.toNode();
            return new RedNonLeafNode<>(rightLeftNode, newBlackNode(node, left, rightLeftNode.getLeft()), newBlackNode(right, rightLeftNode.getRight(), rightRight));
        } else if (rightRight.isRed()) {
            return new RedNonLeafNode<>(right, newBlackNode(node, left, rightLeft), makeBlack(rightRight));
        } else {
            return new BlackNonLeafNode<>(node, left, makeRed(right));
        }
    }

    /**
     * Mirror of balanceLeft for a right subtree that may have lost a black level: a red right is
     * recoloured black, a red left gets a left-right rotation around leftRight, and otherwise
     * balanceLeftSide handles the black left sibling.
     */
    private static <K extends Comparable<? super K>, V> Node<K, V> balanceRightSide(
            Node<K, V> node, PersistentSortedMap<K, V> left, PersistentSortedMap<K, V> right) {
        if (right.isRed()) {
            return new RedNonLeafNode<>(node, left, makeBlack(right));
        } else if (left.isRed()) {
            // left-left with black node
            Node<K, V> leftNode = left.toNode();
            PersistentSortedMap<K, V> leftLeft = leftNode.getLeft();

            Node<K, V> leftRight = leftNode.getRight().toNode();
            assert !leftRight.isRed();
            PersistentSortedMap<K, V> leftRightLeft = leftRight.getLeft();

            Node<K, V> newLeft;
            // A red leftRightLeft is blackened in place of the black leftRight that moves up to
            // the top.
            if (leftRightLeft.isRed()) newLeft = new RedNonLeafNode<>(leftNode, leftLeft, makeBlack(leftRightLeft));
            else newLeft = balanceLeftSide(leftNode, leftLeft, leftRightLeft);
            return new RedNonLeafNode<>(leftRight, newLeft, newBlackNode(node, leftRight.getRight(), right));
        } else {
            return balanceLeftSide(node, left, right);
        }
    }

    /**
     * Mirror of balanceRight: a red grandchild under the black left subtree l allows a rotation to
     * a red top over two black nodes; otherwise l is recoloured red and node is rebuilt black.
     */
    private static <K extends Comparable<? super K>, V> Node<K, V> balanceLeftSide(
            Node<K, V> node, PersistentSortedMap<K, V> l, PersistentSortedMap<K, V> right) {
        // left-left
        Node<K, V> left = l.toNode();
        PersistentSortedMap<K, V> leftLeft = left.getLeft();
        PersistentSortedMap<K, V> leftRight = left.getRight();
        if (leftLeft.isRed()) {
            return new RedNonLeafNode<>(left, makeBlack(leftLeft), newBlackNode(node, leftRight, right));
        } else if (leftRight.isRed()) {
            Node<K, V> leftRightNode = leftRight.toNode();
            return new RedNonLeafNode<>(leftRightNode, newBlackNode(left, leftLeft, leftRightNode.getLeft()), newBlackNode(node, leftRightNode.getRight(), right));
        } else {
            return new BlackNonLeafNode<>(node, makeRed(left), right);
        }
    }

    /**
     * Copies a red node as black with the same children; the assertion records that only red input
     * is expected.
     */
    private static <K extends Comparable<? super K>, V> Node<K, V> makeBlack(
            PersistentSortedMap<K, V> n) {
        assert n.isRed();
        Node<K, V> node = n.toNode();
        return newBlackNode(node, node.getLeft(), node.getRight());
    }

    private static <K extends Comparable<? super K>, V> Node<K, V> makeRed(Node<K, V> node) {
        assert !node.isRed();
        return newRedNode(node, node.getLeft(), node.getRight());
    }

    /**
     * Picks the leaf class when both children are empty, which keeps NonLeafNode's rule that at
     * least one child holds entries.
     */
    private static <K extends Comparable<? super K>, V> Node<K, V> newBlackNode(Node<K, V> node,
                                                                                PersistentSortedMap<K, V> left,
                                                                                PersistentSortedMap<K, V> right) {
        return left.isEmpty() && right.isEmpty() ? new BlackLeafNode<>(node) : new BlackNonLeafNode<>(node, left, right);
    }

    private static <K extends Comparable<? super K>, V> Node<K, V> newRedNode(Node<K, V> node,
                                                                              PersistentSortedMap<K, V> left,
                                                                              PersistentSortedMap<K, V> right) {
        return left.isEmpty() && right.isEmpty() ? new RedLeafNode<>(node) : new RedNonLeafNode<>(node, left, right);
    }

    /**
     * Returns the shared empty instance retyped for the caller.
     */
    public static <K extends Comparable<? super K>, V> PersistentSortedMap<K, V> emptyTree() {
        PersistentSortedMap<K, V> emptyMap = (PersistentSortedMap<K, V>) empty;
        return emptyMap;
    }

    /**
     * Example: a HashMap of three entries yields a three-entry tree, each key placed by compareTo
     * whatever order the HashMap iterates in.
     */
    public static <K extends Comparable<? super K>, V> PersistentSortedMap<K, V> fromMap(final Map<? extends K, ? extends V> m) {
        return PersistentSortedMap.<K, V>emptyTree().withAll(m);
    }

    /**
     * Red node with at least one non-empty child. It never acts as a root: with and without throw,
     * and its insertNode rebuilds the path without rebalancing, leaving any red-red pair for the
     * black parent above.
     */
    private static final class RedNonLeafNode<K extends Comparable<? super K>, V> extends NonLeafNode<K, V> {
        private RedNonLeafNode(K key, V value, PersistentSortedMap<K, V> left, PersistentSortedMap<K, V> right) {
            super(key, value, left, right);
        }

        private RedNonLeafNode(Node<K, V> that,
                               PersistentSortedMap<K, V> left, PersistentSortedMap<K, V> right) {
            this(that.key, that.value, left, right);
        }

        @Override
        public boolean isRed() {
            return true;
        }

        @Override
        public PersistentSortedMap<K, V> with(K thatKey, V thatValue) {
            throw rootNotBlackError();
        }

        @Override
        public Node<K, V> insertNode(K thatKey, V thatValue) {
            int cmp = compareKey(thatKey);
            if (cmp == 0) {
                // Re-inserting an equal value returns this, so the parent's identity check can
                // stop copying the path.
                if (valueEquals(thatValue)) return this;
                return new RedNonLeafNode<>(key, thatValue, getLeft(), getRight());
            } else {
                PersistentSortedMap<K, V> oldChild = childFor(cmp);
                Node<K, V> newChild = oldChild.insertNode(thatKey, thatValue);
                // An unchanged child means nothing below changed, so this subtree is reused as is.
                if (newChild == oldChild) return this;
                if (cmp >= 0) return new RedNonLeafNode<>(this, getLeft(), newChild);
                else return new RedNonLeafNode<>(this, newChild, getRight());
            }
        }

        @Override
        public PersistentSortedMap<K, V> without(K thatKey) {
            throw rootNotBlackError();
        }
    }

    /**
     * Black node with at least one non-empty child; as a root it accepts with and without and
     * recolours any red result black.
     */
    private static final class BlackNonLeafNode<K extends Comparable<? super K>, V> extends NonLeafNode<K, V> {
        private BlackNonLeafNode(K key, V value, PersistentSortedMap<K, V> left, PersistentSortedMap<K, V> right) {
            super(key, value, left, right);
        }

        private BlackNonLeafNode(Node<K, V> that, PersistentSortedMap<K, V> left, PersistentSortedMap<K, V> right) {
            this(that.key, that.value, left, right);
        }

        @Override
        public boolean isRed() {
            return false;
        }

        @Override
        public PersistentSortedMap<K, V> with(K thatKey, V thatValue) {
            Node<K, V> newRoot = insertNode(thatKey, thatValue);
            // A rotation below can lift a red node to the top; copying it black keeps the root
            // black and adds one black level to every path.
            if (newRoot.isRed()) return new BlackNonLeafNode<>(newRoot, newRoot.getLeft(), newRoot.getRight());
            else return newRoot;
        }

        @Override
        public Node<K, V> insertNode(K thatKey, V thatValue) {
            int cmp = compareKey(thatKey);
            if (cmp == 0) {
                if (valueEquals(thatValue)) return this;
                return new BlackNonLeafNode<>(key, thatValue, getLeft(), getRight());
            } else {
                PersistentSortedMap<K, V> oldChild = childFor(cmp);
                Node<K, V> newChild = oldChild.insertNode(thatKey, thatValue);
                if (newChild == oldChild) return this;
                // Red-red pairs are repaired only at a black node, which is why red nodes pass
                // such pairs upward.
                if (newChild.isRed()) {
                    // red-red entries may need to be re-balanced
                    PersistentSortedMap<K, V> newChildLeft = newChild.getLeft();
                    PersistentSortedMap<K, V> newChildRight = newChild.getRight();
                    boolean leftRed = newChildLeft.isRed();
                    boolean rightRed = newChildRight.isRed();

                    // rebalance only when a child of the red new child is red as well
                    if (leftRed || rightRed) {
                        // The red child came from a single insert path, so at most one of its
                        // children can be red.
                        assert !leftRed || !rightRed;
                        // red-red entry ---> 4 black nodes (a,b,c,d)
                        // 3 vars (x,y,z)
                        Node<K, V> x, z;
                        PersistentSortedMap<K, V> a, b, c, d;
                        Node<K, V> y;

                        // assign
                        if (cmp >= 0) {
                            x = this;
                            a = getLeft();
                            if (leftRed) {
                                y = newChildLeft.toNode();
                                z = newChild;
                                b = y.getLeft();
                                c = y.getRight();
                                d = newChildRight;
                            } else {
                                // right red
                                y = newChild;
                                z = newChildRight.toNode();
                                b = newChildLeft;
                                c = z.getLeft();
                                d = z.getRight();
                            }
                        } else {
                            z = this;
                            d = getRight();
                            if (leftRed) {
                                x = newChildLeft.toNode();
                                y = newChild;
                                a = x.getLeft();
                                b = x.getRight();
                                c = newChildRight;
                            } else {
                                // right red
                                x = newChild;
                                y = newChildRight.toNode();
                                a = newChildLeft;
                                b = y.getLeft();
                                c = y.getRight();
                            }
                        }
                        // The result is a red y over black x and z, which removes the red-red pair
                        // while keeping the black count on every path.
                        Node<K, V> newX = newBlackNode(x, a, b);
                        Node<K, V> newZ = newBlackNode(z, c, d);
                        return new RedNonLeafNode<>(y, newX, newZ);
                    }
                }
                // No red-red pair, so the new child simply replaces the old one on the side the
                // key went.
                if (cmp >= 0) return new BlackNonLeafNode<>(this, getLeft(), newChild);
                else return new BlackNonLeafNode<>(this, newChild, getRight());
            }
        }

        @Override
        public PersistentSortedMap<K, V> without(K thatKey) {
            // Removal can end with a red top from join, the balance helpers or a rebuilt red node;
            // recolouring it black keeps the root black.
            PersistentSortedMap<K, V> newRoot = removeKey(thatKey);
            if (newRoot.isRed()) return makeBlack(newRoot);
            else return newRoot;
        }
    }

    /**
     * Shared code for nodes with children: lookups walk down by compareKey, size recounts the
     * subtree, and removal and range views are built here for both colours.
     */
    static abstract class NonLeafNode<K extends Comparable<? super K>, V> extends Node<K, V> {
        private final PersistentSortedMap<K, V> left, right;

        private NonLeafNode(K key, V value, PersistentSortedMap<K, V> left, PersistentSortedMap<K, V> right) {
            super(key, value);
            assert left != emptyNode() || right != emptyNode();
            this.left = left;
            this.right = right;
        }

        @Override
        public final int size() {
            // Size is recomputed by visiting every node, not stored.
            return getLeft().size() + 1 + getRight().size();
        }

        @Override
        public final boolean containsKey(Object object) {
            K thatKey = castKey(object);
            // Descends by key comparison until a match, a leaf whose equals test decides, or the
            // empty tree.
            int cmp = compareKey(thatKey);
            if (cmp == 0) return true;
            return childFor(cmp).containsKey(thatKey);
        }

        @Override
        public final V get(Object object) {
            K thatKey = castKey(object);
            int cmp = compareKey(thatKey);
            if (cmp == 0) return value;
            return childFor(cmp).get(thatKey);
        }

        @SuppressWarnings("unchecked")
        private K castKey(Object object) {
            return (K) object;
        }

        /**
         * A positive cmp, meaning the searched key sorts after this one, picks the right subtree;
         * every caller in this class handles zero before calling.
         */
        public final PersistentSortedMap<K, V> childFor(int cmp) {
            return cmp >= 0 ? getRight() : getLeft();
        }

        @Override
        public final Set<Entry<K, V>> entrySet() {
            return new NonLeafEntrySet(this);
        }

        @Override
        public final Iterator<Entry<K, V>> entryIterator() {
            // Yields entries in key order: the left subtree, then this node, then the right
            // subtree. hasNext stays true until this node has been returned, since it is still
            // due. Example: for keys 1, 2, 3 rooted at 2, the first next returns 1; the second
            // finds the left iterator spent, switches to the right one and returns 2; the third
            // returns 3.
            return new ReadOnlyIterator<Entry<K, V>>() {
                private boolean visitedSelf;
                private Iterator<Entry<K, V>> iterator = getLeft().entryIterator();

                @Override
                public boolean hasNext() {
                    return visitedSelf ? iterator.hasNext() : true;
                }

                @Override
                public Entry<K, V> next() {
                    if (visitedSelf) return iterator.next();
                    else {
                        if (iterator.hasNext()) return iterator.next();
                        else {
                            visitedSelf = true;
                            iterator = getRight().entryIterator();
                            return NonLeafNode.this;
                        }
                    }
                }
            };
        }

        @Override
        public final PersistentSortedMap<K, V> getLeft() {
            return left;
        }

        @Override
        public final PersistentSortedMap<K, V> getRight() {
            return right;
        }

        @Override
        public final PersistentSortedMap<K, V> removeKey(K thatKey) {
            int cmp = compareKey(thatKey);
            if (cmp == 0) {
                // Removing this node's own key merges its two subtrees through join.
                return join(getLeft(), getRight());
            } else {
                PersistentSortedMap<K, V> oldChild = childFor(cmp);
                PersistentSortedMap<K, V> newChild = oldChild.removeKey(thatKey);
                if (newChild == oldChild) return this;
                if (cmp >= 0) {
                    // Below a red child the node is rebuilt red without rotation; a red result is
                    // handled further up by the balance helpers or by without. A black child may
                    // have lost a black level, so the balance helper for that side repairs it.
                    if (oldChild.isRed()) return newRedNode(this, getLeft(), newChild);
                    else return balanceRightSide(this, getLeft(), newChild);
                } else {
                    if (oldChild.isRed()) return newRedNode(this, newChild, getRight());
                    else return balanceLeft(this, newChild, getRight());
                }
            }
        }

        /**
         * First entry based on sort order
         */
        public final Entry<K, V> firstEntry() {
            // Follows left children down to the smallest key.
            PersistentSortedMap<K, V> child = getLeft();
            return child == null || child.isEmpty() ? this : child.firstEntry();
        }

        /**
         * Last entry based on sort order
         */
        public final Entry<K, V> lastEntry() {
            PersistentSortedMap<K, V> child = getRight();
            return child == null || child.isEmpty() ? this : child.lastEntry();
        }

        /**
         * Builds a fresh tree rather than sharing subtrees. When toKey is below this key, only the
         * left subtree can qualify; otherwise every left entry qualifies and the right subtree is
         * cut recursively. Example: with keys 1, 2, 3 rooted at 2, headView(3, false) copies 1,
         * gets nothing from the right leaf since 3 is not below 3, then adds 2, giving {1, 2}.
         */
        public final SortedMapView<K, V> headView(K toKey, boolean inclusive) {
            int cmp = compareKey(toKey);
            if (cmp < 0) return getLeft().headView(toKey, inclusive);
            else {
                PersistentSortedMap<K, V> result = emptyNode().withAll(getLeft()).withAll(getRight().headView(toKey, inclusive));
                // This node's key is included when it is below toKey, or equals it and the bound is inclusive.
                if (cmp > 0 || inclusive) result = result.with(key, value);
                return result;
            }
        }

        public final SortedMapView<K, V> tailView(K fromKey, boolean inclusive) {
            int cmp = compareKey(fromKey);
            if (cmp > 0) return getRight().tailView(fromKey, inclusive);
            else {
                // Mirror of headView: the right subtree is taken whole and the left subtree is cut
                // recursively; this node counts when its key is above fromKey, or equal to it and
                // the bound is inclusive.
                PersistentSortedMap<K, V> result = emptyNode().withAll(getRight()).withAll(getLeft().tailView(fromKey, inclusive));
                if (cmp < 0 || inclusive) result = result.with(key, value);
                return result;
            }
        }

        /**
         * Entry-set base whose size is the node's subtree size and which is never empty, since a
         * node always holds its own entry.
         */
        abstract class AbstractEntrySet extends AbstractSet<Entry<K, V>> {
            @Override
            public int size() {
                return NonLeafNode.this.size();
            }

            @Override
            public boolean isEmpty() {
                return false;
            }
        }
    }

    /**
     * Red node without children; like the red non-leaf it refuses with and without, and inserting
     * a different key yields a red node with a red child for the black parent to repair.
     */
    private static final class RedLeafNode<K extends Comparable<? super K>, V> extends LeafNode<K, V> {
        private RedLeafNode(K key, V value) {
            super(key, value);
        }

        private RedLeafNode(Node<K, V> that) {
            this(that.key, that.value);
        }

        @Override
        public boolean isRed() {
            return true;
        }

        @Override
        public PersistentSortedMap<K, V> with(K thatKey, V thatValue) {
            throw rootNotBlackError();
        }

        @Override
        public Node<K, V> insertNode(K thatKey, V thatValue) {
            int cmp = compareKey(thatKey);
            if (cmp == 0) {
                if (valueEquals(thatValue)) return this;
                // The same key with a new value replaces only this leaf and keeps its colour.
                return new RedLeafNode<>(key, thatValue);
            } else {
                LeafNode<K, V> newLeaf = new RedLeafNode<>(thatKey, thatValue);
                if (cmp >= 0) return new RedNonLeafNode<>(this, emptyNode(), newLeaf);
                else return new RedNonLeafNode<>(this, newLeaf, emptyNode());
            }
        }

        @Override
        public PersistentSortedMap<K, V> without(K thatKey) {
            throw rootNotBlackError();
        }
    }

    private static final class BlackLeafNode<K extends Comparable<? super K>, V> extends LeafNode<K, V> {
        private BlackLeafNode(K key, V value) {
            super(key, value);
        }

        private BlackLeafNode(Node<K, V> that) {
            this(that.key, that.value);
        }

        @Override
        public boolean isRed() {
            return false;
        }

        @Override
        public PersistentSortedMap<K, V> with(K thatKey, V thatValue) {
            // Insertion at a black leaf always returns a black node, so no recolouring step is
            // needed here.
            return insertNode(thatKey, thatValue);
        }

        @Override
        public Node<K, V> insertNode(K thatKey, V thatValue) {
            int cmp = compareKey(thatKey);
            if (cmp == 0) {
                if (valueEquals(thatValue)) return this;
                return new BlackLeafNode<>(key, thatValue);
            } else {
                // The new entry enters red so no path gains a black level.
                LeafNode<K, V> newLeaf = new RedLeafNode<>(thatKey, thatValue);
                if (cmp >= 0) return new BlackNonLeafNode<>(this, emptyNode(), newLeaf);
                else return new BlackNonLeafNode<>(this, newLeaf, emptyNode());
            }
        }

        @Override
        public PersistentSortedMap<K, V> without(K thatKey) {
            // Removal yields the empty tree or this leaf unchanged, and either is a valid black
            // root.
            return removeKey(thatKey);
        }
    }

    /**
     * Nodes whose children are both the shared empty tree; lookup and removal compare with equals
     * instead of walking down.
     */
    private static abstract class LeafNode<K extends Comparable<? super K>, V> extends Node<K, V> {
        private LeafNode(K key, V value) {
            super(key, value);
        }

        @Override
        public final int size() {
            return 1;
        }

        @Override
        public final boolean containsKey(Object thatKey) {
            return key.equals(thatKey);
        }

        @Override
        public final V get(Object thatKey) {
            if (key.equals(thatKey)) return value;
            return null;
        }

        @Override
        public final PersistentSortedMap<K, V> getLeft() {
            return emptyNode();
        }

        @Override
        public final PersistentSortedMap<K, V> getRight() {
            return emptyNode();
        }

        @Override
        public final Set<Map.Entry<K, V>> entrySet() {
            return Collections.singleton((Map.Entry<K, V>) this);
        }

        @Override
        public final Iterator<Map.Entry<K, V>> entryIterator() {
            return new ReadOnlyIterator<Map.Entry<K, V>>() {
                private boolean visited;

                @Override
                public boolean hasNext() {
                    return !visited;
                }

                @Override
                public Map.Entry<K, V> next() {
                    // A second call throws, as the Iterator contract requires.
                    if (visited) throw new NoSuchElementException();
                    visited = true;
                    return LeafNode.this;
                }
            };
        }

        @Override
        public final PersistentSortedMap<K, V> removeKey(K thatKey) {
            if (key.equals(thatKey)) return emptyNode();
            else return this;
        }

        @Override
        public Entry<K, V> firstEntry() {
            return this;
        }

        @Override
        public Entry<K, V> lastEntry() {
            return this;
        }

        @Override
        public final SortedMapView<K, V> headView(K toKey, boolean inclusive) {
            // Example: for leaf key 5, toKey 5 gives cmp 0, kept only when inclusive, while toKey
            // 7 gives a positive cmp and keeps it.
            int cmp = compareKey(toKey);
            // A red leaf is never handed out as a root, so the entry is copied into a black one.
            return (inclusive ? (cmp >= 0) : (cmp > 0)) ? emptyNode().with(key, value) : emptyNode();
        }

        @Override
        public final SortedMapView<K, V> tailView(K fromKey, boolean inclusive) {
            int cmp = compareKey(fromKey);
            // The entry qualifies when its key is above fromKey, or equal to it with an inclusive
            // bound, and is copied into a new black leaf.
            return (inclusive ? (cmp <= 0) : (cmp < 0)) ? emptyNode().with(key, value) : emptyNode();
        }
    }

    /**
     * Both the root of a tree as well as an entry
     */
    private static abstract class Node<K extends Comparable<? super K>, V> extends PersistentSortedMap<K, V> implements Map.Entry<K, V> {
        /**
         * The node's own fields are final and setValue throws, so an entry never changes after
         * construction.
         */
        public final K key;
        public final V value;

        private Node(K key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public final boolean isEmpty() {
            return false;
        }

        @Override
        public final K getKey() {
            return key;
        }

        @Override
        public final V getValue() {
            return value;
        }

        @Override
        public final V setValue(V thatValue) {
            // Nodes are immutable
            throw new UnsupportedOperationException();
        }

        @Override
        public final Node<K, V> toNode() {
            return this;
        }

        public final int compareKey(K thatKey) {
            // A positive result means the argument sorts after this node's key and belongs in the
            // right subtree.
            return thatKey.compareTo(key);
        }

        public final boolean valueEquals(Object thatValue) {
            // Null matches only null; otherwise equals decides, letting an insert of an unchanged
            // value return the same node.
            return value == null ? thatValue == null : value.equals(thatValue);
        }

        public final MinetraException rootNotBlackError() {
            // Callers throw this when with or without reaches a red node used as a root.
            return new MinetraException(MinetraException.INTERNAL_ERROR, "Root must always be black");
        }

        public abstract PersistentSortedMap<K, V> getLeft();

        public abstract PersistentSortedMap<K, V> getRight();

        @Override
        public final SortedMapView<K, V> subMapView(K fromKey, boolean fromInclusive, K toKey, boolean toInclusive) {
            // Cuts below fromKey first, then cuts that result above toKey, so each bound follows
            // its own inclusive flag; both steps build new trees.
            return tailView(fromKey, fromInclusive).headView(toKey, toInclusive);
        }
    }

    /**
     * Shared empty tree: queries find nothing, range views and removals return this, and insertion
     * creates a single leaf.
     */
    private static final class EmptyMap<K extends Comparable<? super K>, V> extends PersistentSortedMap<K, V> {
        private EmptyMap() {
        }

        @Override
        public int size() {
            return 0;
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public boolean containsValue(Object value) {
            return false;
        }

        @Override
        public boolean containsKey(Object key) {
            return false;
        }

        @Override
        public V get(Object key) {
            return null;
        }

        @Override
        public Set<Map.Entry<K, V>> entrySet() {
            return Collections.<Map.Entry<K, V>>emptySet();
        }

        @Override
        public Iterator<Map.Entry<K, V>> entryIterator() {
            return entrySet().iterator();
        }

        @Override
        public boolean isRed() {
            return false;
        }

        @Override
        public Node<K, V> toNode() {
            // join checks isEmpty before calling toNode, since the empty tree has no node to
            // return.
            throw new UnsupportedOperationException();
        }

        @Override
        public PersistentSortedMap<K, V> with(K thatKey, V thatValue) {
            // A new root is black.
            return new BlackLeafNode<>(thatKey, thatValue);
        }

        @Override
        public Node<K, V> insertNode(K thatKey, V thatValue) {
            // Inside a larger tree a new entry is red, so the black count on every path stays the
            // same and only red-red pairs need repair.
            return new RedLeafNode<>(thatKey, thatValue);
        }

        @Override
        public PersistentSortedMap<K, V> without(K key) {
            return this;
        }

        @Override
        public PersistentSortedMap<K, V> removeKey(K thatKey) {
            return this;
        }

        @Override
        public Entry<K, V> firstEntry() {
            return null;
        }

        @Override
        public Entry<K, V> lastEntry() {
            return null;
        }

        @Override
        public SortedMapView<K, V> subMapView(K fromKey, boolean fromInclusive, K toKey, boolean toInclusive) {
            return this;
        }

        @Override
        public SortedMapView<K, V> headView(K toKey, boolean inclusive) {
            return this;
        }

        @Override
        public SortedMapView<K, V> tailView(K fromKey, boolean inclusive) {
            return this;
        }
    }
}
