package minetra.engine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class rewrites FLWOR-expressions, as well as optimizing FLWOR-expressions.
 */
public final class FlworRewriter {

	private FlworRewriter() {
		// This class contains only static methods.
	}

	/**
	 * When the left-hand side is a single-valued variable reference and the innermost step of the right-hand side
	 * refers to the variable of this expression, that reference is rebound to the left-hand variable and the
	 * right-hand side replaces the expression.
	 */
	private static QueryTreeNode inlineSingleVariable(final QueryTreeNode t) {
		final QueryTreeNode lhs = t.getChild(0);
		if (lhs.getType() != 159) {
			return t;
		}
		final VariableBinding lhsvar = lhs.xqType;
		if (!lhsvar.isUnit) {
			return t;
		}
		final QueryTreeNode rhs = t.getChild(1);
		QueryTreeNode nodetest;
		int type;
		for (nodetest = rhs; (type = nodetest.getType()) == 8; nodetest = nodetest.getChild(0)) {
			// Locate first non-predicate.
		}
		QueryTreeNode gc;
		switch (type) {
			case 35:
			case 155:
			case 156:
			case 157:
			case 158:
				final QueryTreeNode child = nodetest.getChild(0);
				switch (child.getType()) {
					case 144:
					case 145:
					case 146:
					case 147:
					case 150:
					case 151:
						gc = child.getChild(0);
						break;
					default:
						return t;
				}
				break;
			case 142:
			case 147:
				gc = nodetest.getChild(0);
				break;
			default:
				// Only these node test and axis forms are rewritten.
				return t;
		}
		/*
		 * Rebind the reference to this expression's variable to the variable on the left-hand side and use the
		 * right-hand side directly.
		 */
		if (gc.getType() == 159 && gc.xqType == t.xqType) {
			gc.xqType = lhsvar;
			return rhs;
		}
		return t;
	}

	/**
	 * When a where-clause condition is a logical 'and', it is split into nested where-clauses.
	 */

	private static void rewriteAndConditions(final QueryTreeNode t) {
		final QueryTreeNode and = t.getChild(0);
		if (and.getType() != 103) {
			return;
		}
		final QueryTreeNode e1 = and.getChild(0);
		final QueryTreeNode e2 = and.getChild(1);
		final QueryTreeNode result = t.getChild(1);
		t.setChild(0, e1);
		QueryTreeNode where;
		if (and.getChildCount() == 2) {
			where = and;
			where.setChild(0, e2);
			where.setChild(1, result);
		} else {
			and.deleteChild(0);
			where = and.copyNode();
			where.clearChildren();
			where.addChild(and);
			where.addChild(result);
		}
		where.setType(75);
		t.setChild(1, where);
		/*
		 * Do this again so where e1 and e2 and e3 is handled correctly.
		 */
		rewriteAndConditions(where);
		rewriteAndConditions(t);
	}

	/**
	 * Check if the condition expression references the given variable.
	 */
	static public boolean referencesVariable(QueryTreeNode cond, VariableBinding var) {
		if (cond.getType() == 159) {
			return cond.xqType == var;
		}
		for (QueryTreeNode c : cond) {
			if (referencesVariable(c, var)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reorder where clause after for or let. Where clause conditions that don't reference the bound variables are
	 * moved in front of the binding clause.
	 */
	private static void reorderWhere(QueryTreeNode t) {
		QueryTreeNode let = t;
		final int letType = let.getType();
		final VariableBinding var = let.xqType;
		final VariableBinding positionalVar = let.declaredType;

		QueryTreeNode whereParent = let;
		QueryTreeNode where = let.getChild(1);
		while (where.getType() == 75) {
			final QueryTreeNode cond = where.getChild(0);
			if (referencesVariable(cond, var) ||
					(positionalVar != null && referencesVariable(cond, positionalVar))) {
				// This condition references the bound variable, so it stays where it is.
				whereParent = where;
				where = where.getChild(1);
				continue;
			}

			// Move the where clause in front of the binding clause.

			final QueryTreeNode binding = let.getChild(0);
			final QueryTreeNode whereReturn = let.getChild(1);
			final QueryTreeNode result = where.getChild(1);
			// The where node takes over the binding clause (token, variables, children) before
			// the clause node turns into the where clause.
			where.copyFrom(let);
			let.setType(75);
			let.setChild(0, cond);
			if (whereReturn == where) {
				whereParent = where;
				where.setChild(1, result);
			} else {
				let.setChild(1, where);
				whereParent.setChild(1, result);
				where.setChild(1, whereReturn);
			}
			where.setType(letType);
			where.xqType = var;
			where.setChild(0, binding);
			let = where;
			where = result;
		}
	}

	/**
	 * Rewrites the tree bottom-up.
	 */
	public static QueryTreeNode rewrite(QueryTreeNode t) {
		for (int i = 0; i < t.getChildCount(); ++i) {
			final QueryTreeNode c = t.getChild(i);
			final QueryTreeNode newC = rewrite(c);
			t.setChild(i, newC);
		}
		switch (t.getType()) {
			case 70:
			case 74:
				reorderWhere(t);
				break;
			case 75:
				rewriteAndConditions(t);
				break;
			case 7:
				t = inlineSingleVariable(t);
				break;
			case 77:
				rewriteOrderBy(t);
				break;
		}
		return t;
	}

	private static void rewriteOrderBy(final QueryTreeNode orderByStmt) {

		// Order specs are collected from the leading run of specs on one variable. The matching
		// for-clause is then moved to child 0 and marked with orderIndex 0.
		if (orderByStmt.optimized) {
			return;
		}
		List<QueryTreeNode> orderSpecifications = new ArrayList<QueryTreeNode>(5);
		QueryTreeNode orderSpec = orderByStmt.getChild(1);
		VariableBinding var = findOrderVariable(orderSpec);

		if (var == null) { // order by specification does not refer to a variable
			return;
		}

		// Children from index 1 onward are order specs. The loop stops at the first spec that
		// refers to a different variable or has a collation, so only a leading run is optimised.
		int i = 2; // where order by specification starts
		while (orderSpec != null && orderSpec.getType() == 24 && var == findOrderVariable(orderSpec) && // order by
																											// specification
																											// compatible
																											// with
																											// previous
																											// ones
		orderSpec.getChild(1) == null) // collation is NULL
		{
			orderSpecifications.add(orderSpec);
			orderSpec = orderByStmt.getChild(i++);
		}
		if (orderSpecifications.size() > 0) {
			QueryTreeNode forExpr = extractOrderSpec(orderByStmt.getChild(0), var, orderSpecifications);

			if (forExpr != null) {
				orderByStmt.setChild(0, forExpr);
				forExpr.index = 0;
			}
		}
	}

	/* extract order specifications from for-expressions */
	private static QueryTreeNode extractOrderSpec(QueryTreeNode clause, VariableBinding var, List<QueryTreeNode> orderSpecifications) {
		if (clause.getType() == 70 && clause.xqType == var
				&& (clause.declaredType == null || clause.declaredType.sequence <= 0) // no positional
																									// variable allowed
																									// for optimized
																									// order spec
		) {
			if (supportsOrderSpecs(clause.getChild(0), var, orderSpecifications)) {
				return clause;
			}
		}
		QueryTreeNode child = clause.getChild(1);

		if (child == null) {
			return null;
		}

		if (child.getType() != 70 && child.getType() != 74) {
			return null;
		}

		// Each level hoists the found clause above this one. This clause becomes the found
		// clause's child 1, and its own child 1 takes over what that child 1 held before.
		QueryTreeNode sub = extractOrderSpec(child, var, orderSpecifications);
		if (sub != null) {
			/* test whether the variable of this clause is used in the binding expression of the moved clause */
			if (containsVariableRef(sub.getChild(0), clause.xqType)) {
				return null;
			}
			clause.setChild(1, sub.getChild(1));
			sub.setChild(1, clause);
		}
		return sub;
	}

	private static boolean containsVariableRef(QueryTreeNode ast, VariableBinding var) {
		if (ast.getType() == 159 && ast.xqType == var) {
			return true;
		}
		for (QueryTreeNode sub : ast) {
			if (containsVariableRef(sub, var)) {
				return true;
			}
		}
		return false;
	}

	private static boolean supportsOrderSpecs(QueryTreeNode ast, VariableBinding var, List<QueryTreeNode> orderSpecs) {
		Set<QueryTreeNode> supportedOrderSpecs = new HashSet<QueryTreeNode>();

		if (ast.getType() == 7) {
			QueryTreeNode pred = ast.getChild(1);
			if (pred.getType() == 8) {
				VariableBinding contextVar = pred.xqType;

				// skip child 0

				QueryTreeNode cond = (pred.getChild(1));

				// Walks a right-nested chain of 'and' nodes and tests each left operand. The last
				// right operand, which is not an 'and', is tested after the loop.
				while (cond != null && cond.getType() == 103) {
					for (int i = 0; i < orderSpecs.size(); i++) {
						QueryTreeNode spec = orderSpecs.get(i);
						if (matchesOrderSpec(cond.getChild(0), spec.getChild(0), contextVar, var)) {
							supportedOrderSpecs.add(spec);
							// orderIndex is 1-based, so the first spec in the list gives 1. Zero
							// is left for the for-clause itself.
							cond.getChild(0).index = i + 1;
							cond.getChild(0).flags = spec.flags;
						}
					}
					cond = cond.getChild(1);
				}
				for (int i = 0; i < orderSpecs.size(); i++) {
					QueryTreeNode spec = orderSpecs.get(i);
					if (matchesOrderSpec(cond, spec.getChild(0), contextVar, var)) {
						supportedOrderSpecs.add(spec);
						cond.index = i + 1;
						cond.flags = spec.flags;
					}
				}
			}

			/* check whether the leading order specifications are supported by the expression */

			int i;
			for (i = 0; i < orderSpecs.size(); i++) {
				QueryTreeNode spec = (orderSpecs.get(i));
				if (!supportedOrderSpecs.contains(spec)) {
					break;
				}
			}
			/* at least the first order specification must be supported */
			return i > 0;
		}
		return false;
	}

	private static boolean matchesOrderSpec(QueryTreeNode firstChild, QueryTreeNode spec, VariableBinding contextVar, VariableBinding var) {
		switch (firstChild.getType()) {
			case 36:
			case 105:
			case 106:
			case 107:
			case 108:
			case 109: {
				/* The order specification matches if either operand matches */
				return matchesExpression(firstChild.getChild(0), spec, contextVar, var)
						|| matchesExpression(firstChild.getChild(1), spec, contextVar, var);

			}
			default:
				return matchesExpression(firstChild, spec, contextVar, var);
		}
	}

	/**
	 * Compares the two trees structurally. A reference to contextVar on the predicate side counts
	 * as equal to a reference to var on the spec side, so '.'-relative conditions can match order
	 * keys written on var.
	 */
	private static boolean matchesExpression(QueryTreeNode firstChild, QueryTreeNode spec, VariableBinding contextVar,
			VariableBinding var) {
		if (firstChild == null || spec == null) {
			return firstChild == spec;
		}
		if (firstChild.getChildCount() != spec.getChildCount()) {
			return false;
		}
		for (int i = 0; i < firstChild.getChildCount(); i++) {
			QueryTreeNode childFirst = firstChild.getChild(i);
			QueryTreeNode childSpec = spec.getChild(i);
			if (!matchesExpression(childFirst, childSpec, contextVar, var)) {
				return false;
			}
		}

		// Compare node values
		if (!XQueryParserBase.isEquivalent(firstChild, spec)) {
			// Check if both value are a reference to contextVar or var
			if (firstChild.getType() == 159
					&& spec.getType() == 159) {
				if (firstChild.xqType == contextVar && spec.xqType == var) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns the variable at the leftmost leaf of the spec, or null when that leaf is not a
	 * variable reference.
	 */
	private static VariableBinding findOrderVariable(QueryTreeNode orderSpec) {
		// Descend to the leftmost leaf.
		for (; orderSpec.getChild(0) != null; orderSpec = orderSpec.getChild(0)) {
		}
		switch (orderSpec.getType()) {

			case 159: {
				return orderSpec.xqType;
			}
		}

		return null;
	}

}
