package minetra.engine;

public final class StepQueryExpr extends Expression {

    /**
     * The root of the step tree.
     */
    private final StepTreeNode root;

    /**
     * Number of path steps that carry predicates.
     */
    private final int stepCount;

    /**
     * List of qualified names used in the path.
     */
    private final ExpandedQName[] qnames;

    /**
     * True if this path only needs to travel to children. This makes
     * traversal faster.
     */
    private final boolean childrenOnly;

    /**
     * True if evaluating this path needs access to the full DOM.
     */
    private boolean needsFullNodes;

    private final boolean returnBlobs;

    public final String[] declaredNames;

    /**
     * Creates a new StepQueryExpr.
     */
    public StepQueryExpr(SourceInfo info, StepTreeNode root) {
        super(info);

        // Figure out how many steps we have, and if we only need to travel
        // to children, or need to do descendant traversal also.
        this.root = root;
        // Numbering also sets needsFullNodes as a side effect, so it must run before that field is
        // read.
        stepCount = numberNodes(root, 0);

        // First pass runs while qnames is still null and only counts; the second pass fills the
        // array sized from that count.
        int numQName = collectQNames(root, 0);
        qnames = new ExpandedQName[numQName];

        collectQNames(root, 0);

        boolean children = true; // assume we only need children
        // Only steps after the root are checked; any step whose type is not 1 needs descendant
        // traversal.
        for (StepTreeNode step = root.left; step != null; step = step.left) {
            if (step.type != 1) {
                children = false;
            }
        }

        String retBlobs = getSettings().getValue(5);
        this.returnBlobs = retBlobs == null ? false : CollationFactory.parseBoolean(retBlobs);

        this.childrenOnly = children;
        
        String setting = getSettings().getValue(8);
        if(setting != null) {
            // A comma-separated list of names, with whitespace around each trimmed; null when
            // setting 8 is absent.
            declaredNames = setting.split(",");
            for(int i=0; i<declaredNames.length; i++) {
                declaredNames[i] = declaredNames[i].trim();
            }
        } else {
            declaredNames = null;
        }
        
        
    }

    public StepTreeNode getRoot() {
        return root;
    }
    
    /**
     * Returns true if this path only needs to travel to children. This makes
     * traversal faster.
     */
    public boolean isChildrenOnly() {
        return childrenOnly;
    }

    /**
     * Returns true if evaluating this path needs access to the full DOM.
     */
    public boolean isNeedsFullNodes() {
        return needsFullNodes;
    }

    public boolean isReturnBlobs() {
        return returnBlobs;
    }
    
    /**
     * Returns true if the node only does a simple child or attribute name
     * match.
     */
    private boolean isSimpleNode(StepTreeNode node) {

        // Type 4 steps count as simple only when both bounds are -1; every other type is simple.
        if (node.type == 4) {
            return (node.contextVarId == -1) && (node.position == -1);
        }

        return true;

    }

    /**
     * Marks each node of the step pattern that has predicates with an
     * ordinally increasing position index, and sets the needsFullNode flag.
     * Note that this is a recursive function.
     */
    private int numberNodes(StepTreeNode node, int count) {

        // If it's not a simple <name> or @<name> test,
        // mark this query as needing full DOM access.
        if (node.needsFullNode || (node.type == 7)) {
            needsFullNodes = true;
        }

        // If the node has predicates, set its index position.
        if (node.expression != null) {
            // Positions are assigned in pre-order over nextStep before child, and this order must
            // match collectQNames so indexes line up.
            node.resultIndex = count++;
            node.cached = isSimpleNode(node);
        }

        // recurse for each node
        if (node.left != null) {
            count = numberNodes(node.left, count);
        }

        if (node.right != null) {
            count = numberNodes(node.right, count);
        }

        return count;

    }

    /**
     * Fills in the qnames array with a list of qualified names used in the
     * path.
     */
    private int collectQNames(StepTreeNode node, int count) {

        if (node == null) {
            return count;
        }

        boolean hasqname = false;
        switch (node.type) {
        case 1:
        case 2:
        case 3:
            hasqname = node.kind == 0;
            break;
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
            // For these types the qname counts only when nameKind is 7; for types 1 to 3 it must
            // be 0.
            hasqname = node.kind == 7;
            break;
        default:
            hasqname = false;
        }

        if (hasqname) {
            if (qnames != null) {
                qnames[count] = node.name;
            }
            node.matcherIndex = count++;
        }

        count = collectQNames(node.left, count);
        count = collectQNames(node.right, count);

        return count;

    }

    @Override
    public ResultSequence createResult(QueryContext context, boolean ordered) {
        IndexedPathIterator result = new IndexedPathIterator(context, ordered,
            this, stepCount, qnames);
        // With no root path the iterator itself is returned as an empty result.
        if (result.hasRoot()) {
            return BufferedSequence.wrap(result, context, info);
        }
        return result; // no path; return empty result 
    }

    @Override
    public SequenceType getType() {
        return SequenceType.NODE_STAR;
    }

}
