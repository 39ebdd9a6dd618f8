/*
 * Models one node of an index path specification as a tree with two kinds of link. The step links
 * (first child step, next sibling step) chain the location steps of a path, and siblings act as
 * alternatives. The value links (first child value, next sibling value) branch a step into the
 * values indexed beneath it, and a node with no child value is a leaf carrying cardinality and
 * either full-text settings or a value type. Leaf collection, full-text detection and toString
 * walk the value links, while toRelativePath and hasIndexedChild first follow the step chain to
 * its last step. setFirstChildStep counts references so that printing can find a descendant shared
 * by alternatives.
 */
package minetra.engine;

public abstract class AbstractPathStep<T extends AbstractPathStep<T>>
{
  /**
   * If descendant then step has '//' instead of '/' in front of it
   */
  private boolean descendant;

  /**
   * Self step: '.'
   */
  private final boolean selfAxis;

  /**
   * Attribute step: '@'
   */
  private final boolean attribute;

  /*
   * Metadata step
   */
  private final boolean metadata;

  /**
   * Head of the child-value list; null marks this node as a leaf, which is what countLeafSteps,
   * collectLeafSteps and appendTo test.
   */
  private T firstChildValue;

  /**
   * Next entry in the parent's child-value list; the lists are walked through this link until
   * null.
   */
  private T nextSiblingValue;

  /**
   * Next location step of this path; getIndexedNode follows this link to the last step, and
   * setFirstChildStep raises the target's reference count.
   */
  private T firstChildStep;

  /**
   * Alternative to this step at the same position; appendSteps prints a non-null chain of these as
   * a parenthesised union.
   */
  private T nextSiblingStep;

  /**
   * Value type code, turned into text by NodeValueIndex.typeToString when a leaf without full-text
   * info is printed.
   */
  private int type;

  /**
   * Namespace printed in braces before the local name; null prints no namespace.
   */
  private final String uri;

  /**
   * Step name; null prints as the wildcard '*', and for a metadata step it is printed inside
   * '%{...}'.
   */
  private final String localName;

  /**
   * Code printed after a leaf: 1, 2 and 3 append '?', '#' and '!', and any other value appends
   * nothing.
   */
  private int cardinality;

  /**
   * Full-text settings; when non-null the node prints as a FULL_TEXT leaf, and buildPath stops its
   * descent through child values here.
   */
  private FtSpecBase fullTextInfo;

  /**
   * Number of times this step was set as a first child step; used when printing
   * to find descendants shared by alternative steps.
   */
  private int referenceCount;

  /**
   * Stores every flag and link as given; the step link is assigned directly, so unlike
   * setFirstChildStep this does not raise the target's reference count.
   */
  public AbstractPathStep(boolean descendant, boolean selfAxis, boolean attribute, boolean metadata, T firstChildValue,
      T nextSiblingValue, T firstChildStep, T nextSiblingStep, int type, String uri, String localName, int cardinality,
      FtSpecBase fullTextInfo)
  {
    this.descendant = descendant;
    this.selfAxis = selfAxis;
    this.attribute = attribute;
    this.metadata = metadata;
    this.firstChildValue = firstChildValue;
    this.nextSiblingValue = nextSiblingValue;
    this.firstChildStep = firstChildStep;
    this.nextSiblingStep = nextSiblingStep;
    this.type = type;
    this.uri = uri;
    this.localName = localName;
    this.cardinality = cardinality;
    this.fullTextInfo = fullTextInfo;
  }

  public boolean isDescendant()
  {
    return this.descendant;
  }

  public void setDescendant(boolean descendant)
  {
    this.descendant = descendant;
  }

  public boolean isSelfAxis()
  {
    return this.selfAxis;
  }

  public boolean isAttribute()
  {
    return this.attribute;
  }

  public boolean isMetadata()
  {
    return this.metadata;
  }

  public T getFirstChildValue()
  {
    return this.firstChildValue;
  }

  public void setFirstChildValue(T firstChildValue)
  {
    this.firstChildValue = firstChildValue;
  }

  public T getNextSiblingValue()
  {
    return this.nextSiblingValue;
  }

  public void setNextSiblingValue(T nextSiblingValue)
  {
    this.nextSiblingValue = nextSiblingValue;
  }

  public T getFirstChildStep()
  {
    return this.firstChildStep;
  }

  /**
   * Each call adds one reference to the new step, even when it was already linked here;
   * appendSteps treats a count other than 1 as a step shared by alternatives.
   */
  public void setFirstChildStep(T firstChildStep)
  {
    this.firstChildStep = firstChildStep;
    ((AbstractPathStep<?>) firstChildStep).referenceCount++;
  }

  public T getNextSiblingStep()
  {
    return this.nextSiblingStep;
  }

  public void setNextSiblingStep(T nextSiblingStep)
  {
    this.nextSiblingStep = nextSiblingStep;
  }

  public int getType()
  {
    return this.type;
  }

  public void setType(int _type)
  {
    this.type = _type;
  }

  public String getUri()
  {
    return this.uri;
  }

  public String getLocalName()
  {
    return this.localName;
  }

  public int getCardinality()
  {
    return this.cardinality;
  }

  public void setCardinality(int cardinality)
  {
    this.cardinality = cardinality;
  }

  /**
   * Two passes over the value tree: the first counts leaves to size the array exactly, and the
   * second fills it in the same depth-first order (node, then its child values, then its later
   * siblings). The starting node's own following siblings are walked too. For a node with child
   * values A and B, where A has no children and B has child C, the result is [A, C].
   */
  public AbstractPathStep[] getLeafSteps()
  {
    AbstractPathStep[] specs = new AbstractPathStep[countLeafSteps(0, this)];
    collectLeafSteps(0, specs, this);
    return specs;
  }

  /**
   * Adds one for each node without child values reachable through value links and returns the
   * running total; a null node returns the total unchanged.
   */
  private static int countLeafSteps(int count, AbstractPathStep spec)
  {
    if (spec == null) return count;

    if (spec.getFirstChildValue() == null) count++;

    count = countLeafSteps(count, spec.getFirstChildValue());
    count = countLeafSteps(count, spec.getNextSiblingValue());

    return count;
  }

  /**
   * Stores leaves from position i onward in the same order countLeafSteps counts them and returns
   * the next free position, so the two traversals must stay identical for the array size to fit.
   */
  private static int collectLeafSteps(int i, AbstractPathStep[] specs, AbstractPathStep spec)
  {
    if (spec == null) return i;

    if (spec.getFirstChildValue() == null)
    {
      specs[i++] = spec;
    }

    i = collectLeafSteps(i, specs, spec.getFirstChildValue());
    i = collectLeafSteps(i, specs, spec.getNextSiblingValue());

    return i;
  }

  /**
   * True if this node, or any node reached through its child values or following siblings, has
   * full-text info.
   */
  public boolean containsFullText()
  {
    return this.hasFullTextInfo() || (getFirstChildValue() != null && getFirstChildValue().containsFullText())
        || (getNextSiblingValue() != null && getNextSiblingValue().containsFullText());
  }

  public boolean hasFullTextInfo()
  {
    return this.fullTextInfo != null;
  }

  public FtSpecBase getFullTextInfo()
  {
    return this.fullTextInfo;
  }

  public void setFullTextInfo(FtSpecBase fullTextInfo)
  {
    this.fullTextInfo = fullTextInfo;
  }

  /*
   * Return true if the indexed node of this path step has at least one child value that is indexable.
   */
  public boolean hasIndexedChild()
  {
    // Only the child values of the last step in the step chain are examined, not that step itself.
    AbstractPathStep indexedNode = getIndexedNode();

    if (indexedNode.getFirstChildValue() == null)
    {
      return false;
    }

    // Stops at the first child that isIndexable accepts.
    for (AbstractPathStep child = indexedNode.getFirstChildValue(); child != null; child = child.getNextSiblingValue())
    {
      if (child.isIndexable()) return true;
    }

    return false;
  }

  /**
   * Builds the path from the last step of the chain down to the first full-text node beneath it,
   * or '.' when that step has no child values. For example, with child values a then b, where a
   * has a child c that has full-text info and no further step, the result is './a/c'.
   */
  public String toRelativePath()
  {
    AbstractPathStep indexedNode = this.getIndexedNode();

    if (indexedNode.getFirstChildValue() != null)
    {
      return "./" + indexedNode.getFirstChildValue().buildPath();
    }
    else
    {
      return ".";
    }
  }

  /**
   * Searches the value tree depth first for a full-text node and returns the names leading to it
   * joined by '/', with that node's own step chain appended by getPath. A branch without a
   * full-text node yields null, after which the next sibling value is tried.
   */
  private String buildPath()
  {
    if (this.hasFullTextInfo())
    {
      if (this.getFirstChildStep() == null)
      {
        return this.getLocalName();
      }

      return this.getLocalName() + ((AbstractPathStep) this.getFirstChildStep()).getPath();
    }

    if (this.getFirstChildValue() != null)
    {
      String s = ((AbstractPathStep) this.getFirstChildValue()).buildPath();

      if (s != null)
      {
        return this.getLocalName() + "/" + s;
      }
    }

    if (this.getNextSiblingValue() != null)
    {
      return ((AbstractPathStep) this.getNextSiblingValue()).buildPath();
    }

    return null;
  }

  /**
   * Renders this step and the rest of its chain, each as '/' plus its local name; steps x then y
   * give '/x/y'.
   */
  private String getPath()
  {
    if (this.getFirstChildStep() == null) return "/" + this.getLocalName();

    return "/" + this.getLocalName() + ((AbstractPathStep) this.getFirstChildStep()).getPath();
  }

  /**
   * Follows first-child-step links to the last step of the chain; a step with no next step is its
   * own indexed node.
   */
  private AbstractPathStep getIndexedNode()
  {
    if (this.getFirstChildStep() != null)
    {
      return ((AbstractPathStep) this.getFirstChildStep()).getIndexedNode();
    }
    else
    {
      return this;
    }
  }

  /**
   * Indexable means the step uses the descendant axis, or it is neither a self step nor an
   * attribute step, or a later step in its chain qualifies; so a plain attribute step is not
   * indexable, but a descendant attribute step is.
   */
  private boolean isIndexable()
  {
    return this.isDescendant() || (!this.isSelfAxis() && !this.isAttribute())
        || (this.getFirstChildStep() != null && ((AbstractPathStep) this.getFirstChildStep()).isIndexable());
  }

  @Override
  public String toString()
  {
    StringBuilder buf = new StringBuilder();
    // Starts with implicitChild false, so the top step is printed with a leading '/'.
    this.appendTo(buf, false);
    return buf.toString();
  }

  /*
   * This is the workhorse for the toString() method.
   */
  private void appendTo(StringBuilder buf, boolean implicitChild)
  {
    // The step chain comes first, followed by either the leaf suffix or the bracketed child
    // values.
    appendSteps(buf, implicitChild, null);

    if (firstChildValue == null)
    {
      // no child values: print the cardinality and the kind of index
      switch (cardinality)
      {
      case 1:
        buf.append('?');
        break;
      case 2:
        buf.append('#');
        break;
      case 3:
        buf.append('!');
        break;
      default:
        break;
      }

      // The leaf kind goes in angle brackets: either FULL_TEXT with analyzer and options, or the
      // type name.
      buf.append('<');

      if (this.hasFullTextInfo())
      {
        buf.append("FULL_TEXT:");
        String analyzerClassName = this.getFullTextInfo().getAnalyzerClassName();

        // A missing analyzer prints as nothing, which leaves 'FULL_TEXT::' followed by the
        // options.
        buf.append(analyzerClassName == null ? "" : analyzerClassName);
        buf.append(":");

        buf.append(this.getFullTextInfo().getFullTextOptions());
      }
      else
      {
        buf.append(NodeValueIndex.typeToString(type));
      }

      buf.append('>');
    }
    else
    {
      // Child values are joined with ' + ' and printed with implicitChild true, so a plain child
      // step has no leading slash and a descendant one starts with './/'.
      buf.append('[');
      ((AbstractPathStep) firstChildValue).appendTo(buf, true);

      for (AbstractPathStep child = ((AbstractPathStep) firstChildValue).nextSiblingValue; child != null; child = child.nextSiblingValue)
      {
        buf.append(" + ");
        child.appendTo(buf, true);
      }

      buf.append(']');
    }

  }

  /**
   * When this step has alternatives, it searches down this step's own chain for the first step
   * whose reference count is not 1 and treats that step as the descendant shared by all
   * alternatives. Each alternative is printed only up to that step, and the shared step is then
   * printed once after the parentheses, unless it is the end the caller stops at.
   */
  private void appendSteps(StringBuilder buf, boolean implicitChild, AbstractPathStep end)
  {
    if (this.nextSiblingStep != null)
    {
      AbstractPathStep commonDescendant = null;

      for (AbstractPathStep child = firstChildStep; child != null; child = child.firstChildStep)
      {
        if (child.referenceCount != 1)
        {
          commonDescendant = child;
          break;
        }
      }

      // Alternatives are printed with implicitChild true, so none adds its own slash after '/('.
      // For step x with alternative y, both leading to a shared step z, the output is '/(x |
      // y)/z'.
      buf.append("/(");
      this.appendStep(buf, true, commonDescendant);
      AbstractPathStep next = this.nextSiblingStep;

      do
      {
        buf.append(" | ");
        next.appendStep(buf, true, commonDescendant);
        next = next.nextSiblingStep;
      } while (next != null);

      buf.append(')');

      if (commonDescendant != null && commonDescendant != end)
      {
        commonDescendant.appendSteps(buf, false, commonDescendant);
      }

      return;
    }

    appendStep(buf, implicitChild, end);
  }

  private void appendStep(StringBuilder buf, boolean implicitChild, AbstractPathStep end)
  {
    // As an implicit child, only a descendant step gets a prefix, './/'; otherwise every step gets
    // '/' and a descendant step gets '//'.
    if (implicitChild)
    {
      if (descendant)
      {
        buf.append(".//");
      }
    }
    else
    {
      buf.append('/');
      if (descendant)
      {
        buf.append('/');
      }
    }

    // The metadata flag takes precedence over the self and attribute flags when choosing how the
    // name is printed.
    if (this.metadata)
    {
      buf.append("%{");
      buf.append(this.localName);
      buf.append('}');
    }
    else if (this.selfAxis)
    {
      buf.append('.');
    }
    else
    {
      if (attribute)
      {
        buf.append('@');
      }

      if (this.localName == null)
      {
        buf.append('*');
      }
      else
      {
        if (uri != null)
        {
          buf.append('{');
          buf.append(uri);
          buf.append('}');
        }
        buf.append(localName);
      }
    }

    // Continues with the next step unless it is the shared descendant that the caller prints
    // afterwards.
    if (this.firstChildStep != null && this.firstChildStep != end)
    {
      ((AbstractPathStep) firstChildStep).appendSteps(buf, false, end);
    }
  }
}
