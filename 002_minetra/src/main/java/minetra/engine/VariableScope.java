package minetra.engine;

import java.util.ArrayList;
import java.util.Stack;
import java.util.Vector;

/**
 * Object to enable the translation-phase (from AST to Expressions) to keep track of the variable-scope.
 * <p/>
 * A Variable can be shadowed. This class provides the concept of a memento: a scope-mark that enables to declare variables with the same name in several sub-expressions.
 */

public class VariableScope
{
	private Stack<Integer> scopeMarks = new Stack<Integer>();

	private Vector<VariableBinding> variables = new Vector<VariableBinding>();

	/**
	 * mark the beginning of a new scope.
	 */
	public void pushScope()
	{
		scopeMarks.push(variables.size());
	}

	/**
	 * Revert to the last scope as previously marked
	 */
	public void popScope()
	{
		// Truncating to the mark drops every variable declared since the matching pushScope. A pop
		// without a push throws EmptyStackException.
		int oldsize = scopeMarks.pop();
		variables.setSize(oldsize);
	}

	/**
	 * declare a variable
	 */
	public VariableBinding declare(ExpandedQName name, boolean unit, boolean declared)
	{
		VariableBinding var = new VariableBinding(name, unit, declared);
		variables.add(var);
		return var;
	}

	/**
	 * declare a variable, and indicate whether or not it is external
	 */
	public VariableBinding declare(ExpandedQName name, boolean unit, boolean declared, boolean external)
	{
		VariableBinding var = new VariableBinding(name, unit, declared, external);
		variables.add(var);
		return var;
	}

	/**
	 * declare a variable that is not marked as declared.
	 */
	public VariableBinding declare(ExpandedQName name, boolean unit)
	{
		return declare(name, unit, false);
	}

	/**
	 * Add a variable to this scope that copies the properties of the passed variableBinding, but that always refers to the passed binding as "father" for the slot-calculation
	 */
	public void addCopy(VariableBinding var)
	{
		// The copy is always flagged external and takes the source's slot as its position.
		VariableBinding newVar = new VariableBinding(var.name, var.isUnit, var.isDeclared, true);
		newVar.position = var.slot;
		variables.add(newVar);
	}

	/**
	 * lookup the variable that shadows all others
	 */
	public VariableBinding lookup(ExpandedQName name)
	{
		// Searching from the end finds the latest declaration, so inner names shadow outer ones.
		for (int i = variables.size() - 1; i >= 0; i--)
		{
			VariableBinding candidate = variables.get(i);
			if (name.equals(candidate.name))
			{
				// Each successful lookup increments the binding's sequence field. A failed lookup
				// changes nothing.
				candidate.sequence++;
				return candidate;
			}
		}
		return null;
	}

	/**
	 * Export all variables to a new list.
	 */
	public ArrayList<VariableBinding> getVariables()
	{
		// The list is a copy, so later declarations or pops leave it unchanged. The bindings
		// inside it are shared.
		ArrayList<VariableBinding> result = new ArrayList<VariableBinding>(variables.size());
		result.addAll(variables);
		return result;
	}

}
