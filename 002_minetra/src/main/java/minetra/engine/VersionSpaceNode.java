package minetra.engine;

/**
 * One node of the stored list of a library's version spaces: the link holds the version space and
 * the reference holds the next node of the list.
 */
public final class VersionSpaceNode
    extends VersionRef
{
    public VersionSpaceNode(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Creates a node in the library's page that holds the given version space and no next node.
     */
    public static VersionSpaceNode create(Library2 library, VersionSpace versionSpace) {
        VersionSpaceNode node = createRef(library);
        node.setLink(versionSpace);
        return node;
    }

    @Override
    public PageEntry<VersionSpace> getNextEntry() {
        return getRefValue();
    }

    @Override
    public void link(PageEntry<VersionSpace> node) {
        // Throws ClassCastException unless the node is a VersionSpaceNode.
        setRef((VersionSpaceNode) node);
    }

    @Override
    public VersionSpace getValue() {
        return getLinkValue();
    }
}
