package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryInternalException;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.TreeNodeStream;

/**
 * Turns the query tree of {@link XQueryParser} (after the optimizer passes) into expressions:
 * assigns variable slots and builds one expression per node.
 */
public class QueryTreeWalker extends XQueryTreeParser {

    public QueryTreeWalker(TreeNodeStream input) {
        super(input);
    }

    public QueryModule parseQueryBody() throws RecognitionException {
        QueryTreeNode module = (QueryTreeNode) input.getTreeSource();
        Expression body = null;
        for (QueryTreeNode decl : module) {
            switch (decl.getType()) {
            case 34:
                moduleNamespace = decl.getText();
                break;
            case 62:
                variableDecl(decl);
                break;
            case 214:
            case 216:
                functionDecl(decl);
                break;
            default:
                body = expr(decl);
            }
        }
        // Only the last child that is not a declaration becomes the body, since each one
        // overwrites the one before. A module with none, such as a library of declarations only,
        // gets an empty sequence.
        return createQuery(body == null ? new EmptySequenceExpr(createInfo(module)) : body, null, null, module.flags);
    }

    private void variableDecl(QueryTreeNode decl) throws RecognitionException {
        QueryTreeNode init = decl.getChildAt(0);
        // A 64 initializer is external: the value comes by its name from outside and the
        // initializer is not evaluated.
        Expression value = init.getType() == 64 ? new ExternalVarDecl(createInfo(init), init.qName) : expr(init);
        if (decl.getChildCount() > 1) {
            // The type check wraps the initializer or the external value alike, and its message
            // names the variable.
            value = new TypeAssertionExpression(createInfo(decl), sequenceType(decl.getChildAt(1), 0),
                "type of variable $" + decl.qName, value);
        }
        // a prolog variable's slot is its index among the module's global variables
        decl.xqType.slot = globalVariables.size();
        addVariable(decl.xqType, value, variableCount);
    }

    private void functionDecl(QueryTreeNode decl) throws RecognitionException {
        List<VariableBinding> params = decl.getBinderVars();
        // Functions are looked up by name and arity, so a name may have one declaration per
        // parameter count.
        CompiledFunction function = findFunction(decl.qName, params.size());
        QueryTreeNode paramNodes = decl.getChildAt(0);
        SequenceType[] signature = new SequenceType[params.size()];
        for (int i = 0; i < signature.length; i++) {
            QueryTreeNode param = paramNodes.getChildAt(i);
            // A parameter with no declared type accepts any sequence (item()*).
            signature[i] = param.getChildCount() > 0 ? sequenceType(param.getChildAt(0), 0) : SequenceType.ITEM_STAR;
        }
        function.setSignature(signature);
        // Child 0 holds the parameters. An optional 93 return type at index 1 moves the body to
        // index 2.
        int next = 1;
        SequenceType returnType = SequenceType.ITEM_STAR;
        if (next < decl.getChildCount() && decl.getChildAt(next).getType() == 93) {
            returnType = sequenceType(decl.getChildAt(next++), 0);
        }
        function.setReturnType(returnType);
        // An external function keeps its signature and return type but gets no body and no frame.
        if (function.isExternal()) {
            return;
        }
        // a function body has a frame of its own: parameters first, then its local variables
        int outerCount = variableCount;
        variableCount = 0;
        for (VariableBinding param : params) {
            assignSlot(param);
        }
        Expression body = expr(decl.getChildAt(next));
        function.setExpression(body);
        // The frame size is the count reached after the whole body, parameters included.
        function.setNumVars(variableCount);
        variableCount = outerCount;
    }

    /** A 93 node: item type at index 0 and an optional occurrence indicator after it. */
    private SequenceType sequenceType(QueryTreeNode as, int index) {
        QueryTreeNode item = as.getChildAt(index);
        short card = 0;
        // With no occurrence indicator after the item type, the cardinality stays 0.
        if (index + 1 < as.getChildCount()) {
            switch (as.getChildAt(index + 1).getType()) {
            case 121:
                card = 1;
                break;
            case 119:
                card = 2;
                break;
            case 205:
                card = 3;
                break;
            }
        }
        switch (item.getType()) {
        case 35:
            return SequenceType.ofAtomicType(AbstractAtomicValue.lookupTypeCode(item.qName), card);
        case 206:
            // 206 always uses cardinality 4 and ignores any indicator read above.
            return SequenceType.create((short) 507, null, (short) 350, (short) 4);
        case 207:
            return SequenceType.create((short) 507, null, (short) 350, card);
        case 158:
            return SequenceType.create((short) 502, null, (short) 350, card);
        default:
            // The node kind comes from nodeKind, with the test's name.
            return SequenceType.create(nodeKind(item.getType()), item.qName, (short) 0, card);
        }
    }

    /** DOM node type of a kind test. */
    private static short nodeKind(int kindTest) {
        // Element (1), attribute (2), text (3), processing instruction (7), comment (8) and
        // document (9), as in DOM. Both 209 and a name test (35) give element.
        switch (kindTest) {
        case 209:
        case 35:
            return 1;
        case 210:
            return 2;
        case 157:
            return 3;
        case 155:
            return 7;
        case 156:
            return 8;
        case 208:
            return 9;
        default:
            return 502;
        }
    }

    private Expression[] children(QueryTreeNode n, int from) throws RecognitionException {
        // from must not exceed the child count, or the array size is negative.
        Expression[] result = new Expression[n.getChildCount() - from];
        for (int i = 0; i < result.length; i++) {
            result[i] = expr(n.getChildAt(from + i));
        }
        return result;
    }

    private Expression function(QueryTreeNode n, String local, Expression... args) {
        return createFunctionCall(createNamedInfo(n, XQueryNamespaceContext.fnName(local)), XQueryNamespaceContext.fnName(local), args, false, n.scope);
    }

    public Expression expr(QueryTreeNode n) throws RecognitionException {
        SourceInfo info = createInfo(n);
        int type = n.getType();
        switch (type) {
        case XQueryParser.EMPTY:
            return new EmptySequenceExpr(info);
        case 48: {
            ArrayList<Expression> list = new ArrayList<Expression>();
            for (Expression e : children(n, 0)) {
                list.add(e);
            }
            // The array is copied because createSequence takes a list.
            return createSequence(list, info);
        }
        case 37:
            return new StringConstant(info, n.getText());
        case 198:
            return new IntegerExpression(info, n.getText());
        case 199:
            // A decimal literal becomes a cast of its text to xs:decimal, so the digits are not
            // rounded through a double.
            return new CastExpression(info, XQueryNamespaceContext.xsName("decimal"), n.scope, namespaceResolver,
                new StringConstant(info, n.getText()), false);
        case 200:
            return new DoubleConstant(info, n.getText());
        case 139: // the context item: the node the query runs on, or the documents of a library
            return new ContextNodeStep(info);
        case 159: {
            // The checks run in order: Java-bound, imported, prolog global, and then a local slot
            // of the current frame.
            VariableBinding var = n.xqType;
            if (var.variable != null) {
                return new JavaVariableExpr(info, var.variable);
            }
            if (var.isImported) {
                // An imported variable is addressed by its position when that is set (>= 0),
                // otherwise by its slot.
                return new ImportedVariableExpr(info, var.name.getURI(), var.position >= 0 ? var.position : var.slot);
            }
            if (var.isDeclared && !var.isUnit) {
                // a prolog variable (parameters are declared units), read from the global variables
                return new VariableReferenceExpr(info, var.slot);
            }
            return new MultiVarExpression(info, var.slot);
        }
        case XQueryParser.PATH: {
            // The indexed form is tried first. stepQuery returns null before it evaluates any part
            // of the path, so the fallback below assigns no slot twice.
            Expression steps = stepQuery(n, info);
            if (steps != null)
                return steps;
            Expression lhs = expr(n.getChildAt(0));
            // The slot is assigned after the left side is built, so the binding is in scope only
            // on the right. The same order holds for the other binders below.
            assignSlot(n.xqType);
            Expression rhs = expr(n.getChildAt(1));
            return new ForLetClause(info, (short) 2, n.xqType.slot, -1, lhs, rhs, null);
        }
        case XQueryParser.PREDICATE: {
            // The base is built before the binder slots, so it cannot see the predicate's
            // variables. At least three binder variables are expected.
            Expression base = expr(n.getChildAt(0));
            List<VariableBinding> vars = n.getBinderVars();
            for (VariableBinding var : vars) {
                assignSlotIfUsed(var);
            }
            Expression cond = expr(n.getChildAt(1));
            return new FilterExpression(info, (short) 0, vars.get(0).slot, vars.get(1).slot, vars.get(2).slot,
                cond, base);
        }
        case XQueryParser.ROOT:
            // the root of the query's context item: its document, or the documents of its library, each its own root
            if (n.getChildAt(0).getType() == 139)
                return new ContextDocumentsExpr(info);
            return function(n, "root", expr(n.getChildAt(0)));
        case 35:
            return new NodeTest(info, SequenceType.create((short) 1, n.qName, (short) 0, (short) 1),
                expr(n.getChildAt(0)));
        case 158:
            return expr(n.getChildAt(0));
        case 155:
        case 156:
        case 157:
        case 208:
        case 209:
        case 210:
            return new NodeTest(info, SequenceType.create(nodeKind(type), n.qName, (short) 0, (short) 1),
                expr(n.getChildAt(0)));
        case 142:
            return new AttributeAxis(info, n.qName, expr(n.getChildAt(0)));
        case 143:
            return new NodeAxis(info, 3, expr(n.getChildAt(0)));
        case 144:
            return new NodeAxis(info, 0, expr(n.getChildAt(0)));
        case 145:
            return new NodeAxis(info, 1, expr(n.getChildAt(0)));
        case 146:
            return new NodeAxis(info, 2, expr(n.getChildAt(0)));
        case 147:
            return new ParentAxis(info, expr(n.getChildAt(0)));
        case 148:
            return new AncestorAxis(info, expr(n.getChildAt(0)));
        case 149:
            return new AncestorOrSelfAxis(info, expr(n.getChildAt(0)));
        case 150:
            return new FollowingAxisExpression(info, expr(n.getChildAt(0)));
        case 151:
            return new FollowingSiblingAxis(info, expr(n.getChildAt(0)));
        case 152:
            return new PrecedingAxisExpression(info, expr(n.getChildAt(0)));
        case 153:
            return new PrecedingSiblingAxis(info, expr(n.getChildAt(0)));
        case 70:
        case 74:
        case 215: { // copy $v := source binds $v as a let binds it, to a copy of the source node
            Expression input = expr(n.getChildAt(0));
            if (type == 215) {
                input = new TransformCopyExpression(info, input);
            }
            assignSlot(n.xqType);
            int positionSlot = -1;
            if (n.declaredType != null) {
                assignSlotIfUsed(n.declaredType);
                positionSlot = n.declaredType.slot;
            }
            Expression rest = expr(n.getChildAt(1));
            // 70 gives clause kind 0 and both 74 and 215 give kind 1. With no positional variable
            // the position slot is -1.
            return new ForLetClause(info, (short) (type == 70 ? 0 : 1), n.xqType.slot, positionSlot, input, rest, null);
        }
        case 75:
            return new WhereClause(info, expr(n.getChildAt(0)), expr(n.getChildAt(1)));
        case XQueryParser.TUPLE:
            return new TupleBinderExpr(info, slots(n.getBinderVars()));
        case 77:
            return orderBy(n, info);
        case 18: {
            // group by (GroupByOptimizer): the items, the grouped nodes of an item, its keys and
            // the return; resultType binds the item, xqType the key and targetType the group
            Expression items = expr(n.getChildAt(0));
            // The item slot is assigned before the grouped expression, which reads the item. The
            // key and group slots come only after the keys, so only the return sees them.
            assignSlot(n.resultType);
            Expression grouped = expr(n.getChildAt(1));
            Expression keys = expr(n.getChildAt(2));
            assignSlot(n.xqType);
            assignSlot(n.targetType);
            return new GroupByExpr(info, items, grouped, keys, expr(n.getChildAt(3)), n.resultType.slot, n.xqType.slot,
                n.targetType.slot);
        }
        case 85:
        case 86: {
            Expression binding = expr(n.getChildAt(0));
            assignSlot(n.xqType);
            Expression condition = expr(n.getChildAt(1));
            return new QuantifiedExpression(info, type == 85, n.xqType.slot, binding, condition);
        }
        case 95: // modify updates return result
            return new ApplyModifications(info, expr(n.getChildAt(0)), expr(n.getChildAt(1)));
        case 96: {
            TypeSwitchExpr typeswitch = new TypeSwitchExpr(info, expr(n.getChildAt(0)));
            for (int i = 1; i < n.getChildCount(); i++) {
                QueryTreeNode c = n.getChildAt(i);
                if (c.xqType != null) {
                    assignSlot(c.xqType);
                }
                // A case without a variable gets slot -1. Only a 98 case carries a type; any other
                // case matches every sequence. A case's return is always its last child.
                typeswitch.addCase(new TypeSwitchCase(c.xqType == null ? -1 : c.xqType.slot,
                    c.getType() == 98 ? sequenceType(c.getChildAt(0), 0) : SequenceType.ITEM_STAR,
                    expr(c.getChildAt(c.getChildCount() - 1))));
            }
            return typeswitch;
        }
        case 217:
            return new DeleteExpression(info, expr(n.getChildAt(0)));
        case 218:
            return new InsertExpr(info, n.flags, expr(n.getChildAt(0)), expr(n.getChildAt(1)));
        case 219: // rename node target as name: minetra:rename-to(target, xs:QName("name"))
            return createFunctionCall(createNamedInfo(n, XQueryNamespaceContext.minetraName("rename-to")), XQueryNamespaceContext.minetraName("rename-to"),
                new Expression[] {expr(n.getChildAt(0)), new CastExpression(info, XQueryNamespaceContext.xsName("QName"), n.scope, namespaceResolver,
                    new StringConstant(info, n.getChildAt(1).getText()), false)}, false, n.scope);
        case 220:
        case 221:
            return new ReplaceExpr(info, expr(n.getChildAt(0)), expr(n.getChildAt(1)), type == 221);
        case 99:
            return new ConditionalExpr(info, expr(n.getChildAt(0)), expr(n.getChildAt(1)), expr(n.getChildAt(2)));
        case 102:
        case 103:
            return new AndOrExpr(info, type == 103, children(n, 0));
        case 36:
        case 104:
        case 105:
        case 106:
        case 107:
        case 108:
            return new ComparisonExpr(info, comparisonCode(type), expr(n.getChildAt(0)), expr(n.getChildAt(1)), n.scope);
        case 109:
        case 110:
        case 111:
        case 112:
        case 113:
        case 114:
            return new ValueComparisonExpr(info, comparisonCode(type), expr(n.getChildAt(0)), expr(n.getChildAt(1)));
        case 115:
        case 116:
        case 117:
            // 115 gives 0, 116 gives 2 and 117 gives 3. Code 1 is never produced here.
            return new NodeComparison(info, type == 115 ? 0 : type - 114, expr(n.getChildAt(0)), expr(n.getChildAt(1)));
        case 119:
        case 120:
        case 121:
        case 122:
        case 123:
        case 124: {
            // add, subtract, multiply, divide, modulo, integer divide
            int op = type == 123 ? 5 : type == 124 ? 4 : type - 119;
            return new ArithmeticExpr(info, op, atomized(n.getChildAt(0)), atomized(n.getChildAt(1)));
        }
        case XQueryParser.UNARY_MINUS:
            return new UnaryExpr(info, 1, atomized(n.getChildAt(0)));
        case XQueryParser.UNARY_PLUS:
            return new UnaryExpr(info, 0, atomized(n.getChildAt(0)));
        case 118:
            return new RangeExpression(info, expr(n.getChildAt(0)), expr(n.getChildAt(1)));
        case 125:
            return new UnionExpression(info, expr(n.getChildAt(0)), expr(n.getChildAt(1)));
        case 127:
            return new IntersectOperator(info, expr(n.getChildAt(0)), expr(n.getChildAt(1)));
        case 128:
            return new ExceptOperator(info, expr(n.getChildAt(0)), expr(n.getChildAt(1)));
        case 129:
            return new InstanceOfExpr(info, sequenceType(n, 1), expr(n.getChildAt(0)));
        case 130:
            return new TreatExpression(info, sequenceType(n, 1), expr(n.getChildAt(0)));
        case 131:
            return new CastableExpr(info, n.getChildAt(1).qName, n.scope, namespaceResolver, expr(n.getChildAt(0)),
                n.getChildCount() > 2);
        case 132:
            return new CastExpression(info, n.getChildAt(1).qName, n.scope, namespaceResolver, expr(n.getChildAt(0)),
                n.getChildCount() > 2);
        case 19: // fn:distinct-values, as GroupByOptimizer reads and builds it
        case 201: {
            // fn:not, fn:exists, fn:empty and fn:unordered are expressions, not library functions
            int fnFlags = FunctionFlags.getFlags(n.qName, n.getChildCount());
            // Flags not listed here fall through to an ordinary library call.
            if (fnFlags == 11)
                return new XQueryNotExpression(info, expr(n.getChildAt(0)));
            if (fnFlags == 12 || fnFlags == 13)
                return new ExistsEmptyPlan(info, expr(n.getChildAt(0)), fnFlags == 13);
            if (fnFlags == 15)
                return new UnorderedExpression(info, expr(n.getChildAt(0)));
            if (fnFlags == 10) // minetra:input(), the children of the query's context library
                return new ContextDocumentsExpr(info);
            if (fnFlags == 14)
                return new FullTextSearchExpr(info, expr(n.getChildAt(0)), expr(n.getChildAt(1)),
                    n.getChildCount() > 2 ? expr(n.getChildAt(2)) : null);
            if (fnFlags == 17)
                return new MetadataAxis(info, expr(n.getChildAt(0)),
                    n.getChildCount() > 1 ? expr(n.getChildAt(1)) : new EmptySequenceExpr(info));
            return createFunctionCall(createNamedInfo(n, n.qName), n.qName, children(n, 0), false, n.scope);
        }
        case 160:
            return new OrderedExpression(info, expr(n.getChildAt(0)));
        case 14:
            return new UnorderedExpression(info, expr(n.getChildAt(0)));
        case 161:
        case 162:
        case 163: // validate is strict unless lax
            // Both 161 and 162 are strict.
            return new ValidateExpression(info, type != 163, namespaceResolver, expr(n.getChildAt(0)));
        case XQueryParser.CONTENT:
            return expr(n.getChildAt(0));
        case 172:
            return new TextConstructor(info, new StringLiteral(info, n.getText()));
        case XQueryParser.DIRECT_ELEMENT: {
            ArrayList<Expression> content = new ArrayList<Expression>();
            for (Expression e : children(n, 0)) {
                content.add(e);
            }
            return new ElementConstructor(info, n.scope, null, createSequence(content, info), n.qName);
        }
        case 189:
            return new ElementConstructor(info, n.scope, null, expr(n.getChildAt(0)), n.qName);
        case 190:
            return new ElementConstructor(info, n.scope, expr(n.getChildAt(0)), expr(n.getChildAt(1)), null);
        case 191: {
            QueryTreeNode value = n.getChildAt(0);
            // A literal attribute value is built part by part. Any other value is an expression of
            // its own.
            Expression content = value.getType() == XQueryParser.ATTR_VALUE ? attributeValue(value) : expr(value);
            return new AttributeConstructor(info, n.scope, null, content, n.qName);
        }
        case 192:
            return new AttributeConstructor(info, n.scope, expr(n.getChildAt(0)), expr(n.getChildAt(1)), null);
        case 193:
            return new DocumentConstructor(info, expr(n.getChildAt(0)));
        case 194:
            return new TextConstructor(info, expr(n.getChildAt(0)));
        case 197:
            return new CommentConstructor(info, expr(n.getChildAt(0)));
        case 195:
            return new ProcessingInstructionConstructor(info, n.scope, null, expr(n.getChildAt(0)), n.qName);
        case 196:
            return new ProcessingInstructionConstructor(info, n.scope, expr(n.getChildAt(0)), expr(n.getChildAt(1)), null);
        default:
            throw new MinetraXQueryInternalException(info, "unexpected node in query tree: "
                + QueryCompiler.tokenName(type));
        }
    }

    /**
     * A path of name tests on the child, descendant or descendant-or-self axis, each step with at most
     * one predicate that {@link #predicateStep} takes, as the step tree that the index planner reads
     * ({@link IndexedPathIterator}). Null for any other path, which is then a for over its steps.
     */
    private Expression stepQuery(QueryTreeNode n, SourceInfo info) throws RecognitionException {
        ArrayList<QueryTreeNode> paths = new ArrayList<QueryTreeNode>();
        QueryTreeNode start = n;
        // Steps are collected outermost-last by inserting at the front, and start ends on the
        // first node that is not a path, the path's input.
        for (; start.getType() == XQueryParser.PATH; start = start.getChildAt(0)) {
            paths.add(0, start);
        }
        // the root step evaluates the start of the path; each further step is the left of the one before
        StepTreeNode root = new StepTreeNode();
        StepTreeNode last = root;
        for (QueryTreeNode path : paths) {
            QueryTreeNode test = path.getChildAt(1);
            StepTreeNode predicate = null;
            if (test.getType() == XQueryParser.PREDICATE) {
                predicate = predicateStep(test.getChildAt(1), test.xqType);
                if (predicate == null)
                    return null;
                test = test.getChildAt(0);
            }
            // a name test (35) on axis 144 child, 145 descendant or 146 descendant-or-self of the path's context
            if (test.getType() != 35)
                return null;
            QueryTreeNode axis = test.getChildAt(0);
            // Every step must start from the path's own variable, or the path is not a plain step
            // chain.
            if (axis.getType() < 144 || axis.getType() > 146 || !isVariable(axis.getChildAt(0), path.xqType))
                return null;
            StepTreeNode step = new StepTreeNode();
            // step type 1 child, 2 descendant, 3 descendant-or-self; kind 0 a name test
            step.type = (short) (axis.getType() - 143);
            step.kind = 0;
            step.name = test.qName;
            // The predicate hangs under its step before the step is added to the chain.
            if (predicate != null)
                addStep(step, predicate);
            addStep(last, step);
            last = step;
        }
        root.expression = expr(start);
        return new StepQueryExpr(info, root);
    }

    /**
     * A predicate of a step, on its context variable: {@code @name = 'literal'} (type 9, general =,
     * kind 7 an attribute) or {@code minetra:fts(., 'literal')} (type 19 full text, kind 5 the node
     * itself), with the literal as the predicate's value. Null for any other condition.
     */
    private StepTreeNode predicateStep(QueryTreeNode cond, VariableBinding context) throws RecognitionException {
        // The condition must have exactly two operands, the second a string literal (37).
        if (cond.getChildCount() != 2 || cond.getChildAt(1).getType() != 37)
            return null;
        QueryTreeNode operand = cond.getChildAt(0);
        StepTreeNode predicate = new StepTreeNode();
        if (cond.getType() == 36 && operand.getType() == 142 && isVariable(operand.getChildAt(0), context)) {
            predicate.type = 9;
            predicate.kind = 7;
            predicate.name = operand.qName;
        } else if (cond.getType() == 201 && FunctionFlags.getFlags(cond.qName, 2) == 14 && isVariable(operand, context)) {
            predicate.type = 19;
            predicate.kind = 5;
        } else {
            return null;
        }
        // The literal is the only part evaluated, and only after the pattern has matched.
        predicate.expression = expr(cond.getChildAt(1));
        return predicate;
    }

    /** A reference (159) to the given variable. */
    private static boolean isVariable(QueryTreeNode n, VariableBinding var) {
        return n.getType() == 159 && n.xqType == var;
    }

    /** Arithmetic operands are atomized, as the arithmetic expression takes atomic values. */
    private Expression atomized(QueryTreeNode n) throws RecognitionException {
        return function(n, "data", expr(n));
    }

    /** Literal parts and enclosed expressions as they are; AttributeConstructor atomizes them and joins the values. */
    private Expression attributeValue(QueryTreeNode value) throws RecognitionException {
        SourceInfo info = createInfo(value);
        ArrayList<Expression> parts = new ArrayList<Expression>();
        for (QueryTreeNode part : value) {
            if (part.getType() == 37) {
                parts.add(new StringLiteral(info, part.getText()));
            } else {
                parts.add(expr(part));
            }
        }
        // A value that is a single literal is returned without a sequence around it. An empty
        // value gives an empty sequence.
        if (parts.size() == 1 && value.getChildAt(0).getType() == 37) {
            return parts.get(0);
        }
        return createSequence(parts, info);
    }

    private Expression orderBy(QueryTreeNode n, SourceInfo info) throws RecognitionException {
        // Child 0 is the binder, children 1 to last-1 are the order specs, and the last child is
        // the return.
        Expression binder = expr(n.getChildAt(0));
        int last = n.getChildCount() - 1;
        ArrayList<Expression> specs = new ArrayList<Expression>();
        ArrayList<Expression> flagExprs = new ArrayList<Expression>();
        ArrayList<boolean[]> flags = new ArrayList<boolean[]>();
        for (int i = 1; i < last; i++) {
            QueryTreeNode spec = n.getChildAt(i);
            specs.add(expr(spec.getChildAt(0)));
            // flagExprs stays parallel to specs, with null for every spec.
            flagExprs.add(null);
            // The first flag is set when bit 1 is clear, the second when bit 2 is set. For
            // example, flags 3 gives {false, true}.
            flags.add(new boolean[] {(spec.flags & 1) == 0, (spec.flags & 2) != 0});
        }
        Expression ret = expr(n.getChildAt(last));
        // the parser marks "stable order by" as optimized, which also keeps FlworRewriter off it
        return new OrderByExpr(info, binder, n.optimized, specs, flagExprs, flags, slots(n.getBinderVars()), ret);
    }

    private static int[] slots(List<VariableBinding> vars) {
        int[] slots = new int[vars.size()];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = vars.get(i).slot;
        }
        return slots;
    }

    /** Operator codes of the comparison classes: 0 eq, 1 ne, 2 lt, 3 gt, 4 le, 5 ge. */
    private static short comparisonCode(int type) {
        // Both 106 and 112 give 4 (le), and 107 and 113 give 3 (gt). 108, 114 and any other type
        // fall to 5.
        switch (type) {
        case 36:
        case 109:
            return 0;
        case 104:
        case 110:
            return 1;
        case 105:
        case 111:
            return 2;
        case 107:
        case 113:
            return 3;
        case 106:
        case 112:
            return 4;
        default:
            return 5;
        }
    }
}
