/*
 * Builds full-text index entries for elements and attributes. Text is gathered from a subtree,
 * tokenized by an Analyzer created on first use, numbered by position and stored against the
 * element's page number. Two walks gather the text: a Node walk returns each text, CDATA or
 * attribute node, and a NodeRef walk, readTextValue, joins adjacent text into one string. Option
 * bit 23, always set by createIndex, selects the NodeRef walk in updateElement and updateIndex.
 * Bit 20 reindexes an element as a whole value, bit 21 adds attribute values and bit 24 stores
 * rotations of each term.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class NodeFullTextIndex extends NodeFullTextIndexRecord implements IndexType {

  /**
   * Built on the first getAnalyzer call and reused afterwards.
   */
  private Analyzer analyzer;
  public NodeFullTextIndex(Page page, int slot) {
    super(page, slot);
  }

  public static NodeFullTextIndex createIndex(ContainerNode context, String name, int options, String elementNamespaceURI, String elementLocalName, String attributeNamespaceURI, String attributeLocalName, String analyzerClassName) {
    options |= 1 << 23;
    // allocate takes the local names before the namespace URIs, unlike this method's own parameter
    // order.
    NodeFullTextIndex index = allocate(context, 1, name, options, elementLocalName, attributeLocalName, elementNamespaceURI, attributeNamespaceURI, analyzerClassName);
    index.attachTo(context);
    return index;
  }

  @Override
  public int getKeyTypeCode() {
    return 0;
  }
  @Override
  public boolean isLeadingWildcardEnabled() {
    boolean allowLeadingWildcard = getAllowLeadingWildcard();
    return allowLeadingWildcard;
  }
  public TokenStream tokenize(String value) {
    Reader reader = new StringReader(value);
    Analyzer analyzer = getAnalyzer();
    // The field name passed is null; Updater.add reads the tokens with next() until it returns
    // null.
    TokenStream ts = analyzer.tokenStream(null, reader);
    return ts;
  }
  /**
   * Loads the class through the session and builds it with its no-argument constructor. A missing
   * class and an inaccessible constructor both become USER_CLASS_NOT_FOUND, and a failed
   * instantiation becomes USER_CLASS_INSTANTIATION_FAILED. A class that is not an Analyzer ends in
   * an uncaught ClassCastException.
   */
  public static Analyzer loadAnalyzer(final BaseSession connection, String analyzerClassName) {
    Analyzer analyzer;
    try {
      try {
        final Class analyzerClass = connection.classForName(analyzerClassName);
        analyzer = (Analyzer)analyzerClass.newInstance();
      } catch (final ClassNotFoundException e) {
        throw new MinetraException(MinetraException.USER_CLASS_NOT_FOUND, e);
      }
    } catch (final InstantiationException e) {
      throw new MinetraException(MinetraException.USER_CLASS_INSTANTIATION_FAILED, e);
    } catch (final IllegalAccessException e) {
      throw new MinetraException(MinetraException.USER_CLASS_NOT_FOUND, e);
    }
    return analyzer;
  }

  private Analyzer createAnalyzer() {
    Analyzer result = null;
    String analyzerClassName = getAnalyzerClassName();
    // With no configured class name, a StopWordAnalyzer is built from this index's option bits.
    if (analyzerClassName == null) {
      result = new StopWordAnalyzer(getOptions());
    } else {
      result = loadAnalyzer(getBaseSession(), analyzerClassName);
    }
    return result;
  }

  public Analyzer getAnalyzer() {
    if (analyzer == null) {
      analyzer = createAnalyzer();
    }
    return analyzer;
  }

  private boolean hasOptionBit20() {
    return (getOptions() & 1 << 20) != 0;
  }

  private boolean hasOptionBit21() {
    return (getOptions() & 1 << 21) != 0;
  }

  private boolean hasOptionBit23() {
    return (getOptions() & 1 << 23) != 0;
  }

  public NodeIterator rewriteQuery(NodeIterator result, ExecutionPlan query) {
    return result;
  }

  public boolean getAllowLeadingWildcard() {
    return (getOptions() & 1 << 24) != 0;
  }

  @Override
  public String getIndexName() {
    return "Full text index";
  }

  @Override
  public int getType() {
    return 7;
  }

  @Override
  public int getKeyType() {
    return 0;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(super.toString());
    sb.append(" [");
    appendQuoted(sb, getAnalyzerClassName());
    sb.append(']');
    return sb.toString();
  }
  // Node traversal routines

  private static Node nextNodeWithAttributes(PersistentNode top, Node current, boolean includeAttributes, boolean descend) {
    if (includeAttributes) {
      switch (current.getNodeType()) {
        case Node.ELEMENT_NODE :
          if (descend) {
            final AttributeNode attr = ((ElementNode)current).getFirstAttribute();
            if (attr != null) {
              return attr;
            }
          }
          break;
        case Node.ATTRIBUTE_NODE : {
          final AttributeNode attr = (AttributeNode)current;
          final AttributeNode nextAttr = attr.getNextAttribute();
          if (nextAttr != null) {
            return nextAttr;
          }

          // fall back to the first child of the element
          descend = true;
          current = attr.getOwnerElement();
        }
      }
    }
    if (descend) {
      final Node child = current.getFirstChild();
      if (child != null) {
        return child;
      }
    }
    while (!top.equals(current)) {
      final Node sibling = current.getNextSibling();
      if (sibling != null) {
        return sibling;
      }
      current = current.getParentNode();
    }
    return null;
  }
  /**
   * Steps through the walk and returns only text, CDATA and attribute nodes. When a step lands on
   * skip, the next step is taken with descend false, so neither skip nor anything under it is
   * returned.
   */
  private static Node nextNodeSkipping(PersistentNode top, PersistentNode skip, Node current, boolean includeAttributes) {
    while (true) {
      boolean descend = true;
      do {
        current = nextNodeWithAttributes(top, current, includeAttributes, descend);
        if (current == null) {
          return null;
        }
        // check if it is the 'skip' node, and if so, don't descend that node
        descend = skip == null || !descend || !skip.equals(current);
      } while (!descend);

      switch (current.getNodeType()) {
        case Node.TEXT_NODE :
        case Node.CDATA_SECTION_NODE :
        case Node.ATTRIBUTE_NODE :
          return current;
      }
    }
  }

  //
  // variant of code above that does not need to generate a lot of text
  // and attribute nodes for every element that is read.
  //
  private static Node nextNodeRef(NodeRef node, boolean includeAttributes) {
    Node current = node.current;
    boolean descend = !node.exhausted;
    node.exhausted = false;

    if (includeAttributes) {
      switch (current.getNodeType()) {
        case Node.ELEMENT_NODE :
          if (descend) {
            final AttributeNode attr = ((ElementNode)current).getFirstAttribute();
            if (attr != null) {
              return attr;
            }
          }
          break;
        case Node.ATTRIBUTE_NODE : {
          final AttributeNode attr = (AttributeNode)current;
          final AttributeNode nextAttr = attr.getNextAttribute();
          if (nextAttr != null) {
            return nextAttr;
          }

          // otherwise, return the attached element (only once)
          final Element owner = attr.getOwnerElement();
          final Node child = owner.getFirstChild();
          if (child != null) {
            return child;
          }
          node.exhausted = true;
          return owner;
        }
      }
    }
    if (descend) {
      final Node child = current.getFirstChild();
      if (child != null) {
        return child;
      }
    }
    // we have to return the Element node twice:
    if (node.startOfNode) {
      node.exhausted = true;
      return current;
    }

    final Node sibling = current.getNextSibling();
    if (sibling != null) {
      return sibling;
    }
    node.exhausted = true;
    return current.getParentNode(); // return element node a second time!
  }

  /**
   * Takes one step and clears startOfNode. Landing on skip sets exhausted and steps again, so the
   * contents of skip are never entered and skip never stays in ref.current.
   */
  private static void advanceRef(PersistentNode skip, NodeRef ref, boolean includeAttributes) {
    while (true) {
      ref.current = nextNodeRef(ref, includeAttributes);
      ref.startOfNode = false;
      if (skip == null || !skip.equals(ref.current)) {
        return;
      }
      ref.exhausted = true;
    }
  }

  /**
   * Returns the next string of the walk: a run of adjacent text and CDATA values joined together,
   * a single attribute value, or null once top comes back with exhausted set. Any other node ends
   * a pending run. Entity references are stepped over, so any text beneath them joins the run.
   * Trace for top <p>ab<![CDATA[cd]]><i>e</i></p>: "abcd" is returned on reaching i, and "e" when
   * i is met a second time. Then p comes back exhausted and null follows.
   */
  public static String readTextValue(PersistentNode top, PersistentNode skip, NodeRef startNode, boolean includeAttributes) {
    String value = null; // first node value
    StringBuilder sb = null;

    READ_TEXT : while (true) {
      if (startNode.exhausted && top.equals(startNode.current)) {
        return null; // return null value
      }
      advanceRef(skip, startNode, includeAttributes);

      switch (startNode.current.getNodeType()) {
        case Node.TEXT_NODE :
        case Node.CDATA_SECTION_NODE :
          // concatenate strings
          String hv = startNode.current.getNodeValue();
          if (value == null) {
            value = hv;
          } else {
            if (sb == null) {
              sb = new StringBuilder(value);
            }
            sb.append(hv);
          }
          continue READ_TEXT;

        case Node.ENTITY_REFERENCE_NODE : // entity references carry no text of their own
          continue READ_TEXT;

        case Node.ATTRIBUTE_NODE : // return a single attribute
          return startNode.current.getNodeValue();

        default : // come back after processing mixed content
          if (value != null) {
            return sb == null ? value : sb.toString();
          }
          continue READ_TEXT;
      }
    }
  }

  //
  // return a list of strings, to be indexed as terms
  //
  public static List<String> expandTerm(String origTerm, boolean rotations) {
    if (rotations) {
      return rotateTerm(origTerm);
    } else {
      return Collections.singletonList(origTerm);
    }
  }

  // create a rotated list of a string,
  // so we can use a term query to implement a prefix query
  //
  public static List<String> rotateTerm(String origTerm) {
    // rotate term: NUL + origTerm + NUL + origTerm
    int len = origTerm.length() + 1;
    String doubleTerm = (char)0 + origTerm + (char)0 + origTerm;
    List<String> termList = new ArrayList<String>(len);
    for (int i = 0; i < len; i++) {
      String term = doubleTerm.substring(i, len + i);
      termList.add(term);
    }
    return termList;
  }

  //
  // update by reconstructing the current node value
  //
  private void updateNodeValues(ElementNode elem, boolean add) {
    Node text = elem;
    boolean includeAttributes = hasOptionBit21();
    Updater updater = new Updater();

    while ((text = nextNodeSkipping(elem, null, text, includeAttributes)) != null) {
      updater.add(text.getNodeValue());
    }
    // commit all unwritten terms down to storage
    updater.commit(elem, null, add);
  }

  /**
   * Works as updateNodeValues does, but adjacent text nodes reach the tokenizer as one joined
   * string.
   */
  private void updateNodeValuesByRef(ElementNode elem, boolean add) {
    final NodeRef node = new NodeRef(elem);
    boolean includeAttributes = hasOptionBit21();
    Updater updater = new Updater();

    String hv;
    while ((hv = readTextValue(elem, null, node, includeAttributes)) != null) {
      updater.add(hv);
    }
    // commit all unwritten terms down to storage
    updater.commit(elem, null, add);
  }

  /**
   * Rewrites the terms of elem in two passes over the current tree, each with its own Updater, so
   * positions restart at zero. The first pass commits with add false the value read without desc
   * when adding, or with desc when removing. The second pass commits with add true the other form.
   */
  private void updateNodeValuesSkipping(ElementNode elem, PersistentNode desc, boolean add) {
    PersistentNode skip = add ? desc : null;
    Node text = elem;
    boolean includeAttributes = hasOptionBit21();
    Updater updater = new Updater();

    while ((text = nextNodeSkipping(elem, skip, text, includeAttributes)) != null) {
      updater.add(text.getNodeValue());
    }
    // commit all unwritten terms down to storage
    updater.commit(elem, null, false);

    // now iterate the second skip index
    skip = add ? null : desc;
    text = elem;
    updater = new Updater();

    while ((text = nextNodeSkipping(elem, skip, text, includeAttributes)) != null) {
      updater.add(text.getNodeValue());
    }
    updater.commit(elem, null, true);
  }

  private void updateNodeValuesSkippingByRef(ElementNode elem, PersistentNode desc, boolean add) {
    PersistentNode skip = add ? desc : null;
    NodeRef node = new NodeRef(elem);
    boolean includeAttributes = hasOptionBit21();
    Updater updater = new Updater();

    String hv;
    while ((hv = readTextValue(elem, skip, node, includeAttributes)) != null) {
      updater.add(hv);
    }
    // commit all unwritten terms down to storage
    updater.commit(elem, null, false);

    // now iterate the second skip index
    skip = add ? null : desc;
    // A fresh NodeRef is needed because the first pass left the old one exhausted at elem, where
    // readTextValue would return null at once.
    node = new NodeRef(elem);
    updater = new Updater();

    while ((hv = readTextValue(elem, skip, node, includeAttributes)) != null) {
      updater.add(hv);
    }
    updater.commit(elem, null, true);
  }

  @Override
  public void updateIndex(final ElementNode elem, final PersistentNode desc, final boolean add) {
    // With bit 20, the element's whole value is recomputed around desc; otherwise the base class
    // handles the change.
    if (hasOptionBit20()) {
      if (hasOptionBit23()) {
        updateNodeValuesSkippingByRef(elem, desc, add);
      } else {
        updateNodeValuesSkipping(elem, desc, add);
      }
    } else {
      super.updateIndex(elem, desc, add);
    }
  }

  static final class NodeRef {
    public NodeRef(final Node node) {
      current = node;
      startOfNode = true;
    }

    public Node current;
    public boolean exhausted;
    public boolean startOfNode; // boolean indication wheter we returned the same node.
  }

  @Override
  public final int getElementTextMode() {
    // Returns 0 when the index names an attribute; otherwise it returns 2 with bit 20 and 1
    // without it.
    if (getAttributeName() == null) {
      return hasOptionBit20() ? 2 : 1;
    }
    return 0;
  }

  @Override
  public final int getAttributeTextMode() {
    // Attribute text counts only with bit 21 and no named attribute, and the code then follows bit
    // 20 as it does for elements.
    if (hasOptionBit21() && getAttributeName() == null) {
      return hasOptionBit20() ? 2 : 1;
    }
    return 0;
  }

  @Override
  public void updateElement(ElementNode elem, boolean add) {
    // Only additions index child elements as their own entries, and only when bit 20 is clear.
    if (add) {
      indexChildren(elem);
    }
    if (hasOptionBit23()) {
      updateNodeValuesByRef(elem, add);
    } else {
      updateNodeValues(elem, add);
    }
  }

  @Override
  public void updateAttribute(ElementNode elem, AttributeNode attr, boolean add) {
    // A single attribute value forms the whole pass and is stored against the owning element's
    // page number.
    Updater updater = new Updater();
    updater.add(attr.getValue());
    updater.commit(elem, null, add);
  }

  @Override
  public void insertElement(CacheClient creator, ElementNode elem) {
    // Always uses the NodeRef walk, whatever bit 23 says, and hands every term to creator instead
    // of storing it directly.
    indexChildren(elem);
    final NodeRef node = new NodeRef(elem);
    boolean includeAttributes = hasOptionBit21();
    Updater updater = new Updater();

    String hv;

    while ((hv = readTextValue(elem, null, node, includeAttributes)) != null) {
      updater.add(hv);
    }
    // commit all unwritten terms down to storage
    updater.commit(elem, creator, true);
  }

  @Override
  public void insertAttribute(CacheClient creator, ElementNode elem, AttributeNode attr) {
    Updater updater = new Updater();
    updater.add(attr.getValue());
    updater.commit(elem, creator, true);
  }

  private void indexChildren(ElementNode elem) {
    if (!hasOptionBit20()) {
      final Node child = elem.getFirstChild();
      if (child != null) {
        indexSubtree(child, this);
      }
    }
  }

  /** Indexes each element among the node and its following siblings, with its own children first. */
  private static void indexSubtree(Node first, NodeFullTextIndex index) {
    for (Node node = first; node != null; node = node.getNextSibling()) {
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        // The recursion runs through updateElement, which calls indexChildren again for this
        // element.
        index.updateElement((ElementNode) node, true);
      }
    }
  }

  /**
   * Collects one pass of terms. position keeps counting across add calls, so the tokens of later
   * strings follow those of earlier ones.
   */
  private final class Updater {
    private final List<PositionedTerm> terms = new ArrayList<PositionedTerm>();
    private int position;

    public void add(String hv) {
      try {
        TokenStream ts = tokenize(hv);

        for (Token t = ts.next(); t != null; t = ts.next()) {
          String termText = t.termText();
          PositionedTerm term = new PositionedTerm(termText, position++);
          terms.add(term);
        }
      } catch (IOException ioe) {
        throw new MinetraException(MinetraException.INTERNAL_ERROR, ioe);
      }
    }

    /**
     * Each term is expanded to its rotations when leading wildcards are enabled, and each rotation
     * is written with the same position and element page number. Without a creator, the add flag
     * goes to storeEntryAt; creator.store receives no flag.
     */
    public void commit(final PersistentNode elem, final CacheClient creator, final boolean add) {
      final boolean allowLeadingWildcard = getAllowLeadingWildcard();
      final long indexValue = NodeIndexPage.getPageNumber(elem);
      for (PositionedTerm tp : terms) {
        final List<String> termList = expandTerm(tp.getTerm(), allowLeadingWildcard);
        final int pos = tp.getPosition();

        for (String term : termList) {
          if (creator == null) {
            storeEntryAt(term, indexValue, pos, add);
          } else {
            creator.store(term, indexValue, pos);
          }
        }
      }
    }
  }
}
