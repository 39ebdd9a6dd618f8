/*
 * Evaluates a path expression as a result sequence. Context items come either from an input cursor
 * or, when that cursor yields a single library value, from a walk over the document and library
 * nodes beneath it. The constructor first evaluates the constant predicates into per-predicate
 * state and may mark the whole path as empty. It then takes the first context item and picks an
 * order strategy; for some strategies it collects results up front. For each context that is a
 * document or container with indexes, createQueryPlan turns the step tree into a tree of XPathNode
 * lookups and conditions. Otherwise a PathMatcher walks from the context item. getNext dispatches
 * on the strategy and calls advanceContext when a context runs dry. The context item, plan, main
 * step, walker and predicate states are shared mutable state, so the methods must run in that
 * order.
 */
package minetra.engine;

import com.ibm.icu.text.Collator;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.index.interfaces.MinetraIndexIf;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Stateful, single-pass iterator: each getNext call consumes from the current walker, lookup
 * iterators or sorted buffer, and nothing can be rewound.
 */
public final class IndexedPathIterator extends ResultSequence {
    private final StepQueryExpr pathExpr;
    /**
     * Strategy selector read by getNext. 0 drains every context into one SplayTree in the
     * constructor. 1 buffers each context's results when it has a query plan. 2 removes duplicates
     * across all contexts. 3 removes duplicates within one indexed context. 4 streams results
     * unchanged. 5 is the empty result.
     */
    private final short orderType;
    /**
     * Current context item; null means every context has been consumed, and every next* loop ends
     * on that condition.
     */
    private XQueryValue contextItem;
    /**
     * Number of items taken from the cursor so far, counted from 1; it only advances when root is
     * null, and it is the position checked against first-step predicates.
     */
    private int position;
    /**
     * Library value of the cursor when the first step has no positional predicate. When it is
     * non-null, contexts come from a depth-first traversal under it rather than from repeated
     * cursor reads.
     */
    private final StoredLibrary root;
    private ResultSequence cursor;
    private final PredicateState[] predicates;
    private final ExpandedQName.Matcher[] matchers;
    /**
     * PathMatcher producing results for the current walk start; advanceWalker sets it to null
     * before it tries a new start.
     */
    private PathMatcher walker;
    /**
     * Last name table seen, cached so that allNodesMatch only runs again when a candidate node
     * carries a different table.
     */
    private NameBase currentNamebase;
    /**
     * Root of the index plan for the current context, or null when the context is walked without
     * indexes; rebuilt for every context.
     */
    private XPathNode queryPlan;
    /**
     * Step that the walker continues from: the path root when there is no plan, or the step where
     * the indexed part of the plan ended.
     */
    private StepTreeNode mainStep;
    private SplayTree sortedResults;
    private HashSet<XQueryValue> seenItems;
    /**
     * The two fields below keep the last bound variable wrappers for the context item and the
     * position; every predicate evaluation that binds them overwrites them.
     */
    private ValueWrapper contextItemVar;
    private PositionVar positionVar;
    private final PrintStream debugOut;
    /**
     * Result of allNodesMatch for currentNamebase; advanceWalker skips walk starts while this is
     * false.
     */
    private boolean namebaseMatches = true;
    /**
     * True when the plan may feed ordering information to planStats: either a library root exists
     * or the cursor reports property bit 8.
     */
    private final boolean metadataAvailable;
    /**
     * Taken from the context once per iterator and may be null; every use is guarded by a null
     * check.
     */
    private final OrderKeyTracker planStats;
    private final Collator collator;
    /**
     * Only a first step that has predicates and no following step may receive a non-node context
     * item; otherwise advanceContext raises XPTY0020.
     */
    private final boolean contextMayBeAtomic;
    /**
     * When set, constant predicates that are empty or zero no longer force the empty result, and
     * allNodesMatch always accepts.
     */
    private final boolean allowEmptyPaths;

    /**
     * The order of steps matters: debugOut must be assigned before checkConstantPredicates, which
     * logs through it. advanceContext must run before chooseOrderType, which inspects contextItem
     * and the cursor. numExpr sizes the predicate table and must exceed every resultIndex in the
     * tree; allQNames likewise fixes the matcherIndex range.
     */
    public IndexedPathIterator(QueryContext context, boolean ordered,
            StepQueryExpr pathExpr, int numExpr, ExpandedQName[] allQNames) {
        super(pathExpr.getInfo(), context);
        collator = CollationFactory.getCollatorByName(pathExpr.getInfo(), (String) null,
                context);
        // May return null when the context has no ordering instruction; the planner then never
        // reports order widths.
        planStats = context.takeOrderInstruction();
        this.pathExpr = pathExpr;
        // Copied once because predicate checks and allNodesMatch consult it repeatedly.
        allowEmptyPaths = pathExpr.isNeedsFullNodes();
        predicates = new PredicateState[numExpr];
        for (int i = 0; i < predicates.length; i++)
            predicates[i] = new PredicateState();
        matchers = new ExpandedQName.Matcher[allQNames.length];
        for (int i = 0; i < matchers.length; i++)
            matchers[i] = allQNames[i].createMatcher();
        final StepTreeNode root = pathExpr.getRoot();
        resolveConstants(root); // determines text values of constant searches
        printPathExpr();
        // Level 1 debug output; null disables the planning trace messages below.
        debugOut = pathExpr.getSettings().getDebugOutput(1);
        visitSteps(root);
        // If any constant predicate proves the path empty, no cursor is created and the else
        // branch fixes orderType 5.
        if (!checkConstantPredicates(root)) {
            // The cursor only has to deliver ordered items when no step follows the root, because
            // then its items are the results.
            boolean needOrder = ordered && root.left == null;
            cursor = root.expression.createResult(context, needOrder);
            // With a positional first-step predicate the contexts must be counted one by one from
            // the cursor, so the traversal mode under a library root is not used.
            if (StepTreeNode.isPositional(root.right)) {
                this.root = null;
            } else {
                this.root = cursor.getLibraryValue();
            }
            // Bit 8 of the cursor properties is tested here and again in getProperties.
            metadataAvailable = this.root != null
                    || (cursor.getProperties() & 8) != 0;
            contextMayBeAtomic = root.right != null && root.left == null;
            // Takes the first context so that chooseOrderType can see whether there is any.
            advanceContext();
            orderType = chooseOrderType(ordered);
            // No context at all: orderType has already been set to 4 or 5 by chooseOrderType, and
            // getNext will return null at once.
            if (contextItem == null)
                return;
            // Eager mode: every result of every context is drained into a single SplayTree now, so
            // later getNext calls only read from the tree and advanceContext is not called again.
            if (orderType == 0) {
                sortedResults = new SplayTree();
                XQueryValue value;
                while (contextItem != null) {
                    while ((value = nextFromWalker()) != null)
                        sortedResults.add(value);
                    advanceContext();
                }
            } else if (orderType == 2)
                seenItems = new HashSet<XQueryValue>();
            else
                prepareSortedResults();
        } else {
            this.root = null;
            // Empty result. root and cursor stay unset, which is why getProperties checks
            // orderType 5 before it touches the cursor.
            orderType = 5;
            contextMayBeAtomic = false;
            metadataAvailable = true;
            contextItem = null;
        }
    }

    /**
     * Pre-order pass over the step tree. For type 19 nodes that carry a full-text query, the query
     * is evaluated once and its string value is stored in node.literal. That text is later passed
     * to FullTextSearchExpr.matchesText, to FullTextQueries.hasIncludeAttrs and to plan options.
     */
    private void resolveConstants(StepTreeNode node) {
        if (node == null)
            return;
        if (node.type == 19 && node.ftsQuery != null) {
            ResultSequence res = node.ftsQuery.createResult(context, true);
            XQueryValue val = res.getValue();
            // An empty query result leaves the existing literal unchanged.
            if (val != null)
                node.literal = val.toString();
        }
        resolveConstants(node.right);
        resolveConstants(node.left);
    }

    private void printPathExpr() {
        // Level 2 debug output prints the step tree before any planning takes place.
        PrintStream out = pathExpr.getSettings().getDebugOutput(2);
        if (out == null)
            return;
        out.print(getInfoPrefix() + "Path expr ");
        StepTreeNode.printStep(out, pathExpr.getRoot(), false);
        out.println();
    }

    private void visitSteps(StepTreeNode node) {
        if (node.left != null)
            visitSteps(node.left);
        if (node.right != null)
            visitSteps(node.right);
    }

    /**
     * Switches a predicate from one stored value to a list. On the first extra value the current
     * single is moved into the list and cleared, so afterwards single is null and items holds
     * everything. Example: single=a, add b gives items [a, b] and single null; add c gives [a, b,
     * c].
     */
    private void addPredicateValue(PredicateState pred, XQueryValue value) {
        if (pred.items == null) {
            pred.items = new ArrayList();
            pred.items.add(pred.single);
            pred.single = null;
        }
        pred.items.add(value);
    }

    /**
     * Evaluates one predicate's constant expression against the outer context and stores the
     * outcome in the PredicateState at node.resultIndex. Index planning and per-node checks read
     * that state later. Returns true when the outcome means no node can match, unless
     * allowEmptyPaths is set. Node types that are not listed are left untouched.
     */
    private boolean checkConstantPredicate(StepTreeNode node) {
        boolean empty = false;
        PredicateState pred = predicates[node.resultIndex];
        XQueryValue v;

        switch (node.type) {
        case 4:
            // Only cached positional predicates have a constant count; others are evaluated per
            // node in evaluatePredicatePosition.
            if (node.cached) {
                ResultSequence result = node.expression.createResult(context, false);
                pred.count = result
                        .getPredicateValue(node.kind);
                // A constant count of 0 can match no position, so the whole path is empty.
                if (pred.count == 0 && !allowEmptyPaths) {
                    if (debugOut != null)
                        debugOut.println(getInfoPrefix() + "found constant false predicate " + node
                                + ", marking path expression as empty");
                    empty = true;
                }
            }
            break;

        case 8:
        case 10:
        case 12:
        case 14:
        case 16: {
            // These types take one value; typeCode 350 records that it is absent.
            ResultSequence result = node.expression.createResult(context, false);
            v = result.getValue();
            pred.typeCode = v == null ? (short) 350
                    : v.getTypeCode();
            pred.single = v;
            if (pred.single == null && !allowEmptyPaths) {
                if (debugOut != null)
                    debugOut.println(getInfoPrefix() + "found constant false predicate " + node
                            + ", marking path expression as empty");
                empty = true;
            }
            break;
        }

        case 9:
        case 11:
        case 13:
        case 15:
        case 17:
        case 19: {
            // Sequence-valued types: the first value sets the lookup type, and each later value is
            // either added to a list or used to widen the single bound.
            ResultSequence result = node.expression.createResult(context, false);
            v = result.getNext();
            pred.single = v;
            if (v != null) {
                // Determine the type for lookups; a mix of types falls back to the generic type
                short valueType = v.getTypeCode();
                // The first value's type is folded: 350, 349 and 347 all become 318, so that later
                // values of those types count as compatible.
                if (valueType == 350
                        || valueType == 349
                        || valueType == 347)
                    valueType = 318;
                while ((v = result.getNext()) != null) {
                    short otherType = v.getTypeCode();
                    // Falls back to the generic type 350 when the type is already generic, or when
                    // the new type differs and is not one of the three that fold into 318.
                    // Example: first type 318, next 349 stays 318 (else branch); a following 305
                    // makes the type 350 and appends the value. Once the type is 350, every later
                    // value is appended.
                    if (valueType == 350
                            || otherType != valueType
                            && (valueType != 318 || otherType != 350
                                    && otherType != 349
                                    && otherType != 347)) {
                        // generic type, store all values
                        valueType = 350;
                        addPredicateValue(pred, v);
                    } else {
                        // see if we need to expand the range
                        switch (node.type) {
                        // For 9 and 19 every value is kept, because a match against any one of
                        // them suffices.
                        case 9:
                        case 19:
                            addPredicateValue(pred, v);
                            break;
                        // For 11 and 13 only the value that compares greatest is kept; for 15 and
                        // 17 only the least. A single bound then stands for the whole sequence.
                        case 11:
                        case 13:
                            if (pred.single
                                    .compareWithCollator(v, null) < 0)
                                pred.single = v;
                            break;
                        case 15:
                        case 17:
                            if (pred.single
                                    .compareWithCollator(v, null) > 0)
                                pred.single = v;
                            break;
                        }
                    }
                }
                // The final type decides in canUseIndex whether an index of matching value type
                // applies; 350 matches no index type in valueTypeMatches.
                pred.typeCode = valueType;
            } else {
                // Empty sequence: pred.single is null here, so unless empty paths are allowed the
                // path cannot match.
                if (pred.single == null && !allowEmptyPaths) {
                    if (debugOut != null)
                        debugOut.println(getInfoPrefix() + "found constant false predicate " + node
                                + ", marking path expression as empty");
                    empty = true;
                }
                pred.typeCode = 350;
            }
            break;
        }

        case 18: {
            ResultSequence result = node.expression.createResult(context, false);
            v = result.getValue();
            // Type 18 always uses lookup type 318, whatever the value's own type, so canUseIndex
            // only pairs it with index value type 0.
            pred.typeCode = 318;
            pred.single = v;
            if (pred.single == null && !allowEmptyPaths) {
                if (debugOut != null)
                    debugOut.println(getInfoPrefix() + "found constant false predicate " + node
                            + ", marking path expression as empty");
                empty = true;
            }
            break;
        }
        }
        return empty;
    }

    /**
     * Visits every node that has an expression, itself first, then left, then right. It ORs the
     * results without short-circuiting, so every predicate state is filled even after an empty one
     * has been found.
     */
    private boolean checkConstantPredicates(StepTreeNode node) {
        boolean empty = false;

        if (node.expression != null)
            empty |= checkConstantPredicate(node);
        if (node.left != null)
            empty |= checkConstantPredicates(node.left);
        if (node.right != null)
            empty |= checkConstantPredicates(node.right);
        return empty;
    }

    /**
     * Used only when a new name table is seen. A node passes if it is not a node, if every QName
     * matcher of the path accepts it, or if the path needs full nodes. A failing node makes
     * advanceWalker skip that walk start.
     */
    private boolean allNodesMatch(XQueryValue node) {
        boolean result = true;
        if (node.isNode()) {
            for (int i = 0; i < matchers.length; i++) {
                if (!matchers[i].matchesNode(node))
                    result = false;
            }
        }
        return result || pathExpr.isNeedsFullNodes();
    }

    /**
     * Picks the getNext strategy from the cursor properties. Example: ordered with properties 7
     * gives 1, ordered with 5 gives 0. Unordered with bit 1 set and either children-only or bit 4
     * set gives 3; any other unordered case gives 2. A lone root step without a library root
     * always gives 4, even when ordered.
     */
    private short chooseOrderType(boolean ordered) {
        if (pathExpr.getRoot().left == null && root == null) {
            return 4;
        }
        if (contextItem == null) {
            return 5;
        }
        int properties = cursor.getProperties();
        if (ordered)
            if ((properties & 7) == 7)
                return 1;
            else
                return 0;
        else if ((properties & 1) != 0
                && (pathExpr.isChildrenOnly() || (properties & 4) != 0))
            return 3;
        else
            return 2;
    }

    /**
     * Tests a value against the constants stored in the predicate state. Full-text (19) accepts if
     * any stored query matches. A single constant uses compareAtomic for even types and
     * compareValues for odd types, with the operator code given for each. A list means any one
     * matching element is enough.
     */
    private boolean evaluatePredicateValue(StepTreeNode prednode, XQueryValue v) {
        PredicateState pred = predicates[prednode.resultIndex];
        if (prednode.type == 19) {
            String analyzer = pathExpr.getSettings().getValue(4);
            String conjunction = pathExpr.getSettings().getValue(9);
            // Full-text matching uses settings 4 and 9 as analyzer and conjunction, plus the
            // literal resolved in resolveConstants.
            if (pred.single != null) {
                return FullTextSearchExpr.matchesText(v, pred.single, analyzer,
                        conjunction, prednode.literal, context.getStore());
            } else if (pred.items != null) {
                for (Iterator<XQueryValue> i = pred.items.iterator(); i.hasNext();) {
                    if (FullTextSearchExpr.matchesText(v,
                            i.next(), analyzer, conjunction,
                            prednode.literal, context.getStore()))
                        return true;
                }
            }
            return false;
        } else {
            if (pred.items == null) {
                XQueryValue v1 = pred.single;
                // No constant value, for example an empty sequence allowed through
                // allowEmptyPaths: nothing matches.
                if (v1 == null)
                    return false;
                switch (prednode.type) {
                case 8:
                    return ValueComparisonExpr.compareAtomic((short) 0, v, v1,
                            collator, getInfoPrefix());
                case 9:
                    return ComparisonExpr.compareValues((short) 0, v, v1,
                            collator, null, getInfoPrefix());
                case 10:
                    return ValueComparisonExpr.compareAtomic((short) 2, v, v1,
                            collator, getInfoPrefix());
                case 11:
                    return ComparisonExpr.compareValues((short) 2, v, v1,
                            collator, null, getInfoPrefix());
                case 12:
                    return ValueComparisonExpr.compareAtomic((short) 4, v, v1,
                            collator, getInfoPrefix());
                case 13:
                    return ComparisonExpr.compareValues((short) 4, v, v1,
                            collator, null, getInfoPrefix());
                case 14:
                    return ValueComparisonExpr.compareAtomic((short) 3, v, v1,
                            collator, getInfoPrefix());
                case 15:
                    return ComparisonExpr.compareValues((short) 3, v, v1,
                            collator, null, getInfoPrefix());
                case 16:
                    return ValueComparisonExpr.compareAtomic((short) 5, v,
                            v1, collator, getInfoPrefix());
                case 17:
                    return ComparisonExpr.compareValues((short) 5, v,
                            v1, collator, null, getInfoPrefix());
                case 18:
                    // Plain string prefix test; the collator plays no part in it.
                    return v.asString().startsWith(v1.asString());
                default:
                    throw new MinetraXQueryInternalException(getInfoPrefix(),
                            "Unknown predicate type: " + prednode.type);
                }
            }
            // Only types that went through addPredicateValue can reach this loop, which is why the
            // even types are not listed.
            for (Iterator<XQueryValue> i = pred.items.iterator(); i.hasNext();) {
                boolean result;
                switch (prednode.type) {
                case 9:
                    result = ComparisonExpr.compareValues((short) 0, v,
                            i.next(), collator, null, getInfoPrefix());
                    break;
                case 11:
                    result = ComparisonExpr.compareValues((short) 2, v,
                            i.next(), collator, null, getInfoPrefix());
                    break;
                case 13:
                    result = ComparisonExpr.compareValues((short) 4, v,
                            i.next(), collator, null, getInfoPrefix());
                    break;
                case 15:
                    result = ComparisonExpr.compareValues((short) 3, v,
                            i.next(), collator, null, getInfoPrefix());
                    break;
                case 17:
                    result = ComparisonExpr.compareValues(
                            (short) 5, v, i.next(),
                            collator, null, getInfoPrefix());
                    break;
                case 18:
                    XQueryValue next = i.next();
                    // Guards against null entries so that the prefix test does not fail on a
                    // missing constant.
                    if (next != null)
                        result = v.asString().startsWith(next.asString());
                    else
                        result = false;
                    break;
                default:
                    throw new MinetraXQueryInternalException(getInfoPrefix(),
                            "Unknown predicate type: " + prednode.type);
                }
                if (result)
                    return true;
            }
            return false;
        }
    }

    /**
     * kind selects which part of the node is compared: 5 is the node itself, 6 its direct text and
     * CDATA children (DOM types 3 and 4), 7 its attributes accepted by the matcher, 10 its
     * metadata values. Any other kind is an internal error.
     */
    private boolean evaluateComparison(StepTreeNode prednode, XQueryValue node) {
        switch (prednode.kind) {
        case 5:
            return evaluatePredicateValue(prednode, node);
        case 6:
            for (XQueryValue child = node.firstChildNode(); child != null; child = child
                    .nextSiblingNode()) {
                int type = child.getNodeType();
                if ((type == 3 || type == 4)
                        && evaluatePredicateValue(prednode, child))
                    return true;
            }
            return false;
        case 7: {
            // With a specific attribute name at most one attribute can match, so the loop stops
            // after the first one the matcher accepts.
            boolean onlyOne = matchers[prednode.matcherIndex].isSpecific();
            NamedNodeMap attributes = node.asPersistentNode().getAttributes();
            if (attributes == null)
                return false;
            for (int i = 0, len = attributes.getLength(); i < len; i++) {
                Node attr = attributes.item(i);
                if (matchers[prednode.matcherIndex].matchesAttribute(attr)) {
                    if (evaluatePredicateValue(prednode, (XQueryValue) attr))
                        return true;
                    if (onlyOne)
                        return false;
                }
            }
            return false;
        }
        case 10: {
            // Metadata exists only on documents, and on blob nodes when the path returns blobs;
            // other nodes fail.
            if (node.getNodeType() != Node.DOCUMENT_NODE
                    && (!pathExpr.isReturnBlobs() || node.getNodeType() != MinetraNodeIf.BLOB_NODE))
                return false;
            MinetraLibraryChildIf doc = (MinetraLibraryChildIf) node.asPersistentNode();
            Map<String,String> metadata = doc.getMetadata();
            // With no metadata key named, any metadata value that matches is enough.
            if (prednode.metadataValue == null) {
                for (Iterator<String> i = metadata.values().iterator(); i
                        .hasNext();) {
                    String value = i.next();
                    if (value != null
                            && evaluatePredicateValue(prednode,
                                    new BinaryValue(value)))
                        return true;
                }
                return false;
            }
            String value = metadata.get(prednode.metadataValue);
            // Metadata strings are wrapped as BinaryValue before they are compared.
            return value != null
                    && evaluatePredicateValue(prednode, new BinaryValue(value));
        }
        }
        throw new MinetraXQueryInternalException(getInfoPrefix(),
                "Unknown comparison type: " + prednode.kind);
    }

    /**
     * Existence test for a sub-path predicate: a PathMatcher is started at the node and only its
     * first match is requested.
     */
    private boolean hasMatchingNode(StepTreeNode prednode, XQueryValue node) {
        PathMatcher matcher = new PathMatcher(this, prednode, node);
        XQueryValue firstmatch = matcher.nextMatch();
        return firstmatch != null;
    }

    /**
     * General boolean predicate. The shared context is used as is when no variables are needed;
     * otherwise a clone gets the context item and/or position bound, so the outer context is never
     * changed.
     */
    private boolean evaluatePositionalPredicate(StepTreeNode prednode,
            XQueryValue node, int contextPosition) {
        QueryContext pContext;
        if (prednode.contextVarId < 0 && prednode.position < 0)
            pContext = context;
        else
            pContext = context.cloneContext();
        if (prednode.contextVarId >= 0) {
            contextItemVar = new ValueWrapper(node);
            pContext.setVariable(prednode.contextVarId, contextItemVar);
        }
        if (prednode.position >= 0) {
            positionVar = new PositionVar(contextPosition);
            pContext.setVariable(prednode.position, positionVar);
        }
        ResultSequence result = prednode.expression.createResult(pContext, false);
        boolean value = result.getBooleanValue();
        return value;
    }

    /**
     * Numeric positional predicate: the value comes from the cache filled in the constructor or is
     * computed per node. For kind 0, -1 accepts every position and any other value must equal it.
     * Other kinds accept positions up to the value. Example: value 3 accepts position 3 only (kind
     * 0), or positions 1 to 3 (other kinds).
     */
    private boolean evaluatePredicatePosition(StepTreeNode prednode,
            XQueryValue node, int contextPosition) {
        final int value;
        PredicateState pred = predicates[prednode.resultIndex];
        if (prednode.cached)
            value = pred.count;
        else {
            QueryContext pContext;
            if (prednode.contextVarId < 0 && prednode.position < 0)
                pContext = context;
            else
                pContext = context.cloneContext();
            if (prednode.contextVarId >= 0) {
                contextItemVar = new ValueWrapper(node);
                pContext.setVariable(prednode.contextVarId, contextItemVar);
            }
            if (prednode.position >= 0) {
                positionVar = new PositionVar(contextPosition);
                pContext.setVariable(prednode.position, positionVar);
            }
            ResultSequence result = prednode.expression.createResult(pContext, false);
            value = result.getPredicateValue(prednode.kind);
        }
        if (prednode.kind == 0)
            return value == -1 ||
                    value == contextPosition;
        else
            return value >= contextPosition;
    }

    /**
     * Evaluates a predicate subtree against a node at a given walk position. Types 1 to 3 are
     * sub-paths, 4 and 5 positional, 6 and 7 AND and OR with short-circuiting, 8 to 19 value
     * comparisons, and 20 attribute existence.
     */
    public boolean matchesPredicate(StepTreeNode prednode, XQueryValue node,
            int contextPosition) {
        boolean value;
        switch (prednode.type) {
        case 1:
        case 2:
        case 3:
            value = hasMatchingNode(prednode, node);
            break;
        case 4:
            value = evaluatePredicatePosition(prednode, node, contextPosition);
            break;
        case 5:
            value = evaluatePositionalPredicate(prednode, node, contextPosition);
            break;
        case 6:
            value = matchesPredicate(prednode.left, node, contextPosition)
                    && matchesPredicate(prednode.right, node, contextPosition);
            break;
        case 7:
            value = matchesPredicate(prednode.left, node, contextPosition)
                    || matchesPredicate(prednode.right, node, contextPosition);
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
            value = evaluateComparison(prednode, node);
            break;
        case 20: // must be attribute match
            // Type 20 is only valid with kind 7; any other kind falls through to the internal
            // error.
            if (prednode.kind == 7) {
                value = false;
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    ExpandedQName.Matcher matcher = matchers[prednode.matcherIndex];
                    for (AttributeNode attr = ((ElementNode) node.asPersistentNode())
                            .getFirstAttribute(); attr != null; attr = attr.getNextAttribute()) {
                        if (matcher.matchesAttribute(attr)) {
                            value = true;
                            break;
                        }
                    }
                }
                break;
            }
            //$FALL-THROUGH$
        default:
            throw new MinetraXQueryInternalException(getInfoPrefix(),
                    "Unknown predicate type: " + prednode.type);
        }
        // The != flips the outcome for negated predicates, so negation is applied once for each
        // node of the tree.
        return value != prednode.negated;
    }

    /**
     * Adds a condition to a plan node's rightChild. A second and any later condition nests the
     * existing one under a new AND node (type 7). Example: adding A, then B, then C gives
     * AND(AND(A, B), C).
     */
    private void addCondition(XPathNode node, XPathNode cond) {
        if (node.rightChild == null)
            node.rightChild = cond;
        else {
            // multiple conditions, and it into one condition
            XPathNode andcond = new XPathNode();
            andcond.type = 7;
            andcond.leftChild = node.rightChild;
            andcond.rightChild = cond;
            node.rightChild = andcond;
        }
    }

    /**
     * Wraps a step-tree predicate as a type 6 condition, which evaluatePredicateNode checks
     * against each candidate node; a null predicate adds nothing.
     */
    private void addPredicateCondition(XPathNode node, StepTreeNode pred) {
        if (pred == null)
            return;
        XPathNode cond = new XPathNode();
        cond.type = 6;
        cond.pathExpr = pred;
        addCondition(node, cond);
    }

    /**
     * Fallback plan built on an element-name index. It applies only to element steps (kind 0) with
     * a specific name that the index accepts. The key is the local name, or the URI and local name
     * joined by a space, e.g. "u a". The returned single lookup node has its node iterator preset
     * and no nodeTest, so advanceLookup ends once that iterator is used up.
     */
    private Plan indexLookupPlan(AllElementNameIndex nameIndex, StepTreeNode step) {
        if (nameIndex == null)
            return null;
        switch (step.type) {
        case 1:
        case 2:
        case 3: {
            if (step.kind != 0)
                return null;
            ExpandedQName elementName = step.name;
            if (!elementName.isSpecific())
                return null;
            String uri = elementName.getURI();
            String local = elementName.getLocalPart();
            if (debugOut != null)
                debugOut.println(getInfoPrefix() + "Looking for element name index on "
                        + elementName);
            boolean applies = nameIndex.accept(uri, local);
            if (debugOut != null)
                debugOut.println(getInfoPrefix() + (applies ? "Found index \""
                        + nameIndex.getName() + '"' : "No index found"));
            if (!applies)
                return null;
            String key = uri == null ? local : uri + ' ' + local;
            XPathNode lookupNode = new XPathNode();
            lookupNode.type = 1;
            PrintStream out = pathExpr.getSettings().getDebugOutput(3);
            if (out != null)
                out.println(getInfoPrefix() + "Looking up \"" + key + "\" in index \""
                        + nameIndex.getName() + "\"");
            lookupNode.predicateExpr = nameIndex.getNodesByKey(key);
            lookupNode.indexName = nameIndex;
            lookupNode.pathExpr = step;
            return new Plan(lookupNode, lookupNode);
        }
        default:
            return null;
        }
    }

    /**
     * Lists the predicate type codes each index value type accepts; 256 and 512 share one code,
     * 1024 accepts four, and any index type not listed accepts none.
     */
    private static boolean valueTypeMatches(short valueType, int indexValueType) {
        switch (indexValueType) {
        case 0:
            return valueType == 318;
        case 256:
        case 512:
            return valueType == 305;
        case 768:
            return valueType == 302;
        case 1024:
            return valueType == 305 || valueType == 302
                    || valueType == 304
                    || valueType == 303;
        case 1280:
            return valueType == 337;
        case 1536:
            return valueType == 339;
        case 1792:
            return valueType == 338;
        case 3328:
            return valueType == 345;
        case 3584:
            return valueType == 346;
        default:
            return false;
        }
    }

    private static boolean equalsNullSafe(String s1, String s2) {
        return s1 == null ? s2 == null : s1.equals(s2);
    }

    /**
     * An index path step without a local name only matches wildcard steps; otherwise the step's
     * name must equal the step's URI and local name.
     */
    private static boolean nameMatchesSpec(PathStep spec, StepTreeNode step) {
        String specLocal = spec.getLocalName();
        ExpandedQName qName = step.name;
        return specLocal == null ? qName.isWildcard() : qName.equals(spec
                .getUri(), specLocal);
    }

    /** Check if an index match can be used for a predicate. */
    private boolean canUseIndex(PathStep value, StepTreeNode step,
            KeyedIndexBase index, int indexValueType,
            boolean indexIsFullText, boolean needFullTextIndex) {
        // A full-text comparison may only use a full-text index and the other way round. Each kind
        // then checks the index value step. Kind 6 (text children) also accepts what kind 5
        // accepts but forbids the all-text option. Kind 5 needs no value step, or a plain self
        // step with nothing below it. Kind 7 needs a matching attribute step, and kind 10 a
        // metadata step with the same key.
        if (needFullTextIndex != indexIsFullText)
            return false;
        boolean ok = false;
        boolean cannotUseAllText = false;
        switch (step.kind) {
        case 6:
            cannotUseAllText = true;
            //$FALL-THROUGH$
        case 5:
            ok = (value == null ||
                    !value.isDescendant() && value.isSelfAxis()
                            && !value.isAttribute() && !value.isMetadata()
                            && value.getFirstChildStep() == null);
            break;
        case 7:
            ok = (value != null && !value.isDescendant()
                    && value.isAttribute() && nameMatchesSpec(value, step));
            break;
        case 10:
            ok = value != null && value.isMetadata()
                    && equalsNullSafe(step.metadataValue, value.getLocalName());
            break;
        }
        if (debugOut != null)
            debugOut.println(getInfoPrefix() + (ok ? "Found index \""
                    + index.getName() + '"' : "No index found"));
        if (!ok)
            return false;
        // The constant's folded type from checkConstantPredicate must fit the index value type,
        // otherwise the index keys could not be compared with it.
        PredicateState pred = predicates[step.resultIndex];
        short valueType = pred.typeCode;
        if (!valueTypeMatches(valueType, indexValueType)) {
            if (debugOut != null)
                debugOut.println(getInfoPrefix()
                        + "but type of lookup value ("
                        + AbstractAtomicValue.lookupTypeName(valueType)
                        + ") doesn't match type of index ("
                        + KeyedIndexBase.typeName(indexValueType) + ") ");
            return false;
        }
        // Prefix (type 18) lookups need keys ordered as strings, so only index value type 0
        // qualifies.
        if (step.type == 18 && indexValueType != 0) {
            if (debugOut != null)
                debugOut.println(getInfoPrefix()
                        + "but can only use starts-with with string indexes");
            return false;
        }
        if (needFullTextIndex) {
            // 2097152 and 0x200000 are the same bit, so the query and the index must agree on the
            // include-attributes option in both directions.
            int ftiIncludeAttributesNeeded = FullTextQueries.hasIncludeAttrs(step.literal) ?
                    2097152 : 0;
            int options = index.getOptions();
            if ((options & 0x200000) != ftiIncludeAttributesNeeded) {
                if (debugOut != null) {
                    if (ftiIncludeAttributesNeeded == 0) {
                        debugOut.println(getInfoPrefix() +
                                "but cannot use index with FTI_INCLUDE_ATTRIBUTES");
                    } else {
                        debugOut.println(getInfoPrefix() +
                                "but cannot use index without FTI_INCLUDE_ATTRIBUTES");
                    }
                }
                return false;
            }
            // text() axis cannot be handled with FTI_GET_ALL_TEXT
            if (cannotUseAllText &&
                    (options & 0x100000) != 0) {
                if (debugOut != null)
                    debugOut.println(getInfoPrefix() +
                            "but cannot use index with FTI_GET_ALL_TEXT on text() condition.");
                return false;
            }
        }
        return true;
    }

    /**
     * A value step that is neither self-axis, attribute nor metadata, i.e. an element step that
     * the path must descend through.
     */
    private static boolean isPlainValue(PathStep value) {
        return value != null && !value.isSelfAxis() && !value.isAttribute()
                && !value.isMetadata();
    }

    /**
     * Matches a step subtree against an index value path and returns the step-tree node whose
     * constant can be used as key. That node is a comparison, an attribute existence test, an
     * element step (existence) or an AND of two range ends; otherwise the result is null. Element
     * steps consume one value step and recurse into predicates or the following step. Both
     * together cannot be indexed.
     */
    private StepTreeNode findIndexStep(PathStep value, StepTreeNode step,
            KeyedIndexBase index, int indexValueType, boolean indexIsFullText, boolean fromSlashSlash) {
        // Note: the first cases can involve a recursive call of this method.
        switch (step.type) {
        case 1:
        case 2:
            if (!isPlainValue(value))
                break;
            // Outside a // context the step's axis must agree with the index step: type 2 for a
            // descendant index step, type 1 otherwise. After a // either type is accepted.
            if (!fromSlashSlash && step.type != (value.isDescendant() ? 2 : 1))
                break;
            if (step.kind != 0)
                break;
            if (!nameMatchesSpec(value, step))
                break;
            // With no following step, predicates continue the match; with neither, the element
            // itself is the indexed value, as long as the index path ends here or only adds a
            // simple self step.
            if (step.left == null) {
                if (step.right != null)
                    return findIndexStep(value.getFirstChildStep(),
                            step.right, index, indexValueType, indexIsFullText, false);
                else {
                    // the value may only be followed by a simple child step
                    final PathStep nextValueStep = value.getFirstChildStep();
                    if (nextValueStep != null &&
                            (nextValueStep.isDescendant() ||
                                    !nextValueStep.isSelfAxis() ||
                                    nextValueStep.isAttribute() ||
                                    nextValueStep.isMetadata() ||
                                    nextValueStep.getFirstChildStep() != null))
                        break;
                    return step;
                }
            }
            if (step.right == null)
                return findIndexStep(value.getFirstChildStep(),
                        step.left, index, indexValueType, indexIsFullText, false);
            break;
        // A descendant-or-self node() step (kind 1) with no predicates and a following step acts
        // as //, so the following step is matched with fromSlashSlash set.
        case 3:
            if (!isPlainValue(value))
                break;
            if (!value.isDescendant())
                break;
            if (step.kind != 1)
                break;
            if (step.right != null)
                break;
            if (step.left == null)
                break;
            return findIndexStep(value, step.left, index, indexValueType, indexIsFullText, true);
        case 6:
            // Negated range ends cannot narrow a key scan.
            if (step.left.negated || step.right.negated)
                break;
            return findOrderedIndexStep(value, step, index,
                    indexValueType, indexIsFullText);
        case 8:
        case 9:
            if (canUseIndex(value, step, index, indexValueType, indexIsFullText, false))
                return step;
            break;
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
            if (canUseIndex(value, step, index, indexValueType, indexIsFullText, false))
                return step;
            break;
        case 19:
            if (canUseIndex(value, step, index, indexValueType, indexIsFullText, true))
                return step;
            break;
        case 20:
            // value is null when the index spec has no value steps.
            if (step.kind == 7 && value != null && !value.isDescendant()
                    && value.isAttribute() && nameMatchesSpec(value, step))
                return step;
            break;
        }
        return null;
    }

    /**
     * Accepts an AND node as a range only if its left side is of type 10 to 13 (descending) or 14
     * to 17 (ascending). Both sides must be usable with this index, and the right side must come
     * from the other group with the same typeCode. Example: left 12 and right 16 with equal types
     * gives the AND node; left 12 and right 10 gives null.
     */
    private StepTreeNode findOrderedIndexStep(PathStep value, StepTreeNode step, KeyedIndexBase index,
            int indexValueType, boolean indexIsFullText) {
        boolean descending;
        switch (step.left.type) {
        case 10:
        case 11:
        case 12:
        case 13:
            descending = true;
            break;
        case 14:
        case 15:
        case 16:
        case 17:
            descending = false;
            break;
        default:
            return null;
        }
        if (canUseIndex(value, step.left, index, indexValueType, indexIsFullText, false)
                && canUseIndex(value, step.right, index, indexValueType, indexIsFullText, false)
                && orderMatches(step.left, step.right, descending))
            return step;
        else
            return null;
    }

    /**
     * Two bounds form a range only if their constants have the same folded type and the second
     * bound comes from the group opposite to the direction.
     */
    private boolean orderMatches(StepTreeNode cond1, StepTreeNode cond2, boolean descending) {
        if (predicates[cond1.resultIndex].typeCode !=
                predicates[cond2.resultIndex].typeCode)
            return false;
        switch (cond2.type) {
        case 10:
        case 11:
        case 12:
        case 13:
            return !descending;
        case 14:
        case 15:
        case 16:
        case 17:
            return descending;
        default:
            return false;
        }
    }

    /**
     * After condition i has been used as one bound, searches the later conditions for the opposite
     * bound of the same index component. The first one found is marked visited and stored as head,
     * the far end of the scan. A metadata condition without a key is left open-ended.
     */
    private void addRangeKeys(IndexMatch match, int indexValueType,
            boolean indexIsFullText, StepTreeNode[] conds, PathStep value, int i, boolean descending, KeyList keyList) {
        StepTreeNode cond1 = conds[i];
        if (cond1.kind == 10 && cond1.metadataValue == null)
            return;
        for (int j = i + 1; j < conds.length; j++) {
            StepTreeNode lookupStep = findIndexStep(value, conds[j], match.index, indexValueType, indexIsFullText, false);
            if (lookupStep == conds[j] && orderMatches(cond1, lookupStep, descending)) {
                keyList.visited.set(j);
                keyList.head = lookupStep;
                break;
            }
        }
    }

    /**
     * Walks the index's key components in order and, for each, takes the first condition that
     * findIndexStep can use as key. If no condition fits a component the index is unusable and
     * null is returned, so every component must be constrained. depth counts the components, and
     * mark is the first component that holds a range or existence condition.
     */
    private KeyList buildKeyList(IndexMatch match, StepTreeNode[] conds) {
        KeyList keyList = null;
        final int condsLength = conds.length;
        final PathStep root = match.root;
        PathStep value = root.getFirstChildValue();
        int orderStepsSatisfied = 0;
        boolean ascendingOrderOptimization = true;
        boolean requireExistsQuantifier = false;
        do {
            StepTreeNode lookupStep = null;
            for (int i = 0; i < condsLength; i++) {
                StepTreeNode cond = conds[i];
                int indexValueType;
                boolean indexIsFullText;
                if (value == null) {
                    // An index with no value steps is checked once, using the type and full-text
                    // flag of its root.
                    indexValueType = root.getType();
                    indexIsFullText = root.hasFullTextInfo();
                } else {
                    indexValueType = value.getType();
                    indexIsFullText = value.hasFullTextInfo();
                }
                // Index types 7 and 9 are full-text indexes whatever their value step says.
                indexIsFullText |= match.index.getType() == 7;
                indexIsFullText |= match.index.getType() == 9;
                lookupStep = findIndexStep(value, cond, match.index, indexValueType, indexIsFullText, false);
                if (lookupStep == null)
                    continue;
                if (keyList == null) {
                    keyList = new KeyList();
                    keyList.owner = match;
                }
                keyList.visited.set(i);
                // For an AND range the lower side becomes the key node and the upper side is kept
                // as head.
                if (lookupStep.type == 6) {
                    // we have a range search
                    keyList.nodes.add(lookupStep.left);
                    keyList.head = lookupStep.right;
                    if (keyList.mark == -1 ||
                            keyList.depth < keyList.mark)
                        keyList.mark = keyList.depth;
                } else
                    keyList.nodes.add(lookupStep);
                keyList.positions.add(Integer.valueOf(indexValueType));
                // Counts leading components whose condition sits at the matching order-by level
                // (component n needs orderLevel n+1) with the same direction as the first.
                // Example: components with orderLevel 1 and 2, both descending, give count 2 and
                // flag true; a mismatch stops the count there.
                if (orderStepsSatisfied == keyList.depth
                        && keyList.depth == lookupStep.orderLevel - 1) {
                    if (keyList.depth == 0)
                        ascendingOrderOptimization = lookupStep.descending;
                    if (lookupStep.descending == ascendingOrderOptimization)
                        orderStepsSatisfied++;
                }
                // a range condition may not follow another range or existence condition
                rangeCheck: {
                    // Equality (8, 9) may appear anywhere, and an existence test marks the range
                    // point without being checked. Any other condition after a range or existence
                    // condition rejects the index. Example: equality then range is accepted with
                    // mark 1; range then range returns null.
                    switch (lookupStep.type) {
                    case 1:
                    case 2:
                    case 3:
                    case 20:
                        if (keyList.mark == -1 || keyList.depth < keyList.mark)
                            keyList.mark = keyList.depth;
                        requireExistsQuantifier = true;
                        break rangeCheck;
                    case 8:
                    case 9:
                        break rangeCheck;
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                        if (keyList.mark == -1
                                || keyList.depth < keyList.mark)
                            keyList.mark = keyList.depth;
                        break;
                    default:
                        break;
                    }
                    if (requireExistsQuantifier)
                        return null;
                    requireExistsQuantifier = true;
                }

                switch (cond.type) {
                case 10:
                case 11:
                case 12:
                case 13:
                    addRangeKeys(
                            match, indexValueType, indexIsFullText,
                            conds, value, i, true, keyList);
                    break;
                case 14:
                case 15:
                case 16:
                case 17:
                    addRangeKeys(
                            match, indexValueType, indexIsFullText,
                            conds, value, i, false, keyList);
                    break;
                }
                // Only one condition is used per key component; the others are left for other
                // index plans or for predicate checks.
                break;
            }
            // lookupStep keeps the last findIndexStep result, so null here means the last
            // condition tried, or none at all, could not key this component.
            if (lookupStep == null)
                return null;
            // at least one index was found
            if (keyList != null)
                keyList.depth++;
            value = value == null ? null : value.getNextSiblingValue();
        } while (value != null);
        if (keyList != null) {
            keyList.count = orderStepsSatisfied;
            keyList.flag = ascendingOrderOptimization;
        }
        return keyList;
    }

    /**
     * Converts the constant of the far range end into an index key and stores it as rangeKey.
     * Types 10, 11, 14 and 15 make the end exclusive. If the constant cannot be converted and the
     * order hint points in the scan direction, nodeTest is dropped; advanceLookup then finds no
     * keys and the lookup yields nothing.
     */
    private void setRangeLimit(XPathNode node, StepTreeNode rangeLimit, int indexValueType) {
        if (rangeLimit == null)
            return;
        XQueryValue value = predicates[rangeLimit.resultIndex].single;
        Object rangeLimitKey = node.nodeTest.convertValue(node.indexName,
                indexValueType, value);
        if (rangeLimitKey == null) {
            if (node.nodeTest.getOrderHint() == (node.descending ? 1 : -1))
                node.nodeTest = null;
            return;
        }
        node.rangeKey = rangeLimitKey;
        switch (rangeLimit.type) {
        case 10:
        case 11:
        case 14:
        case 15:
            node.endExclusive = true;
            break;
        }
    }

    /**
     * Turns a key list into a type 1 lookup node. Without a range it looks up exact keys, prefixes
     * or full-text terms. With a range at component mark, the four comparison groups are
     * symmetric. By default 10 to 13 scan descending and 14 to 17 ascending. The reverse is used
     * when the order-by asks for it and the component lies within the counted order prefix.
     */
    private XPathNode buildLookupPlan(KeyList keyList) {
        XPathNode node = new XPathNode();
        node.type = 1;
        node.indexName = keyList.owner.index;
        node.depth = keyList.depth;
        if (keyList.mark != -1) {
            // there is a range-like search
            int indexValueType = keyList.positions.get(keyList.mark);
            StepTreeNode rangeLookupStep = keyList.nodes.get(keyList.mark);
            boolean respectOrderSpecDirection =
                    rangeLookupStep.orderLevel != 0 && keyList.mark < keyList.count;
            switch (rangeLookupStep.type) {
            case 1:
            case 2:
            case 3:
            case 20: // attribute
                // Existence ranges scan every key below the fixed prefix, and the direction
                // follows the order flag recorded in buildKeyList.
                node.isRange = true;
                node.descending = !keyList.flag;
                node.nodeTest = new IndexValueIterator(keyList, predicates,
                        keyList.mark, -1,
                        node.descending ? 1 : -1);
                break;
            case 10:
            case 11:
                node.isRange = true;
                // Reverse scan: a known head becomes the start and this condition the limit, and
                // the start exclusivity copies the flag that setRangeLimit has just set. Without a
                // head the scan starts from the prefix keys and the constant becomes rangeKey.
                if (respectOrderSpecDirection && rangeLookupStep.descending) {
                    node.descending = false;
                    if (keyList.head != null) {
                        node.nodeTest =
                                new IndexValueIterator(keyList, predicates,
                                        keyList.mark,
                                        keyList.head.resultIndex, 0);
                        keyList.head = rangeLookupStep;
                        setRangeLimit(node, keyList.head, indexValueType);
                        node.startExclusive = node.endExclusive;
                    } else {
                        setRangeLimitFromKeys(node, keyList, indexValueType, rangeLookupStep);
                    }
                    node.endExclusive = true;
                } else {
                    node.startExclusive = true;
                    node.descending = true;
                    node.nodeTest = new IndexValueIterator(keyList,
                            predicates);
                    setRangeLimit(node, keyList.head, indexValueType);
                }
                break;
            case 12:
            case 13:
                node.isRange = true;
                if (respectOrderSpecDirection && rangeLookupStep.descending) {
                    node.descending = false;
                    if (keyList.head != null) {
                        node.nodeTest =
                                new IndexValueIterator(keyList, predicates,
                                        keyList.mark,
                                        keyList.head.resultIndex, 0);
                        keyList.head = rangeLookupStep;
                        setRangeLimit(node, keyList.head, indexValueType);
                        node.startExclusive = node.endExclusive;
                    } else {
                        setRangeLimitFromKeys(node, keyList, indexValueType, rangeLookupStep);
                    }
                    node.endExclusive = false;
                } else {
                    node.startExclusive = false;
                    node.descending = true;
                    node.nodeTest = new IndexValueIterator(keyList,
                            predicates);
                    setRangeLimit(node, keyList.head, indexValueType);
                }
                break;
            case 14:
            case 15:
                node.isRange = true;
                if (respectOrderSpecDirection && !rangeLookupStep.descending) {
                    node.descending = true;
                    if (keyList.head != null) {
                        node.nodeTest =
                                new IndexValueIterator(keyList, predicates,
                                        keyList.mark,
                                        keyList.head.resultIndex, 0);
                        keyList.head = rangeLookupStep;
                        setRangeLimit(node, keyList.head, indexValueType);
                        node.startExclusive = node.endExclusive;
                    } else {
                        setRangeLimitFromKeys(node, keyList, indexValueType, rangeLookupStep);
                    }
                    node.endExclusive = true;
                } else {
                    node.startExclusive = true;
                    node.descending = false;
                    node.nodeTest = new IndexValueIterator(keyList,
                            predicates);
                    setRangeLimit(node, keyList.head, indexValueType);
                }
                break;
            case 16:
            case 17:
                node.isRange = true;
                if (respectOrderSpecDirection && !rangeLookupStep.descending) {
                    node.descending = true;
                    if (keyList.head != null) {
                        node.nodeTest =
                                new IndexValueIterator(keyList, predicates,
                                        keyList.mark,
                                        keyList.head.resultIndex, 0);
                        keyList.head = rangeLookupStep;
                        setRangeLimit(node, keyList.head, indexValueType);
                        node.startExclusive = node.endExclusive;
                    } else {
                        setRangeLimitFromKeys(node, keyList, indexValueType, rangeLookupStep);
                    }
                    node.endExclusive = false;
                } else {
                    node.startExclusive = false;
                    node.descending = false;
                    node.nodeTest = new IndexValueIterator(keyList,
                            predicates);
                    setRangeLimit(node, keyList.head, indexValueType);
                }
                break;
            default:
                throw new MinetraXQueryInternalException(getInfoPrefix(), "Unexpected range lookup steptype " + rangeLookupStep.type);
            }
            // Tells the value iterator which key component carries the range, which advanceLookup
            // uses to shape start and end keys.
            if (node.nodeTest != null)
                node.nodeTest.setRangeNodeIdx(keyList.mark);
        } else { // no range indexing
            // Without a range, a starts-with last component turns on prefix scanning; otherwise
            // any full-text component sets the full-text flag, and the last such component
            // supplies options.
            StepTreeNode lastStep =  keyList.nodes.get(keyList.nodes.size()-1);
            if (lastStep.type == 18) {
                node.prefixLookup = true;
            } else {
                for (StepTreeNode step : keyList.nodes) {
                    if (step.type == 19) {
                        node.fullText = true;
                        node.options = step.literal;
                    }
                }
            }
            node.nodeTest = new IndexValueIterator(keyList,
                    predicates);
        }
        return node;
    }

    /**
     * Reverse range scan with no other bound: the iterator starts from the components before mark,
     * with an order hint that follows the direction already set. The range condition's own
     * constant becomes the end key.
     */
    private void setRangeLimitFromKeys(XPathNode node, KeyList keyList, int indexValueType, StepTreeNode rangeLookupStep) {
        node.nodeTest =
                new IndexValueIterator(keyList, predicates,
                        keyList.mark,
                        -1, node.descending ? 1 : -1);
        node.rangeKey = node.nodeTest.convertValue(node.indexName,
                indexValueType,
                predicates[rangeLookupStep.resultIndex].single);
    }

    /**
     * Builds an index lookup for the conditions under one step. Each index match added since
     * oldMatch that has no spec contributes at most one key list. Redundant and weaker lists are
     * dropped; the first remaining list drives the lookup and the others become intersections.
     * Conditions no list used are tried as sub-plans, and the rest are checked per node.
     */
    private XPathNode buildIndexPlan(IndexMatch indexMatch,
            IndexMatch oldMatch, StepTreeNode parent, StepTreeNode step, int level) {
        StepTreeNode[] conds = step.flatten();
        List<KeyList> keyLists = new ArrayList<KeyList>();
        IndexMatch match = indexMatch;
        // Walks the prev chain from indexMatch up to oldMatch, not including it; these are the
        // matches created for the current level.
        while (match != oldMatch) {
            if (match.spec == null) {
                KeyList keyList = buildKeyList(match, conds);
                if (keyList != null)
                    keyLists.add(keyList);
            }
            match = match.prev;
        }
        if (keyLists.isEmpty())
            return null;

        removeRedundantKeyLists(keyLists);
        removeWorseIndexes(keyLists);

        XPathNode lookupNode = null;
        BitSet usedConds = new BitSet(conds.length);
        boolean exact = false;
        for (KeyList keyList : keyLists) {
            XPathNode plan = buildLookupPlan(keyList);
            linkStep(parent, plan);
            int indexType = keyList.owner.index.getType();
            boolean metadata = indexType == 8
                    || indexType == 9;
            if (metadata)
                plan.metadata = true;
            if (lookupNode == null) {
                lookupNode = plan;
                if (planStats != null && metadataAvailable && keyList.count > 0)
                    planStats.setOrderWidth(keyList.count);
            } else {
                XPathNode cond = new XPathNode();
                cond.type = 9;
                // A later key list that carries ordering replaces the main lookup, and the
                // previous main lookup becomes an intersection condition under it.
                if (planStats != null && metadataAvailable && keyList.count > 0) {
                    // the new plan carries ordering info: make it the main lookup
                    cond.leftChild = lookupNode;
                    lookupNode = plan;
                    planStats.setOrderWidth(keyList.count);
                } else
                    cond.leftChild = plan;
                addCondition(lookupNode, cond);
            }
            usedConds.or(keyList.visited);
            if (keyList.owner.exact)
                exact = true;
        }
        for (int i = 0; i < conds.length; i++) {
            if (!usedConds.get(i)) {
                // A condition the indexes could not key may still be a sub-path with its own plan;
                // its nodes are then intersected as a set.
                Plan conditionSubPlan = buildPlanForStep(indexMatch, oldMatch, parent, conds[i], level, null);
                if (conditionSubPlan != null) {
                    XPathNode intersect = new XPathNode();
                    intersect.type = 9;
                    intersect.leftChild = conditionSubPlan.first;
                    addCondition(lookupNode, intersect);
                    usedConds.set(i);
                }
            }
        }
        for (int i = 0; i < conds.length; i++)
            if (!usedConds.get(i))
                addPredicateCondition(lookupNode, conds[i]);
        // Unless the index match is exact, an index may return nodes of other element names, so a
        // name test for the parent element is added.
        if (!exact && parent.kind == 0) {
            ExpandedQName elementname = parent.name;
            if (elementname != null) {
                XPathNode nametest = new XPathNode();
                nametest.type = 2;
                nametest.subtype = 1;
                nametest.matcher = elementname.createMatcher();
                addCondition(lookupNode, nametest);
            }
        }
        return lookupNode;
    }

    /**
     * Removes a key list whose used conditions are a subset of another list's, if that other list
     * has at least the same priority or covers strictly more. Example: {0} beside {0,1} is
     * removed. Of two lists with equal sets the lower priority one goes; at equal priority the
     * earlier one goes.
     */
    private static void removeRedundantKeyLists(List<KeyList> keyLists) {
        for (Iterator<KeyList> iterator = keyLists.iterator(); iterator.hasNext(); ) {
            KeyList kl1 = iterator.next();
            for (KeyList kl2 : keyLists) {
                if (kl2 == kl1)
                    continue;
                BitSet c1 = kl1.visited;
                BitSet c2 = kl2.visited;
                BitSet diff = (BitSet) c1.clone();
                diff.andNot(c2);
                if (diff.isEmpty() && 
                        (kl2.owner.priority >= kl1.owner.priority ||
                            !c1.equals(c2))) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * Among key lists on indexes of type 8 only the one with the lowest selectivity ratio is kept,
     * and on a tie the earlier one wins. Other index types are untouched. Example: ratios 4, 2, 3
     * at positions 0, 1, 2 keep position 1 and remove 0 and 2.
     */
    private static void removeWorseIndexes(List<KeyList> keyLists) {
        List<Integer> toBeRemoved = new ArrayList<Integer>();

        double bestRatio = 0;
        int bestIndexIdx = -1;

        Iterator<KeyList> keyListsIter = keyLists.iterator();
        int i = 0;
        while(keyListsIter.hasNext()) {
            KeyedIndexBase index = keyListsIter.next().owner.index;
            int indexType = index.getType();
            if (indexType == 8) {
                double iRatio = indexSelectivity(index);
                if (bestIndexIdx == -1) {
                    bestIndexIdx = i;
                    bestRatio = iRatio;
                } else {
                    if (iRatio < bestRatio) {
                        toBeRemoved.add(0, Integer.valueOf(bestIndexIdx));
                        bestIndexIdx = i;
                        bestRatio = iRatio;
                    } else {
                        toBeRemoved.add(0, Integer.valueOf(i));
                    }
                }
            }
            ++i;
        }
        // remove from the highest position down so earlier positions stay valid
        Collections.sort(toBeRemoved, Collections.reverseOrder());
        Iterator<Integer> toBeRemovedIter = toBeRemoved.iterator();
        while (toBeRemovedIter.hasNext()) {
            int j = toBeRemovedIter.next();
            keyLists.remove(j);
        }
    }

    /**
     * Average nodes per key; lower means more selective. Example: 100 nodes over 25 keys gives
     * 4.0. An empty index scores 0, so it is preferred; an unknown size or count (-1) scores
     * Double.MAX_VALUE, so it is never preferred.
     */
    private static double indexSelectivity(KeyedIndexBase index) {
        long nkeys = index.getStorageSize();
        if (nkeys == 0)
            return 0;
        if (nkeys == -1)
            return Double.MAX_VALUE;
        long nnodes = index.getStorageCount();
        if (nnodes == -1)
            return Double.MAX_VALUE;
        double ratio = (double) nnodes / (double) nkeys;
        return ratio;
    }

    /**
     * Plans the step that follows the current one. Only child-like steps qualify: type 1, or type
     * 2 and 3 without positional predicates, with kind 0 or 1. The index matches advance by this
     * step, the rest of the path is planned recursively, and a navigation node is added. That node
     * checks this step by moving up through parentNode from the nodes found deeper.
     */
    private Plan buildConditionPlan(IndexMatch indexMatch, IndexMatch oldMatch,
            StepTreeNode parent, StepTreeNode step, boolean mainBranch, int level, AllElementNameIndex nameIndex) {
        if (step == null)
            return null;
        switch (step.type) {
        case 1:
            break;
        case 2:
        case 3:
            if (StepTreeNode.isPositional(step.right))
                return null;
            break;
        default:
            return null;
        }
        switch (step.kind) {
        case 0:
        case 1:
            IndexMatch newMatch = IndexMatch.advanceMatches(indexMatch, oldMatch,
                    step, level);
            Plan plan = buildStepPlan(newMatch, indexMatch, step, mainBranch, level + 1, nameIndex);
            if (plan == null)
                return null;
            XPathNode thisNode = new XPathNode();
            // Step type 1 becomes navigation type 3 (the parent only), 2 becomes 4 (any ancestor),
            // 3 becomes 5 (the node itself or any ancestor), as matchesCondition and nextPlanNode
            // implement them.
            switch(step.type) {
            case 1:
                thisNode.type = 3;
                break;
            case 2:
                thisNode.type = 4;
                break;
            case 3:
                thisNode.type = 5;
                break;
            default:
                throw new MinetraXQueryInternalException(
                        getInfoPrefix(),
                        "Unexpected step type: " + step.type);
            }
            linkStep(parent, thisNode);
            // Where the indexed part of the main branch ended, the navigation is a condition on
            // the last plan node; elsewhere it extends the leftChild chain that nextPlanNode
            // follows.
            if (step == mainStep) {
                addCondition(plan.last, thisNode);
            } else {
                plan.last.leftChild = thisNode;
            }
            plan.last = thisNode;
            return plan;
        default:
            return null;
        }
    }

    /**
     * Sets how nodeMatchesStep tests a plan node, based on the step-tree parent: the root (type 0)
     * needs a document, a named element step needs a name match, and a node() step accepts any
     * node.
     */
    private void linkStep(StepTreeNode parent, XPathNode thisNode) {
        switch (parent.type) {
        case 0:
            thisNode.subtype = 0;
            break;
        case 1:
        case 2:
        case 3:
            switch (parent.kind) {
            case 0:
                thisNode.subtype = 1;
                thisNode.matcher = parent.name.createMatcher();
                break;
            case 1:
                thisNode.subtype = 2;
                break;
            default:
                throw new MinetraXQueryInternalException(
                        getInfoPrefix(),
                        "Unexpected parent subtype: "
                        + parent.kind);
            }
            break;
        default:
            throw new MinetraXQueryInternalException(
                    getInfoPrefix(),
                    "Unexpected parent type: "
                    + parent.type);
        }
    }

    /**
     * Plans a predicate. Sub-paths are planned as conditions. For an AND the positive side must
     * have a plan, a negated side becomes an exclusion set (type 10), and a side without a plan
     * stays as a per-node predicate. All other predicate types return null and so end up as
     * predicate conditions.
     */
    private Plan buildPlanForStep(IndexMatch indexMatch, IndexMatch oldMatch, StepTreeNode parent,
            StepTreeNode step, int level, AllElementNameIndex nameIndex) {
        switch (step.type) {
        case 1:
        case 2:
        case 3:
            return buildConditionPlan(indexMatch, oldMatch, parent, step, false, level, nameIndex);
        case 6:
            final Plan plan1, plan2;
            if (step.left.negated) {
                // Two negated sides give nothing to look up.
                if (step.right.negated)
                    return null;
                plan2 = buildBranchPlan(indexMatch, oldMatch, parent, step.right, level, nameIndex);
                if (plan2 == null)
                    return null;
                plan1 = buildBranchPlan(indexMatch, oldMatch, parent, step.left, level, nameIndex);
            } else if (step.right.negated) {
                plan1 = buildBranchPlan(indexMatch, oldMatch, parent, step.left, level, nameIndex);
                if (plan1 == null)
                    return null;
                plan2 = buildBranchPlan(indexMatch, oldMatch, parent, step.right, level, nameIndex);
            } else {
                plan1 = buildPlanForStep(indexMatch, oldMatch, parent, step.left, level, nameIndex);
                plan2 = buildPlanForStep(indexMatch, oldMatch, parent, step.right, level, nameIndex);
            }
            if (plan1 == null) {
                if (plan2 == null)
                    return null;
                addPredicateCondition(plan2.last, step.left);
                return plan2;
            } else if (plan2 == null) {
                addPredicateCondition(plan1.last, step.right);
                return plan1;
            } else {
                XPathNode cond = new XPathNode();
                // Left negated: the right plan drives and the left plan's nodes are excluded.
                if (step.left.negated) {
                    cond.type = 10;
                    cond.leftChild = plan1.first;
                    addCondition(plan2.last, cond);
                    return plan2;
                }
                cond.type = step.right.negated ? (short) 10 : (short) 9;
                cond.leftChild = plan2.first;
                addCondition(plan1.last, cond);
                return plan1;
            }
        default:
            return null;
        }
    }

    /**
     * The key-index plan for a predicate is tried first, but not when planning against an
     * element-name index; then only structural plans are built.
     */
    private Plan buildBranchPlan(IndexMatch indexMatch, IndexMatch oldMatch,
            StepTreeNode parent, StepTreeNode step, int level, AllElementNameIndex nameIndex) {
        if (step == null)
            return null;
        if (nameIndex==null) {
            XPathNode plan = buildIndexPlan(indexMatch, oldMatch, parent, step, level);
            if (plan != null)
                return new Plan(plan, plan);
        }
        return buildPlanForStep(indexMatch, oldMatch, parent, step, level, nameIndex);
    }

    /**
     * Plans a step from its following step (left) and its predicates (right). Either part may
     * drive the lookup, and the other is joined as an intersection or exclusion, or checked per
     * node. On the main branch, a step planned only from its predicates or the name index becomes
     * mainStep, so the walker continues from its following steps.
     */
    private Plan buildStepPlan(IndexMatch indexMatch,
            IndexMatch oldMatch, StepTreeNode step, boolean mainBranch, int level, AllElementNameIndex nameIndex) {
        Plan plan1 = buildConditionPlan(indexMatch, oldMatch, step,
                step.left, mainBranch, level, nameIndex);
        // A negated predicate cannot provide the candidate nodes itself, so without a plan from
        // the following step this step has no plan.
        if (plan1 == null && step.right != null && step.right.negated)
            return null;
        Plan plan2 = buildBranchPlan(indexMatch, oldMatch, step, step.right, level, nameIndex);
        if (plan1 == null) {
            if (plan2 == null) {
                // Last resort: the element-name index, which is only non-null in the second
                // attempt made by createQueryPlan.
                plan2 = indexLookupPlan(nameIndex, step);
                if (plan2 == null)
                    return null;
                addPredicateCondition(plan2.last, step.right);
            }
            if (mainBranch)
                mainStep = step;
            else
                addPredicateCondition(plan2.last, step.left);
            return plan2;
        } else {
            if (plan2 == null)
                addPredicateCondition(plan1.last, step.right);
            else {
                XPathNode cond = new XPathNode();
                cond.type = step.right.negated ? (short) 10 : (short) 9;
                cond.leftChild = plan2.first;
                addCondition(plan1.last, cond);
            }
            return plan1;
        }
    }

    private void printQueryPlan(PrintStream out) {
        out.print(getInfo());
        XPathNode.printNode(out, queryPlan, false);
        // Prints the part of the path that the walker still has to match after the plan.
        StepTreeNode.printStep(out, mainStep.left, true);
        out.println();
    }

    /**
     * True when the step after the root is of type 2 or 3, the only case in which createQueryPlan
     * tries an element-name index.
     */
    private boolean nextStepIsDescendant() {
        StepTreeNode next = pathExpr.getRoot().left;
        if (next == null)
            return false;
        int steptype = next.type;
        return steptype == 2
                || steptype == 3;
    }

    /**
     * Rebuilds the plan for the current context. Both plan and mainStep are reset first, so a plan
     * from the previous context is never reused. Only node types 9 (document) and 201 can have an
     * index list. The key and path indexes are tried first; if they give no plan and the next step
     * descends, the first name index of type 5 or 6 is tried instead.
     */
    private void createQueryPlan() {
        queryPlan = null;
        mainStep = null;
        int type = contextItem.getNodeType();
        if (type != 9 && type != 201)
            return;
        ContainerNode lc = (ContainerNode) contextItem;
        IndexList indexlist = lc.indexListIfAny();
        if (debugOut != null && (root == null || contextItem == root ||
                indexlist != null)) {
            debugOut.println(getInfoPrefix() + "Creating query plan on node "
                    + lc.getFullPath());
            debugOut.print(getInfoPrefix() + "for expression ");
            StepTreeNode.printStep(debugOut, pathExpr.getRoot(), false);
            debugOut.println();
            if (indexlist == null)
                debugOut.println(getInfoPrefix()
                        + "No indexes, walking descendants");
        }
        if (indexlist == null)
            return;
        IndexMatch indexMatch = IndexMatch.findIndexMatch(indexlist, pathExpr.declaredNames);
        Plan plan = buildStepPlan(indexMatch, null, pathExpr.getRoot(), true, 1, null);
        if (plan == null) {
            // if the next step goes to descendants, try to use the element name index
            if (nextStepIsDescendant()) {
                Iterator<? extends MinetraIndexIf> i = indexlist.iterator();
                while (i.hasNext()) {
                    MinetraIndexIf index = i.next();
                    int indextype = index.getType();
                    if (indextype == 5
                            || indextype == 6) {
                        plan = buildStepPlan(null, null, pathExpr
                                .getRoot(), true, 1, (AllElementNameIndex) index);
                        break;
                    }
                }
            }
        }
        if (plan != null) {
            queryPlan = plan.first;
            // The plan is simplified in place before use.
            XPathNode.simplify(null, null, null, queryPlan, true);
            if (debugOut != null) {
                debugOut.println(getInfoPrefix() + "Using query plan:");
                printQueryPlan(debugOut);
            }
        } else if (debugOut != null) {
            debugOut.println(getInfoPrefix() +
                    "No query plan with indexes found, walking descendants");
        }
    }

    /**
     * Depth-first step inside root. Only library nodes are descended into; documents and other
     * nodes contribute siblings only. The climb through parents stops at root, so the walk never
     * leaves its subtree. Returns null when the subtree is finished.
     */
    private XQueryValue nextNode(XQueryValue lc, boolean skipChildren) {
        if (!skipChildren && lc.getNodeType() == MinetraNodeIf.LIBRARY_NODE) {
            XQueryValue next = lc.firstChildNode();
            if (next != null)
                return next;
        }
        while (!root.equals(lc)) {
            XQueryValue next = lc.nextSiblingNode();
            if (next != null)
                return next;
            lc = ((LibraryChildNode) lc).getParent();
        }
        return null;
    }

    /**
     * A null start returns root itself as the first context. An unreadable node is skipped
     * together with its whole subtree. Documents and library nodes are returned, and blob nodes
     * too when the path returns blobs.
     */
    private XQueryValue nextMatchingNode(XQueryValue lc, boolean skipChildren) {
        if (lc == null)
            return root;
        lc = nextNode(lc, skipChildren);
        while (lc != null) {
            if (!((MinetraLibraryChildIf) lc).getAuthority().isReadable()) {
                lc = nextNode(lc, true);
                continue;
            }
            if (lc.getNodeType() == Node.DOCUMENT_NODE
                    || lc.getNodeType() == MinetraNodeIf.LIBRARY_NODE
                    || (pathExpr.isReturnBlobs() && lc.getNodeType() == MinetraNodeIf.BLOB_NODE))
                return lc;
            lc = nextNode(lc, skipChildren);
        }
        return null;
    }

    private boolean nodeMatchesStep(XQueryValue node, XPathNode step) {
        // Type 8 steps, which move to the owner document, accept whatever node they reach.
        if (step.type == 8)
            return true;
        switch (step.subtype) {
        case 0:
            return node.getNodeType() == Node.DOCUMENT_NODE;
        case 1:
            return node.getNodeType() == Node.ELEMENT_NODE
                    && step.matcher.matchesElement(node.asPersistentNode());
        case 2:
            return node.isNode();
        default:
            throw new MinetraXQueryInternalException(getInfoPrefix(),
                    "Unexpected Inode step subtype "
                    + step.subtype);
        }
    }

    /**
     * Counts earlier matching nodes reached through previousSiblingNode(), starting at 1. It stops as soon as
     * the count passes position. For subtype 0 the position must be exact, otherwise at most
     * position.
     */
    private boolean checkPosition(XQueryValue node, XPathNode step,
            int position, int predType) {
        // Example: position 2 with kind 0 accepts a node with exactly one matching earlier
        // sibling; a third match returns false at once, without scanning the rest.
        int n = 1;
        while ((node = node.previousSiblingNode()) != null) {
            if (nodeMatchesStep(node, step))
                n++;
            if (n > position)
                return false;
        }
        if (predType == 0)
            return n == position;
        else
            return n <= position;
    }

    /**
     * 1-based position among the earlier siblings that match the same plan step; every earlier
     * sibling is visited, so the cost grows with the number of siblings.
     */
    private int countPosition(XQueryValue node, XPathNode step) {
        int n = 1;
        while ((node = node.previousSiblingNode()) != null) {
            if (nodeMatchesStep(node, step))
                n++;
        }
        return n;
    }

    /**
     * Per-node predicate check inside an index plan. Unlike matchesPredicate there is no walk
     * position, so positions are worked out from sibling order with countPosition and
     * checkPosition. Negation is applied at the end as in matchesPredicate.
     */
    private boolean evaluatePredicateNode(XQueryValue node, XPathNode step,
            StepTreeNode pnode) {
        boolean result;
        switch (pnode.type) {
        case 1:
        case 2:
        case 3:
            result = hasMatchingNode(pnode, node);
            break;
        case 4: {
            PredicateState pred = predicates[pnode.resultIndex];
            final int value;
            if (pnode.cached)
                value = pred.count;
            else {
                QueryContext pContext;
                if (pnode.contextVarId < 0 && pnode.position < 0)
                    pContext = context;
                else
                    pContext = context.cloneContext();
                if (pnode.contextVarId >= 0) {
                    contextItemVar = new ValueWrapper(node);
                    pContext.setVariable(pnode.contextVarId, contextItemVar);
                }
                if (pnode.position >= 0) {
                    positionVar = new PositionVar(countPosition(node, step));
                    pContext.setVariable(pnode.position, positionVar);
                }
                ResultSequence exprResult = pnode.expression.createResult(pContext,
                        false);
                value = exprResult.getPredicateValue(pnode.kind);
            }
            // -1 with kind 0 accepts every node. Otherwise the value must be positive and the
            // sibling position must equal it (kind 0) or not exceed it. Example: value 2 accepts
            // the second matching sibling under kind 0.
            result = value == -1 && pnode.kind == 0 || value > 0
                    && checkPosition(node, step, value, pnode.kind);
            break;
        }
        case 5:
            result = evaluatePositionalPredicate(pnode, node,
                    pnode.position >= 0 ? countPosition(node, step) : 0);
            break;
        case 6:
            result = evaluatePredicateNode(node, step, pnode.left)
            && evaluatePredicateNode(node, step, pnode.right);
            break;
        case 7:
            result = evaluatePredicateNode(node, step, pnode.left)
            || evaluatePredicateNode(node, step, pnode.right);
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
            if (pnode.kind == 7 && node.isNode())
                matchers[pnode.matcherIndex].matchesNode(node);
            result = evaluateComparison(pnode, node);
            break;
        case 20: // must be attribute match
            if (pnode.kind == 7) {
                result = false;
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    ExpandedQName.Matcher matcher = matchers[pnode.matcherIndex];
                    matcher.matchesNode(node);
                    for (AttributeNode attr = ((ElementNode) node.asPersistentNode())
                            .getFirstAttribute(); attr != null; attr = attr.getNextAttribute()) {
                        if (matcher.matchesAttribute(attr)) {
                            result = true;
                            break;
                        }
                    }
                }
                break;
            }
            //$FALL-THROUGH$
        default:
            throw new MinetraXQueryInternalException(getInfoPrefix(),
                    "Unknown predicate type/subtype: " + pnode.type
                    + "/"
                    + pnode.kind);
        }
        return result != pnode.negated;
    }

    /** Check if the node is present in the nodeset defined by condition. */
    private boolean inIndexSet(XQueryValue node, XPathNode condition) {
        // The set is filled once per condition node, on first use, by draining its sub-lookup, and
        // is kept in cachedNodes; later calls are hash lookups.
        HashSet<XQueryValue> set = condition.cachedNodes;
        if (set == null) {
            set = new HashSet<XQueryValue>();
            condition.cachedNodes = set;
            set.clear();
            XPathNode lookup = condition.leftChild;
            XQueryValue value;
            while ((value = nextLookupNode(lookup)) != null)
                set.add(value);
        }
        return set.contains(node);
    }

    /**
     * A node passes a navigation step when it fits the step's node test, the step's own
     * conditions, and the chain continuing through leftChild.
     */
    private boolean matchesStepAndCondition(XQueryValue node, XPathNode step) {
        return nodeMatchesStep(node, step) && checkStepConditions(node, step)
               && (step.leftChild == null ||
               matchesCondition(node, step, step.leftChild));
    }

    private boolean matchesCondition(XQueryValue node, XPathNode step,
            XPathNode condition) {
        if (condition == null)
            return true;
        switch (condition.type) {
        // Type 2 tests the node itself; 7 combines two conditions with AND; 9 and 10 test
        // membership or non-membership in an index result set.
        case 2:
            return hasReadAccess(node) &&
                    matchesStepAndCondition(node, condition);
        case 3:
            // Condition types 3 to 5 move along nodes through parentNode(). Type 4 starts at the next
            // node, while type 5 also tests the node itself. Readability is checked only on the
            // starting node.
            return hasReadAccess(node) &&
                    matchesStepAndCondition(node.parentNode(), condition);
        case 4:
            if (!hasReadAccess(node))
                return false;
            do {
                if ((node=node.parentNode()) == null)
                    return false;
                if (matchesStepAndCondition(node, condition))
                    return true;
            } while (true);
        case 5:
            if (!hasReadAccess(node))
                return false;
            while (!matchesStepAndCondition(node, condition)) {
                if ((node=node.parentNode()) == null)
                    return false;
            }
            return true;
        case 6:
            // Predicate conditions are checked only on readable nodes.
            return hasReadAccess(node) &&
                    evaluatePredicateNode(node, step, condition.pathExpr);
        case 7:
            return matchesCondition(node, step, condition.leftChild) &&
                    matchesCondition(node, step, condition.rightChild);
        case 9:
            return inIndexSet(node, condition);
        case 10:
            return !inIndexSet(node, condition);
        default:
            throw new MinetraXQueryInternalException(getInfoPrefix(),
                    "Unexpected Inode type " + condition.type);
        }
    }

    /**
     * A step's conditions live in rightChild; a null rightChild passes.
     */
    private boolean checkStepConditions(XQueryValue node, XPathNode step) {
        return matchesCondition(node, step, step.rightChild);
    }

    /**
     * Resumable iterator over a plan chain. step.valueNode holds the current position between
     * calls. Types 2, 3 and 8 yield at most one node, while 4 and 5 keep moving through parentNode(). A
     * null valueNode means the step is used up or not yet started.
     */
    private XQueryValue nextPlanNode(XPathNode step, XQueryValue previous) {
        // Nested steps are exhausted for each position of this step before this step moves on.
        // Example: a type 4 step first tries the parent, yields every result of the following
        // steps from there, then tries the grandparent, and so on until parentNode returns null.
        XPathNode nextStep = step.leftChild;
        while (true) {
            if (nextStep != null && step.valueNode != null) {
                XQueryValue node = nextPlanNode(nextStep, step.valueNode);
                if (node != null)
                    return node;
            }
            do {
                if (step.valueNode == null) {
                    // First entry: types 2 and 5 start at the previous node itself, 3 and 4 at its
                    // parent, 8 at its owner document.
                    switch (step.type) {
                    case 2:
                    case 5:
                        step.valueNode = previous;
                        break;
                    case 3:
                    case 4:
                        step.valueNode = previous.parentNode();
                        break;
                    case 8:
                        step.valueNode = previous.ownerDocumentNode();
                    }
                } else {
                    switch (step.type) {
                    case 2:
                    case 3:
                    case 8:
                        step.valueNode = null;
                        break;
                    case 4:
                    case 5:
                        step.valueNode = step.valueNode.parentNode();
                        break;
                    }
                }
                // No further position, so this step is used up and valueNode is back to null for
                // its next start.
                if (step.valueNode == null)
                    return null;
            } while (!nodeMatchesStep(step.valueNode, step)
                    || !checkStepConditions(step.valueNode, step));
            // The last step in the chain yields its own position; earlier steps loop back and feed
            // it to the next step.
            if (nextStep == null)
                return step.valueNode;
        }
    }

    /**
     * Index types 7 and 9 take the key as the full-text query string. A type 10 path-value index
     * takes a key list where the component at getFullTextSpecIndex is the query and the others are
     * fixed keys. Full text on any other index type is an internal error; non-full-text lookups
     * are direct key lookups.
     */
    private NodeIterator lookupIndex(KeyedIndexBase index, Object key,
            boolean fullText, String options) {
        PrintStream out = pathExpr.getSettings().getDebugOutput(3);
        if (out != null)
            out.println(getInfoPrefix() + "Looking up \"" + key
                    + "\" in index \"" + index.getName() + "\"");
        if (fullText) {
            String conjunction = pathExpr.getSettings().getValue(9);
            final int ftiIndex;
            if (index.getType() == 7
                    || index.getType() == 9) {
                ftiIndex = -1;
            } else {
                if (index.getType() != 10) {
                    throw new MinetraException(MinetraException.INTERNAL_ERROR,
                            "Attempting full text search in non-full-text index");
                }
                ftiIndex = ((PathValueIndex) index).getFullTextSpecIndex();
            }
            String ftQuery;
            List<?> fixedKeys;
            if (ftiIndex == -1) {
                ftQuery = (String) key;
                fixedKeys = null;
            } else {
                fixedKeys = (List<?>) key;
                ftQuery = (String) fixedKeys.get(ftiIndex);
            }
            return FullTextQueries.query((IndexType) index, ftQuery, fixedKeys,
                    ftiIndex, conjunction, options, context.getStore());
        } else
            return index.getNodesByKey(key);
    }

    /**
     * Formats one key or range for debug output. Example: start 1, end 5, exclusive start and
     * inclusive end give "(1,5]". A missing end, or an end identical to the start, prints only the
     * start.
     */
    private static void appendRange(StringBuilder buf, Object start, Object end,
            boolean startExclusive, boolean endExclusive) {
        if (end == null || end == start)
            buf.append(start);
        else {
            if (start == null)
                buf.append(end);
            else {
                buf.append(startExclusive ? '(' : '[');
                buf.append(start);
                buf.append(',');
                buf.append(end);
                buf.append(endExclusive ? ')' : ']');
            }
        }
    }

    private static String rangeToString(int numIndexValues, Object start,
            Object end, boolean startExclusive, boolean endExclusive) {
        StringBuilder buf = new StringBuilder();
        // Composite keys are printed component by component, each as its own range, inside square
        // brackets.
        if (start instanceof List || end instanceof List) {
            List<?> startList = (List<?>) start;
            List<?> endList = (List<?>) end;
            int startSize = startList == null ? 0 : startList.size();
            int endSize = endList == null ? 0 : endList.size();
            int maxSize = Math.max(startSize, endSize);
            buf.append('[');
            for (int i = 0; i < maxSize; i++) {
                if (i != 0)
                    buf.append(", ");
                Object startObject = startList == null || i >= startSize ? null
                        : startList.get(i);
                Object endObject = endList == null || i >= endSize ? null
                        : endList.get(i);
                appendRange(buf, startObject, endObject, startExclusive,
                        endExclusive);
            }
            buf.append(']');
        } else
            appendRange(buf, start, end, startExclusive, endExclusive);
        return buf.toString();
    }

    private IndexKeyIterator rangeScan(XPathNode lookup, Object start, Object end,
            boolean startPrefix, boolean endPrefix,
            boolean startExclusive, boolean endExclusive, boolean descending) {
        PrintStream out = pathExpr.getSettings()
                .getDebugOutput(3);
        if (out != null)
            out.println(getInfoPrefix() + "Looking up \""
                    + rangeToString(lookup.depth, start, end,
                            startExclusive, endExclusive)
                    + "\" in index \"" + lookup.indexName.getName() + "\"");
        return lookup.indexName.getKeyRange(start, end,
                startPrefix, endPrefix, startExclusive, endExclusive,
                descending);
    }

    /**
     * Loads the next node iterator into lookup.predicateExpr and returns false once no keys
     * remain. Keys from an open scan are taken one at a time. Otherwise the value iterator
     * supplies the next key tuple, which becomes a range scan, a prefix scan, a direct lookup, or
     * a scan over every key starting with an incomplete tuple.
     */
    private boolean advanceLookup(XPathNode lookup) {
        while (true) {
            if (lookup.keyIterator != null && lookup.keyIterator.hasNext()) {
                // we have a key with nodes associated to it
                if (planStats != null) {
                    Object key = lookup.keyIterator.next();
                    planStats.setKey(key, lookup.depth);
                } else
                    lookup.keyIterator.next();
                lookup.predicateExpr = lookup.keyIterator.getNodeIterator();
                return true;
            }
            IndexValueIterator valueIterator = lookup.nodeTest;
            if (valueIterator == null)
                return false;
            List<Object> key = valueIterator.advance();
            if (key == null) {
                return false;
            }
            // Single-component indexes use the bare value; composite ones use the whole list.
            Object keyObject = lookup.depth == 1 ? key.get(0) : key;
            boolean startPrefix;
            // Fewer values than components, or a null last value, means prefix matching. Example
            // with depth 2: [a] and [a, null] are prefixes, and [a, b] is an exact key.
            if (key.size() < lookup.depth)
                startPrefix = true;
            else if (key.size() == lookup.depth)
                // last value in list is null -> prefix match.
                startPrefix = (key.get(key.size() - 1) == null);
            else
                startPrefix = false;
            if (lookup.isRange) {
                int lastKeyOutOfRange;
                // When the order hint equals the scan direction (-1 descending, 1 ascending) no
                // scan is opened for this tuple and the loop fetches the next one.
                if ((lastKeyOutOfRange = valueIterator.getOrderHint()) ==
                        (lookup.descending ? -1 : 1)) {
                    lookup.keyIterator = null;
                    continue;
                }
                Object endKeyObject;
                boolean endPrefix;
                // Without a limit the scan is bounded by the fixed components before the range
                // component. Example: range component 1 and key [a, 5] end at prefix [a]; range
                // component 0 scans to the end of the index.
                if (lookup.rangeKey == null) {
                    endKeyObject = valueIterator.getRangeNodeIdx() == 0 ? null : key
                            .subList(0, valueIterator.getRangeNodeIdx());
                    endPrefix = true;
                } else {
                    // With a limit, the end key is a copy of the start with the range component
                    // replaced. Example: key [a, 5] and rangeKey 9 give end [a, 9].
                    if (lookup.depth == 1)
                        endKeyObject = lookup.rangeKey;
                    else {
                        List<Object> endKey = new ArrayList<Object>(key);
                        endKey.set(valueIterator.getRangeNodeIdx(), lookup.rangeKey);
                        endKeyObject = endKey;
                    }
                    endPrefix = startPrefix;
                }
                // The configured start exclusivity only applies when the order hint is 0.
                boolean startExclusive =
                        lookup.startExclusive && lastKeyOutOfRange == 0;
                lookup.keyIterator = rangeScan(
                        lookup, keyObject, endKeyObject, startPrefix,
                        endPrefix, startExclusive, lookup.endExclusive,
                        lookup.descending);
                continue;
            }
            if (lookup.prefixLookup) {
                // we have a prefix lookup
                int index = valueIterator.getRangeNodeIdx() == -1 ? 0 :
                    valueIterator.getRangeNodeIdx() - 1;
                String prefix = (String) key.get(index);
                Object endKey = index == 0 ? null : key.subList(0, index);

                IndexKeyIterator iterator = rangeScan(lookup,
                        keyObject, endKey,
                        startPrefix, true,
                        false, false,
                        false);
                lookup.keyIterator = new PrefixIterator(prefix, iterator,
                        lookup.depth == 1 ? -1 : index);
                continue;
            }
            // A non-range, non-prefix lookup with a nonzero hint leaves predicateExpr null and
            // returns true, so the caller asks for the next key.
            if (valueIterator.getOrderHint() != 0)
                break;
            if (!startPrefix) {
                lookup.predicateExpr =
                        lookupIndex(lookup.indexName, keyObject, lookup.fullText, lookup.options);
                return true;
            } else
                lookup.keyIterator = rangeScan(lookup, key, key, true,
                        true, false, false, false);
        }
        lookup.predicateExpr = null;
        return true;
    }

    /**
     * Session user id 0 reads everything. A blob is checked on its own authority; any other node
     * is checked through its document.
     */
    private boolean hasReadAccess(XQueryValue node) {
        PersistentNode domNode = node.asPersistentNode();
        BaseSession session = domNode.getSession();
        if (session.getUserIdNumber() == 0)
            return true;
        LibraryChildNode lc = domNode.getNodeType() == MinetraNodeIf.BLOB_NODE ?
                (LibraryChildNode) node : domNode.getDocument();
        return lc.getAuthority().isReadable();
    }

    /**
     * Produces the next node of a plan. Candidates come from the lookup's node iterators.
     * Documents are kept only for metadata indexes, along with blobs when the path returns blobs.
     * A candidate needs the lookup's conditions and read access. With a leftChild chain,
     * navigation from the candidate supplies the results instead.
     */
    private XQueryValue nextLookupNode(XPathNode lookup) {
        final XPathNode firststep = lookup.leftChild;
        while (true) {
            if (firststep != null && lookup.valueNode != null) {
                XQueryValue node = nextPlanNode(firststep, lookup.valueNode);
                if (node != null)
                    return node;
            }
            while (true) {
                if (lookup.predicateExpr == null
                        || !lookup.predicateExpr.hasNext()) {
                    if (!advanceLookup(lookup))
                        return null;
                    continue;
                }
                lookup.valueNode = lookup.predicateExpr.next();
                if (lookup.metadata
                        && lookup.valueNode.getNodeType() != Node.DOCUMENT_NODE
                        && (!pathExpr.isReturnBlobs() || lookup
                                .valueNode.getNodeType() != MinetraNodeIf.BLOB_NODE))
                    continue;
                // The name table is only refreshed when conditions or later steps will test names,
                // which limits the cost of allNodesMatch.
                if (lookup.rightChild != null || mainStep.left != null)
                    updateNamebase(lookup.valueNode);
                if (checkStepConditions(lookup.valueNode, lookup)
                        && hasReadAccess(lookup.valueNode))
                    break;
            }
            if (firststep == null)
                return lookup.valueNode;
        }
    }

    /**
     * A node without a name table keeps the previous result; an equal table skips allNodesMatch.
     */
    private void updateNamebase(XQueryValue node) {
        NameBase newNamebase = node.getNameTable();
        if (newNamebase == null)
            return;
        if (currentNamebase != null && currentNamebase.equals(newNamebase))
            return;
        currentNamebase = newNamebase;
        namebaseMatches = allNodesMatch(node);
    }

    /**
     * Chooses the next start for the PathMatcher. Without a plan only the first call succeeds,
     * using the context item itself, except for library nodes, which the traversal handles. With a
     * plan, each call takes the next lookup node. Starts are skipped while the name table cannot
     * match. When this returns false, walker is null.
     */
    private boolean advanceWalker(boolean first) {
        walker = null;
        XQueryValue newWalkTop;
        do {
            if (queryPlan == null) {
                if (!first || contextItem.getNodeType() == MinetraNodeIf.LIBRARY_NODE)
                    return false;
                updateNamebase(contextItem);
                newWalkTop = contextItem;
                first = false;
            } else {
                newWalkTop = nextLookupNode(queryPlan);
                if (newWalkTop == null)
                    return false;
            }
        } while (!namebaseMatches);
        // Without a plan the first step's predicates are tested on the context item with its
        // cursor position; a failure ends this context.
        if (queryPlan == null) {
            // without a query plan, the predicates of the first step are checked on the context item
            StepTreeNode prednode = pathExpr.getRoot().right;
            if (prednode != null
                    && !matchesPredicate(prednode,
                                    contextItem, position))
                return false;
        }
        walker = new PathMatcher(this, mainStep.left, newWalkTop);
        return true;
    }

    /**
     * Returns the next result of the current context, moving on to further walk starts when
     * needed; null means the context is exhausted, and the caller is the one to advance it.
     */
    private XQueryValue nextFromWalker() {
        do {
            XQueryValue current = walker.nextMatch();
            if (current != null)
                return current;
        } while (advanceWalker(false));
        return null;
    }

    /**
     * Runs for each indexed context. Under orderType 1 all of the context's results are drained
     * into a new SplayTree. Under orderType 3 the seen set is renewed, so duplicates are only
     * removed within one context. Without a plan nothing is prepared, because the walker is read
     * directly.
     */
    private void prepareSortedResults() {
        if (contextItem == null || queryPlan == null)
            return;
        if (orderType == 1) {
            sortedResults = new SplayTree();
            XQueryValue value;
            while ((value = nextFromWalker()) != null)
                sortedResults.add(value);
        } else if (orderType == 3)
            seenItems = new HashSet<XQueryValue>();
    }

    /**
     * Moves to the next context that yields a walk start and builds its plan; when it returns,
     * walker is non-null unless contextItem is null. Contexts come from the cursor when root is
     * null, and from the traversal under root otherwise.
     */
    private void advanceContext() {
        while (true) {
            if (root == null) {
                // stop early when a constant position predicate is already satisfied
                final StepTreeNode prednode = pathExpr.getRoot().right;
                // A cached count limits the first step: once that many items have been read from
                // the cursor, no further context can match. Example: count 3 stops after position
                // 3 without reading a fourth item.
                if (prednode != null &&
                    prednode.type == 4 &&
                    prednode.cached &&
                    !prednode.negated) {
                    final PredicateState pred = predicates[prednode.resultIndex];
                    if (pred.count >= 0 &&
                        position >= pred.count) {
                        contextItem = null;
                        return;
                    }
                }
                contextItem = cursor.getNext();
                if (!contextMayBeAtomic && contextItem != null
                        && !contextItem.isNode())
                    throw new MinetraXQueryErrorException(getInfo(), "XPTY0020",
                            "Context item in path expression is not a node but a "
                            + contextItem
                                    .getXQueryTypeName());
                position++;
            } else {
                // If the previous context had an index plan, that plan already covered its
                // subtree, so the traversal does not descend into it.
                boolean skipChildren = queryPlan != null;
                contextItem = nextMatchingNode(contextItem, skipChildren);
            }
            if (contextItem == null)
                return;
            createQueryPlan();
            if (queryPlan == null)
                mainStep = pathExpr.getRoot();
            if (advanceWalker(true))
                return;
        }
    }

    /**
     * Results of indexed contexts come from their buffered tree; contexts without a plan stream
     * straight from the walker.
     */
    private XQueryValue nextOrdered() {
        XQueryValue value;
        while (contextItem != null) {
            if (queryPlan == null)
                value = nextFromWalker();
            else
                value = sortedResults.getNext();
            if (value != null)
                return value;
            advanceContext();
            prepareSortedResults();
        }
        return null;
    }

    /**
     * Streams every context in turn and does no reordering or duplicate removal.
     */
    private XQueryValue nextUnordered() {
        XQueryValue value;
        while (contextItem != null) {
            value = nextFromWalker();
            if (value != null)
                return value;
            advanceContext();
        }
        return null;
    }

    /**
     * seenItems.add returns false for an item already returned, and such items are skipped.
     */
    private XQueryValue nextDistinct() {
        XQueryValue value;
        do {
            value = nextUnordered();
        }
        while (value != null && !seenItems.add(value));
        return value;
    }

    /**
     * Like nextOrdered, but duplicates from an index plan are filtered with the per-context set
     * from prepareSortedResults.
     */
    private XQueryValue nextDistinctOrdered() {
        XQueryValue value;
        while (contextItem != null) {
            do {
                value = nextFromWalker();
                // only if an index is used, duplicates are filtered
                if (queryPlan == null || value == null)
                    break;
            } while (!seenItems.add(value));
            if (value != null)
                return value;
            advanceContext();
            prepareSortedResults();
        }
        return null;
    }

    @Override
    public XQueryValue getNext() {
        XQueryValue value;
        switch (orderType) {
        case 0:
            value = sortedResults.getNext();
            break;
        case 1:
            value = nextOrdered();
            break;
        case 2:
            value = nextDistinct();
            break;
        case 3:
            value = nextDistinctOrdered();
            break;
        case 4:
            value = nextUnordered();
            break;
        case 5:
            value = null;
            break;
        default:
            throw new MinetraXQueryInternalException(getInfoPrefix(),
                    "Unknown order type: " + orderType);
        }
        return value;
    }

    /**
     * True for a non-negated, cached positional first-step predicate whose count is non-negative
     * (kind 0) or at most 1 (other kinds); getProperties then reports all property bits for mode
     * 4.
     */
    private boolean isPositionBounded() {
        StepTreeNode prednode = pathExpr.getRoot().right;
        if (prednode != null && !prednode.negated && prednode.type == 4 &&
            prednode.cached) {
            PredicateState pred = predicates[prednode.resultIndex];
            if (prednode.kind == 0)
                return pred.count >= 0;
            else
                return pred.count <= 1;
        }
        return false;
    }

    @Override
    public int getProperties() {
        if (orderType == 5)
            return 15;
        int p = cursor.getProperties();
        if (orderType == 4) {
            if (isPositionBounded())
                return 15;
            else
                return p;
        }
        int r = 1;
        if (orderType == 0 || orderType == 1 ||
                queryPlan == null && (p & 8) != 0)
            r |= 2;
        if (pathExpr.isChildrenOnly() && (p & 4) != 0)
            r |= 4;
        return r;
    }

    /**
     * exprId must be a resultIndex below numExpr; other values raise the array's index exception.
     */
    public PredicateState getPredicateState(int exprId) {
        return predicates[exprId];
    }

    /**
     * qnameId must be below the number of QNames passed to the constructor.
     */
    public ExpandedQName.Matcher getNameMatcher(int qnameId) {
        return matchers[qnameId];
    }

    public SourceInfo getInfoPrefix() {
        return pathExpr.getInfo();
    }

    /**
     * True when contexts are taken from the traversal under a library root rather than from the
     * cursor.
     */
    public boolean hasRoot() {
        return root != null;
    }
}
