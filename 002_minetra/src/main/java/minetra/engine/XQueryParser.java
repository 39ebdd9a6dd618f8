package minetra.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.MismatchedTokenException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;
import org.antlr.runtime.tree.TreeAdaptor;

/**
 * Recursive-descent XQuery parser over the tokens of {@link XQueryLexer}. It builds the query tree
 * that the optimizers and {@link QueryTreeWalker} read: lexer token types are the node types,
 * plus the imaginary roots below. Variable references are bound to their declarations here.
 */
public class XQueryParser extends XQueryParserBase {

    // imaginary node types
    public static final int EMPTY = 4, MODULE = 5, PARAMS = 6, PATH = 7, PREDICATE = 8, UNARY_MINUS = 11,
        UNARY_PLUS = 12, TUPLE = 23, ORDER_SPEC = 24, ATTR_VALUE = 25, CONTENT = 26, DIRECT_ELEMENT = 27,
        ROOT = 28;

    /**
     * Types without a symbolic name get a placeholder "T" + i, so every type from 0 to 221 has an
     * entry. Entries 0 to 3 are the ANTLR reserved types. EMPTY, UNARY_MINUS and UNARY_PLUS keep
     * placeholder names.
     */
    public static final String[] tokenNames = new String[222];
    static {
        for (int i = 0; i < tokenNames.length; i++) {
            tokenNames[i] = "T" + i;
        }
        tokenNames[0] = "<invalid>";
        tokenNames[1] = "<EOR>";
        tokenNames[2] = "<DOWN>";
        tokenNames[3] = "<UP>";
        tokenNames[MODULE] = "MODULE";
        tokenNames[PARAMS] = "PARAMS";
        tokenNames[PATH] = "PATH";
        tokenNames[PREDICATE] = "PREDICATE";
        tokenNames[TUPLE] = "TUPLE";
        tokenNames[ORDER_SPEC] = "ORDER_SPEC";
        tokenNames[ATTR_VALUE] = "ATTR_VALUE";
        tokenNames[CONTENT] = "CONTENT";
        tokenNames[DIRECT_ELEMENT] = "DIRECT_ELEMENT";
        tokenNames[ROOT] = "ROOT";
    }

    /** Set when the query is evaluated against a context item. */
    public boolean hasContext;
    /** Bit 2: strict mode (declare option minetra:strict "true"). */
    public int flags;
    /**
     * Keyed by the imported schema URI; importing the same URI again replaces its location list.
     */
    public final HashMap<String, List<String>> importedSchemata = new HashMap<String, List<String>>();
    public String moduleNamespace;

    protected TreeAdaptor adaptor;

    // innermost context variable of paths and predicates last; null where no context is bound
    private final ArrayList<VariableBinding> contextVars = new ArrayList<VariableBinding>();
    // position and size variables of the innermost predicate
    private final ArrayList<VariableBinding[]> predicateVars = new ArrayList<VariableBinding[]>();

    public XQueryParser(TokenStream stream, XQueryLexer lexer, ModuleImporter importer) {
        super(stream);
        this.moduleLoader = importer;
    }

    public void setAdaptor(TreeAdaptor adaptor) {
        this.adaptor = adaptor;
    }

    public QueryDebugSettings getSettings() {
        return staticContext;
    }

    public Token getErrorToken(RecognitionException e) {
        return getRecognitionToken(e);
    }

    public String[] getTokenNames() {
        return tokenNames;
    }

    // ---- token helpers

    private int la(int i) {
        return input.LA(i);
    }

    private Token consumeToken() {
        Token t = input.LT(1);
        input.consume();
        return t;
    }

    /**
     * Throws without consuming, so the stream still points at the offending token.
     */
    private Token match(int type) throws RecognitionException {
        if (la(1) != type) {
            throw new MismatchedTokenException(type, input);
        }
        return consumeToken();
    }

    private boolean accept(int type) {
        if (la(1) == type) {
            input.consume();
            return true;
        }
        return false;
    }

    private RecognitionException noViable(String rule) {
        return new NoViableAltException(rule, 0, 0, input);
    }

    /**
     * The node captures the namespace scope current at creation. A declaration that comes later is
     * not visible to it, which is why parseDirectElement reassigns element.scope after reading the
     * xmlns attributes.
     */
    private QueryTreeNode node(Token t) {
        QueryTreeNode n = adaptor != null ? (QueryTreeNode) adaptor.create(t)
            : new QueryTreeNode(t, staticContext.getCurrentSetting());
        n.scope = namespaceContext.getScope();
        return n;
    }

    private QueryTreeNode node(int type, Token t) {
        // Retypes a copy of the token, so the token in the stream keeps its own type while text
        // and position carry over.
        CommonToken token = new CommonToken(t);
        token.setType(type);
        return node(token);
    }

    private QueryTreeNode node(int type, Token t, QueryTreeNode... children) {
        QueryTreeNode n = node(type, t);
        for (QueryTreeNode c : children) {
            n.addChild(c);
        }
        return n;
    }

    private ExpandedQName qname(Token t, int kind) {
        return resolveQName((CommonToken) t, t.getText(), kind);
    }

    private QueryTreeNode varRef(Token t, VariableBinding var) {
        QueryTreeNode ref = node(159, t);
        ref.xqType = var;
        return ref;
    }

    // ---- module and prolog

    public QueryTreeNode parseQuery() throws RecognitionException {
        QueryTreeNode module = node(MODULE, input.LT(1));
        if (la(1) == 38) {
            consumeToken();
            accept(39);
            match(33);
        }
        // The module prefix is bound before the prolog, so declarations can use it. The 34 child's
        // text is replaced by the namespace URI, and a library module gets no body expression.
        if (la(1) == 34) {
            isModule = true;
            consumeToken();
            String prefix = match(35).getText();
            match(36);
            moduleNamespace = match(37).getText();
            namespaceContext.add(prefix, moduleNamespace);
            match(33);
            module.addChild(node(34, input.LT(-1)));
            module.getChildAt(0).setText(moduleNamespace);
        }
        // Every declaration must be followed by 33. parseDeclaration consumes nothing when it
        // returns false, which ends the prolog.
        while (parseDeclaration(module)) {
            match(33);
        }
        if (!isModule) {
            module.addChild(parseExpr());
        }
        // Any token left after the body fails the whole query.
        if (la(1) != Token.EOF) {
            throw noViable("query");
        }
        return module;
    }

    private boolean parseDeclaration(QueryTreeNode module) throws RecognitionException {
        Token t = input.LT(1);
        switch (la(1)) {
        case 202: { // declare namespace p = "uri"
            consumeToken();
            String prefix = match(35).getText();
            match(36);
            String uri = match(37).getText();
            // Only prolog declarations are counted here. xmlns attributes and import prefixes go
            // straight to namespaceContext and never reach this check.
            if (!declaredNamespaces.add(prefix)) {
                raiseParseError(sourceInfo((CommonToken) t), "XQST0033", "namespace prefix " + prefix + " declared twice");
            }
            namespaceContext.add(prefix, uri);
            return true;
        }
        case 59: // declare default element namespace "uri"
        case 203: { // declare default function namespace "uri"
            consumeToken();
            match(58);
            String uri = match(37).getText();
            // The default element namespace is bound as the empty prefix, so unprefixed names
            // resolve through resolvePrefix(""). The function namespace is kept apart from the
            // chain.
            if (t.getType() == 59) {
                namespaceContext.add("", uri);
            } else {
                functionNamespace = uri;
            }
            return true;
        }
        case 211: // declare boundary-space
            consumeToken();
            // The token after the keyword is consumed whatever its type; anything other than 46
            // counts as the other setting. The same holds for the next three declarations.
            preserveSpace = consumeToken().getType() == 46;
            return true;
        case 213: // declare construction
            consumeToken();
            constructionStrip = consumeToken().getType() == 212;
            return true;
        case 42: // declare ordering
            consumeToken();
            isOrderedMode = consumeToken().getType() == 43;
            return true;
        case 51: // declare default order empty greatest/least
            consumeToken();
            hasEmptyOrderDecl = consumeToken().getType() == 52;
            return true;
        case 54: // declare revalidation strict, lax or skip: QueryModule's modes 2, 1 and 0
        case 55:
        case 56:
            consumeToken();
            // 56 - type gives 54 → 2, 55 → 1 and 56 → 0.
            module.flags = (short) (56 - t.getType());
            return true;
        case 45: // declare copy-namespaces preserve|no-preserve, inherit|no-inherit
            // The copy-namespaces choices are consumed and not stored.
            consumeToken();
            consumeToken();
            match(48);
            consumeToken();
            return true;
        case 41: // declare base-uri
        case 204: // declare default collation
            consumeToken();
            match(37);
            // The URI is consumed but not kept; only the flag records the declaration.
            if (t.getType() == 41) {
                hasBaseUri = true;
            } else {
                hasDefaultCollation = true;
            }
            return true;
        case 40: { // declare option name "value"
            consumeToken();
            ExpandedQName name = qname(match(35), 1);
            String value = match(37).getText();
            hasPrologOption = true;
            // Only the exact value "true" sets the bit. Other values, and every other option, only
            // set hasPrologOption.
            if (name.equals("http://www.x-hive.com/2001/08/xquery-functions", "strict") && value.equals("true")) {
                flags |= 2;
            }
            return true;
        }
        case 57: // import schema
        case 61: { // import module
            consumeToken();
            String prefix = null;
            if (accept(58)) {
                prefix = match(35).getText();
                match(36);
            } else if (t.getType() == 57) {
                accept(59);
            }
            String uri = match(37).getText();
            ArrayList<String> locations = new ArrayList<String>();
            if (la(1) == 60) {
                locations.add(consumeToken().getText());
                while (accept(48)) {
                    locations.add(match(37).getText());
                }
            }
            // The prefix is bound before importModule runs, so the binding is already in place
            // during the import.
            if (prefix != null) {
                namespaceContext.add(prefix, uri);
            }
            if (t.getType() == 57) {
                hasSchemaImport = true;
                importedSchemata.put(uri, locations);
            } else {
                importModule(uri, locations, sourceInfo((CommonToken) t));
            }
            return true;
        }
        case 62: // declare variable $name [as type] (:= expr | external)
            module.addChild(parseVarDecl());
            return true;
        case 214:
        case 216:
            module.addChild(parseFunctionDecl());
            return true;
        default:
            return false;
        }
    }

    /**
     * The variable is declared only after its initializer is parsed, so the initializer cannot see
     * the variable itself. The children are value first, then the optional type, although the type
     * is read before the value.
     */
    private QueryTreeNode parseVarDecl() throws RecognitionException {
        QueryTreeNode decl = node(consumeToken());
        Token nameToken = match(159);
        ExpandedQName name = qname(nameToken, 1);
        QueryTreeNode type = la(1) == 93 ? parseTypeDeclaration() : null;
        QueryTreeNode value;
        if (la(1) == 64) {
            value = node(consumeToken());
            value.qName = name;
        } else {
            match(63);
            value = parseExprSingle();
        }
        decl.xqType = variableScope.declare(name, false, true);
        decl.qName = name;
        decl.addChild(value);
        if (type != null) {
            decl.addChild(type);
        }
        return decl;
    }

    private QueryTreeNode parseFunctionDecl() throws RecognitionException {
        Token t = consumeToken();
        QueryTreeNode decl = node(t);
        Token nameToken = match(201);
        ExpandedQName name = qname(nameToken, 2);
        if (name.getURI() == null || name.getURI().length() == 0) {
            raiseParseError(sourceInfo((CommonToken) nameToken), "XQST0060", "function " + name + " is not in a namespace");
        }
        decl.qName = name;
        match(81);
        // Parameters live in their own scope, which is popped at the end, so they are visible only
        // in the body.
        variableScope.pushScope();
        QueryTreeNode params = node(PARAMS, nameToken);
        // A linked set keeps the parameters in declaration order for CompiledFunction and rejects
        // a repeated name.
        LinkedHashSet<ExpandedQName> argNames = new LinkedHashSet<ExpandedQName>();
        ArrayList<VariableBinding> vars = new ArrayList<VariableBinding>();
        if (la(1) != 82) {
            do {
                match(72);
                Token pt = match(159);
                ExpandedQName pname = qname(pt, 1);
                if (!argNames.add(pname)) {
                    raiseParseError(sourceInfo((CommonToken) pt), "XQST0039", "duplicate parameter " + pname);
                }
                QueryTreeNode param = node(pt);
                param.xqType = variableScope.declare(pname, true, true);
                vars.add(param.xqType);
                if (la(1) == 93) {
                    param.addChild(parseTypeDeclaration());
                }
                params.addChild(param);
            } while (accept(48));
        }
        match(82);
        params.setBinderVars(vars);
        decl.addChild(params);
        if (la(1) == 93) {
            decl.addChild(parseTypeDeclaration());
        }
        boolean external = la(1) == 64;
        // The function is registered before its body is parsed.
        CompiledFunction function = new CompiledFunction(sourceInfo((CommonToken) nameToken), name, argNames,
            t.getType() == 216, external, false);
        addFunction(function);
        decl.setBinderVars(vars);
        if (external) {
            consumeToken();
        } else {
            match(68);
            // A null entry hides any enclosing context variable, so "." in a body becomes a plain
            // 139 node. An empty body "{}" becomes an EMPTY node.
            contextVars.add(null);
            inFunctionBody = true;
            decl.addChild(la(1) == 69 ? node(EMPTY, input.LT(1)) : parseExpr());
            inFunctionBody = false;
            contextVars.remove(contextVars.size() - 1);
            match(69);
        }
        variableScope.popScope();
        return decl;
    }

    // ---- sequence types: a 93 node holding the item type node and an occurrence (121, 119, 205)

    private QueryTreeNode parseTypeDeclaration() throws RecognitionException {
        QueryTreeNode as = node(match(93));
        parseSequenceType(as);
        return as;
    }

    private void parseSequenceType(QueryTreeNode parent) throws RecognitionException {
        Token t = consumeToken();
        QueryTreeNode item = node(t);
        switch (t.getType()) {
        case 35: // atomic type
            item.qName = qname(t, 3);
            break;
        case 206: // empty-sequence()
        case 207: // item()
            break;
        case 156:
        case 157:
        case 158:
        case 208:
        case 209:
        case 210:
            // kind test: optional name (or '*') then ')'
            if (la(1) == 35 || la(1) == 121) {
                Token n = consumeToken();
                if (n.getType() == 35) {
                    item.qName = qname(n, t.getType() == 209 ? 0 : 1);
                }
                // A second argument, a type name with an optional 205, is consumed and dropped.
                if (accept(48)) {
                    match(35);
                    accept(205);
                }
            }
            match(82);
            break;
        default:
            throw new MismatchedTokenException(35, input);
        }
        parent.addChild(item);
        // At most one occurrence indicator is taken, and it becomes a sibling of the item node.
        if (la(1) == 121 || la(1) == 119 || la(1) == 205) {
            parent.addChild(node(consumeToken()));
        }
    }

    // ---- expressions

    public QueryTreeNode parseExpr() throws RecognitionException {
        Token t = input.LT(1);
        QueryTreeNode first = parseExprSingle();
        // A single expression is returned unwrapped, so a 48 node always has two or more children.
        if (la(1) != 48) {
            return first;
        }
        QueryTreeNode seq = node(48, t, first);
        while (accept(48)) {
            seq.addChild(parseExprSingle());
        }
        return seq;
    }

    private QueryTreeNode parseExprSingle() throws RecognitionException {
        switch (la(1)) {
        case 70:
        case 74:
            return parseFlwor();
        case 85:
        case 86:
            return parseQuantified();
        case 99:
            return parseIf();
        case 96:
            return parseTypeswitch();
        case 215: // copy $v := source modify updates return result
            return parseQuantified();
        case 217: // delete node target
        case 218: // insert node source (into | as first into | as last into | after | before) target
        case 219: // rename node target as name
        case 220: // replace node target with source
        case 221: { // replace value of node target with source
            // Any update expression marks the query as updating; only the modify part of a copy
            // restores the earlier flag.
            hasUpdatingQuery = true;
            QueryTreeNode n = node(consumeToken());
            n.addChild(parseExprSingle());
            if (n.getType() == 218) {
                // InsertExpr's kind: 0 before, 1 after, 2 as first into, 3 into and as last into
                int where = la(1);
                // Only 88 to 92 are allowed: 92 → 0, 91 → 1, 88 → 2, and 89 or 90 → 3. Any other
                // token reports 90 as expected.
                if (where < 88 || where > 92) {
                    throw new MismatchedTokenException(90, input);
                }
                consumeToken();
                n.flags = (short) (where == 92 ? 0 : where == 91 ? 1 : where == 88 ? 2 : 3);
            } else if (n.getType() == 219) {
                match(93);
            } else if (n.getType() != 217) {
                match(94);
            }
            // The first child is always the expression after the keyword. Rename then adds a 35
            // name node, delete adds nothing, and the rest add a second expression.
            if (n.getType() == 219) {
                // the lexer reads the new name after 'as' as a QName, kept as its string
                n.addChild(node(match(35)));
            } else if (n.getType() != 217) {
                n.addChild(parseExprSingle());
            }
            return n;
        }
        default:
            return parseOr();
        }
    }

    /**
     * FLWOR: a chain of 70/74/75 clauses linked through child 1, ending in the return expression;
     * with an order by, XQueryParserBase.rewriteFlwor places the 77 node.
     */
    private QueryTreeNode parseFlwor() throws RecognitionException {
        variableScope.pushScope();
        QueryTreeNode first = null;
        QueryTreeNode last = null;
        // Each clause becomes the child of the one before it, and the first clause is returned.
        // Each variable is declared after its binding expression, so an expression sees earlier
        // clauses but not its own variable. Type declarations are parsed and discarded.
        while (la(1) == 70 || la(1) == 74) {
            boolean isFor = la(1) == 70;
            Token t = consumeToken();
            do {
                QueryTreeNode clause = node(isFor ? 70 : 74, t);
                Token nameToken = match(159);
                ExpandedQName name = qname(nameToken, 1);
                if (la(1) == 93) {
                    parseTypeDeclaration();
                }
                ExpandedQName posName = null;
                if (isFor && accept(71)) {
                    match(72);
                    posName = qname(match(159), 1);
                }
                match(isFor ? 73 : 63);
                clause.addChild(parseExprSingle());
                clause.xqType = variableScope.declare(name, isFor);
                if (posName != null) {
                    clause.declaredType = variableScope.declare(posName, true);
                }
                if (last == null) {
                    first = clause;
                } else {
                    last.addChild(clause);
                }
                last = clause;
                t = input.LT(1);
                // The loop continues only when this branch has just matched 72. After a binding
                // expression the previous token is never 72, because a 72 is always followed by a
                // 159.
                if (la(1) == 48) {
                    consumeToken();
                    match(72);
                }
            } while (input.LT(-1).getType() == 72);
        }
        if (la(1) == 75) {
            QueryTreeNode where = node(consumeToken());
            where.addChild(parseExprSingle());
            // last is non-null here, because parseFlwor is entered only on 70 or 74, so at least
            // one clause exists.
            last.addChild(where);
            last = where;
        }
        QueryTreeNode order = null;
        if (la(1) == 77 || la(1) == 76) {
            order = node(77, consumeToken());
            // The node type is 77 for both keywords; only optimized records which one appeared.
            order.optimized = input.LT(-1).getType() == 76;
            do {
                QueryTreeNode spec = node(ORDER_SPEC, input.LT(1));
                spec.addChild(parseExprSingle());
                // Bit 1 comes from 79. Bit 2 comes from 52, or from the prolog default unless 53
                // is given. For example, 79 followed by 52 gives 3.
                short modifier = 0;
                if (la(1) == 78) {
                    consumeToken();
                } else if (la(1) == 79) {
                    consumeToken();
                    modifier |= 1;
                }
                if (la(1) == 52) {
                    consumeToken();
                    modifier |= 2;
                } else if (la(1) == 53) {
                    consumeToken();
                } else if (hasEmptyOrderDecl) {
                    modifier |= 2;
                }
                spec.flags = modifier;
                if (accept(83)) {
                    spec.addChild(node(match(37)));
                }
                order.addChild(spec);
            } while (accept(48));
        }
        match(84);
        QueryTreeNode ret = parseExprSingle();
        // The scope is popped only after the return expression, so the return expression sees
        // every clause variable.
        variableScope.popScope();
        if (order == null) {
            last.addChild(ret);
            return first;
        }
        return rewriteFlwor(first, order, ret);
    }

    private QueryTreeNode parseQuantified() throws RecognitionException {
        Token t = consumeToken();
        variableScope.pushScope();
        QueryTreeNode result = null;
        QueryTreeNode last = null;
        do {
            QueryTreeNode q = node(t.getType(), t);
            ExpandedQName name = qname(match(159), 1);
            if (la(1) == 93) {
                parseTypeDeclaration();
            }
            match(t.getType() == 215 ? 63 : 73);
            q.addChild(parseExprSingle());
            q.xqType = variableScope.declare(name, true);
            if (last == null) {
                result = q;
            } else {
                last.addChild(q);
            }
            last = q;
        } while (accept(48) && match(72) != null);
        if (t.getType() == 215) {
            // the updates of modify apply to the copies, so they do not make the query updating
            QueryTreeNode modify = node(match(95));
            last.addChild(modify);
            last = modify;
            boolean updating = hasUpdatingQuery;
            last.addChild(parseExprSingle());
            hasUpdatingQuery = updating;
            match(84);
        } else {
            match(87);
        }
        last.addChild(parseExprSingle());
        variableScope.popScope();
        return result;
    }

    private QueryTreeNode parseIf() throws RecognitionException {
        QueryTreeNode n = node(consumeToken());
        n.addChild(parseExpr());
        match(82);
        match(100);
        n.addChild(parseExprSingle());
        match(101);
        n.addChild(parseExprSingle());
        return n;
    }

    /**
     * typeswitch: a 96 node with the operand, then a 98 node per case (its 93 type node and return
     * expression, xqType the case variable or null) and last the 97 node of the default.
     */
    private QueryTreeNode parseTypeswitch() throws RecognitionException {
        QueryTreeNode n = node(consumeToken());
        n.addChild(parseExpr());
        match(82);
        QueryTreeNode c;
        do {
            // The operand is child 0, so 97 is accepted only after at least one case. The loop
            // ends with the default.
            c = node(la(1) == 97 && n.getChildCount() > 1 ? consumeToken() : match(98));
            variableScope.pushScope();
            if (accept(72)) {
                c.xqType = variableScope.declare(qname(match(159), 1), false);
            }
            if (c.getType() == 98) {
                QueryTreeNode type = node(93, input.LT(-1));
                if (c.xqType != null) {
                    match(93);
                }
                parseSequenceType(type);
                c.addChild(type);
            }
            match(84);
            c.addChild(parseExprSingle());
            variableScope.popScope();
            n.addChild(c);
        } while (c.getType() == 98);
        return n;
    }

    private QueryTreeNode parseOr() throws RecognitionException {
        QueryTreeNode left = parseAnd();
        while (la(1) == 102) {
            left = node(102, consumeToken(), left, parseAnd());
        }
        return left;
    }

    private QueryTreeNode parseAnd() throws RecognitionException {
        QueryTreeNode left = parseComparison();
        if (la(1) != 103) {
            return left;
        }
        // right-nested, as the where-clause rewrites expect: a and (b and c)
        Token t = consumeToken();
        // The right operand recurses, so "a and b and c" nests to the right, unlike or, which
        // folds to the left.
        return node(103, t, left, parseAnd());
    }

    private QueryTreeNode parseComparison() throws RecognitionException {
        QueryTreeNode left = parseRange();
        int t = la(1);
        // Only one comparison is taken; a second comparison token is left for the caller.
        if (t == 36 || (t >= 104 && t <= 117)) {
            return node(t, consumeToken(), left, parseRange());
        }
        return left;
    }

    private QueryTreeNode parseRange() throws RecognitionException {
        QueryTreeNode left = parseAdditive();
        if (la(1) == 118) {
            return node(118, consumeToken(), left, parseAdditive());
        }
        return left;
    }

    private QueryTreeNode parseAdditive() throws RecognitionException {
        QueryTreeNode left = parseMultiplicative();
        while (la(1) == 119 || la(1) == 120) {
            left = node(la(1), consumeToken(), left, parseMultiplicative());
        }
        return left;
    }

    private QueryTreeNode parseMultiplicative() throws RecognitionException {
        QueryTreeNode left = parseUnion();
        while (la(1) >= 121 && la(1) <= 124) {
            left = node(la(1), consumeToken(), left, parseUnion());
        }
        return left;
    }

    private QueryTreeNode parseUnion() throws RecognitionException {
        QueryTreeNode left = parseIntersect();
        while (la(1) == 125 || la(1) == 126) {
            // Both tokens produce a 125 node, so the two spellings share one node type.
            left = node(125, consumeToken(), left, parseIntersect());
        }
        return left;
    }

    private QueryTreeNode parseIntersect() throws RecognitionException {
        QueryTreeNode left = parseInstanceOf();
        while (la(1) == 127 || la(1) == 128) {
            left = node(la(1), consumeToken(), left, parseInstanceOf());
        }
        return left;
    }

    private QueryTreeNode parseInstanceOf() throws RecognitionException {
        QueryTreeNode left = parseUnary();
        while (la(1) >= 129 && la(1) <= 132) {
            Token t = consumeToken();
            QueryTreeNode n = node(t.getType(), t, left);
            // 131 and 132 take a single 35 type name with an optional 205; the others take a full
            // sequence type.
            if (t.getType() == 131 || t.getType() == 132) {
                Token typeName = match(35);
                QueryTreeNode type = node(typeName);
                type.qName = qname(typeName, 3);
                n.addChild(type);
                if (accept(205)) {
                    n.addChild(node(205, input.LT(-1)));
                }
            } else {
                parseSequenceType(n);
            }
            left = n;
        }
        return left;
    }

    private QueryTreeNode parseUnary() throws RecognitionException {
        if (la(1) == 120 || la(1) == 119) {
            Token t = consumeToken();
            return node(t.getType() == 120 ? UNARY_MINUS : UNARY_PLUS, t, parseUnary());
        }
        return parsePath();
    }

    // ---- paths: 7 nodes bind the context variable; steps read it through a 159 reference

    private QueryTreeNode parsePath() throws RecognitionException {
        Token t = input.LT(1);
        QueryTreeNode left;
        // A leading 135 or 136 starts from a ROOT node over the context item, and a lone 135
        // returns just that node. 136 inserts a descendant-or-self step, so "//a" becomes
        // PATH(PATH(ROOT, descendant-or-self step), a).
        if (la(1) == 135 || la(1) == 136) {
            consumeToken();
            left = node(ROOT, t);
            left.addChild(contextItem(t));
            if (t.getType() == 136) {
                left = pathStep(left, t, true);
            } else if (!startsStep(la(1))) {
                return left;
            }
            left = pathStep(left, t, false);
        } else {
            left = parseStep();
        }
        while (la(1) == 135 || la(1) == 136) {
            Token s = consumeToken();
            if (s.getType() == 136) {
                left = pathStep(left, s, true);
            }
            left = pathStep(left, s, false);
        }
        return left;
    }

    private static boolean startsStep(int t) {
        switch (t) {
        case 35: case 121: case 154: case 139: case 140: case 141: case 72: case 81: case 201: case 37:
        case 198: case 199: case 200: case 164: case 155: case 156: case 157: case 158:
        case 208: case 209: case 210:
            return true;
        default:
            return t >= 142 && t <= 153 || t >= 189 && t <= 197;
        }
    }

    /**
     * Builds lhs/step: a 7 node with the context variable, children lhs and the step (or
     * descendant-or-self::node() for the first half of '//').
     */
    private QueryTreeNode pathStep(QueryTreeNode lhs, Token t, boolean descendantOrSelf) throws RecognitionException {
        QueryTreeNode path = node(PATH, t);
        // A fresh context variable is pushed only while the right-hand step is parsed, so the step
        // reads the items of lhs. lhs was already parsed against the outer context.
        path.xqType = variableScope.declare(TUPLE_VAR_NAME, true);
        contextVars.add(path.xqType);
        QueryTreeNode rhs;
        if (descendantOrSelf) {
            rhs = node(158, t, node(146, t, contextItem(t)));
        } else {
            rhs = parseStep();
        }
        contextVars.remove(contextVars.size() - 1);
        path.addChild(lhs);
        path.addChild(rhs);
        return path;
    }

    /** The context item: a reference to the innermost context variable, or '.' (139). */
    private QueryTreeNode contextItem(Token t) {
        VariableBinding var = contextVars.isEmpty() ? null : contextVars.get(contextVars.size() - 1);
        if (var == null) {
            return node(139, t);
        }
        // sequence is incremented once for each reference made to the variable.
        var.sequence++;
        // named as the tuple variable, which XQueryParserBase.isEquivalent matches by text
        QueryTreeNode ref = varRef(t, var);
        ref.setText(TUPLE_VAR_NAME.getLocalPart());
        return ref;
    }

    private QueryTreeNode parseStep() throws RecognitionException {
        QueryTreeNode step;
        int t = la(1);
        // A bare name or kind test gets an implicit 144 axis over the context item.
        if (t == 35 || t == 121 || t == 154 || (t >= 155 && t <= 158) || t == 209 || t == 210 || t == 208) {
            step = nodeTest(node(144, input.LT(1), contextItem(input.LT(1))));
        } else if (t >= 142 && t <= 153) {
            Token axis = consumeToken();
            if (t == 142) {
                step = attributeTest(axis);
            } else {
                step = nodeTest(node(t, axis, contextItem(axis)));
            }
        } else if (t == 141) {
            step = attributeTest(consumeToken());
        } else if (t == 140) {
            Token dots = consumeToken();
            step = node(147, dots, contextItem(dots));
        } else {
            step = parsePrimary();
        }
        // Repeated predicates nest, so a[1][2] becomes PREDICATE(PREDICATE(a, 1), 2).
        while (la(1) == 137) {
            step = parsePredicate(step);
        }
        return step;
    }

    private QueryTreeNode attributeTest(Token axis) throws RecognitionException {
        Token name = consumeToken();
        QueryTreeNode step = node(142, name, contextItem(axis));
        if (name.getType() == 35 || name.getType() == 154) {
            step.qName = qname(name, 1);
        } else if (name.getType() == 121) {
            // "*" as both URI and local part marks a wildcard, the same form nodeTest uses.
            step.qName = new ExpandedQName("", "*", "*");
        } else if (name.getType() == 158) {
            match(82);
            step.qName = new ExpandedQName("", "*", "*");
        } else {
            throw new MismatchedTokenException(35, input);
        }
        return step;
    }

    /** A name test (35, with wildcards as "*") or kind test (155 to 158, 208 to 210) over an axis. */
    private QueryTreeNode nodeTest(QueryTreeNode axis) throws RecognitionException {
        Token t = consumeToken();
        QueryTreeNode test;
        switch (t.getType()) {
        case 35:
        case 154:
            test = node(35, t);
            test.qName = qname(t, 0);
            break;
        case 121:
            test = node(35, t);
            test.qName = new ExpandedQName("", "*", "*");
            break;
        case 155:
            test = node(t);
            if (la(1) == 35 || la(1) == 37) {
                // The target is kept as a local name with an empty prefix and URI.
                test.qName = new ExpandedQName("", "", consumeToken().getText());
            }
            match(82);
            break;
        case 156:
        case 157:
        case 158:
        case 208:
        case 209:
        case 210:
            test = node(t);
            if (la(1) == 35) {
                test.qName = qname(consumeToken(), t.getType() == 209 ? 0 : 1);
            } else {
                accept(121);
            }
            match(82);
            break;
        default:
            throw new MismatchedTokenException(35, input);
        }
        // The finished tree is test over axis over context item.
        test.addChild(axis);
        return test;
    }

    /** base[cond]: an 8 node with the context variable, children base and condition. */
    private QueryTreeNode parsePredicate(QueryTreeNode base) throws RecognitionException {
        Token t = match(137);
        QueryTreeNode pred = node(PREDICATE, t);
        // Each predicate declares its own context, position and size bindings. Position goes in
        // declaredType, and size is reachable only through the binder vars.
        VariableBinding ctx = variableScope.declare(TUPLE_VAR_NAME, true);
        VariableBinding pos = variableScope.declare(POSITION_VAR_NAME, true);
        VariableBinding size = variableScope.declare(SIZE_VAR_NAME, true);
        pred.xqType = ctx;
        pred.declaredType = pos;
        ArrayList<VariableBinding> vars = new ArrayList<VariableBinding>();
        vars.add(ctx);
        vars.add(pos);
        vars.add(size);
        pred.setBinderVars(vars);
        // Pushed only while the condition is parsed, so ".", position() and last() inside it refer
        // to this predicate, while base keeps the outer context.
        contextVars.add(ctx);
        predicateVars.add(new VariableBinding[] {pos, size});
        QueryTreeNode cond = parseExpr();
        predicateVars.remove(predicateVars.size() - 1);
        contextVars.remove(contextVars.size() - 1);
        match(138);
        pred.addChild(base);
        pred.addChild(cond);
        return pred;
    }

    private QueryTreeNode parsePrimary() throws RecognitionException {
        Token t = input.LT(1);
        switch (t.getType()) {
        case 37:
        case 198:
        case 199:
        case 200:
            return node(consumeToken());
        case 72: {
            consumeToken();
            Token nameToken = match(159);
            ExpandedQName name = qname(nameToken, 1);
            VariableBinding var = variableScope.lookup(name);
            if (var == null) {
                raiseParseError(sourceInfo((CommonToken) nameToken), "XPST0008", "undeclared variable $" + name);
            }
            return varRef(nameToken, var);
        }
        case 81: {
            consumeToken();
            if (accept(82)) {
                return node(EMPTY, t);
            }
            // A parenthesized expression is returned without a wrapper node, so "(a)" yields the
            // same tree as "a". "()" yields EMPTY.
            QueryTreeNode e = parseExpr();
            match(82);
            return e;
        }
        case 139:
            consumeToken();
            return contextItem(t);
        case 201:
            return parseFunctionCall();
        case 160: // ordered {
        case 14: // unordered {
        case 161: // validate {
        case 162: // validate strict {
        case 163: { // validate lax {
            QueryTreeNode n = node(consumeToken());
            n.addChild(parseExpr());
            match(69);
            return n;
        }
        case 164:
            return parseDirectElement();
        case 182: { // <!-- ... -->
            consumeToken();
            QueryTreeNode n = node(197, t);
            n.addChild(node(37, la(1) == 183 ? consumeToken() : t));
            // When no 183 token was consumed, the child was built from the opening token, so its
            // text is cleared. "<!---->" therefore yields "".
            if (n.getChildAt(0).getType() == 37 && input.LT(-1) == t) {
                n.getChildAt(0).setText("");
            }
            match(184);
            return n;
        }
        case 185: { // <?target content?>
            consumeToken();
            Token target = match(186);
            QueryTreeNode n = node(195, target);
            // The target is a local name only, with an empty prefix and URI.
            n.qName = new ExpandedQName("", "", n.getText());
            n.addChild(node(37, la(1) == 187 ? consumeToken() : t));
            if (input.LT(-1) == target) {
                n.getChildAt(0).setText("");
            }
            match(188);
            return n;
        }
        case 189: // element name {
        case 191: // attribute name {
        case 195: { // processing-instruction name {
            QueryTreeNode n = node(consumeToken());
            n.qName = t.getType() == 195 ? new ExpandedQName("", "", t.getText()) : qname(t, t.getType() == 189 ? 0 : 1);
            // Empty braces give an EMPTY child.
            n.addChild(la(1) == 69 ? node(EMPTY, t) : parseExpr());
            match(69);
            return n;
        }
        case 190: // element {name} {content}
        case 192:
        case 196: {
            QueryTreeNode n = node(consumeToken());
            n.addChild(parseExpr());
            match(69);
            match(68);
            n.addChild(la(1) == 69 ? node(EMPTY, t) : parseExpr());
            match(69);
            return n;
        }
        case 193: // document {
        case 194: // text {
        case 197: { // comment {
            QueryTreeNode n = node(consumeToken());
            n.addChild(la(1) == 69 ? node(EMPTY, t) : parseExpr());
            match(69);
            return n;
        }
        default:
            throw noViable("primary expression");
        }
    }

    private QueryTreeNode parseFunctionCall() throws RecognitionException {
        Token t = consumeToken();
        ExpandedQName name = qname(t, 2);
        match(81);
        ArrayList<QueryTreeNode> args = new ArrayList<QueryTreeNode>();
        if (la(1) != 82) {
            do {
                args.add(parseExprSingle());
            } while (accept(48));
        }
        match(82);
        // functions whose omitted argument is the context item (FunctionFlags 3 and 16) get it
        int fnFlags = FunctionFlags.getFlags(name, args.size());
        // The context item is appended after the explicit arguments, and arity counts it.
        if (fnFlags == 3 || fnFlags == 16) {
            args.add(contextItem(t));
        }
        // position() and last() inside a predicate read the predicate's position and size
        if (args.isEmpty() && !predicateVars.isEmpty()
            && "http://www.w3.org/2005/xpath-functions".equals(name.getURI())
            && (name.getLocalPart().equals("position") || name.getLocalPart().equals("last"))) {
            // Index 0 holds position and index 1 holds size, so in a[position() = last()] both
            // calls become references to the predicate's bindings. Outside a predicate, or with
            // arguments, they remain ordinary calls.
            VariableBinding var = predicateVars.get(predicateVars.size() - 1)[name.getLocalPart().equals("position") ? 0 : 1];
            var.sequence++;
            return varRef(t, var);
        }
        // fn:distinct-values($arg) gets a node type of its own, which GroupByOptimizer looks for
        boolean distinctValues = args.size() == 1 && name.equals("http://www.w3.org/2005/xpath-functions", "distinct-values");
        // Node type 19 applies only with exactly one argument; other arities stay 201.
        QueryTreeNode call = node(distinctValues ? 19 : 201, t);
        call.qName = name;
        call.arity = (short) args.size();
        for (QueryTreeNode arg : args) {
            call.addChild(arg);
        }
        return call;
    }

    // ---- direct constructors

    private QueryTreeNode parseDirectElement() throws RecognitionException {
        Token lt = match(164);
        Token nameToken = match(165);
        QueryTreeNode element = node(DIRECT_ELEMENT, nameToken);
        // namespace declaration attributes apply to the name and content, so attributes are read
        // first and names resolved afterwards
        ArrayList<Token> attrNames = new ArrayList<Token>();
        ArrayList<QueryTreeNode> attrValues = new ArrayList<QueryTreeNode>();
        XQueryNamespaceContext.Scope outerScope = namespaceContext.getScope();
        while (la(1) == 170) {
            consumeToken();
            // A 170 that is not followed by an attribute name is dropped, and the loop checks
            // again.
            if (la(1) != 165) {
                continue;
            }
            Token attrName = consumeToken();
            accept(170);
            match(173);
            accept(170);
            // An opening 174 is closed by 175 and anything else by 177; the opening token is
            // consumed whatever its type.
            int close = la(1) == 174 ? 175 : 177;
            consumeToken();
            QueryTreeNode value = node(ATTR_VALUE, attrName);
            StringBuilder literal = new StringBuilder();
            boolean literalOnly = true;
            // Literal parts are kept both as 37 children and in literal; an enclosed 68 ... 69
            // part is wrapped in CONTENT and rules the value out as a namespace URI.
            while (la(1) != close) {
                if (la(1) == 178) {
                    Token text = consumeToken();
                    literal.append(text.getText());
                    value.addChild(node(37, text));
                } else {
                    match(68);
                    value.addChild(node(CONTENT, input.LT(-1), parseExpr()));
                    match(69);
                    literalOnly = false;
                }
            }
            consumeToken();
            String an = attrName.getText();
            // Namespace attributes do not become attribute nodes. "xmlns" binds the empty prefix,
            // and "xmlns:p" binds "p" (the text after its first six characters). add rejects a
            // mismatched xml binding with XQST0070.
            if (an.equals("xmlns") || an.startsWith("xmlns:")) {
                if (!literalOnly) {
                    raiseParseError(sourceInfo((CommonToken) attrName), "XQST0022", "namespace declaration value must be a literal");
                }
                String uri = literal.toString();
                if (an.equals("xmlns")) {
                    namespaceContext.add("", uri);
                } else {
                    namespaceContext.add(an.substring(6), uri);
                }
                continue;
            }
            attrNames.add(attrName);
            attrValues.add(value);
        }
        // The element's scope and the resolution of every name happen after all xmlns attributes,
        // so an attribute may declare a prefix that the element name uses.
        element.scope = namespaceContext.getScope();
        element.qName = qname(nameToken, 0);
        for (int i = 0; i < attrNames.size(); i++) {
            QueryTreeNode attr = node(191, attrNames.get(i));
            attr.qName = qname(attrNames.get(i), 1);
            attr.addChild(attrValues.get(i));
            element.addChild(attr);
        }
        if (!accept(166)) {
            match(167);
            while (la(1) != 169) {
                QueryTreeNode content = parseElementContent(lt);
                if (content != null) {
                    element.addChild(content);
                }
            }
            consumeToken();
            Token endName = match(165);
            // End tags are compared by raw text, so <p:a></q:a> fails even when p and q share a
            // URI.
            if (!endName.getText().equals(nameToken.getText())) {
                raiseParseError(sourceInfo((CommonToken) endName), "XPST0003", "end tag </" + endName.getText()
                    + "> does not match start tag <" + nameToken.getText() + ">");
            }
            accept(170);
            match(171);
        }
        // Restoring the outer scope confines this element's xmlns bindings to the element and its
        // content.
        namespaceContext.setScope(outerScope);
        return element;
    }

    private QueryTreeNode parseElementContent(Token lt) throws RecognitionException {
        Token t = input.LT(1);
        switch (t.getType()) {
        case 168: // boundary whitespace
            consumeToken();
            // Boundary whitespace is kept only under a preserving boundary-space declaration; a
            // null return means the caller adds nothing.
            return preserveSpace ? node(172, t) : null;
        case 172:
            return node(consumeToken());
        case 68: {
            consumeToken();
            QueryTreeNode e = node(CONTENT, t, parseExpr());
            match(69);
            return e;
        }
        case 179: { // CDATA
            consumeToken();
            QueryTreeNode text = node(172, la(1) == 180 ? consumeToken() : t);
            // An empty CDATA section yields a text node with "" rather than the opening token's
            // text.
            if (input.LT(-1) == t) {
                text.setText("");
            }
            match(181);
            return text;
        }
        case 164:
        case 182:
        case 185:
            return parsePrimary();
        default:
            throw noViable("element content");
        }
    }
}
