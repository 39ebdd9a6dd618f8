package minetra.engine;

import java.util.Iterator;

/**
 * Represents a tentative pairing between an index spec of a PathIndex and a
 * suffix of a query path that might have the same meaning.
 *
 */
public final class IndexMatch {
    public final KeyedIndexBase index; // the index this matches up against
    public final PathStep root;
    // pointer into index's spec tree
    public final PathStep spec;
    // link to less deeply nested match
    public final IndexMatch prev;
    public final boolean exact;
    /**
     * Higher means a deeper, more specific match; it grows with the node depth in extendMatch.
     */
    public final int priority;
    
    public IndexMatch(KeyedIndexBase index, PathStep root, PathStep spec,
            IndexMatch prev, boolean exact, int priority) {
        this.index = index;
        this.root = root;
        this.spec = spec;
        this.prev = prev;
        this.exact = exact;
        this.priority = priority;
    }
    
    /** Determine if a step or any step along its child steps has a sibling step. */
    private static boolean hasConstraint(PathStep spec) {
        // Looks down the child-step chain only; sibling trees are covered by hasConstraintInTree.
        return spec != null
                && (spec.getNextSiblingStep() != null || hasConstraint(spec.getFirstChildStep()));
    }    
       
    /**Determine if a PathStep has a constraint step somewhere.*/
    private static boolean hasConstraintInTree(PathStep spec) {
        return spec != null
                && (hasConstraint(spec) || hasConstraintInTree(spec.getFirstChildValue()) || hasConstraintInTree(spec.getNextSiblingValue()));
    }
    
    /** 
     * Check whether a path spec has the form of a simple path: no child of the
     * spec has children of its own and no constraint step occurs in the tree.
     * No test are present to discriminate an empty path from an invalid path.
     */
    private static boolean isSimplePath(PathStep spec) {
        if (spec == null) return false;
        for (PathStep child = spec.getFirstChildValue();child != null;child = child.getNextSiblingValue()) {
            // Any grandchild under the root spec disqualifies the index.
            if (child.getFirstChildValue() != null) return false;
        }
        if (hasConstraintInTree(spec)) return false;
        return true;
    }
    
    private static IndexMatch newMatch(KeyedIndexBase index, PathStep root,
            PathStep spec, IndexMatch prev, boolean exact, int priority) {
        IndexMatch newMatch = new IndexMatch(index, root, spec, prev, exact, priority);
        // A self-axis step matches without moving, so a follow-on match for its child step is
        // chained on top, marked inexact.
        if (spec != null && spec.isSelfAxis()) {
            newMatch = newMatch(index, root, spec.getFirstChildStep(), newMatch, false, priority);
        }
        return newMatch;
    }
    
    /**
     * Identifies a set of potential matches with indexes in an index list.
     * Indexes whose name is in ignoredIndexes are skipped.
     */
    public static IndexMatch findIndexMatch(IndexList indexList, String[] ignoredIndexes) {
        IndexMatch indexMatch = null;
        for (Iterator<IndexBase> indexItr = indexList.iterator() ;indexItr.hasNext();) {
            IndexBase indexBase = indexItr.next();
            if (indexBase instanceof KeyedIndexBase) {
                KeyedIndexBase index = (KeyedIndexBase)indexBase;
                if (ignoredIndexes != null) {
                    boolean isIgnoredIndex = false;
                    for (String idx : ignoredIndexes) {
                        String name = index.getName();
                        if (idx.equals(name)) {
                            isIgnoredIndex = true;
                            break;
                        }
                    }                    
                    if (isIgnoredIndex) {
                        continue;
                    }
                }
                PathStep root = index.pathIndexSpec();
                // Only simple-path indexes become starting candidates; all others are never
                // matched.
                if (isSimplePath(root)) {
                    indexMatch = newMatch(index, root, root, indexMatch, false, 0);
                }
            }
        }
        return indexMatch;
    }
    
    /* compare a QName in an index dataspec with one descending from the root */
    private static int matchQName(PathStep spec, StepTreeNode step) {
        switch (step.kind) {
            case 0:
                String specLocal = spec.getLocalName();         
                if (specLocal == null) { // wildcard
                    // 2 means exact and 1 means the spec wildcard covers a named step; a local
                    // name must be equal to match.
                    return step.name.isWildcard() ? 2 : 1;
                } else
                    // compare local name, namespace
                {
                    return step.name.equals(spec.getUri(), specLocal) ? 2 : 0;
                }
            case 1:                
                // Returns 2 only for a wildcard spec that ends in an attribute child, since
                // localName was just tested null.
                if (spec.getLocalName() == null && spec.getFirstChildStep() == null) {                    
                    for (PathStep child = spec.getFirstChildValue();child != null;child = child.getNextSiblingValue()) {
                        if (child.isAttribute()) return spec.getLocalName() == null ? 2 : 1;
                    }
                }
                return 0;
            default: // any other kind does not match
                return 0;
        }
    }
    
    /* move a match forward by one step
     * return new match list with the extended match prepended
     * level is a node's depth
     */
    private static IndexMatch extendMatch(IndexMatch newMatch,
            IndexMatch match, StepTreeNode step, boolean fromParent, int level) {
        final PathStep spec = match.spec;
        // Self-axis, attribute and metadata specs never consume an element step.
        if (spec != null && !spec.isSelfAxis() && !spec.isAttribute()
                && !spec.isMetadata()) {
            int qnameMatch = matchQName(spec, step);
            if (qnameMatch != 0) {
                boolean stepOk;
                switch (step.type) {
                    case 1:
                        // A child step matches a direct spec only when it comes from the match
                        // being extended; a descendant spec matches at any depth.
                        stepOk = fromParent || spec.isDescendant();
                        break;
                    case 2:
                        stepOk = spec.isDescendant();
                        break;
                    case 3:
                        // Only a descendant spec at the index root can take this kind of step.
                        stepOk = spec == match.root && spec.isDescendant();
                        break;
                    default:
                        assert false : step.type;
                        stepOk = false;
                }
                if (stepOk) {
                    boolean exact = qnameMatch == 2;
                    // add the depth to the priority, doubled for non-descendant specs
                    int newPriority = match.priority;
                    // E.g. at level 3 a named child spec adds 6 and a descendant spec adds 3;
                    // wildcard specs add nothing.
                    if (spec.getLocalName() != null) {
                        newPriority += spec.isDescendant() ? level :
                            level * 2;
                    }
                    newMatch = newMatch(match.index, match.root,
                            spec.getFirstChildStep(), newMatch, exact, newPriority);
                }
            }
        }
        return newMatch;
    }
    
    /**
     * Move a set of potential matches forward along a tentative path.
     * @param step a potential descendant of last step of paths in match,
     *     to be added or discarded from the match list.
     */
    public static IndexMatch advanceMatches(IndexMatch indexMatch,
            IndexMatch oldMatch, StepTreeNode step, int level) {
        IndexMatch newMatch = indexMatch;
        // Matches newer than oldMatch were made by the parent step, so they extend as direct
        // children.
        for (IndexMatch match = indexMatch; match != oldMatch; match = match.prev) {
            newMatch = extendMatch(newMatch, match, step, true, level);
        }
        // Older matches extend as non-parent steps, which only descendant specs accept.
        for (IndexMatch match = oldMatch; match != null; match = match.prev) {
            newMatch = extendMatch(newMatch, match, step, false, level);
        }
        return newMatch;
    }
    
}
