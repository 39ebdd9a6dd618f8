/*
 * Lazily lists version information for the versioned library children produced by the first
 * argument. An optional second argument, a version id string, is evaluated once when the result is
 * built and selects a mode. With no id, every version id of every branch is listed, and "1" lists
 * the branch ids. Any other id lists either the versions of one branch or the labels of one
 * version, depending on the number of dot-separated parts. getNext drains the ids found for one
 * source item before advance moves on to the next item that yields any.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.versioning.interfaces.MinetraBranchIf;
import com.minetra.versioning.interfaces.MinetraVersionIf;
import com.minetra.versioning.interfaces.MinetraVersionSpaceIf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Function returning the version ids of documents.
 *
 * @see FunctionDefinition
 *
 */
public class VersionIdsFunction implements FunctionDefinition {
    /**
     * {@inheritDoc}
     */
    public ResultSequence createResult(final SourceInfo info,
                                       final QueryContext context,
                                       final boolean ordered,
                                       final Expression[] args) {
        // Building the result already evaluates the version argument, so a missing or invalid id
        // fails here, before any source item is read.
        final ResultSequence res = new MinetraVersionIdsResult(info, context, args);
        return res;
    }

    /**
     * {@inheritDoc}
     */
    public boolean checkNargs(final int argc) {
        return argc == 1 || argc == 2;
    }

    /**
     * Result being used for lazy evaluation.
     */
    private static class MinetraVersionIdsResult extends ResultSequence {
        /** Expression to get document nodes. */
        private Expression sourceArg;
        /** Expression to get ID of version. */
        private Expression versionArg;
        /** Result for nodes. */
        private ResultSequence sourceResult;
        /** Result for version. */
        private ResultSequence versionResult;
        /** The version id when specified. */
        private String versionId;
        /** variable that indicates the runmode of the function. */
        private short mode = -1;
        /** Ids pending. */
        private Iterator<String> pendingIds;

        /** Constructor. */
        public MinetraVersionIdsResult(final SourceInfo info,
                                     final QueryContext context,
                                     final Expression[] args) {
            super(info, context);
            sourceArg = args[0];
            // checkNargs accepts one or two arguments, so args[1] is read only when it is present.
            if (args.length == 2) {
                versionArg = args[1];
            }

            sourceResult = sourceArg.createResult(context, true);
            // Mode 0, which lists all version ids, stays in force when no version id is given.
            mode = 0;
            if (versionArg != null) {
                versionResult = versionArg.createResult(context, true);
                // Only the first item of the version argument is used.
                final XQueryValue value2 = versionResult.getValue();
                if (value2 == null) {
                    throw new MinetraXQueryErrorException(info, "XPTY0004", "no version id in minetra:version call");
                }
                versionId = value2.asString();
                if (versionId == null) {
                    throw new MinetraXQueryErrorException(info, "XPTY0004", "incorrect version id in minetra:version call");
                }
                mode = resolveMode();
            }
        }

        /**
         * Determines the run mode from the version id.
         */
        private short resolveMode() {
            short act;
            // The id "1" selects mode 1, which lists branch ids.
            if (versionId.equals("1")) {
                act = 1;
            } else {
                final StringTokenizer tokens = new StringTokenizer(versionId, ".");
                // An odd number of dot-separated parts names a branch (mode 2), and an even number
                // names a version (mode 3). For example, "1.2.1" has three parts and gives mode 2,
                // while "1.2" has two and gives mode 3. StringTokenizer skips empty parts, so
                // "1..2" also counts as two.
                if ((tokens.countTokens() & 1) == 1) {
                    // version id is of the syntax \d(.\d.\d)*
                    act = 2;
                } else {
                    act = 3;
                }
            }

            return act;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public XQueryValue getNext() {
            // The recursion is at most one level deep, because advance returns true only after
            // filling pendingIds with at least one id.
            if (pendingIds != null && pendingIds.hasNext()) {
                return new StringValue(pendingIds.next());
            } else if (advance()) {
                return getNext();
            } else {
                return null;
            }
        }

        private boolean advance() {
            while (true) {
                // The loop skips non-node items, nodes that are not library children, unversioned
                // documents and documents that yield no ids. It ends only when the source is
                // exhausted or ids are found.
                final XQueryValue value = sourceResult.getNext();
                if (value == null) {
                    return false;
                } else {
                    if (value.isNode()
                            && value.asPersistentNode() instanceof MinetraLibraryChildIf) {
                        final MinetraLibraryChildIf doc = (MinetraLibraryChildIf) value.asPersistentNode();
                        if (doc.getMinetraVersion() != null) {
                            final MinetraVersionSpaceIf versionSpace = doc.getMinetraVersion().getVersionSpace();
                            final ArrayList<String> nextResults = new ArrayList<String>();

                            // mode 3: labels of one version, otherwise walk the branches
                            if (mode == 3) {
                                final MinetraVersionIf version = versionSpace.getVersionById(versionId);

                                // An unknown version id yields no labels, so that document is
                                // skipped.
                                if (version != null) {
                                    final Iterator<String> labels = version.getLabels();

                                    while (labels.hasNext()) {
                                        nextResults.add(labels.next());
                                    }
                                }
                            } else {
                                final Iterator<? extends MinetraBranchIf> branches = versionSpace.getBranches();
                                while (branches.hasNext()) {
                                    final MinetraBranchIf branch = branches.next();
                                    // Mode 0 merges the versions of all branches, mode 1 takes
                                    // each branch id, and mode 2 takes only the versions of the
                                    // branch whose id equals versionId.
                                    switch (mode) {
                                        case 0:
                                            addBranchVersions(nextResults, branch);
                                            break;
                                        case 1 : {
                                            nextResults.add(branch.getId());
                                            break;
                                        }
                                        case 2 : {
                                            if (branch.getId().equals(versionId)) {
                                                addBranchVersions(nextResults, branch);
                                            }
                                            break;
                                        }
                                    }
                                }
                            }

                            // An empty list leaves pendingIds unchanged, and the loop reads the
                            // next source item.
                            if (nextResults.size() > 0) {
                                pendingIds = nextResults.iterator();
                                return true;
                            }
                        }
                    }
                }
            }
        }

        private void addBranchVersions(final ArrayList<String> ids,
                                       final MinetraBranchIf branch) {
            // The list is shared across a document's branches, so a version reachable from several
            // branches is reported once per document. The duplicate check is a linear scan of the
            // list.
            final Iterator<? extends MinetraVersionIf> versions = branch.getVersions();
            while (versions.hasNext()) {
                // only add if not already in list
                final String id = versions.next().getId();
                if (!ids.contains(id)) {
                    ids.add(id);
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getProperties() {
            // No result properties are claimed.
            return 0;
        }
    }

    /**
     * {@inheritDoc}
     */
    public SequenceType getType() {
        return SequenceType.ofAtomicType((short) 318, (short) 1);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isUpdating() {
        return false;
    }
}
