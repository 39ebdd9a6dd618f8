/*
 * Turns the names and pieces recognised while parsing an XPath or XPointer expression into
 * iterator and expression objects for evaluation. Two static tables map token text to the NodeType
 * and AxisName enums, and the is…Name and …Of helpers answer lookups against them. The create…Axis
 * factories pick one iterator class per axis and node test, and createPredicateStep wraps an
 * iterator in a filter. createFunctionCall checks each built-in function's arity and reports its
 * result kind back through a mutable ShortBooleanPair, and createPredicateStep reads those same
 * two fields. Each parser instance fixes its XPointer mode at construction, which gates point,
 * range and the XPointer functions, and it collects the qualified names used in named steps.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.util.HashMap;
import java.util.Map;

import org.antlr.runtime.Parser;
import org.antlr.runtime.TokenStream;
import org.w3c.dom.Node;

/**
 * Extends the ANTLR 3 runtime Parser, so the token stream handed to the constructor goes straight
 * to the runtime. Being abstract, it is only ever instantiated through a subclass.
 */
public abstract class XPathBaseParser extends Parser {
    /**
     * Filled once in the static block and shared by every parser instance; nothing in this class
     * writes to it afterwards. Keys are the exact lowercase token text, so "Comment" or "TEXT"
     * look up to null.
     */
    private static final Map<String, NodeType> nodeTypeByName = new HashMap<String, NodeType>();
    /**
     * Holds one entry per AxisName constant (13 in all), so axisOf returns a non-null value for
     * exactly those thirteen strings and null for anything else.
     */
    private static final Map<String, AxisName> axisByName = new HashMap<String, AxisName>();

    static {
        nodeTypeByName.put("comment", NodeType.COMMENT);
        nodeTypeByName.put("text", NodeType.TEXT);
        nodeTypeByName.put("processing-instruction", NodeType.PROCESSING_INSTRUCTION);
        nodeTypeByName.put("node", NodeType.NODE);
        // point and range are always registered, even when XPointer is off, so isNodeTypeName
        // accepts them in plain XPath; the mode check happens later, in createNodeTypeAxis.
        nodeTypeByName.put("point", NodeType.POINT); //XPOINTER
        nodeTypeByName.put("range", NodeType.RANGE); //XPOINTER

        axisByName.put("ancestor", AxisName.ANCESTOR);
        axisByName.put("ancestor-or-self", AxisName.ANCESTOR_OR_SELF);
        axisByName.put("attribute", AxisName.ATTRIBUTE);
        axisByName.put("child", AxisName.CHILD);
        axisByName.put("descendant", AxisName.DESCENDANT);
        axisByName.put("descendant-or-self", AxisName.DESCENDANT_OR_SELF);
        axisByName.put("following", AxisName.FOLLOWING);
        axisByName.put("following-sibling", AxisName.FOLLOWING_SIBLING);
        axisByName.put("namespace", AxisName.NAMESPACE);
        axisByName.put("parent", AxisName.PARENT);
        axisByName.put("preceding", AxisName.PRECEDING);
        axisByName.put("preceding-sibling", AxisName.PRECEDING_SIBLING);
        axisByName.put("self", AxisName.SELF);
    }


    /**
     * Six node-test kinds; the switch in createNodeTypeAxis names all six, so its default branch
     * is reached only if a constant is added here without a matching case.
     */
    enum NodeType {
        COMMENT, TEXT, PROCESSING_INSTRUCTION, NODE, POINT, RANGE /*XPOINTER*/
    }

    /**
     * Each axis factory below has a case for all 13 constants. A new constant would therefore fall
     * into every default branch and raise INTERNAL_ERROR until each switch is extended. A null
     * value makes the switch statement itself throw NullPointerException.
     */
    enum AxisName {
        ANCESTOR, ANCESTOR_OR_SELF, ATTRIBUTE, CHILD, DESCENDANT, DESCENDANT_OR_SELF, FOLLOWING, FOLLOWING_SIBLING, NAMESPACE, PARENT, PRECEDING, PRECEDING_SIBLING, SELF
    }

    /**
     * Fixed for the life of the parser. When false, createNodeTypeAxis and the XPointer branches
     * of createFunctionCall throw XPathException with code 24 instead of building anything.
     */
    private final boolean xpointerEnabled;

    /**
     * Per-instance list of the QualifiedName objects handed to createNamedAxis and
     * createNamedStepAxis; this class only adds to it and never clears it.
     */
    private final ExpressionList usedNames = new ExpressionList();

    public XPathBaseParser(TokenStream input, boolean xpointer) {
        super(input);
        this.xpointerEnabled = xpointer;
    }

    public boolean isXPointerEnabled() {
        return xpointerEnabled;
    }

    public ExpressionList getUsedNames() {
        // Returns the field itself, so the caller sees names added by later calls, and any changes
        // the caller makes land in this parser's own list.
        return usedNames;
    }

    /**
     : 'comment' | 'text' | 'processing-instruction' | 'node'  | 'point' | 'range' ;
     */
    public boolean isNodeTypeName(String t) {
        // True for any of the six table keys, including "point" and "range" whatever the XPointer
        // mode; for example "node" gives true and "element" gives false.
        final NodeType nodeType = nodeTypeOf(t);
        return nodeType != null;
    }

    public boolean isProcessingInstructionName(String t) {
        // Only the exact string "processing-instruction" gives true. An unknown name looks up to
        // null, and null compared with == is simply false, so no exception is thrown.
        final NodeType nodeType = nodeTypeOf(t);
        return nodeType == NodeType.PROCESSING_INSTRUCTION;
    }


    /**
     * : 'ancestor' | 'ancestor-or-self' | 'attribute' | 'child' | 'descendant' | 'descendant-or-self' | 'following' | 'following-sibling' | 'namespace' | 'parent' | 'preceding' | 'preceding-sibling' | 'self' ;
     */
    public boolean isKnownAxisName(String t) {
        // For example "following-sibling" gives true, while "following_sibling" or "Child" give
        // false, because the lookup is an exact, case-sensitive map get.
        final AxisName axisName = axisOf(t);
        return axisName != null;
    }

    public NodeType nodeTypeOf(String name) {
        // Returns null for an unregistered name. A caller passing the result on to
        // createNodeTypeAxis must test for null first, because switching on a null enum throws
        // NullPointerException.
        return nodeTypeByName.get(name);
    }

    public AxisName axisOf(String name) {
        // Returns null for an unregistered name; the same null precaution applies before
        // createAxis or the other axis factories switch on the result.
        return axisByName.get(name);
    }

    /**
     * Creates the iterator for the given axis without a node test.
     */
    public XPathNodeIterator createAxis(AxisName axis) {
        // Builds a new iterator on every call, choosing the class by axis alone with no name or
        // type test. Unlike the named variants, it records nothing in usedNames.
        final XPathNodeIterator seq;
        switch (axis) {
            case ANCESTOR:
                seq = new AncestorElementIterator();
                break;
            case ANCESTOR_OR_SELF:
                seq = new AncestorOrSelfElementIterator();
                break;
            case ATTRIBUTE:
                seq = new AttributeSequence();
                break;
            case CHILD:
                seq = new ChildElementAxisIterator();
                break;
            case PRECEDING_SIBLING:
                seq = new PrecedingSiblingElementIterator();
                break;
            case DESCENDANT_OR_SELF:
                seq = new DescendantOrSelfElementIterator();
                break;
            case DESCENDANT:
                seq = new DescendantElementIterator();
                break;
            case FOLLOWING:
                seq = new FollowingElementIterator();
                break;
            case FOLLOWING_SIBLING:
                seq = new FollowingSiblingElementIterator();
                break;
            case PRECEDING:
                seq = new PrecedingElementIterator();
                break;
            case PARENT:
                seq = new ParentElementIterator();
                break;
            case NAMESPACE:
                seq = new WildcardNamespaceAxisIterator();
                break;
            case SELF:
                seq = new SelfElementSequence();
                break;
            default:
                throw new MinetraException(MinetraException.INTERNAL_ERROR,
                        "Unknown axis type");
        }

        return seq;
    }

    /**
     * Creates the iterator for the given axis with a name test and records the name.
     */
    public XPathNodeIterator createNamedAxis(AxisName axis, QualifiedName name) {
        // Same axis-by-axis dispatch as createAxis, but every class is constructed with the
        // QualifiedName so it can apply the name test. The name is then registered in usedNames.
        XPathNodeIterator seq;
        switch (axis) {
            case SELF:
                seq = new NamespaceSelfIterator(name);
                break;

            case ANCESTOR:
                seq = new NamespaceAncestorIterator(name);
                break;
            case ATTRIBUTE:
                seq = new NamespaceWildcardAttributeIterator(name);
                break;
            case CHILD:
                seq = new NamespaceChildAxis(name);
                break;
            case PRECEDING_SIBLING:
                seq = new NamespaceWildcardPrecedingSiblingIterator(name);
                break;
            case ANCESTOR_OR_SELF:
                seq = new NamespaceAncestorOrSelfIterator(name);
                break;
            case DESCENDANT_OR_SELF:
                seq = new NamespaceDescendantOrSelfAxis(name);
                break;
            case DESCENDANT:
                seq = new NamespaceDescendantIterator(name);
                break;
            case FOLLOWING:
                seq = new FollowingIterator(name);
                break;
            case FOLLOWING_SIBLING:
                seq = new NamespaceFollowingSiblingAxis(name);
                break;
            case PARENT:
                seq = new NamespaceParentIterator(name);
                break;
            case PRECEDING:
                seq = new NamespacePrecedingIterator(name);
                break;
            case NAMESPACE:
                // The namespace axis gets its own class here, which is also constructed with the
                // name, like every other case.
                seq = new EmptyLocationSet(name);
                break;
            default:
                throw new MinetraException(MinetraException.INTERNAL_ERROR,
                        "Unknown axis type");
        }

        // Runs only after the switch has produced an iterator, so when a call fails with
        // INTERNAL_ERROR the list is left unchanged. A name used in two steps is passed to add
        // once for each call.
        usedNames.add(name);

        return seq;
    }

    /**
     * Creates the step iterator for the given axis with a name test and records the name.
     */
    public XPathNodeIterator createNamedStepAxis(AxisName axis, QualifiedName name) {
        // Parallel to createNamedAxis, but with a second family of name-tested classes, one per
        // axis; it too registers the name afterwards. Which of the two a caller picks decides
        // which class family evaluates the step.
        XPathNodeIterator seq;
        switch (axis) {
            case SELF:
                seq = new NamedSelfIterator(name);
                break;
            case NAMESPACE:
                seq = new NamespaceAxis(name);
                break;
            case ANCESTOR:
                seq = new NamedAncestorIterator(name);
                break;
            case ATTRIBUTE:
                seq = new NamedAttributeIterator(name);
                break;
            case CHILD:
                seq = new NamedChildAxis(name);
                break;
            case PRECEDING_SIBLING:
                seq = new NamedPrecedingSiblingAxis(name);
                break;
            case ANCESTOR_OR_SELF:
                seq = new NamedAncestorOrSelfIterator(name);
                break;
            case DESCENDANT_OR_SELF:
                seq = new NamedDescendantOrSelfIterator(name);
                break;
            case DESCENDANT:
                seq = new NamedDescendantAxis(name);
                break;
            case FOLLOWING:
                seq = new NamedFollowingAxisIterator(name);
                break;
            case FOLLOWING_SIBLING:
                seq = new NamedFollowingSiblingAxis(name);
                break;
            case PARENT:
                seq = new NamedParentIterator(name);
                break;
            case PRECEDING:
                seq = new NamedPrecedingIterator(name);
                break;
            default:
                throw new MinetraException(MinetraException.INTERNAL_ERROR,
                        "Unknown axis type");
        }

        // As in createNamedAxis, the name is registered only when the switch has not thrown.
        usedNames.add(name);

        return seq;
    }


    /**
     * Creates the iterator for a node type test on the given axis;
     * point and range tests are only allowed in XPointer mode.
     */
    public XPathNodeIterator createNodeTypeAxis(AxisName axis, NodeType nodeType) {
        // Maps a node test to an iterator. node() goes to the untyped family. text(), comment()
        // and processing-instruction() go to the typed family with the matching DOM Node short
        // constant. point() and range() pass the XPointer check first. For example, child::text()
        // resolves to createTypedAxis(CHILD, Node.TEXT_NODE), which returns a TypedChildIterator.
        switch (nodeType) {
            case POINT:
                // Checked before any iterator is built, so in plain XPath mode point() fails fast
                // with code 24. The construct name "point" is passed so the error can name it.
                if (!xpointerEnabled) {
                    //return error
                    throw new XPathException(24,
                            "XPOINTER CONSTRUCT USED IN XPATH QUERY", "point");
                }
                // The type is carried in the same short parameter that the text, comment and
                // processing-instruction cases fill with DOM Node constants.
                return createTypedAxis(axis, (short) 301);
            case RANGE:
                // Same gate as for point(); the error names "range".
                if (!xpointerEnabled) {
                    //return error
                    throw new XPathException(24,
                            "XPOINTER CONSTRUCT USED IN XPATH QUERY", "range");
                }
                return createTypedAxis(axis, (short) 302);

            case NODE:
                // node() applies no type filter, so it uses the separate argument-free iterator
                // family rather than createTypedAxis.
                return createUntypedAxis(axis);

            case TEXT:
                return createTypedAxis(axis, Node.TEXT_NODE);

            case COMMENT:
                return createTypedAxis(axis, Node.COMMENT_NODE);

            case PROCESSING_INSTRUCTION:
                return createTypedAxis(axis, Node.PROCESSING_INSTRUCTION_NODE);
            default:
                throw new MinetraException(MinetraException.INTERNAL_ERROR,
                        "Unknown node type");
        }
    }

    /**
     * Every class in this family receives the short type code and is built fresh for each call;
     * there is one class per axis, with no name test and no usedNames entry.
     */
    private XPathNodeIterator createTypedAxis(AxisName axis, short type) {
        XPathNodeIterator seq;
        switch (axis) {
            case SELF:
                seq = new TypedSelfIterator(type);
                break;
            case ATTRIBUTE:
                seq = new TypedAttributeIterator(type);
                break;
            case PARENT:
                seq = new TypedParentIterator(type);
                break;
            case NAMESPACE:
                seq = new NamespaceAxisIterator(type);
                break;
            case DESCENDANT:
                seq = new TypedDescendantIterator(type);
                break;
            case CHILD:
                seq = new TypedChildIterator(type);
                break;
            case FOLLOWING_SIBLING:
                seq = new FollowingSiblingIterator(type);
                break;
            case ANCESTOR:
                seq = new TypedAncestorIterator(type);
                break;
            case PRECEDING:
                seq = new PrecedingNodeIterator(type);
                break;
            case ANCESTOR_OR_SELF:
                seq = new TypedAncestorOrSelfIterator(type);
                break;
            case DESCENDANT_OR_SELF:
                seq = new TypedDescendantOrSelfIterator(type);
                break;
            case FOLLOWING:
                seq = new TypedFollowingIterator(type);
                break;
            case PRECEDING_SIBLING:
                seq = new PrecedingSiblingIterator(type);
                break;
            default:
                throw new MinetraException(MinetraException.INTERNAL_ERROR,
                        "Unknown axis type");
        }
        return seq;
    }

    ;

    /**
     * Counterpart of createTypedAxis for node(): the classes take no argument at all, and the
     * default branch fires only for an unhandled axis constant.
     */
    private XPathNodeIterator createUntypedAxis(AxisName axis) {
        XPathNodeIterator seq;
        switch (axis) {
            case SELF:
                seq = new SelfNodeSet();
                break;
            case ATTRIBUTE:
                seq = new AllAttributeIterator();
                break;
            case PARENT:
                seq = new ParentAxisIterator();
                break;
            case NAMESPACE:
                seq = new NamespaceIterator();
                break;
            case DESCENDANT:
                seq = new DescendantAxis();
                break;
            case CHILD:
                seq = new ChildAxisIterator();
                break;
            case FOLLOWING_SIBLING:
                seq = new FollowingSiblingSet();
                break;
            case ANCESTOR:
                seq = new AncestorAxisIterator();
                break;
            case PRECEDING:
                seq = new PrecedingAnyNodeIterator();
                break;
            case ANCESTOR_OR_SELF:
                seq = new AncestorOrSelfAxisIterator();
                break;
            case DESCENDANT_OR_SELF:
                seq = new DescendantOrSelfAxisIterator();
                break;
            case FOLLOWING:
                seq = new FollowingAxisIterator();
                break;
            case PRECEDING_SIBLING:
                seq = new PrecedingSiblingAxisIterator();
                break;
            default:
                throw new MinetraException(MinetraException.INTERNAL_ERROR,
                        "Unknown axis type");
        }
        return seq;
    }

    ;

    /**
     : 'processing-instruction' '(' StringLiteral ')'
     */
    public XPathNodeIterator createLiteralAxis(AxisName axis, String t) {
        // Used for processing-instruction('literal'): the literal text t goes to every class
        // unchanged. Nothing is recorded in usedNames, because no QualifiedName is involved. The
        // attribute and namespace axes get their own classes, separate from the
        // processing-instruction classes used for the other eleven axes.
        XPathNodeIterator seq;
        switch (axis) {
            case ATTRIBUTE:
                seq = new EmptyNodeIterator(t);
                break;
            case NAMESPACE:
                seq = new EmptyNodeList(t);
                break;
            case PRECEDING_SIBLING:
                seq = new ProcessingInstructionPrecedingSiblingIterator(t);
                break;
            case ANCESTOR_OR_SELF:
                seq = new PiAncestorOrSelfIterator(t);
                break;
            case DESCENDANT_OR_SELF:
                seq = new ProcessingInstructionDescendantOrSelfIterator(t);
                break;
            case FOLLOWING_SIBLING:
                seq = new PiFollowingSiblingIterator(t);
                break;
            case PARENT:
                seq = new ProcessingInstructionParentAxis(t);
                break;
            case SELF:
                seq = new ProcessingInstructionSelfStep(t);
                break;
            case DESCENDANT:
                seq = new ProcessingInstructionDescendantIterator(t);
                break;
            case CHILD:
                seq = new ProcessingInstructionChildAxis(t);
                break;
            case ANCESTOR:
                seq = new ProcessingInstructionAncestorIterator(t);
                break;
            case PRECEDING:
                seq = new ProcessingInstructionPrecedingAxis(t);
                break;
            case FOLLOWING:
                seq = new ProcessingInstructionFollowingAxis(t);
                break;
            default:
                throw new MinetraException(MinetraException.INTERNAL_ERROR,
                        "Unknown axis type");
        }
        return seq;
    }

    /*
     * Wraps the iterator in a predicate filter chosen by the predicate's
     * result type (number = positional) and whether it is context independent.
     */
    public XPathNodeIterator createPredicateStep(ShortBooleanPair predRetType, ContextualExpression pred,
                                          XPathNodeIterator seq, boolean positionAskedIncontext) {
        // Both fields come from the ShortBooleanPair that createFunctionCall filled in while the
        // predicate's expression was built. The numeric code picks the filter family, and the flag
        // the code calls argProvided picks within it.
        final short retType = predRetType.getTypeCode();
        final boolean argProvided = predRetType.isEnabled();
        // Code 4 is the one createFunctionCall sets for last(), position(), count(),
        // string-length(), number(), sum(), floor(), ceiling() and round(). For example, [last()]
        // arrives with code 4 and the flag cleared, so it gets a PositionFilter; [string-length()]
        // with no argument also clears the flag and lands there too.
        if (retType == 4) {
            if (argProvided) {
                return new PositionalFilter(pred, seq);
            } else {
                return new PositionFilter(pred, seq);
            }
        } else if (argProvided) {
            // Any other code with the flag set reaches this branch, and here the
            // position-in-context flag is forwarded to the filter.
            return new ConditionalIterator(pred, seq, positionAskedIncontext);
        } else if (retType == 5) {
            // In createFunctionCall only the user-defined branch sets code 5, and it also clears
            // the flag. A predicate whose type comes from that branch, such as [myFunc()],
            // therefore reaches this filter.
            return new FilterIterator(pred, seq);
        } else {
            // Fallback for a non-4 code other than 5 with the flag cleared. For example, [name()]
            // gives code 3 with the flag false and ends up here; like ConditionalIterator, it
            // receives the position flag.
            return new PredicateNodeSet(pred, seq, positionAskedIncontext);
        }


    }

    /**
     * Matches name exactly against the built-in names. Each branch checks the argument count
     * (XPathException code 9 when wrong), writes a type code into retType, and builds the
     * expression from arguments taken off the cursor in order. It never sets retType's flag to
     * true; it only clears it, so for functions that leave it alone the caller's initial value
     * stands. positionAskedInPredicate is set only by position().
     */
    public ContextualExpression createFunctionCall(String name, ExpressionList argList, ShortBooleanPair retType, BooleanHolder positionAskedInPredicate) {
        // The size is read once, before any argument is consumed. Each nextElement call then takes
        // the next argument, so the order of the calls below decides which argument goes to which
        // constructor parameter.
        final int size = argList.size();
        ContextualExpression stat;
        ExpressionCursor iterator = argList.asSequence();
        ContextualExpression tos = null;
        if (name.equals("last")) {
            // last(): NUM()

            if (size != 0) {
                throw new XPathException(9,
                        "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }

            // Sets code 4 and clears the flag, but unlike position() it does not set
            // positionAskedInPredicate.
            retType.setTypeCode((short) 4);
            retType.setEnabled(false);

            stat = new SizedResultExpression();
        } else if (name.equals("position")) {
            // position(): NUM()

            if (size != 0) {
                throw new XPathException(9,
                        "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }

            retType.setTypeCode((short) 4);
            retType.setEnabled(false);
            // Tells the caller that position() appeared, which the caller can then forward to
            // createPredicateStep as its positionAskedIncontext argument.
            positionAskedInPredicate.setValue(true);

            stat = new PositionFunction();
        } else if (name.equals("count")) {
            // count( STS): NUM(STS)

            if (size != 1) {
                throw new XPathException(9,
                        "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }

            // The flag is not touched here, so count(x) keeps whatever value the caller supplied,
            // unlike last() and position().
            retType.setTypeCode((short) 4);

            stat = new CountExpression((ContextualExpression) iterator.nextElement());
        } else if (name.equals("id")) {
            // id( SOB): STS( lookupElementById(SOB))

            if (size != 1) {
                throw new XPathException(9,
                        "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }

            // Code 1 is shared with getNodesByKey and every XPointer function below. id() wraps an
            // IdNodeSet built from its single argument in a NodeSetExpression.
            retType.setTypeCode((short) 1);

            tos = (ContextualExpression) iterator.nextElement();
            stat = new NodeSetExpression(new IdNodeSet(tos));
        } else if (name.equals("local-name")) {
            // local-name( ): STR(STS(contextNode))
            // local-name( STS): STR(STS)

            if (size > 1) {
                throw new XPathException(9,
                        "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }

            // Only the zero-argument form clears the flag; with one argument the flag stays as
            // supplied. For example, local-name() yields code 3 with the flag false, while
            // local-name(x) yields code 3 with the flag unchanged.
            if (size == 0) {
                retType.setEnabled(false);
            }
            retType.setTypeCode((short) 3);

            stat = new LocalNameFunction((ContextualExpression) iterator.nextElement());
        } else if (name.equals("namespace-uri")) {
            // namespace-uri(): STR(STS(contextNode))
            // namespace-uri(STS): STR(STS)

            if (size > 1) {
                throw new XPathException(9,
                        "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }

            if (size == 0) {
                retType.setEnabled(false);
            }
            retType.setTypeCode((short) 3);

            stat = new NamespaceUriExpression((ContextualExpression) iterator.nextElement());
        } else if (name.equals("name")) {
            // name(): STR(STS(contextNode))
            // name(STS): STR(STS)

            if (size > 1) {
                throw new XPathException(9,
                        "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }

            if (size == 0) {
                retType.setEnabled(false);
            }
            retType.setTypeCode((short) 3);

            stat = new XPathNameFunction((ContextualExpression) iterator.nextElement());
        } else if (name.equals("string")) {
            // string(): STR(SOB(contextNode))
            // string(SOB): STR(SOB)

            if (size > 1) {
                throw new XPathException(9,
                        "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }

            if (size == 0) {
                retType.setEnabled(false);
            }
            retType.setTypeCode((short) 3);

            stat = new XPathStringFunction((ContextualExpression) iterator.nextElement());
        } else if (name.equals("concat")) {
            // concat( STR+): STR(cat(STR+))

            if (size < 2) {
                // There is a lower bound of two arguments but no upper bound. The whole argList is
                // handed over rather than elements read from the cursor, so
                // concat('a','b','c','d') works.
                throw new XPathException(9,
                        "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }

            retType.setTypeCode((short) 3);

            stat = new ConcatenationExpr(argList);
        } else if (name.equals("starts-with")) {
            // starts-with( STR, STR): BOOL()

            if (size != 2) {
                throw new XPathException(9,
                        "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }

            retType.setTypeCode((short) 2);

            // The first nextElement call is the first argument (the string tested), and the second
            // is the prefix.
            ContextualExpression arg1 = (ContextualExpression) iterator.nextElement();
            ContextualExpression arg2 = (ContextualExpression) iterator.nextElement();

            stat = new StartsWith(arg1, arg2);
        } else if (name.equals("contains")) {
            // contains( STR, STR): BOOL()

            if (size != 2) {
                throw new XPathException(9,
                        "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }

            retType.setTypeCode((short) 2);

            ContextualExpression arg1 = (ContextualExpression) iterator.nextElement();
            ContextualExpression arg2 = (ContextualExpression) iterator.nextElement();

            stat = new ContainsExpression(arg1, arg2);
        } else if (name.equals("substring-before")) {
            // substring-before( STR, STR): STR()

            if (size != 2) {
                throw new XPathException(9,
                        "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }

            retType.setTypeCode((short) 3);

            ContextualExpression arg1 = (ContextualExpression) iterator.nextElement();
            ContextualExpression arg2 = (ContextualExpression) iterator.nextElement();
            stat = new SubstringBeforeFunction(arg1, arg2);
        } else if (name.equals("substring-after")) {
            // substring-after( STR, STR): STR()

            if (size != 2) {
                throw new XPathException(9,
                        "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }

            retType.setTypeCode((short) 3);

            final ContextualExpression arg1 = (ContextualExpression) iterator.nextElement();
            final ContextualExpression arg2 = (ContextualExpression) iterator.nextElement();
            stat = new SubstringAfterFunction(arg1, arg2);
        } else if (name.equals("substring")) {
            // substring( STR, NUM, ?NUM): STR()

            if (size < 2 || size > 3) {
                throw new XPathException(9,
                        "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }

            retType.setTypeCode((short) 3);

            ContextualExpression arg1 = (ContextualExpression) iterator.nextElement();
            ContextualExpression arg2 = (ContextualExpression) iterator.nextElement();

            // The optional length is passed as null when only two arguments were given. For
            // example, substring('abc', 2) builds SubstringExpr(arg1, arg2, null), and
            // substring('abc', 2, 1) passes the third argument.
            if (size == 2) {
                tos = null;
            } else {
                tos = (ContextualExpression) iterator.nextElement();
            }

            stat = new SubstringExpr(arg1, arg2, tos);
        } else if (name.equals("string-length")) {
            // string-length(): NUM(STR(contextNode))
            // string-length(STR): NUM(STR)

            if (size > 1) {
                throw new XPathException(9,
                        "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }

            if (size == 0) {
                retType.setEnabled(false);
            }
            // Code 4 together with a cleared flag means a bare string-length() inside a predicate
            // is routed by createPredicateStep to PositionFilter.
            retType.setTypeCode((short) 4);

            stat = new XPathStringLengthFunction((ContextualExpression) iterator.nextElement());
        } else if (name.equals("normalize-space")) {
            // normalize-space( ): STR(STR(contextNode))
            // normalize-space( STR): STR(STR)

            if (size > 1) {
                throw new XPathException(9,
                        "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }

            if (size == 0) {
                retType.setEnabled(false);
            }
            retType.setTypeCode((short) 3);

            stat = new NormalizeSpaceExpr((ContextualExpression) iterator.nextElement());
        } else if (name.equals("translate")) {
            // translate( STR, STR, STR): STR(translate(STR, STR, STR))

            if (size != 3) {
                throw new XPathException(9,
                        "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }

            retType.setTypeCode((short) 3);

            // The three arguments are read in order: source string, characters to replace,
            // replacement characters.
            final ContextualExpression arg1 = (ContextualExpression) iterator.nextElement();
            final ContextualExpression arg2 = (ContextualExpression) iterator.nextElement();
            final ContextualExpression arg3 = (ContextualExpression) iterator.nextElement();
            stat = new Translate(arg1, arg2, arg3);
        } else if (name.equals("boolean")) {
            // boolean( OBJ): BOOL(OBJ)

            if (size != 1) {
                throw new XPathException(9,
                        "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }

            retType.setTypeCode((short) 2);

            stat = new BooleanExpression((ContextualExpression) iterator.nextElement());
        } else if (name.equals("not")) {

            // not( BOOL): BOOL ()

            if (size != 1) {
                throw new XPathException(9,
                        "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }

            retType.setTypeCode((short) 2);

            tos = (ContextualExpression) iterator.nextElement();
            stat = new NotExpression(tos);
        } else if (name.equals("true")) {
            // true(): BOOL (true())

            if (size != 0) {
                throw new XPathException(9,
                        "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }

            retType.setTypeCode((short) 2);

            stat = new BooleanConstant();
        } else if (name.equals("false")) {
            // false(): BOOL (false())

            if (size != 0) {
                throw new XPathException(9,
                        "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }

            retType.setTypeCode((short) 2);

            stat = new BooleanFalseExpression();
        } else if (name.equals("lang")) {
            // lang( STR): BOOL (check( STR))

            if (size != 1) {
                throw new XPathException(9,
                        "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }

            retType.setTypeCode((short) 2);

            tos = (ContextualExpression) iterator.nextElement();
            stat = new LangFunction(tos);
        } else if (name.equals("number")) {
            // number(): NUM(NUM(contextNode))
            // number(STR): NUM(NUM(STR))

            if (size > 1) {
                throw new XPathException(9,
                        "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }

            if (size == 0) {
                retType.setEnabled(false);
            }
            // As with string-length, number() with no argument gives code 4 with the flag cleared.
            retType.setTypeCode((short) 4);

            stat = new XPathNumberFunction((ContextualExpression) iterator.nextElement());
        } else if (name.equals("sum")) {
            // sum( STS): NUM( total( STS( contextNode));
            if (size != 1) {
                throw new XPathException(9,
                        "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }

            retType.setTypeCode((short) 4);

            tos = (ContextualExpression) iterator.nextElement();
            stat = new SumAggregate(tos);
        } else if (name.equals("floor")) {
            // floor( NUM): NUM(floor(NUM))

            if (size != 1) {
                throw new XPathException(9,
                        "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }

            retType.setTypeCode((short) 4);

            tos = (ContextualExpression) iterator.nextElement();
            stat = new FloorExpression(tos);
        } else if (name.equals("ceiling")) {
            // ceiling( NUM): NUM( ceil(NUM))

            if (size != 1) {
                throw new XPathException(9,
                        "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }

            retType.setTypeCode((short) 4);

            tos = (ContextualExpression) iterator.nextElement();
            stat = new CeilingExpression(tos);
        } else if (name.equals("round")) {
            // round( NUM): NUM( round(NUM))

            if (size != 1) {
                throw new XPathException(9,
                        "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }

            retType.setTypeCode((short) 4);

            tos = (ContextualExpression) iterator.nextElement();
            stat = new RoundFunction(tos);
        } else if (name.equals("getNodesByKey")) {
            // getNodesByKey( STR, STR): STS()

            if (size != 2) {
                throw new XPathException(9,
                        "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }

            // getNodesByKey is accepted as a built-in with exactly two arguments and is typed with
            // code 1, the same as id().
            retType.setTypeCode((short) 1);

            final ContextualExpression arg1 = (ContextualExpression) iterator.nextElement();
            final ContextualExpression arg2 = (ContextualExpression) iterator.nextElement();
            stat = new XPathGetNodesByKeyFunction(arg1, arg2);
        } else if (name.equals("string-range")) {

            //XPOINTER

            if (xpointerEnabled) {
                // string-range( STS, STR, optional, optional)
            } else {
                //return error
                throw new XPathException(24,
                        "XPOINTER CONSTRUCT USED IN XPATH QUERY", name);
            }

            // Arity is checked only after the XPointer gate, so in plain XPath mode a string-range
            // call with the wrong number of arguments still reports code 24, not code 9. The same
            // order holds for every XPointer function below.
            if (size < 2 || size > 4) {
                throw new XPathException(9,
                        "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }

            retType.setTypeCode((short) 1);

            // The first argument goes into tos2 and the second into tos. For example,
            // string-range(s, "x", 2) builds SubstringRangeSet(s, "x", 2, null), and two arguments
            // pass null for both optional slots.
            ContextualExpression tos2 = (ContextualExpression) iterator.nextElement();
            tos = (ContextualExpression) iterator.nextElement();

            if (size == 2) {
                stat = new NodeSetExpression(new SubstringRangeSet(tos2, tos, null, null));
            } else if (size == 3) {
                stat = new NodeSetExpression(new SubstringRangeSet(tos2, tos, (ContextualExpression) iterator.nextElement(), null));
            } else {
                // The third argument is read into tos3 before the fourth is read inline, which
                // keeps the arguments in their written order.
                ContextualExpression tos3 = (ContextualExpression) iterator.nextElement();
                stat = new NodeSetExpression(new SubstringRangeSet(tos2, tos, tos3, (ContextualExpression) iterator.nextElement()));
            }
        } else if (name.equals("covering-range")) {
            if (xpointerEnabled) {
                // covering-range( Nodeset): STS()
            } else {
                //return error
                throw new XPathException(24,
                        "XPOINTER CONSTRUCT USED IN XPATH QUERY", name);
            }

            // covering-range takes exactly one argument; the XPointer gate above has already run.
            if (size != 1) {
                throw new XPathException(9,
                        "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }

            retType.setTypeCode((short) 1);

            stat = new NodeSetExpression(new CoveringRangeSet((ContextualExpression) iterator.nextElement()));
        } else if (name.equals("range-inside")) {

            if (xpointerEnabled) {
                // range-inside( Nodeset): STS()
            } else {
                //return error
                throw new XPathException(24,
                        "XPOINTER CONSTRUCT USED IN XPATH QUERY", name);
            }

            if (size != 1) {
                throw new XPathException(9,
                        "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }

            retType.setTypeCode((short) 1);

            // range-inside uses the same single-argument, code 1 pattern as covering-range, with a
            // different node-set class.
            stat = new NodeSetExpression(new WholeNodeRangeSet((ContextualExpression) iterator.nextElement()));
        } else if (name.equals("start-point")) {

            if (xpointerEnabled) {
                // start-point( Nodeset): STS()
            } else {
                //return error
                throw new XPathException(24,
                        "XPOINTER CONSTRUCT USED IN XPATH QUERY", name);
            }

            if (size != 1) {
                throw new XPathException(9,
                        "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }

            retType.setTypeCode((short) 1);

            // start-point and end-point, below, differ only in the node-set class they wrap.
            stat = new NodeSetExpression(new StartPointLocationSet((ContextualExpression) iterator.nextElement()));
        } else if (name.equals("end-point")) {

            if (xpointerEnabled) {
                // end-point( Nodeset): STS()
            } else {
                //return error
                throw new XPathException(24,
                        "XPOINTER CONSTRUCT USED IN XPATH QUERY", name);
            }

            if (size != 1) {
                throw new XPathException(9,
                        "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }

            retType.setTypeCode((short) 1);

            stat = new NodeSetExpression(new EndPointLocationSet((ContextualExpression) iterator.nextElement()));
        } else if (name.equals("here")) {


            if (xpointerEnabled) {
                // here(): STS()

            } else {
                //return error
                throw new XPathException(24,
                        "XPOINTER CONSTRUCT USED IN XPATH QUERY", name);
            }

            // here() and origin() take no arguments, and each wraps its own argument-free node-set
            // class in a NodeSetExpression.
            if (size != 0) {
                throw new XPathException(9,
                        "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }

            retType.setTypeCode((short) 1);

            stat = new NodeSetExpression(new FirstNodeSet());
        } else if (name.equals("origin")) {

            if (xpointerEnabled) {
                // origin(): STS()
            } else {
                //return error
                throw new XPathException(24,
                        "XPOINTER CONSTRUCT USED IN XPATH QUERY", name);
            }


            if (size != 0) {
                throw new XPathException(9,
                        "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS", name);
            }

            retType.setTypeCode((short) 1);

            stat = new NodeSetExpression(new SingleItemSet());
        } else {
            // user defined method


            stat = new UserMethodFunction(name, argList);

            retType.setEnabled(false);
            // Code 5 with the flag cleared is the combination that createPredicateStep sends to
            // FilterIterator.
            retType.setTypeCode((short) 5);
        }

        // Every branch either assigns stat or throws, so a returned expression is never null
        // unless a constructor yields one.
        return stat;
    }

    ;
}
