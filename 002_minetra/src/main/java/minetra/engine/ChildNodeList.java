/*
 * Exposes a parent's children as a node list without storing them: each call starts a fresh
 * getChildren iterator, so item and getLength cost time linear in the child count.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraNodeListIf;

import java.util.Iterator;

public class ChildNodeList implements MinetraNodeListIf {
	public PersistentNode parent;

	public ChildNodeList(PersistentNode parentNode) {
		parent = parentNode;
	}

	public PersistentNode item(int index) {
		// A negative index, like one past the end, yields null.
		if (index < 0)
			return null;
		Iterator<? extends PersistentNode> children = parent.getChildren();
		int count = 0;
		while (children.hasNext()) {
			PersistentNode child = children.next();
			if (count == index)
				return child;
			count++;
		}
		return null;
	}

	public int getLength() {
		Iterator<? extends PersistentNode> children = parent.getChildren();
		int count = 0;
		while (children.hasNext()) {
			children.next();
			count++;
		}
		return count;
	}
}
