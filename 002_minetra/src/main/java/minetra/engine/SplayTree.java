/*
 * Keeps a set of XQueryValues ordered by NodeOrder.compare in a splay tree with parent links,
 * dropping duplicates. add moves the inserted or matching node to the root. getNext removes and
 * returns the smallest value, or null when the tree is empty.
 */
package minetra.engine;

public final class SplayTree {

	private int size;
	private TreeNode root;

	private static final class TreeNode {
		public XQueryValue value;

		public TreeNode left;

		public TreeNode right;

		public TreeNode parent;

		public TreeNode(final XQueryValue v) {
			value = v;
		}
	}

	/**
	 * Rotates n, a child of p, upward two levels per pass until it becomes the root; n.parent is
	 * never written here, so callers must pass n with a null parent.
	 */
	private void splay(TreeNode n, TreeNode p) {
		TreeNode grand;
		TreeNode tmp;
		for (;;) {
			grand = p.parent;
			p.parent = n;
			if (grand == null) {
				// Single rotation of n above its parent.
				if (p.left == n) {
					tmp = n.right;
					p.left = tmp;
					n.right = p;
				} else {
					tmp = n.left;
					p.right = tmp;
					n.left = p;
				}
				if (tmp != null) {
					tmp.parent = p;
				}
				break;
			}
			final TreeNode greatGrand = grand.parent;
			TreeNode t1;
			TreeNode t2;
			if (p.left == n) {
				t1 = n.right;
				p.left = t1;
				n.right = p;
				if (grand.left == p) {
					t2 = p.right;
					grand.left = t2;
					p.right = grand;
					grand.parent = p;
				} else {
					t2 = n.left;
					grand.right = t2;
					n.left = grand;
					grand.parent = n;
				}
			} else {
				t1 = n.left;
				p.right = t1;
				n.left = p;
				if (grand.left == p) {
					t2 = n.right;
					grand.left = t2;
					n.right = grand;
					grand.parent = n;
				} else {
					t2 = p.left;
					grand.right = t2;
					p.left = grand;
					grand.parent = p;
				}
			}
			if (t1 != null) {
				t1.parent = p;
			}
			if (t2 != null) {
				t2.parent = grand;
			}
			if (greatGrand == null) {
				break;
			}
			if (greatGrand.left == grand) {
				greatGrand.left = n;
			} else {
				greatGrand.right = n;
			}
			p = greatGrand;
		}
		root = n;
	}

	private boolean insertValue(final XQueryValue value) {
		TreeNode t = root;
		if (t == null) {
			root = new TreeNode(value);
			return true;
		}
		TreeNode p;
		for (;;) {
			// A negative cmp means the stored value sorts before the new one, so the search
			// continues right.
			final int cmp = NodeOrder.compare(t.value, value);
			if (cmp < 0) {
				if (t.right == null) {
					t.right = new TreeNode(value);
					splay(t.right, t);
					return true;
				}
				t = t.right;
			} else if (cmp > 0) {
				if (t.left == null) {
					t.left = new TreeNode(value);
					splay(t.left, t);
					return true;
				}
				t = t.left;
			} else {
				p = t.parent;
				break;
			}
		}
		if (p != null) {
			// Clears the matching node's parent, as splay requires, before moving it to the root;
			// returning false leaves size unchanged.
			t.parent = null;
			splay(t, p);
		}
		return false;
	}

	public void add(final XQueryValue value) {
		if (insertValue(value)) {
			++size;
		}
	}

	/**
	 * Rotates each left child above top until none remains; e.g. 5 with left child 3 with left
	 * child 1 becomes 1, whose right is 3, whose right is 5.
	 */
	private TreeNode leftmost(TreeNode top) {
		for (TreeNode left; (left = top.left) != null; top = left) {
			top.left = left.right;
			if (top.left != null) {
				top.left.parent = top;
			}
			left.right = top;
			top.parent = left;
			left.parent = null;
		}
		return top;
	}

	public XQueryValue getNext() {
		TreeNode top = root;
		if (top == null) {
			return null;
		}
		top = leftmost(top);
		// The minimum has no left child, so its right subtree becomes the whole tree; in the
		// example above, 3 with right child 5.
		root = top.right;
		if (root != null) {
			root.parent = null;
		}
		return top.value;
	}
}
