/*
 * Abstract persistent object at a page offset that exposes a next entry, a link operation and a
 * typed value.
 */
package minetra.engine;

public abstract class PageEntry<T extends PersistentObject> extends PersistentObject {

    public PageEntry(Page page, int offset) {
        super(page, offset);
    }

    public abstract PageEntry<T> getNextEntry();

    public abstract void link(PageEntry<T> entry);

    public abstract T getValue();
}
