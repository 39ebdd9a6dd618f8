/*
 * Evaluates an id lookup followed by a relative path. It collects the elements with the given id
 * under the root node and resolves the path from each one. The nodes reached are merged into one
 * list in document order and returned as a node set.
 */
package minetra.engine;

import java.util.Iterator;
import java.util.LinkedList;

import org.w3c.dom.Node;

public class IdLookupExpr extends ContextualExpression {
  private String id;
  private ExpressionList intList;
  private ExpressionCursor xpathNav;

  public IdLookupExpr(String id, ExpressionList intList) throws
      XPathException {
    this.id = id;
    this.intList = intList;
    // The path cursor is built once here and reused on every evaluation.
    this.xpathNav = intList.asSequence();
  }

  private LinkedList collectResults() throws
      XPathException {
    LinkedList /* PathNodes */ firstResults = new LinkedList();

    IdNodeSet.collectIdElements(rootNode, id, firstResults);

    LinkedList finalResults = new LinkedList();

    for (Iterator iterator = firstResults.iterator(); iterator.hasNext(); ) {
      PathNode root = (PathNode) iterator.next();
      PathNode child = ChildSequencePointer.resolvePath((Node) root, xpathNav);
      // Start elements where the path reaches no node add nothing. insertSorted places each hit so
      // that the list stays in document order.
      if (child != null) {
        NodeMerger.insertSorted(child, finalResults.listIterator(),
                                DocumentOrderComparator.getInstance());
      }
    }
    return finalResults;
  }

  @Override
  public AbstractValue evaluateInternal() throws XPathException {
    LinkedList results = collectResults();
    return new NodeSetValue(new ListNodeIterCopy(results));
  }
}
