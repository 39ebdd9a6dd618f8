/*
 * Keeps versions in a linked list whose head reference is stored in the VersionSpace, so the list
 * is read and updated through the store.
 */
package minetra.engine;

public final class VersionNodeAdapter extends LinkedNodeList<VersionImpl> {

    private final VersionSpace store;
    
    public VersionNodeAdapter(VersionSpace vs) {
        store = vs;
    }
    
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void insert(VersionImpl version) {
        // Each version is wrapped in a VersionNode for the store's root owner and added at the
        // front.
        VersionNode versionNode = VersionNode.create(store.getRootOwner(), version);
        prepend(versionNode);
    }

    public void removeVersion(VersionImpl version) {
        releaseElement(version);
    }

    @Override
    public PageEntry<VersionImpl> getHead() {
        return store.getOtherRef();
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void setHead(PageEntry<VersionImpl> node) {
        store.setOtherRef((VersionNode)node);
    }
    
    @Override
    public void releaseElement(VersionImpl o) {
        unlinkElement(o);
    }
}
