package minetra.engine;

import java.util.List;

/** A utility class that analyzes predicates. It provides functions for a
 * rewriter that can transform PathSteps to NodeIterators.
 */
public final class PredicateAnalyzer {
	private PredicateAnalyzer() { }

	/**
	 * Only node types 144, 145 and 146 count as axis steps; every variable test below passes
	 * through this check before reading the step's first child.
	 */
	private static boolean isAxisStep(QueryTreeNode node) {
		switch (node.getType()) {
		case 144:
		case 145:
		case 146:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Accepts five step types whose first child is an axis step whose own first child is a
	 * type-159 node. A null binding accepts any variable; otherwise that node's xqType must be the
	 * same binding object.
	 */
	private static boolean isVariableAxis(QueryTreeNode node, VariableBinding binding) {
		switch (node.getType()) {
		case 35:
		case 155:
		case 156:
		case 157:
		case 158:
			QueryTreeNode axis = node.getChildAt(0);
			if (!isAxisStep(axis)) {
				return false;
			}
			QueryTreeNode varNode = axis.getChildAt(0);
			if (varNode.getType() != 159) {
				return false;
			}
			return binding == null || binding == varNode.xqType;
		}
		return false;
	}
	
	/** Returns true if the specified expression is a
	 * variable reference that binds the given variable. If binding is null, then any variable reference 
	 * is allowed.
	 */
	public static boolean isVariableReference(QueryTreeNode node, VariableBinding binding) {
		// A type-8 node wraps the step as child 0 and qualifies only while its targetType.sequence
		// is zero.
		if (node.getType() == 8) {
			if (node.targetType.sequence > 0) {
				return false;
			}
			return isVariableAxis(node.getChildAt(0), binding);
		} else {
			return isVariableAxis(node, binding);
		}
	}

	/** Returns true if the node is a filter expression or axis expression whose container
	 * does not depend on the context.
	 */
	public static boolean isIndependent(QueryTreeNode node) {
		if (node.getType() == 8) {
			return node.targetType.sequence == 0;
		} else {
			return isVariableAxis(node, null);
		}
	}
		
	/** Returns true if the specified path step is independent of
	 * the context, or it is a filter expression bound to a variable
	 * which means that the path must be evaluated every time to find
	 * out if the variable is bound.
	 */
	public static boolean isIndependentStep(QueryTreeNode node) {
		// A type-7 path must reference the binding in its own xqType through child 1, not just any
		// variable.
		if (node.getType() == 7) {
			return isVariableReference(node.getChildAt(1), node.xqType);
		}
		return isIndependent(node);
	}
	
	/** Returns true if the specified filter is safe to push into BTree
	 * window. This excludes filters that rely on the context position or
	 * context size since they might change by moving the filter into 
	 * the tree.
	 */
	public static boolean isSafeFilter(QueryTreeNode node) {
		// For type 70, child 2 is used instead of child 1 when child 1 is of type 25. The chosen
		// child must be type 75 and must not reference declaredType.
		if (node.getType() == 70) {
			QueryTreeNode secondChild = node.getChildAt(1);
			if (secondChild.getType() == 25) {
				secondChild = node.getChildAt(2);
			}
			return 
				secondChild.getType() == 75 
			    && (node.declaredType == null || !FlworRewriter.referencesVariable(secondChild, node.declaredType));
		}
		return isIndependentStep(node);
	}
	
	/** Returns true if the specified expression is a path expression whose first part 
	 * is known to return a fixed container.
	 */
	public static boolean isBoundPath(QueryTreeNode node, VariableBinding binding) {
		// Recurses down child 0 of nested type-7 nodes. The innermost step must reference binding,
		// and at each level child 1 must reference that level's xqType.
		switch (node.getType()) {
		case 7:
			QueryTreeNode steps = node.getChildAt(0);
			VariableBinding nextVar = node.xqType; 
			return isBoundPath(steps, binding) && isVariableReference(node.getChildAt(1), nextVar);
		default:
			return isVariableReference(node, binding);
		}
	}
	
	/** Match predicates of the form: node() = nodeTest where the
	 * left path is in scope of the given variable, and the rhs is a filter
	 * expression that depends on the variable. If backwards is true, then
	 * we match nodeTest = node(). In that case, static matches the 
	 * rhs. False is returned if the relationship does not hold or cannot
	 * be determined statically.
	 */
	public static boolean isSafePredicate(QueryTreeNode cond, VariableBinding binding, VariableBinding position, boolean backward) {
		// determine container test
		QueryTreeNode expr2 = null;
		QueryTreeNode expr;
		QueryTreeNode path;
		switch (cond.getType()) {
		case 15:
			return isSafePredicate(cond.getChildAt(0), binding, position, backward);
		case 36:
		case 105:
		case 106:
		case 107:
		case 108:
		case 109:
		case 111:
		case 112:
		case 113:
		case 114:
			// With backward set the operands swap, so path is always the side matched against the
			// variable and expr the side checked for independence.
			if (!backward) {
				path = cond.getChildAt(0);
				expr = cond.getChildAt(1);
			} else {
				expr = cond.getChildAt(0);
				path = cond.getChildAt(1);
			}
			break;
		// Type 20 carries a second operand in child 2 and has no backward form.
		case 20:
			if (backward) {
				return false;
			}
			path = cond.getChildAt(0);
			expr = cond.getChildAt(1);
			expr2 = cond.getChildAt(2);
			break;			
		case 201:
			ExpandedQName qname = cond.qName;
			// Only fn:starts-with with exactly two arguments qualifies; a missing second or a
			// present third argument rejects it.
			if (!"http://www.w3.org/2005/xpath-functions".equals(qname.getURI())) {
				return false;
			}
			if (!"starts-with".equals(qname.getLocalPart())) {
				return false;
			}
			if (backward) {
				return false;
			}
			path = cond.getChildAt(0);
			expr = cond.getChildAt(1);
			if (expr == null) {
				return false;
			}
			expr2 = cond.getChildAt(2);
			if (expr2 != null) {
				return false;
			}
			break;
		case 142:
			// Type 142 needs no operand check and matches when its child is the variable itself.
			return (cond.getChildAt(0).getType() == 159 && cond.getChildAt(0).xqType == binding);
		default:
			return false;
		}

		// No compared operand may reference the bound variable, nor the position variable when one
		// is given.
		if (FlworRewriter.referencesVariable(expr, binding)) {
			return false;
		}

		if (position != null && FlworRewriter.referencesVariable(expr, position)) {
			return false;
		}

		if (expr2 != null) {
			if (FlworRewriter.referencesVariable(expr2, binding)) {
				return false;
			}
			if (position != null && FlworRewriter.referencesVariable(expr2, position)) {
				return false;
			}
		}

		// check that the path binds to the variable
		return matchesVariableStep(path, binding);
	}

	/**
	 * Accepts a type-35 or 157 step over an axis whose first child is the variable, the variable
	 * node itself, or a type-142 node wrapping it. Identity with binding is required throughout.
	 */
	private static boolean matchesVariableAxis(QueryTreeNode node, VariableBinding binding) {
		switch(node.getType()) {
		case 35:
		case 157:
			QueryTreeNode child = node.getChildAt(0);
			if (!isAxisStep(child)) {
				return false;
			}
			QueryTreeNode inner = child.getChildAt(0);
			return inner.getType() == 159 && inner.xqType == binding;
		case 159:
			return node.xqType == binding;
		case 142:
			QueryTreeNode attr = node.getChildAt(0);
			return (attr.getType() == 159 && attr.xqType == binding);
		}
		return false;
	}

	private static boolean matchesVariableStep(QueryTreeNode node, VariableBinding binding) {
		switch(node.getType()) {
		case 7:
			QueryTreeNode steps = node.getChildAt(0);
			VariableBinding nextVar = node.xqType;
			return isBoundPath(steps, binding) && matchesVariableAxis(node.getChildAt(1), nextVar);
		case 22:
			QueryTreeNode target = node.getChildAt(0);
			// A type-22 node matches only when its target is the variable and its key is of type
			// 37 or 4.
			if (!(target.getType() == 159 && target.xqType == binding)) {
				return false;
			}
			QueryTreeNode key = node.getChildAt(1);
			int keytype = key.getType();
			return keytype == 37 || keytype == 4; 
		}
		return matchesVariableAxis(node, binding);
	}
	
	/**
	 * Rewrites a type-8 filter in place. Each successful branch drops one reference to the
	 * binding, so binding.sequence is decremented to keep that count in step.
	 */
	private static void rewritePositionalPredicate(QueryTreeNode node) {
		QueryTreeNode cond = node.getChildAt(1);
		VariableBinding binding;
		int condtype = cond.getType();
		switch (condtype) {
		case 159: // a path step indexed by $i 
			binding = cond.xqType;
			if (binding != node.targetType) { 
				return;
			}
			// The predicate is the bound variable alone, so the node becomes type 9 and loses the
			// predicate child.
			node.setType(9);
			node.deleteChild(1);
			binding.sequence--;
			return;
		case 105: // a path step whose position is compared
		case 106:
		case 111:
		case 112:
		{
			QueryTreeNode position = cond.getChildAt(0);
			if (position.getType() != 159) {
				return;
			}
			binding = position.xqType;
			// The position variable must be the left operand. The right operand replaces the
			// predicate, and flags records the operator: 105→3, 106→4, 111→1, 112→2.
			if (binding != node.resultType) { 
				return;
			}
			QueryTreeNode expr = cond.getChildAt(1);
			node.setChild(1, expr);
			binding.sequence--;
			switch (condtype) {
			case 105:
				node.flags = 3;
				break;
			case 106:
				node.flags = 4;
				break;
			case 111:
				node.flags = 1;
				break;
			case 112:
				node.flags = 2;
				break;
			}
			return;
		}
		}
	}

	/** Rewrites filter expressions whose predicate is a positional
	 * index.
	 */
	public static void rewritePredicates(QueryTreeNode node) {
		// Children are rewritten first, so each filter sees predicates that are already reduced.
		for (QueryTreeNode c: node) {
			rewritePredicates(c);
		}
		if (node.getType() == 8) {
			rewritePositionalPredicate(node);
		}
	}
	
    /**
     * nodeList must not be empty. The extra element goes left, e.g. five steps split 3+2, then 2+1
     * and 1+1, giving depth 3.
     */
    public static StepTreeNode buildBalancedTree(short type, List<StepTreeNode> nodeList) {
        int size = nodeList.size();
        if (size == 1) {
            return nodeList.get(0);
        } else {
            int split = (size + 1) / 2;
            StepTreeNode node = new StepTreeNode();
            node.type = type;
            node.left = buildBalancedTree(type, nodeList.subList(0, split));
            node.right = buildBalancedTree(type, nodeList.subList(split, size));
            return node;
        }
    }

}
