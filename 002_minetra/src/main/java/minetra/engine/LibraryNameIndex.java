/*
 * Index of library children keyed by name. create builds one for a container and attaches it there
 * before returning it.
 */
package minetra.engine;

/**
 * An index for finding a library by name
 */
public class LibraryNameIndex extends AbstractLibraryNameIndex {

    public LibraryNameIndex(Page page, int slot) {
        super(page, slot);
    }

    public static LibraryNameIndex create(ContainerNode context, String name,
            int options) {
        LibraryNameIndex i;
        i = create(context, 3, name,
                options);
        i.attachTo(context);
        return i;
    }

    /**
     * The key is the node's name, so children with equal names share one key.
     */
    public String keyOf(LibraryChildNode node) {
        return node.getName();
    }

    public String toString() {
        return "Library name index";
    }

    public int getType() {
        return 2;
    }
}
