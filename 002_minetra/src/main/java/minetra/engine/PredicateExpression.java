package minetra.engine;

/**
 * Filters the nodes of an expression with a predicate.
 */
public class PredicateExpression extends ContextualExpression {

    private ContextualExpression predicate;
    private ContextualExpression expression;

    private short predicateType;

    /**
     * test whether the predicate is constant during the calculation
     * of the expression
     */
    private boolean predicateConstant;

    /**
     * constructor
     *
     * @param arg1 is the predicate
     * @param arg2 is the expression
     * @param predicateType determines how to handle the list of results
     * @param predicateConstant true when the predicate is constant
     *                          during the calculation
     */
    public PredicateExpression(ContextualExpression arg1,
                               ContextualExpression arg2,
                               short predicateType,
                               boolean predicateConstant) {
        super();
        predicate = arg1;
        expression = arg2;
        this.predicateType = predicateType;
        this.predicateConstant = predicateConstant;
    }

    /**
     * Evaluates the expression and filters its nodes with the predicate.
     *
     * @return	the result
     */
    @Override
    public AbstractValue evaluateInternal() {
        expression.setContext(context, contextNode, position, nodeSet, rootNode);
        AbstractValue result = expression.evaluateInternal();
        XPathNodeIterator returnNodeSet;
        XPathNodeIterator nodeSet = result.toSequence();
        XPathNodeIterator resultNodeSet;

        // Type 4 is positional. A constant predicate uses PositionalFilter, otherwise
        // PositionFilter. Branch order matters: constant non-positional predicates take precedence
        // over type 5.
        if (predicateType == 4 &&
            predicateConstant) {
            // Indicates that the predicate must be interpreted as constant position
            resultNodeSet = new PositionalFilter(predicate, nodeSet);
        } else if (predicateType == 4 &&
                   !predicateConstant) {
            resultNodeSet = new PositionFilter(predicate, nodeSet);
        } else if (predicateType != 4 &&
                   predicateConstant) {
            resultNodeSet = new ConditionalIterator(predicate, nodeSet, predicateConstant);
        } else if (predicateType == 5) {
            resultNodeSet = new FilterIterator(predicate, nodeSet);
        } else {
            resultNodeSet = new PredicateNodeSet(predicate, nodeSet, predicateConstant);
        }

        // The filter gets this expression's own node set as context, not the node set of the
        // evaluated inner expression.
        resultNodeSet.reset(context, contextNode, position, this.nodeSet, rootNode);
        returnNodeSet = resultNodeSet;
        return new NodeSetValue( returnNodeSet);
    }

}
