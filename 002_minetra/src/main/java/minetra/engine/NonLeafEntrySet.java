/*
 * Entry-set view of a sorted map's non-leaf node; its iterator comes from that node's entry
 * iterator.
 */
package minetra.engine;

import java.util.Iterator;

public class NonLeafEntrySet extends PersistentSortedMap.NonLeafNode.AbstractEntrySet {
    public final PersistentSortedMap.NonLeafNode node;

    public NonLeafEntrySet(PersistentSortedMap.NonLeafNode node) {
        // The base is an inner class, so the node passed in serves as its enclosing instance.
        node.super();
        this.node = node;
    }

    @Override
    public Iterator iterator() {
        return node.entryIterator();
    }
}
