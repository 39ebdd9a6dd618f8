package minetra.engine;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Represents an attribute axis step.
 * This is a node test that works on the attribute axis.
 *
 */
public class AttributeAxis extends UnaryExpression {

  private ExpandedQName nodeTest;

  public AttributeAxis(
    SourceInfo info,
    ExpandedQName nodeTest,
    Expression operand
  ) {
    super(info, operand);
    this.nodeTest = nodeTest;
  }

  @Override
  public SequenceType getType() {
    // a node test specifies only one result
    if (nodeTest.isSpecific()) {
      return SequenceType.NODE_ONE;
    }
    return SequenceType.NODE_STAR;
  }

  /**
   * Returns the attributes of the operand's element that match the node test.
   */
  @Override
  public ResultSequence createResult(QueryContext context, boolean ordered) {
    return new AttributeAxisResult(context);
  }

  private final class AttributeAxisResult extends ResultSequence {

    private ResultSequence contextResult;
    private boolean matchesPrincipal;
    private int length;
    private int index;
    private NamedNodeMap attributes;
    private final ExpandedQName.Matcher matcher = nodeTest.createMatcher();

    private AttributeAxisResult(QueryContext context) {
      super(AttributeAxis.this.info, context);
      // The operand is evaluated ordered, and only its first value is used as the element.
      contextResult = operand.createResult(context, true);
      matchesPrincipal = matcher.isSpecific();

      length = 0;
      index = 0;
      // if argument isn't a matching element, the axis stays empty
      XQueryValue value = contextResult.getValue();
      if (
        value != null &&
        value.getNodeType() == Node.ELEMENT_NODE &&
        matcher.matchesNode(value)
      ) {
        attributes = ((Element) value.asPersistentNode()).getAttributes();
        if (attributes != null) {
          length = attributes.getLength();
        }
      }
    }

    @Override
    public XQueryValue getNext() {
      AttributeNode attr;
      do {
        // Once index reaches length the map is released; length stays 0 when no element matched,
        // so that case ends immediately.
        if (index == length) {
          attributes = null;
          return null;
        }
        attr = (AttributeNode) attributes.item(index++);
      } while (!matcher.matchesAttribute(attr));
      return attr;
    }

    @Override
    public int getProperties() {
      if (matchesPrincipal) {
        // A specific name test yields at most one attribute, so more properties are reported than
        // in the general case.
        return 15;
      }
      return 7;
    }
  }
}
