package minetra.engine;

import java.util.Comparator;
import java.util.ListIterator;

/**
 * The node merger can merge nodes from an ordered node iterator into a node list.
 */
public final class NodeMerger {
  /** Hide constructor. */
  private NodeMerger() {
  }

  /**
   * Insert a node into sorted list.
   * 
   * @param n
   *          Node to insert.
   * @param list
   *          ListIterator.
   * @param comparator
   *          Comparator object.
   */
  public static void insertSorted(PathNode n, ListIterator<PathNode> list, Comparator<PathNode> comparator) {
    // Duplicates, meaning nodes that compare 0, are not inserted. The search starts at the
    // iterator's current position.
    insertForward(n, list, comparator, true);
  }

  /**
   * Merges the elements of the node set into an already sorted list preserving
   * document order and eliminating duplicates.
   * 
   * @param nodeSet
   *          Node set to merge.
   * @param list
   *          List to merge node set into.
   */
  public static void mergeSorted(XPathNodeIterator nodeSet, ListIterator<PathNode> list) {
    DocumentOrderComparator comparator = DocumentOrderComparator.getInstance();
    // listPointer begins as null, so the first comparison is made against null.
    PathNode nodeSetPointer = nodeSet.getFirstBooleanNode(), listPointer = null;
    while (nodeSetPointer != null) {
      // Only results of -1 and 1 cause an insertion. Any other result, equality included, skips
      // the node.
      switch (comparator.compare(nodeSetPointer, listPointer)) {
      case -1:
        listPointer = insertBackward(nodeSetPointer, list, comparator, true);
        break;
      case 1:
        listPointer = insertForward(nodeSetPointer, list, comparator, true);
        break;
      default:
        break;
      }
      nodeSetPointer = nodeSet.getNextNode();
    }
  }

  /**
   * Insert a node in the list starting from the end. If node already occurs in
   * list it is ignored.
   * 
   * @param n
   *          Node to add to the list.
   * @param list
   *          List to insert the given node into.
   * @param comparator
   *          Comparator object.
   * @param insert
   *          whether to add the node to the list.
   * @return
   *          the equal node already in the list, or n.
   */
  private static PathNode insertBackward(PathNode n, ListIterator<PathNode> list, Comparator<PathNode> comparator, boolean insert) {
    boolean ready = false;
    PathNode listtp = null;
    // Walks backwards until it finds an element that n sorts after, then steps forward so the add
    // lands just after that element.
    while (list.hasPrevious() && !ready) {
      listtp = list.previous();
      switch (comparator.compare(n, listtp)) {
      case 1:
        list.next();
        ready = true;
        break;
      case 0:
        // Returns early without adding, which keeps the list free of duplicates.
        return listtp;  // We already have this node in the list. 
      default:
        break;
      }
    }
    if (insert) {
      list.add(n);
    }
    return n;
  }

  /**
   * Insert a node in the list starting from the beginning. If node already occurs
   * in list it is ignored.
   * 
   * @param n
   *          Node to add to the list.
   * @param list
   *          List to insert node n into.
   * @param comparator
   *          Comparator object.
   * @param insert
   *          whether to add the node to the list.
   * @return
   *          the equal node already in the list, or n.
   */
  private static PathNode insertForward(PathNode n, ListIterator<PathNode> list, Comparator<PathNode> comparator, boolean insert) {
    boolean ready = false;
    PathNode listtp = null;
    while (list.hasNext() && !ready) {
      listtp = list.next();
      switch (comparator.compare(n, listtp)) {
      case -1:
        // Steps back so the add puts n in front of the first element it sorts before.
        list.previous();
        ready = true;
        break;
      case 0:
        return listtp; // We already have this node in the list.
      default:
        break;
      }
    }
    if (insert) {
      list.add(n);
    }
    return n;
  }
}
