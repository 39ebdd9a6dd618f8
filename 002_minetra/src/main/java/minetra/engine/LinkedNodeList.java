/*
 * Provides list operations over a singly linked chain of PageEntry nodes whose head a subclass
 * stores and supplies. Every operation walks forward from getHead, so size, get and index lookups
 * take time that grows with the list. Adding goes through prepend, and removal goes through
 * unlinkElement or the iterator's remove, which hands the element to the subclass's
 * releaseElement. The list iterator supports moving backward by rescanning from the head, but
 * refuses add and set.
 */
package minetra.engine;

import com.minetra.util.interfaces.IterableIterator;

import java.util.ListIterator;
import java.util.NoSuchElementException;

public abstract class LinkedNodeList<T extends PersistentObject> implements Iterable<T> {
  abstract public PageEntry<T> getHead();
  abstract public void setHead(PageEntry<T> entry);
  abstract public void releaseElement(T element);
  public LinkedNodeList() {
  }

  /**
   * The node is linked to the old head before becoming the head, so no entry is lost, and the
   * newest entry comes first.
   */
  public void prepend(PageEntry<T> node) {
    PageEntry<T> head = getHead();
    node.link(head);
    setHead(node);
  }

  /**
   * Removes only the first entry whose value equals obj, relinking its predecessor or moving the
   * head past it, then deletes that entry; if nothing matches it returns false and changes
   * nothing.
   */
  public boolean unlinkElement(T obj) {
    PageEntry<T> prev = null;
    PageEntry<T> cur = getHead();
    while (cur != null) {
      PageEntry<T> next = cur.getNextEntry();
      PersistentObject o = cur.getValue();
      if (o.equals(obj)) {
        if (prev == null) {
          setHead(next);
        }
        else {
          prev.link(next);
        }
        cur.deleteObject();
        return true;
      }
      prev = cur;
      cur = next;
    }
    return false;
  }

  public IterableIterator<T> iterator() {
    return listIterator();
  }

  public int size() {
    int result = 0;
    PageEntry<T> node = getHead();
    while (node != null) {
      result++;
      node = node.getNextEntry();
    }
    return result;
  }

  public boolean isEmpty() {
    return getHead() == null;
  }

  /**
   * An index at or past the size throws IndexOutOfBoundsException.
   */
  public T get(int index) {
    PageEntry<T> node = getHead();
    int i = 0;
    while (node != null && i < index) {
      node = node.getNextEntry();
      i++;
    }
    if (node == null) {
      throw new IndexOutOfBoundsException(String.valueOf(index));
    }
    return node.getValue();
  }

  /**
   * Entries link only forward, so previous, nextIndex and hasPrevious find their answer by
   * scanning from the head.
   */
  private class ListItr extends ReadOnlyIterator<T> implements ListIterator<T> {
    private PageEntry<T> nextNode = getHead();
    private PageEntry<T> lastNode;

    private PageEntry<T> getHead() {
      return LinkedNodeList.this.getHead();
    }

    public void add(T o) {
      throw new UnsupportedOperationException();
    }

    public boolean hasNext() {
      return nextNode != null;
    }

    public boolean hasPrevious() {
      PageEntry<T> head = getHead();
      return head != null && !head.equals(nextNode);
    }

    public T next() {
      if (nextNode == null) {
        throw new NoSuchElementException();
      }
      lastNode = nextNode;
      nextNode = nextNode.getNextEntry();
      return lastNode.getValue();
    }

    public int nextIndex() {
      int index = 0;
      PageEntry<T> node = getHead();
      while (node != null && !node.equals(nextNode)) {
        index++;
        node = node.getNextEntry();
      }
      return index;
    }

    public T previous() {
      PageEntry<T> prev = null;
      PageEntry<T> node = getHead();
      while (node != null && !node.equals(nextNode)) {
        prev = node;
        node = node.getNextEntry();
      }
      if (prev == null) {
        throw new NoSuchElementException();
      }
      nextNode = lastNode = prev;
      return lastNode.getValue();
    }

    public int previousIndex() {
      return nextIndex() - 1;
    }

    public void remove() {
      if (lastNode == null) {
        throw new IllegalStateException();
      }
      // Right after previous(), lastNode and nextNode are the same entry, so nextNode must move
      // past it before that entry is released.
      if (lastNode.equals(nextNode)) {
        nextNode = lastNode.getNextEntry();
      }
      // releaseElement comes from the subclass; in LabelList it unlinks the element and deletes
      // it.
      releaseElement(lastNode.getValue());
      lastNode = null;
    }

    public void set(T o) {
      throw new UnsupportedOperationException();
    }
  }

  public ListItr listIterator() {
    return new ListItr();
  }
}
