/*
 * Exposes a stored library's children as an unbounded blocking queue. Size, emptiness, peek and
 * iteration read the library directly. Insertion goes through addChild, and removal goes through
 * pollChild or removeNode, so the queue keeps no state beyond its library reference. Equality and
 * hash code follow the library, so two queues over the same library are equal.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.util.interfaces.IterableIterator;

import java.util.AbstractQueue;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Node;

/**
 * Wraps a library node as a blocking queue of its children.
 */
public final class LibraryChildQueue extends AbstractQueue<MinetraLibraryChildIf> implements BlockingQueue<MinetraLibraryChildIf> {

    private final StoredLibrary library;

    /**
     * Constructs a new queue for the specified library node.
     *
     * @param library The library node whose children are wrapped by the constructed queue.
     */
    public LibraryChildQueue(StoredLibrary library) {
        this.library = library;
    }

    public int size() {
        return library.getNumChildren();
    }

    public boolean isEmpty() {
        return !library.hasChildNodes();
    }

    public boolean contains(Object o) {
        // Membership is by parent library, so only LibraryChildNode children of this library count and any
        // other object is absent.
        if (o instanceof LibraryChildNode) {
            LibraryChildNode child = (LibraryChildNode) o;
            return library.equals(child.getOwnerLibrary());
        }
        return false;
    }

	@SuppressWarnings("unchecked")
	public IterableIterator<MinetraLibraryChildIf> iterator() {
        IterableIterator<? extends LibraryChildNode> children = library.getChildIterator();
        return WrappedIterator.of(children);
    }

	/**
	 * Returns false for a child this library already owns. offer and put skip this check and call
	 * addChild directly.
	 */
	public boolean add(MinetraLibraryChildIf item) {
        if (contains(item)) {
            return false;
        } else {
            library.addChild(item);
            return true;
        }
    }

	/**
	 * Anything that is not a LibraryChildNode owned by this library returns false without touching
	 * the library.
	 */
	public boolean remove(Object obj) {
        if (contains(obj)) {
            library.removeNode((Node) (LibraryChildNode) obj);
            return true;
        } else {
            return false;
        }
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }
        LibraryChildQueue other = (LibraryChildQueue)obj;
        return library.equals(other.library);
    }

    public int hashCode() {
        return library.hashCode();
    }

	public boolean offer(MinetraLibraryChildIf item) {
        library.addChild(item);
		return true;
	}

	/**
	 * The pollChild argument separates the three uses: -1 here, 0 in take, and the timeout
	 * converted to milliseconds in the timed poll.
	 */
	public MinetraLibraryChildIf poll() {
		return library.pollChild(-1);
	}

	public MinetraLibraryChildIf peek() {
		return library.getFirstChild();
	}

	/**
	 * The queue reports no capacity limit, so the timeout is unused and the item is added at once.
	 */
	public boolean offer(MinetraLibraryChildIf item, long timeout, TimeUnit unit) throws InterruptedException {
        return offer(item);
	}

	public MinetraLibraryChildIf poll(long timeout, TimeUnit unit) throws InterruptedException {
		// A timeout that rounds down to zero milliseconds, e.g. 500 microseconds, polls once, as
		// does a non-positive timeout.
		if (timeout > 0) {
			long millis = unit.toMillis(timeout);
			if (millis > 0) {
				return library.pollChild(millis);
			} else {
				return poll();
			}
		} else {
			return poll();
		}
	}

	public MinetraLibraryChildIf take() throws InterruptedException {
		return library.pollChild(0);
	}

	public void put(MinetraLibraryChildIf o) throws InterruptedException {
		offer(o);
	}

	public int remainingCapacity() {
		return Integer.MAX_VALUE;
	}

	public int drainTo(Collection<? super MinetraLibraryChildIf> c) {
		return drainTo(c, Integer.MAX_VALUE);
	}

	/**
	 * A null target or this queue itself is rejected before anything moves. Children are then
	 * polled and added until maxElements have moved or poll returns null. For example, with
	 * maxElements 3 and five children, three move and 3 is returned; a maxElements of zero or less
	 * moves none.
	 */
	public int drainTo(Collection<? super MinetraLibraryChildIf> c, int maxElements) {
        if (c == null) {
            throw new NullPointerException();
        }
        if (c == this) {
            throw new IllegalArgumentException();
        }
        int n = 0;
        MinetraLibraryChildIf item;
        while (n < maxElements && (item = poll()) != null) {
            c.add(item);
            n++;
        }
		return n;
	}

}
