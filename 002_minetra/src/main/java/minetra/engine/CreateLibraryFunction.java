/*
 * Records a request to create a library at a given path and resolves library paths one step at a
 * time. callTyped reads the string of its single atomic argument, queues a
 * CreateLibraryModification against the static-context library and returns a constant result
 * holding null. Nothing is created until apply is called on that modification, which walks the
 * path through getOrCreateLibrary in create mode; with create false the same walk only looks
 * libraries up.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.util.Collection;
import java.util.Collections;
import java.util.StringTokenizer;

import org.w3c.dom.Node;

public class CreateLibraryFunction extends TypedFunction {
	/**
	 * Exactly one atomic argument, matching checkNargs, which accepts only a count of 1.
	 */
	private SequenceType[] signature = {SequenceType.ATOMIC_ONE};

	@Override
	public SequenceType[] getTypes(int nargs) {
		return signature;
	}

	public SequenceType getType() {
		return SequenceType.ITEM_STAR;
	}

    @Override
    public boolean isUpdating() {
        // The function is updating: its effect is queued on the context as a modification instead
        // of happening during evaluation.
        return true;
    }

	@Override
	public ResultSequence callTyped(SourceInfo info, QueryContext c, boolean newCopiesNeeded,
                                    ResultSequence[] args) {
		StoredLibrary from = c.getStaticContext();
		// Only the first item is read; the signature already requires exactly one atomic value.
		String pathVal = args[0].getNext().asString();
		c.addModification(new CreateLibraryModification(info, from, pathVal), info);
		return new ConstantValueResult(info, null);
	}

	/**
	 * Steps are split on "/", so StringTokenizer skips the empty steps produced by "//" or a
	 * trailing slash. A leading "/" starts at the database root, and any other path starts at
	 * from. Example: "../a/b" from library L moves to L's owner, gets or creates a there, then b
	 * inside a, and returns b.
	 */
	public static StoredLibrary getOrCreateLibrary(StoredLibrary from, String path, boolean create, SourceInfo info) {
		StringTokenizer tok = new StringTokenizer(path, "/");
		StoredLibrary parentDir = from;
		if (path.startsWith("/"))
			parentDir = from.getDatabase().getRoot();
		LibraryChildNode sub = null;
		while (tok.hasMoreTokens()) {
			String pathStep = tok.nextToken();
			if (".".equals(pathStep)) continue; // yes, we do that too
			if ("..".equals(pathStep)) {
				// ".." moves up to the owning library, and going above the root raises FODC0002.
				parentDir = parentDir.getOwnerLibrary();
				if (parentDir == null) throw new MinetraXQueryErrorException(info,"FODC0002",
						"A URI step while creating/retrieving a library exceeded the root library!");
				sub = parentDir;
				continue;
			}
			sub = parentDir.get(pathStep);
			if (sub == null) {
				// In lookup mode a missing step is an error instead of being created.
				if (!create) throw new MinetraXQueryErrorException(info, "FODC0002",
						"Library does not exist: " + path);
				// The new library is named after the step, attached to its parent and becomes the
				// next parent, so later steps are created inside it.
				sub = parentDir.createLibrary();
				sub.setName(pathStep);
				parentDir.addChild((Node) sub);
				parentDir = (StoredLibrary) sub;
			} else if (sub.getNodeType() != MinetraNodeIf.LIBRARY_NODE) {
				// An existing child with that name that is not a library stops the walk.
				throw new MinetraXQueryErrorException(info, "FODC0002",
						"A URI step while creating a library did not lead to a library: " + pathStep);
			} else parentDir = (StoredLibrary) sub;
		}
		// An empty path returns from, and "/" alone returns the root.
		return parentDir;
	}

	public boolean checkNargs(int nargs) {
		return nargs == 1;
	}
	
	private static class CreateLibraryModification implements Updatable {
		private final StoredLibrary fromLibrary;

        private final String path;
		private final SourceInfo info;

		public CreateLibraryModification(SourceInfo info, StoredLibrary from, String path) {
			this.info = info;
			this.fromLibrary = from;
			this.path = path;
		}

		/**
		 * The starting library is reported as the node this update touches.
		 */
		public Collection<? extends PersistentNode> getNodes() {
			return Collections.singleton(fromLibrary);
		}

		public void apply() {
			// Any FODC0002 error from the walk is raised when the update is applied, not when the
			// function is called.
			getOrCreateLibrary(fromLibrary, path, true, info);
		}
	}

}
