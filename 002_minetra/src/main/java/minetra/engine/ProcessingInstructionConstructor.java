/*
 * Builds an XQuery processing-instruction node when its result is read. The target is either a
 * name fixed at construction or the single item produced by the left operand, and the content is
 * either a fixed string or the right operand's atomized items joined by spaces. createResult hands
 * back a one-item iterator whose getValue runs every check and asks the context's document to
 * create the node. The static methods read or replace the fields of a given instance from outside.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryException;

import org.w3c.dom.Document;
import org.w3c.dom.ProcessingInstruction;

public class ProcessingInstructionConstructor extends BinaryExpression {
    private ExpandedQName targetName;
    /**
     * Only used to resolve a computed target into a QName, and it stays null in the fixed-content
     * constructor.
     */
    private XQueryNamespaceContext.Scope scope;
    /**
     * When non-null it is used verbatim, so the right operand is not evaluated and the '?>' check
     * and whitespace stripping are skipped.
     */
    private String content;

    /**
     * Fixed form with no operands; a null content here still yields an empty string because there
     * is no right operand.
     */
    public ProcessingInstructionConstructor(SourceInfo info, ExpandedQName targetName, String content) {
        super(info, null, null);
        this.targetName = targetName;
        this.content = content;
    }

    /**
     * Computed form; a null targetQName makes each evaluation read the target from the left
     * operand.
     */
    public ProcessingInstructionConstructor(SourceInfo info, XQueryNamespaceContext.Scope scope, Expression left, Expression right, ExpandedQName targetQName) {
        super(info, left, right);
        targetName = targetQName;
        this.scope = scope;
    }

    @Override
    public ResultSequence createResult(QueryContext context, boolean ordered) {
        return new PIConstructorResult(context);
    }

    @Override
    public SequenceType getType() {
        // Node type 7 is the DOM processing-instruction kind.
        return SequenceType.ofNodeType((short) 7, (short) 0);
    }

    private class PIConstructorResult extends SingleValueIterator {
        private ResultSequence targetResult, contentResult;

        public PIConstructorResult(QueryContext context) {
            super(ProcessingInstructionConstructor.this.info, context);
        }

        @Override
        public XQueryValue getValue() {
            // A local copy, so a name computed here is never written back and every evaluation
            // re-runs the left operand.
            ExpandedQName targetName = ProcessingInstructionConstructor.this.targetName;
            if (targetName == null) {
                XQueryValue qnameValue = null;
                targetResult = leftOperand.createResult(context, true);
                qnameValue = targetResult.getNext();
                if (qnameValue == null) {
                    throw new MinetraXQueryErrorException(info, "XPTY0004",
                            "empty target of processing instruction");
                }
                // A second item is an error too, so the target must be exactly one item.
                if (targetResult.getNext() != null) {
                    throw new MinetraXQueryErrorException(info, "XPTY0004",
                            "multiple values for target of processing instruction");
                }
                // Only three type codes are accepted; any other raises XPTY0004 before the cast is
                // tried.
                short baseType = qnameValue.getTypeCode();
                if (baseType != 332 &&
                        baseType != 318 &&
                        baseType != 347) {
                    throw new MinetraXQueryErrorException(info, "XPTY0004",
                            "The target expression of a computed processing instruction has to be an NCName or a string");
                }
                try {
                    // A value that cannot be resolved against the scope is reported as XQDY0041
                    // instead of the cast's own error.
                    QNameValue qname = qnameValue.getQNameValue(scope);
                    targetName = qname.toJavaQName();
                }
                catch (MinetraXQueryException e) {
                    throw new MinetraXQueryErrorException(info, "XQDY0041", "Could not cast " +
                            qnameValue + " (target of a processing instruction) to an xs:NCName");
                }
            }

            // The target must not be in a namespace
            if (targetName.getURI() != null && !targetName.getURI().equals("")) {
                // Applies to fixed and computed names alike; an empty URI counts as no namespace.
                throw new MinetraXQueryErrorException(info, "XQDY0041",
                        "The target of a computed processing instruction has a namespace uri");
            }

            String targetLocalName = targetName.getLocalPart();

            // The case-insensitive match rejects "XML" or "Xml", while a longer target such as
            // "xml-stylesheet" passes.
            if ("xml".equalsIgnoreCase(targetLocalName)) {
                throw new MinetraXQueryErrorException(info, "XQDY0064",
                        "The target of processing instruction may not equal the reserved target 'xml' (case ignorant).");
            }
            String content = ProcessingInstructionConstructor.this.content;
            if (content == null) {
                if (rightOperand != null) {
                    contentResult = rightOperand.createResult(context, true);
                    contentResult = contentResult.atomize();
                    XQueryValue value = contentResult.getNext();
                    StringBuilder s = new StringBuilder();
                    while (value != null) {
                        // Every item gets a trailing space, so items "a" and "b" build "a b ", and
                        // the last space is removed below.
                        s.append(value.asString()).append(" ");
                        value = contentResult.getNext();
                    }
                    // An empty sequence leaves the builder empty, and nothing is deleted.
                    if (s.length() > 0)
                        s = s.deleteCharAt(s.length() - 1);

                    if (s.indexOf("?>") != -1) {
                        throw new MinetraXQueryErrorException(info, "XQDY0026",
                                "The contents of a processing instruction may not contain '?>'.");
                    }

                    // Strip leading whitespace
                    int wsOffset = 0;
                    // Only leading whitespace goes: "  x y " becomes "x y " after wsOffset reaches
                    // 2.
                    while (wsOffset < s.length() && Character.isWhitespace(s.charAt(wsOffset))) {
                        wsOffset++;
                    }
                    if (wsOffset != 0) {
                        s.delete(0, wsOffset);
                    }

                    content = s.toString();
                }
                else {
                    content = "";
                }
            }

            Document document = context.getCollectionRegistry();
            // The cast needs the document's processing-instruction node to also be an XQueryValue.
            ProcessingInstruction pi = document.createProcessingInstruction(targetLocalName, content);
            return (XQueryValue) pi;
        }

        @Override
        public boolean lastValueWasUnassigned() {
            return true;
        }
    }

    public static SourceInfo getInfo(ProcessingInstructionConstructor instance) {
        return instance.info;
    }

    public static ExpandedQName getTargetName(ProcessingInstructionConstructor instance) {
        return instance.targetName;
    }

    /**
     * Returns the left operand, which is the target expression.
     */
    public static Expression getSource(ProcessingInstructionConstructor instance) {
        return instance.leftOperand;
    }

    /**
     * Every getInfoFor variant returns the same info field.
     */
    public static SourceInfo getInfoForKind(ProcessingInstructionConstructor instance) {
        return instance.info;
    }

    public static SourceInfo getInfoForName(ProcessingInstructionConstructor instance) {
        return instance.info;
    }

    public static XQueryNamespaceContext.Scope getScope(ProcessingInstructionConstructor instance) {
        return instance.scope;
    }

    /**
     * A non-null value makes later evaluations skip the left operand and its single-item and type
     * checks.
     */
    public static ExpandedQName setTargetName(ProcessingInstructionConstructor instance,
            ExpandedQName value) {
        instance.targetName = value;
        return value;
    }

    public static SourceInfo getInfoForValue(ProcessingInstructionConstructor instance) {
        return instance.info;
    }

    public static SourceInfo getInfoForType(ProcessingInstructionConstructor instance) {
        return instance.info;
    }

    public static SourceInfo getInfoForTarget(ProcessingInstructionConstructor instance) {
        return instance.info;
    }

    public static SourceInfo getInfoForContent(ProcessingInstructionConstructor instance) {
        return instance.info;
    }

    public static String getContent(ProcessingInstructionConstructor instance) {
        return instance.content;
    }

    public static Expression getContentExpr(ProcessingInstructionConstructor instance) {
        return instance.rightOperand;
    }

    /**
     * Returns the same right operand as getContentExpr.
     */
    public static Expression getContentSource(ProcessingInstructionConstructor instance) {
        return instance.rightOperand;
    }

    public static SourceInfo getInfoForScope(ProcessingInstructionConstructor instance) {
        return instance.info;
    }

    /**
     * A non-null value makes getValue use it verbatim, bypassing the right operand and the '?>'
     * check.
     */
    public static String setContent(ProcessingInstructionConstructor instance, String value) {
        instance.content = value;
        return value;
    }
}
