package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryInternalException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * Matches a path expression against a document.
 */
public final class PathMatcher {

    /** The indexing iterator (query context). */
    private final IndexedPathIterator context;

    /** The root of the path expression. */
    private final StepTreeNode matchRoot;

    /** The topmost value on the stack that can match. */
    private final XQueryValue matchTop;

    /** The current value being matched. */
    private XQueryValue current;

    /** The stack level of the current value. */
    private int stackTop;

    /** The number of current matches. */
    private int matchCount;

    /** The steps matched in this expression. */
    private StepTreeNode[] matchSteps = new StepTreeNode[2];

    /** The stack levels on which these steps matched. */
    private int[] matchLevels = new int[2];

    /** The number of sibling values seen for the parent on each level. */
    private int[] matchPositions = new int[2];


    /**
     * Create an expression matcher for this path expression.
     */
    public PathMatcher(IndexedPathIterator result,
                       StepTreeNode matchroot, XQueryValue matchtop) {
        context = result;
        matchRoot = matchroot;
        matchTop = matchtop;
    }

    
    
    //
    // Matching tests.
    //

    /** Check whether the result matches this node test. */
    private boolean matchesNodeTest(StepTreeNode step) {
        // Node test types are fixed codes on the step; any code not handled throws an internal
        // error.
        switch(step.kind) {
            case 0 :
                return current.getNodeType() == Node.ELEMENT_NODE &&
                       step.getMatcher(context).matchesElement(current.asPersistentNode());
            case 1 :
                return current.isNode();
            case 2 :
                int nodetype = current.getNodeType();
                return nodetype == 3 || nodetype == 4;
            case 3 :
                return current.getNodeType() == Node.COMMENT_NODE;
            case 4 :
                return current.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE &&
                        (step.name == null ||
                         step.name.getLocalPart().equals(((ProcessingInstruction)current.asPersistentNode()).getTarget()));
            // Type 5 matches everything only for steps of type 20, otherwise it falls through to
            // the error.
            case 5 :
                if (step.type == 20)
                    return true;
                break;
            case 8 :
                return current.getNodeType() == Node.ATTRIBUTE_NODE &&
                       step.getMatcher(context).matchesAttribute(current.asPersistentNode());
            // Type 9 matches a document node by the name of its document element; a document
            // without one never matches.
            case 9 :
                if (current.getNodeType() != Node.DOCUMENT_NODE)
                    return false;
                Element elt = ((Document)current.asPersistentNode()).getDocumentElement();
                if (elt == null)
                    return false;
                return step.getMatcher(context).matchesElement(elt);
            default :
                break;
        }
        throw new MinetraXQueryInternalException(context.getInfoPrefix(),
        "Unknown nodetest type: " + step.kind);
    }

    /** Check whether the predicate of the current path matches. */
    private boolean matchesPredicate(int match) {
        StepTreeNode step = matchSteps[match];
        StepTreeNode predicate = step.right;
        if (predicate == null)
            return true;
        // Positions count per match entry, starting at 1 for the first value tested against the
        // predicate.
        int contextPosition = ++matchPositions[match];
        return context.matchesPredicate(predicate, current, contextPosition);
    }


    //
    // Maintaining the stack and the matches.
    //

    /** Add a match of this step at the current level, if possible. */
    private void pushMatch(StepTreeNode step) {
        // Matches form a stack ordered by level, so scanning down from the top stops at the first
        // entry from a lower level.
        int match = matchCount;

        // Check if the same match is already in effect at this level.
        for(int i = match - 1; i >= 0 && matchLevels[i] == stackTop; i--)
            if (matchSteps[i] == step && matchPositions[i] == 0)
                return;

        // Add this match to the list.
        if (match==matchSteps.length) {
             // Doubles all three parallel arrays together so their indexes stay aligned.
             int oldlen = match, len = oldlen * 2;
            //Expand the match stack
            StepTreeNode[] newmatches = new StepTreeNode[len];
            System.arraycopy(matchSteps,0,newmatches,0,oldlen);
            matchSteps = newmatches;
            int[] newlevels = new int[len];
            System.arraycopy(matchLevels,0,newlevels,0,oldlen);
            matchLevels = newlevels;
            int[] newpositions = new int[len];
            System.arraycopy(matchPositions,0,newpositions,0,oldlen);
            matchPositions = newpositions;
        }

        matchSteps[match] = step;
        matchLevels  [match] = stackTop;
        matchPositions  [match] = 0;
        matchCount++;

        // A step of type 3 that matches the current value advances at once.
        if (step != null && step.type == 3 &&
                matchesNodeTest(step) && matchesPredicate(match))
            pushMatch(step.left);
    }

    /** Advance all matches that apply to the current value. */
    private void advanceMatches() {
        int oldnmatch = matchCount;

        // Only matches present before this pass are advanced; ones pushed during the loop wait for
        // the next value.
        for(int i = 0; i < oldnmatch; i++) {
            StepTreeNode step = matchSteps[i];

            if (step != null && 
                (step.type != 1 || matchLevels[i] == stackTop - 1) &&
                matchesNodeTest(step) && matchesPredicate(i)) {

                pushMatch(step.left);
            }
        }
    }

    /** Check whether we can cut off all part matches at this level. */
    private boolean noPendingMatches(int level) {
        int oldnmatch = matchCount;

        for(int i = 0; i < oldnmatch; i++) {
            StepTreeNode step = matchSteps[i];

            if (step != null &&
                (step.type != 1 || matchLevels[i] == level)) {
                StepTreeNode predicate = step.right;
                if (predicate != null && predicate.type == 4) {
                    if (predicate.cached && !predicate.negated) {
                        PredicateState pred = predicate.getValue(context);
                        // A value check that has already reached its limit cannot match again, so
                        // it does not keep the subtree open.
                        if (pred.count != -1 && matchPositions[i] >= pred.count)
                            continue;
                    }
                }
                // Any other live match may still apply, so the walk must continue.
                return false;
            }
        }

        return true;
    }


    //
    // Matching loop.
    //

    private void startMatching() {
        current = matchTop;
        pushMatch(matchRoot);
    }

    private boolean descendToChild() {
        // Skips the whole subtree when no match could still apply below this value.
        if (noPendingMatches(stackTop))
            return false;

        XQueryValue child = current.firstChildNode();
        if (child == null)
            return false;

        current = child;
        stackTop++;
        advanceMatches();
        return true;
    }

    private boolean advanceToSibling() {
        // Clear all matches at this level
        while(matchCount > 0 && matchLevels[matchCount - 1] == stackTop)
            matchCount--;

        if (noPendingMatches(stackTop - 1))
            return false;

        XQueryValue sibling = current.nextSiblingNode();
        if (sibling == null)
            return false;

        current = sibling;
        advanceMatches();
        return true;
    }

    private void ascendToParent() {
        XQueryValue parent = current.parentNode();
        current = parent;
        stackTop--;
    }

    private void advance() {
        if (current == null) {
            startMatching();
            return;
        }
        if (descendToChild())
            return;

        // The walk never climbs above the top value; when it gets back there the iteration ends
        // with null.
        while(!current.equals(matchTop)) {
            if (advanceToSibling())
                return;
            ascendToParent();
        }

        current = null;
    }

    /**
     * A null step means the path has been fully matched for a value at this level.
     */
    private boolean hasNullMatchAtLevel() {
        for(int i = matchCount-1; i>= 0 && matchLevels[i] == stackTop; i--)
            if (matchSteps[i] == null)
                return true;

        return false;
    }

    /** Retrieve the next matching node of this expression. */
    public XQueryValue nextMatch() {
        // Advances depth first until a value completes the path or the walk ends.
        do {
            advance();
        } while(current != null && !hasNullMatchAtLevel());

        return current;
    }

}
