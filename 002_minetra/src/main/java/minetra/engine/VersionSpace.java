/*
 * Keeps the versioning data of one document: a list of versions and a list of branches reached
 * through this node. createVersionSpace starts a space with version 1.1 on one branch. Later
 * version and branch ids are derived from existing ids, and versions and branches are found by id
 * or label through linear scans. remove either unlinks the space from a non-concurrent library's
 * list or destroys its branches, versions and itself. serialize and deserialize write and rebuild
 * one document's share of the space in a fixed order.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.versioning.interfaces.MinetraBranchIf;
import com.minetra.versioning.interfaces.MinetraVersionSpaceIf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Stack;

public class VersionSpace extends NameNode implements MinetraVersionSpaceIf {
    public VersionSpace(Page page, int slot) {
        super(page, slot);
    }

    public static VersionSpace createVersionSpace(LibraryChildNode document) {
        String name = defaultName(document);
        VersionSpace vs = createNamed(document, name);

        // The first version always gets id 1.1, the document's owner id and the current time. It
        // becomes the document's version before its branch exists.
        VersionImpl version = VersionImpl.create(document, "1.1", new Date(), document.readOwnerId(), vs);
        vs.versions().insert(version);
        document.setMinetraVersion(version);

        // replaceBlobRef links the version to the branch it starts, and serialize later reads that
        // link back through getBlobVersion.
        BranchImpl branch = BranchImpl.newBranch(document, version, vs);
        version.replaceBlobRef(branch);
        vs.branches().addBranch(branch);
        // A non-concurrent library lists its version spaces, as remove expects.
        StoredLibrary lib = document.getOwnerLibrary();
        if (lib != null && !lib.isConcurrent()) {
            lib.addVersionSpace(vs);
        }
        return vs;
    }

    /**
     * An unnamed document gets a name built from its id; for example, id 42 gives id:42.
     */
    private static String defaultName(LibraryChildNode document) {
        String name = document.getName();
        if (name == null) {
            name = "id:" + document.getId();
        }
        return name;
    }

    /**
     * Each call wraps this node in a new adapter; no adapter is kept in a field.
     */
    private VersionNodeAdapter versions() {
        return new VersionNodeAdapter(this);
    }

    public BranchList branches() {
        return new BranchList(this);
    }

    /**
     * With visibleOnly, hidden versions are skipped and the parent is taken from
     * getPreviousVersion. Otherwise every version counts and the parent is its XRef. Results keep
     * the order of the version list.
     */
    public ArrayList<VersionImpl> getChildVersions(VersionImpl version, boolean visibleOnly) {
        ArrayList<VersionImpl> nextVersions = new ArrayList<VersionImpl>();
        for (VersionImpl current : versions()) {
            if (visibleOnly && !current.isVisibleFlag()) {
                continue;
            }
            VersionImpl previous = visibleOnly ? current.getPreviousVersion() : current.getXRef();
            if (version.equals(previous)) {
                nextVersions.add(current);
            }
        }
        return nextVersions;
    }

    /**
     * Bumps the last id component, so 1.3 gives 1.4.
     */
    public String nextVersionId(VersionImpl version) {
        return incrementVersionId(version.getId(), 1);
    }

    public String getSuccessorId(VersionImpl version) {
        VersionImpl lastVersion = findFirstChild(version);
        if (lastVersion == null) {
            return version.getId() + ".2.1";
        }
        return newBranchId(lastVersion.getId());
    }

    /**
     * Find a child of version that is not the next version on its own branch, or null if there is none.
     */
    private VersionImpl findFirstChild(VersionImpl version) {
        ArrayList<VersionImpl> nextVersions = getChildVersions(version,false);
        if (nextVersions.isEmpty()) {
            return null;
        }

        // Looks only at the first two children in list order. If the first is on another branch it
        // is returned; otherwise the second, if any, is returned without checking its branch.
        VersionImpl lastVersion = nextVersions.get(0);
        if (!lastVersion.getBranch().equals(version.getBranch())) {
            return lastVersion;
        }

        if (nextVersions.size() == 1) {
            return null;
        }

        return nextVersions.get(1);
    }

    /**
     * Adds increase to the number after the last dot. An id without a dot is parsed whole, so 7
     * with increase 1 gives 8. A non-numeric last part throws NumberFormatException.
     */
    private String incrementVersionId(String version, int increase) {
        int lastindex = version.lastIndexOf(".") + 1;
        int lastdigit = Integer.parseInt(version.substring(lastindex)) + increase;
        return version.substring(0, lastindex) + lastdigit;
    }

    private String newBranchId(String version) {
        return incrementVersionId(getParentVersionId(version), 2) + ".1";
    }

    public static String getParentVersionId(String version) {
        int lastdot = version.lastIndexOf(".");
        return version.substring(0, lastdot);
    }

    public void addVersion(VersionImpl version) {
        versions().insert(version);
    }

    public boolean hasVersionLabel(String label) {
      Iterator<? extends LibraryContainer> iterator = versions().iterator();
      return hasLabel(iterator, label);
    }

    public boolean hasBranchLabel(String label) {
      Iterator<? extends LibraryContainer> iterator = branches().iterator();
      return hasLabel(iterator, label);
    }

    /**
     * Exact, case-sensitive match against every label of every container, stopping at the first
     * hit.
     */
    private boolean hasLabel(Iterator<? extends LibraryContainer> iterator, String label) {
        while (iterator.hasNext()) {
          LibraryContainer version = iterator.next();
          Iterator<String> labels = version.getLabels();
          while (labels.hasNext()) {
              String versionLabel = labels.next();
              if (versionLabel.equals(label)) {
                  return true;
              }
          }
      }
      return false;
    }

    /**
     * The version leaves the list, and its metadata is evicted, before the version itself is
     * deleted.
     */
    public void removeVersion(VersionImpl version) {
        versions().removeVersion(version);
        VersionMetadata.evict(version);
        version.delete();
    }

    /**
     * In a non-concurrent library, only the library's entry for this space is removed and nothing
     * is destroyed; if no entry matches, an internal error is thrown. With no library or a
     * concurrent one, the space is destroyed.
     */
    public void remove() {
        StoredLibrary lib = getLibrary();
        if (lib != null && !lib.isConcurrent()) {
            Iterator<VersionSpace> versionSpaces = lib.getVersionSpaces();
            while (versionSpaces.hasNext()) {
                VersionSpace versionSpace = versionSpaces.next();
                if (versionSpace.equals(this)) {
                    versionSpaces.remove();
                    return;
                }
            }
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Version space already removed");
        } else {
            destroy();
        }
    }

    public LibraryChildNode getDocument() {
        return getRootOwner();
    }

    private StoredLibrary getLibrary() {
        return getDocument().getOwnerLibrary();
    }

    /**
     * Branches go first, then versions, then this node.
     */
    public void destroy() {
        detachBranches();
        detachVersions();
        deleteObject();
    }

    private void detachBranches() {
        LibraryChildNode owner = getDocument();
        // next is read before deleteObject so the walk can continue past the deleted node.
        for (BranchListEntry node = getRef(), next; node != null; node = next) {
            next = node.getReference();
            BranchImpl branch = node.getValue();
            // Only the branch headed by this space's document is cleared as a head branch.
            boolean isHeadBranch = owner.equals(branch.getHeadLibraryChild());
            branch.clearBranch(isHeadBranch);
            node.deleteObject();
        }
    }

    private void detachVersions() {
        // All metadata is evicted in a first pass before any version is deleted in the second.
        for (VersionNode node = getOtherRef(); node != null; node = node.getReference()) {
            VersionImpl version = node.getValue();
            VersionMetadata.evict(version);
        }
        for (VersionNode next, node = getOtherRef(); node != null; node = next) {
            next = node.getReference();
            VersionImpl version = node.getValue();
            version.delete();
            node.deleteObject();
        }
    }

    public MinetraBranchIf getBranchById(String id) {
        for (BranchImpl branch : branches()) {
            if (branch.getId().equals(id)) {
                return branch;
            }
        }
        return null;
    }

    public VersionImpl getVersionById(String id) {
        return findVersion(id, true);
    }

    /**
     * getVersionById passes true, so hidden versions are never found through it.
     */
    public VersionImpl findVersion(String id, boolean visibleOnly) {
        VersionImpl result;
        Iterator<VersionImpl> iterator = versions().iterator();
        while (iterator.hasNext()) {
            result = iterator.next();
            if ((!visibleOnly || result.isVisibleFlag()) && result.getId().equals(id)) {
                return result;
            }
        }
        return null;
    }

    public VersionImpl getVersionByLabel(String label) {
        Iterator<VersionImpl> iterator = versions().iterator();
        return findByLabel(iterator, label);
    }

    public BranchImpl getBranchByLabel(String label) {
        Iterator<BranchImpl> iterator = branches().iterator();
        return findByLabel(iterator, label);
    }

    private <T extends LibraryContainer> T findByLabel(Iterator<T> iterator, String label) {
        while (iterator.hasNext()) {
          T container = iterator.next();
          Iterator<String> labels = container.getLabels();
          while (labels.hasNext()) {
              String versionLabel = labels.next();
              if (versionLabel.equals(label)) {
                  return container;
              }
          }
      }
      return null;
    }

    public IterableIterator<VersionImpl> getVersions() {
        return new ReadOnlyIterator<VersionImpl>() {

            private Iterator<VersionImpl> versionIterator = getVersionList(VersionSpace.this).iterator();
            private VersionImpl pending;
            private VersionImpl current;

            // A version that has been found waits in pending, so repeated hasNext calls do not
            // skip versions.
            public boolean hasNext() {
                if (pending == null) {
                    VersionImpl potentialNext;
                    do {
                        if (!versionIterator.hasNext()) {
                            return false;
                        } else {
                            potentialNext = versionIterator.next();
                        }
                    } while (!potentialNext.isVisibleFlag());
                    pending = potentialNext;
                }
                return true;
            }

            public VersionImpl next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                current = pending;
                pending = null;
                return current;
            }

            // Removes through the version itself, not through versionIterator. It needs a
            // preceding next and works once per returned version.
            @Override
            public void remove() {
                if (current == null) {
                    throw new IllegalStateException();
                }
                current.remove();
                current = null;
            }
        };
    }

    public IterableIterator<BranchImpl> getBranches() {
        return branches().iterator();
    }

    /**
     * Branches are stacked, so they are copied in reverse getBranches order. The first copy
     * receives a null space, and the new space is taken from the branch it returns; later branches
     * go into that space. A non-concurrent target then lists the space as createVersionSpace does,
     * while a concurrent target updates the document instead.
     */
    public VersionSpace copyToLibrary(StoredLibrary targetLibrary) {
        lockPage();
        VersionSpace vs = null;
        Stack<BranchImpl> stack = new Stack<BranchImpl>();
        Iterator<BranchImpl> itr = getBranches();
        while (itr.hasNext()) {
            stack.push(itr.next());
        }
        while (!stack.empty()) {
            BranchImpl oldBranch = stack.pop();
            BranchImpl newBranch = oldBranch.copyToLibrary(targetLibrary, vs);
            if (vs == null) {
                vs = newBranch.getObjectRef(); // the version space of the copied branches
            }
            vs.branches().addBranch(newBranch); // link the new branch to new vs
        }
        if (targetLibrary.isConcurrent()) {
            vs.getDocument().updateVersionSpace();
        } else {
            targetLibrary.addVersionSpace(vs);
        }
        unlockPage();
        return vs;
    }

    /**
     * Writes, in order: whether the child is versioned; whether it is the space's document, and if
     * so the space; the branch of its version; the versions reached from its version through XRef
     * while they belong to this child, then null; the id of the first version past them, or null;
     * and, for the head only, the head children of the other branches, ending with null.
     * deserialize reads the same sequence.
     */
    public static void serialize(Serializer serializer, LibraryChildNode libraryChild) 
    throws IOException {
        VersionImpl version = libraryChild.getMinetraVersion();
        boolean versioned = version != null;
        serializer.writeBoolean(versioned);
        if (versioned) {

            VersionSpace vspace = version.getVersionSpace();
            boolean isHead = libraryChild.equals(vspace.getDocument());
            serializer.writeBoolean(isHead);
            if (isHead) {
                serializer.writeNode(vspace);
            }

            BranchImpl branch = version.getBlobVersion();
            serializer.writeNode(branch);
            // Example: with versions v3, v2, v1 linked by XRef and v1 owned by another child, v3
            // and v2 are written and v1's id follows as prevId.
            while (version != null && libraryChild.equals(version.getHeadLibraryChild())) {
                serializer.writeNode(version);
                version = version.getXRef();
            }
            serializer.writeNode(null);

            String prevId = version == null ? null : version.getId();
            serializer.writeString(prevId);

            if (isHead) {
                // Pushing and then popping writes the other heads in reverse branch order, and
                // this child itself is skipped.
                Stack<LibraryChildNode> docs = new Stack<LibraryChildNode>();
                Iterator<BranchImpl> itr = vspace.getBranches();
                while (itr.hasNext()) {
                    LibraryChildNode doc = itr.next().getHeadLibraryChild();
                    docs.push(doc);
                }
                while (!docs.empty()) {
                    LibraryChildNode doc = docs.pop();
                    if (!libraryChild.equals(doc)) {
                        serializer.writeNode(doc);
                    }
                }
                serializer.writeNode(null);
            }
        }
    }

    /**
     * Deserialize a versioning info belonging to the argument library child, and create whatever internal data structures must be created.
     */
    public static void deserialize(BinaryDeserializer deserializer, LibraryChildNode libraryChild) 
    throws IOException {

        boolean versioned = deserializer.readBoolean();
        if (versioned) {
            VersionSpace vspace;
            boolean isHead = deserializer.readBoolean();
            // Only the head's record carries the space. Other children reuse the space stored
            // through setValueSpace, so the head's record must be read first.
            if (isHead) {
                int type = deserializer.readByte();
                // A type byte of -128 is rejected here as a null space, and below as a null
                // branch. In the loops it ends the list.
                if (type == -128) {
                    throw new MinetraException(MinetraException.SERIALIZED_FORMAT_ERROR, "Version space is null");
                }

                vspace = wrapTyped(null, 0, type);
                deserializer.readObject(vspace);
                deserializer.setValueSpace(vspace);
            } else {
                vspace = deserializer.getValueSpace();
            }

            int type = deserializer.readByte();
            if (type == -128) {
                throw new MinetraException(MinetraException.SERIALIZED_FORMAT_ERROR, "Branch is null");
            }

            BranchImpl branch = BranchImpl.forTypedSlot(null, 0,  type);
            deserializer.readObject(branch);
            branch.setObjectRef(vspace);
            vspace.branches().addBranch(branch);

            // The first version read becomes the branch's reference and this child's version. Each
            // later one becomes the XRef of the one before, rebuilding the chain that serialize
            // walked.
            VersionImpl previous = null;
            while ((type = deserializer.readByte()) != -128) {
                VersionImpl version = VersionRecord.wrapTyped((Page)null, 0, type);
                deserializer.readObject(version);
                version.setObjectRef(vspace);
                version.replaceBlobRef(branch);
                vspace.addVersion(version);

                if (previous == null) {
                    branch.setReference(version);
                    libraryChild.setMinetraVersion(version);
                } else {
                    previous.setXRef(version);
                }
                previous = version;
            }
            // prevId links the chain to a version already in the space, found with hidden versions
            // included.
            String prevId = deserializer.readString();
            if (prevId != null) {
                VersionImpl version = vspace.findVersion(prevId,false);
                previous.setXRef(version);
            }

            if (isHead) {
                LibraryChildNode branchHeadLC;
                while ((type = deserializer.readByte()) != -128) {
                    branchHeadLC = LibraryChildNode.create(null, 0, type);
                    deserializer.readObject(branchHeadLC);
                }
            }
        }
    }

    public MinetraSessionIf getSession() {
        return super.getBaseSession();
    }

    /**
     * Static access to the private versions adapter, used by getVersions.
     */
    public static VersionNodeAdapter getVersionList(VersionSpace versionSpace) {
        return versionSpace.versions();
    }

}
