package minetra.engine;

import java.util.Arrays;
import java.util.Collection;

/**
 * Priority queue kept as a binary heap in an array; the subclass orders the elements with
 * lessThan, and the least element is at the top.
 */
public abstract class HeapQueue<T> {
    /**
     * heap[0..size) is kept in heap order, so no child sorts before its parent. Slots from size
     * upward are always null.
     */
    private Object[] heap;
    private int size;

    public HeapQueue() {
        heap = new Object[8];
    }

    /**
     * Builds the queue from all elements of the collection.
     */
    public HeapQueue(Collection<? extends T> elements) {
        // Capacity is at least 8, so the doubling in add never starts from zero, even for an empty
        // collection.
        heap = new Object[Math.max(8, elements.size())];
        for (T element : elements) {
            heap[size++] = element;
        }
        // This builds the heap bottom-up by sifting down every parent, from the last one to the
        // root. With 10 elements that is indices 4 down to 0, and leaves 5 to 9 need no work.
        for (int i = size / 2 - 1; i >= 0; i--) {
            siftDown(i);
        }
    }

    /**
     * Whether a sorts before b.
     */
    public abstract boolean lessThan(T a, T b);

    public final void add(T element) {
        if (size == heap.length) {
            heap = Arrays.copyOf(heap, size * 2);
        }
        heap[size] = element;
        siftUp(size++);
    }

    /**
     * The least element, or null when the queue is empty.
     */
    @SuppressWarnings("unchecked")
    public final T peek() {
        // A stored null element cannot be told apart from an empty queue, here or in remove.
        return size == 0 ? null : (T) heap[0];
    }

    /**
     * Takes the least element off the queue and returns it; null when the queue is empty.
     */
    public final T remove() {
        T top = peek();
        if (size > 0) {
            // The last element moves to the root and sinks from there. The vacated slot is cleared
            // so the array keeps no reference to it.
            heap[0] = heap[--size];
            heap[size] = null;
            if (size > 0) {
                siftDown(0);
            }
        }
        return top;
    }

    public final T poll() {
        return remove();
    }

    /**
     * Restores the order after the top element has changed in place.
     */
    public final void adjustTop() {
        siftDown(0);
    }

    public final void fixTop() {
        adjustTop();
    }

    public final boolean isEmpty() {
        return size == 0;
    }

    public final void clear() {
        // Only the used prefix needs clearing, since slots past size are already null. The
        // capacity is kept.
        Arrays.fill(heap, 0, size, null);
        size = 0;
    }

    @SuppressWarnings("unchecked")
    private void siftUp(int i) {
        T element = (T) heap[i];
        while (i > 0) {
            // The parent of index i is (i - 1) / 2. For i = 5 and i = 6 it is 2. A tie stops the
            // climb.
            int parent = (i - 1) / 2;
            if (!lessThan(element, (T) heap[parent])) {
                break;
            }
            heap[i] = heap[parent];
            i = parent;
        }
        heap[i] = element;
    }

    @SuppressWarnings("unchecked")
    private void siftDown(int i) {
        // An empty queue has nothing to restore, so adjustTop on one returns here.
        if (size == 0) {
            return;
        }
        T element = (T) heap[i];
        int child;
        while ((child = 2 * i + 1) < size) {
            // The children of i are 2i + 1 and 2i + 2. The smaller one is chosen, and on a tie the
            // left one stays.
            if (child + 1 < size && lessThan((T) heap[child + 1], (T) heap[child])) {
                child++;
            }
            if (!lessThan((T) heap[child], element)) {
                break;
            }
            heap[i] = heap[child];
            i = child;
        }
        heap[i] = element;
    }
}
