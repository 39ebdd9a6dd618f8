/*
 * Rewrites a query tree by lifting subexpressions that contain no constructor out to a new binding
 * node of type 74, and leaving a type-159 reference in their place. The new node is placed at the
 * scope of the deepest-bound variable the subexpression uses. hoistContextIndependent runs
 * hoistFrom on each child of a nil root, or on the root itself. hoistFrom seeds bindingScopes,
 * which maps each binding to the node that scopes it. A recursive visitChildren walk then
 * registers further bindings while carrying an ASTStack of ancestors, innermost first. A hoisted
 * node may replace currentRoot, which is why hoistFrom returns currentRoot rather than its
 * argument.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryInternalException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ContextIndependentHoister {
    /**
     * Per-tree state reset by hoistFrom. The null key holds the scope used for subexpressions that
     * reference no variable; bindings mapped to topScope block hoisting.
     */
    private Map<VariableBinding, QueryTreeNode> bindingScopes;
    private QueryTreeNode currentRoot;
    /**
     * Sentinel scope: when the deepest variable of a candidate maps here, the parent != topScope
     * test keeps the candidate in place.
     */
    private static final QueryTreeNode topScope = new QueryTreeNode(null, null);
    private static final ExpandedQName rewrittenName = new ExpandedQName("", null, "rewritten expression");
    /**
     * Scratch set cleared on every deepestVarUsed call; it collects bindings introduced inside the
     * candidate so references to them are ignored.
     */
    private Set<VariableBinding> localVars = new HashSet<>();

    public static QueryTreeNode hoistContextIndependent(QueryTreeNode root) {
        ContextIndependentHoister hoister = new ContextIndependentHoister();
        // For a nil root, one hoister handles each child separately, writes each result back into
        // its slot, and returns the nil root itself.
        if (root.isNil()) {
            for (int i = 0; i < root.getChildCount(); i++) {
                QueryTreeNode newAST = hoister.hoistFrom(root.getChildAt(i));
                root.setChild(i, newAST);
            }
            return root;
        }
        return hoister.hoistFrom(root);
    }

    private QueryTreeNode hoistFrom(QueryTreeNode root) {
        bindingScopes = new HashMap<>();
        currentRoot = root;
        // For types 214 and 216, every declaration in child 0 and the null key map to root, so
        // variable-free or parameter-only expressions hoist to root. Type 62 maps only the null
        // key.
        if (root.getType() == 214 || root.getType() == 216) {
            QueryTreeNode paramList = root.getChildAt(0);
            for (QueryTreeNode declaration : paramList) {
                bindingScopes.put(declaration.xqType, root);
            }
            bindingScopes.put(null, root);
        } else if (root.getType() == 62) {
            bindingScopes.put(null, root);
        }
        visitChildren(root, 0, (ASTStack)null);  // initialises stack to NULL for toplevel
        return currentRoot;
    }

    /**
     * Pushes current so that the stack top is always current, then registers the bindings current
     * introduces at this depth before any child is examined.
     */
    private void visitChildren(QueryTreeNode current, int depth, ASTStack stack) {
        if (stack == null)
            stack = new ASTStack(current);
        else
            stack = stack.push(current);
        registerBindings(current, depth, bindingScopes);
        int childIndex = 0;
        // For these node types, child 0 is always visited and never becomes a hoisting candidate;
        // the childIndex++ makes the loop below start at child 1.
        switch (current.getType()) {
            case 18:
            case 70:
            case 74:
            case 85:
            case 86:
            case 96:
                visitChildren(current.getChildAt(childIndex++), depth + 1, stack);
                break;
        }
        for (; childIndex < current.getChildCount(); childIndex++) {
            QueryTreeNode child = current.getChildAt(childIndex);
            QueryTreeNode varAccess = null;
            // A 7/8 child directly under a 7/8 node is never lifted out of it.
            boolean pathPart = (current.getType() == 7 ||
                    current.getType() == 8) &&
                    (child.getType() == 7 ||
                            child.getType() == 8);
            // A non-candidate is still descended into, so hoistable parts deeper inside it are
            // found.
            if (pathPart || child.isLiteral() || child.getType() == 159
	            || !isHoistableKind(child) || !isContextFree(child)) {
                visitChildren(child, depth + 1, stack);
                continue;
            }
            // The scope is the node that binds the deepest variable used; null means no mapping
            // exists. Without a mapping, a root of type 62 or 214 becomes the scope; otherwise
            // parent stays null, and the whole root gets wrapped below.
            VariableBinding deepestUsed = deepestVarUsed(child);
            QueryTreeNode parent = bindingScopes.get(deepestUsed);
            if (parent == null &&
                    (currentRoot.getType() == 62 || currentRoot.getType() == 214)) {
                parent = currentRoot;
            }
            // Hoisting happens only when a barrier lies between current and the scope; otherwise
            // the candidate stays where it is and is only descended into (the else branch).
            if (parent != topScope && hasBarrierBetween(parent, stack)) {
                varAccess = new QueryTreeNode(child, 159, "context independent expression");
                QueryTreeNode letExpr = null;
                // Reuse an enclosing let binding of an equivalent expression.
                for (QueryTreeNode ast : stack) {
                    if (ast.getType() != 74)
                        continue;
                    QueryTreeNode source = ast.getChildAt(0);
                    if (GroupByOptimizer.isEquivalent(child, source, null, null)) {
                        letExpr = ast;
                        varAccess.xqType = letExpr.xqType;
                        varAccess.xqType.sequence++;
                        break;
                    }
                }
                // The reference takes child's slot before child is re-parented as child 0 of the
                // new binding node below.
                current.setChild(childIndex, varAccess);
                if (varAccess.xqType == null) {
                    QueryTreeNode targetScope = parent;
                    // The walk goes from current outward until it reaches the target scope. The
                    // outermost type-14 or type-44 node passed on the way becomes the insertion
                    // point instead. With a null scope, the whole stack is searched.
                    for (QueryTreeNode ast : stack) {
                        if (ast == targetScope)
                            break;
                        if (ast.getType() == 14 || ast.getType() == 44)
                            parent = ast;
                    }
                    letExpr = new QueryTreeNode(child, 74, "context independent expression");
                    letExpr.xqType = new VariableBinding(rewrittenName, false, false);
                    letExpr.nodeKind = 507;
                    letExpr.arity = 1;
                    letExpr.addChild(child);
                    // Registering the new binding makes later candidates that contain this
                    // reference resolve to the new node as their scope.
                    bindingScopes.put(letExpr.xqType, letExpr);
                    varAccess.xqType = letExpr.xqType;
                    varAccess.xqType.sequence++;
                    ASTStack tmp;
                    if (parent != null) {
                        // The new node is spliced between parent and parent's last child, which
                        // becomes its body (child 1). The binding depth is parent's depth + 1, or
                        // 0 when parent has no binding.
                        int lastChildIndex = parent.getChildCount() - 1;
                        QueryTreeNode lastChild = parent.getChildAt(lastChildIndex);
                        letExpr.addChild(lastChild);
                        letExpr.xqType.depth = parent.xqType != null ? parent.xqType.depth + 1 : 0;
                        parent.setChild(lastChildIndex, letExpr);
                        // The new node is spliced into the shared stack directly inside parent so
                        // later siblings see it. tmp is the chain up to parent with the new node
                        // pushed, and it becomes the ancestor chain for visiting the hoisted
                        // expression.
                        stack.insertAfter(parent, letExpr);
                        for (tmp = stack; ASTStack.top(tmp) != parent; tmp = ASTStack.rest(tmp))
                            { /* nop */ }
                        tmp = tmp.push(letExpr);
                    } else {
                        // With no scope, the new node wraps the entire root and becomes the root
                        // that hoistFrom returns; insertAfter with null appends it below the
                        // outermost stack entry.
                        letExpr.addChild(currentRoot);
                        currentRoot = letExpr;
                        letExpr.xqType.depth = 0;
                        stack.insertAfter(null, letExpr);
                        tmp = new ASTStack(letExpr);
                    }
                    // The hoisted expression is revisited under its new ancestors, so candidates
                    // nested inside it can hoist further.
                    visitChildren(child, depth + 1, tmp);
                }
            } else {
                visitChildren(child, depth + 1, stack);
            }
        }
    }

    /**
     * Walks from current outward, stopping before parent (or at the stack's end if parent is
     * absent). Returns true when a node of type 7, 8, 18, 70, 85 or 86 is reached from a child
     * other than its child 0. Example: stack C, A with A of type 18 and C as A's child 1 gives
     * true. The same stack with C as child 0 goes on outward. current itself is never checked,
     * since last is still null at that point.
     */
    private boolean hasBarrierBetween(QueryTreeNode parent, ASTStack stack) {
        QueryTreeNode last = null;
        for (QueryTreeNode ast : stack) {
            if (ast == parent)
                break;
            switch (ast.getType()) {
                case 7:
                case 8:
                case 18:
                case 70:
                case 85:
                case 86:
                    if (last != null && ast.getChildAt(0) != last)
                        return true;
                    break;
            }
            last = ast;
        }
        return false;
    }

    /**
     * Returns null when the candidate references no outside binding.
     */
    private VariableBinding deepestVarUsed(QueryTreeNode ast) {
        localVars.clear();
        return findDeepestVar(ast, null, localVars);
    }

    /**
     * Works in pre-order, so a node's own bindings enter localVars before its children are
     * searched. Type-159 references count unless isDeclared or local; type 23 counts all its
     * binder vars. The strict < keeps the first binding found when depths tie.
     */
    private static VariableBinding findDeepestVar(QueryTreeNode ast, VariableBinding current, Set<VariableBinding> localVars) {
        switch (ast.getType()) {
            case 159:
                VariableBinding var = ast.xqType;
                if (!var.isDeclared && !localVars.contains(var) &&
                        (current == null || current.depth < var.depth))
                    current = var;
                break;
            case 23:
                for (VariableBinding bvar : ast.getBinderVars())
                    if (!localVars.contains(bvar) &&
                            (current == null || current.depth < bvar.depth))
                        current = bvar;
                break;
            default:
                if (ast.xqType != null)
                    localVars.add(ast.xqType);
                if (ast.declaredType != null)
                    localVars.add(ast.declaredType);
                if (ast.resultType != null)
                    localVars.add(ast.resultType);
                if (ast.targetType != null)
                    localVars.add(ast.targetType);
                break;
        }
        for (QueryTreeNode child : ast)
            current = findDeepestVar(child, current, localVars);
        return current;
    }

    /**
     * Only these six node types are hoisting candidates.
     */
    private static boolean isHoistableKind(QueryTreeNode ast) {
        switch (ast.getType()) {
            case 7:
            case 119:
            case 120:
            case 122:
            case 123:
            case 201:
                return true;
        }
        return false;
    }

    /**
     * Returns false if this node or any descendant is a constructor.
     */
    private static boolean isContextFree(QueryTreeNode ast) {
        if (ast.isConstructor())
            return false;
        for (QueryTreeNode child : ast) {
            if (!isContextFree(child))
                return false;
        }
        return true;
    }

    /**
     * Stores each introduced binding's depth and maps it to a scope. Only the first registration
     * of a binding counts (containsKey), except for type 77, whose binder vars are overwritten
     * every time. Types 7/8 and 77 map to topScope, so expressions using them are never hoisted.
     * Other handled types map to the node itself.
     */
    private static void registerBindings(QueryTreeNode child, int depth,
                                         Map<VariableBinding, QueryTreeNode> parentASTs) {
        if (child == null)
            return;
        switch (child.getType()) {
            case 7:
            case 8:
                if (child.xqType != null && !parentASTs.containsKey(child.xqType)) {
                    child.xqType.depth = depth;
                    parentASTs.put(child.xqType, topScope);
                }
                if (child.resultType != null && !parentASTs.containsKey(child.resultType)) {
                    child.resultType.depth = depth;
                    parentASTs.put(child.resultType, topScope);
                }
                if (child.targetType != null && !parentASTs.containsKey(child.targetType)) {
                    child.targetType.depth = depth;
                    parentASTs.put(child.targetType, topScope);
                }
                break;
            case 18:
                if (child.xqType != null && !parentASTs.containsKey(child.xqType)) {
                    child.xqType.depth = depth;
                    parentASTs.put(child.xqType, child);
                }
                if (child.declaredType != null && !parentASTs.containsKey(child.declaredType)) {
                    child.declaredType.depth = depth;
                    parentASTs.put(child.declaredType, child);
                }
                if (child.resultType != null && !parentASTs.containsKey(child.resultType)) {
                    child.resultType.depth = depth;
                    parentASTs.put(child.resultType, child);
                }
                if (child.targetType != null && !parentASTs.containsKey(child.targetType)) {
                    child.targetType.depth = depth;
                    parentASTs.put(child.targetType, child);
                }
                break;
            // Registers declaredType here, then falls through to register xqType as well.
            case 70:
                if (child.declaredType != null && !parentASTs.containsKey(child.xqType)) {
                    child.declaredType.depth = depth;
                    parentASTs.put(child.declaredType, child);
                }
                // fall through
            case 74:
            case 85:
            case 86:
            case 96:
            case 98:
                if (child.xqType != null && !parentASTs.containsKey(child.xqType)) {
                    child.xqType.depth = depth;
                    parentASTs.put(child.xqType, child);
                }
                break;
            case 77:
                for (VariableBinding var : child.getBinderVars()) {
                    var.depth = depth;
                    parentASTs.put(var, topScope);
                }
                break;
        }
    }

    /**
     * Singly linked stack whose top is the innermost ancestor. push shares the existing tail, so
     * nested calls share outer entries. insertAfter rewrites below links, and that change is seen
     * by every stack sharing that tail.
     */
    private static class ASTStack implements Iterable<QueryTreeNode> {
        private final QueryTreeNode node;
        private ASTStack below;

        public ASTStack(QueryTreeNode root) {
            node = root;
        }

        public ASTStack push(QueryTreeNode ast) {
            ASTStack nstack = new ASTStack(ast);
            nstack.below = this;
            return nstack;
        }

        public Iterator<QueryTreeNode> iterator() {
            return new ASTStackIterator(this);
        }

        @Override
        public String toString() {
            // Prints bottom to top, naming each node type through TokenNames.
            return (below != null? below.toString() : "[") + " " + TokenNames.getTokenNames()[node.getType()];
        }

        /**
         * Splices a new entry for what just above the first entry, from the top, that holds after.
         * If no entry matches, it appends one at the bottom. The head is returned unchanged.
         */
        public ASTStack insertAfter(QueryTreeNode after, QueryTreeNode what) {
            ASTStack last = this,
                     nstack;
            for (ASTStack curr = this; curr != null; curr = curr.below) {
                if (curr.node == after) {
                    nstack = curr.push(what);
                    last.below = nstack;
                    return this;
                }
                last = curr;
            }
            nstack = new ASTStack(what);
            last.below = nstack;
            return this;
        }

        public static QueryTreeNode top(ASTStack stack) {
            return stack.node;
        }

        public static ASTStack rest(ASTStack stack) {
            return stack.below;
        }
    }

    /**
     * Yields nodes from top (innermost) to bottom; remove is unsupported and throws
     * MinetraXQueryInternalException.
     */
    private static class ASTStackIterator implements Iterator<QueryTreeNode> {
        private ASTStack cursor;

        public ASTStackIterator(ASTStack s) {
            cursor = s;
        }

        public boolean hasNext() {
            return cursor != null;
        }

        public QueryTreeNode next() {
            QueryTreeNode ret = ASTStack.top(cursor);
            cursor = ASTStack.rest(cursor);
            return ret;
        }

        public void remove() {
            throw new MinetraXQueryInternalException("remove() on ASTStackIterator");
        }
    }
}
