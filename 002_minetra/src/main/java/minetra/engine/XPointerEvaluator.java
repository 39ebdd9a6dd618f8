/*
 * Evaluates an XPointer expression by parsing it into parts and running them in order against a
 * context node, returning the first result whose location set is not empty. Namespace-binding
 * parts change the context's local namespaces for the parts after them. If no part yields
 * locations, or evaluation throws, a SUB_RESOURCE_ERROR MinetraException is raised.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraQueryResultIf;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Node;

public final class XPointerEvaluator {

    private XPointerEvaluator() {
    }

    public static MinetraQueryResultIf evaluate(String expression,
        Node contextNode, XPathContext context) {

        Assert.paramNotNull(context, "context");

        // Parsing happens outside the try block, so exceptions thrown while parsing reach the
        // caller unwrapped.
        ArrayList<?> parsedQuery = QueryParser.parseQuery(expression);
        // Local namespaces left from earlier use of the context are cleared before the implicit
        // xml binding is added.
        context.clearLocalNamespaces();

        // xml namespace is implicitly bound
        context.setLocalNamespace("xml", "http://www.w3.org/XML/1998/namespace");

        // evaluate the pointer parts
        XPathExpression xpathQuery = null;
        try {
            Iterator<?> xptrParts = parsedQuery.iterator();
            while (xptrParts.hasNext()) {
                Object nextPart = xptrParts.next();
                if (nextPart instanceof XPathExpression) {
                    xpathQuery = (XPathExpression) nextPart;
                } else if (nextPart instanceof ShorthandPointer) {
                    // Shorthand, child-sequence and id parts are wrapped in an XPathExpression
                    // with empty text that carries the parsed form, so every kind of part runs
                    // through evaluateQuery.
                    xpathQuery = new XPathExpression("");
                    xpathQuery.setParsedQuery((ShorthandPointer) nextPart);
                } else if (nextPart instanceof ChildSequencePointer) {
                    xpathQuery = new XPathExpression("");
                    xpathQuery.setParsedQuery((ChildSequencePointer) nextPart);
                } else if (nextPart instanceof IdLookupExpr) {
                    xpathQuery = new XPathExpression("");
                    xpathQuery.setParsedQuery((IdLookupExpr) nextPart);
                } else if (nextPart instanceof NamespaceBinding) {
                    NamespaceBinding nsDecl = (NamespaceBinding) nextPart;
                    // the xml prefix cannot be rebound
                    if (!nsDecl.getPrefix().equals("xml")) {
                        context.setLocalNamespace(nsDecl.getPrefix(), nsDecl
                            .getNamespaceURI());
                    }
                }

                if (xpathQuery != null) {
                    MinetraQueryResultIf queryResult = xpathQuery
                        .evaluateQuery(contextNode, context, true);
                    MinetraLocationIteratorIf locations = queryResult
                        .getLocationSetValue();
                    if (locations.size() > 0) {
                        return queryResult; // returns first qualifying set
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions from any part are rewrapped with the original as the cause, so callers
            // see a single error kind.
            throw new MinetraException(MinetraException.SUB_RESOURCE_ERROR, e);

        }
        // Reached when every part produced an empty location set or none of the parts was a
        // pointer.
        throw new MinetraException(MinetraException.SUB_RESOURCE_ERROR);
    }
}
