package minetra.engine;

/**
 * Page node holding a version space of a library.
 */
public final class PageNodeEntry extends VersionRef {

    /**
     * Constructor.
     *
     * @param page page
     * @param slot slot
     */
    public PageNodeEntry(final Page page, final int slot) {
        super(page, slot);
    }

    /**
     * Creates a page node for a versionspace.
     *
     * @param library      library
     * @param versionSpace the versionspace
     *
     * @return node
     */
    public static PageNodeEntry create(final StoredLibrary library,
                                       final VersionSpace versionSpace) {
        // Allocates a node in the library's pages and stores the version space in it.
        final PageNodeEntry node = createRef(library);
        node.setLink(versionSpace);
        return node;
    }

    @Override
    public PageEntry<VersionSpace> getNextEntry() {
        return getRefValue();
    }

    @Override
    public void link(final PageEntry node) {
        // The node must be a PageNodeEntry; any other entry type throws ClassCastException.
        setRef((PageNodeEntry) node);
    }

    @Override
    public VersionSpace getValue() {
        return getLinkValue();
    }
}
