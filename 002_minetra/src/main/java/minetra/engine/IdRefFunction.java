/*
 * Implements fn:idref. The first argument is a sequence of ID strings, and the optional second
 * argument selects the document. The result sequence is built lazily: the constructor gathers the
 * IDs into a set and positions a tree walker on the document. Each getNext then returns elements
 * and attributes whose typed value refers to one of those IDs.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.util.HashSet;
import java.util.StringTokenizer;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.traversal.TreeWalker;

public class IdRefFunction extends TypedFunction {

  private static final SequenceType[] ARG_TYPES = new SequenceType[] {
          SequenceType.ofAtomicType((short) 318, (short) 1),
          SequenceType.NODE_ONE };

  /**
   * Only one or two arguments are accepted. The second argument only chooses which document is
   * searched.
   */
  public boolean checkNargs(int nArgs) {
    return (nArgs == 1 || nArgs == 2);
  }

  private static class XFIdRefResult extends ResultSequence {
    private TreeWalker walker;
    private boolean empty;
    private HashSet<String/*id*/> ids;
    private NamedNodeMap attributes;
    private int attributeIndex;
    private PersistentNode currentNode;
    private boolean nodeReturned;

    public XFIdRefResult(SourceInfo info, QueryContext context, ResultSequence[] args) {
      super(info, context);
      final DocumentNode document;
      // With two arguments, the document is taken from the second argument's node; otherwise the
      // library's document is used. Either way, it must belong to a library or FODC0001 is raised.
      if (args.length == 2) {
        document = args[1].getValue().asPersistentNode().getDocument();
      } else {
        document = context.getLibrary().getDocument();
      }
      if (document== null || document.getOwnerLibrary() == null) {
        throw new MinetraXQueryErrorException(info, "FODC0001", "fn:idref(): context document undefined");
      }
      ResultSequence result = args[0];
      XQueryValue value = result.getNext();
      // An empty ID sequence leaves empty set, so every getNext returns null without the walker
      // ever being created.
      if (value == null) {
        empty = true;
        return;
      }
      // Duplicate IDs collapse in the set.
      ids = new HashSet<String>();
      while (value != null) {
        ids.add(value.asString());
        value = result.getNext();
      }
      // 3: show elements and attributes
      walker = document.createTreeWalker(document, 3, null, false);
      currentNode = (PersistentNode) walker.nextNode();
      attributes = currentNode.getAttributes();
      attributeIndex = 0;
    }

    @Override
    public int getProperties() {
      return 0;
    }

    @Override
    public XQueryValue getNext() {
      if (empty) {
        return null;
      }
      // nodeReturned records that currentNode itself was already returned. For example, if a
      // matching element has a matching attribute, the first call returns the element and the
      // second returns the attribute. A later call moves the walker on.
      while (nodeReturned || !isIdRefNode(currentNode)) {
        while (attributes != null && attributeIndex < attributes.getLength()) {
          AttributeNode attr = (AttributeNode) attributes.item(attributeIndex++);
          if (matchesAttribute(attr)) {
            return attr;
          }
        }
        currentNode = (PersistentNode) walker.nextNode();
        if (currentNode == null) {
          // Marking the sequence empty makes every later call return null straight away.
          empty = true;
          return null;
        }
        attributes = currentNode.getAttributes();
        attributeIndex = 0;
        nodeReturned = false;
      }
      nodeReturned = true;
      return currentNode;
    }

    private boolean isIdRefNode(PersistentNode node) {
      short type = node.getTypeCode();
      // With type code 325 the whole value must equal an ID. With 326 the value is split on
      // whitespace and any matching token counts.
      if (type == (short) 325) {
        if (ids.contains(node.getNodeValue())) {
          return true;
        }
      } else if (type == (short) 326) {
        StringTokenizer tok = new StringTokenizer(node.getNodeValue());
        while (tok.hasMoreTokens()) {
          if (ids.contains(tok.nextToken())) {
            return true;
          }
        }
      }
      return false;
    }

    private boolean matchesAttribute(AttributeNode node) {
      short type = node.getTypeCode();
      int attype = node.getAttributeType();
      // single reference: type code 325 or attribute type 2; list of references: type code 326 or attribute type 3
      if ((type == (short) 325) || attype == 2) {
        if (ids.contains(node.getNodeValue())) {
          return true;
        }
      } else if ((type == (short) 326) || attype == 3) {
        StringTokenizer tok = new StringTokenizer(node.getNodeValue());
        while (tok.hasMoreTokens()) {
          if (ids.contains(tok.nextToken())) {
            return true;
          }
        }
      }
      return false;
    }
  }

  public SequenceType getType() {
    return SequenceType.NODE_STAR;
  }

  @Override
  public ResultSequence callTyped(SourceInfo sourceInfo, QueryContext context, boolean noFocus,
                                  final ResultSequence[] args) {
    // Construction does the ID collection and document check, so FODC0001 is raised when the
    // function is called, not when the result is read.
    return new XFIdRefResult(sourceInfo, context, args);
  }
  
  @Override
  public SequenceType[] getTypes(int noOfArguments) {
    // The same two-entry array is returned for both arities.
    return ARG_TYPES;
  }
}
