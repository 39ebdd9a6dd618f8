package minetra.engine;

import com.minetra.dom.interfaces.MinetraTreeWalkerIf;
import com.minetra.dom.xlink.interfaces.MinetraArcIf;
import com.minetra.dom.xlink.interfaces.MinetraExtendedLinkIf;
import com.minetra.dom.xlink.interfaces.MinetraResourceIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LinkExpander {
  private Document sourceDocument;
  private Document resultDocument;
  private Vector<Link> links;
  private Vector<Node> copiedNodes;
  private boolean replace;
  private boolean deep;
  private DOMErrorHandler errorHandler;

  /**
   * Creates a new LinkExpander.
   * @param sourceDocument the document to be expanded
   * @param resultDocument the document that receives the expanded copy
   * @param deep whether links found in expanded content are expanded as well
   * @param replace indicates whether expansions should replace the link.
   *  When replace = false, the link remains intact and the embedded subtree
   *  is enclosed between a starttag and a endtag of the link being expanded.
   *  When replace = true the link is replaced by the embedded subtree.
   *  @param errorHandler the errorHandler to receive reports
   */
  public LinkExpander(Document sourceDocument, Document resultDocument,
		      boolean deep, boolean replace,  
		      DOMErrorHandler errorHandler) {
    this.sourceDocument = sourceDocument;
    this.resultDocument = resultDocument;
    this.replace = replace;
    this.deep = deep;
    this.errorHandler = errorHandler;
  }

  /**
   * Copies the source document into the result document and expands its links.
   */
  public void expandLinks()
  {
    // Both documents must be DocumentNode; anything else fails the assertion before the result
    // document is changed.
    Assert.isTrue(sourceDocument instanceof DocumentNode, 2901);
    Assert.isTrue(resultDocument instanceof DocumentNode, 2901);
    // Removes the document element of the resultDocument.
    Element docElem = resultDocument.getDocumentElement();
    // An empty result document has no document element, so removal is skipped rather than passing
    // null to removeChild.
    if (docElem != null) {
      resultDocument.removeChild(resultDocument.getDocumentElement());
    }

    // Mirrors the sourceDocument in the resultDocument,
    // collecting the links that must be expanded
  
    copyTree(sourceDocument.getDocumentElement(), resultDocument);

    // Expands the collected links; when deep, links found in the
    // expanded content are expanded as well.
    if (links!=null) {
      // The loop always takes the first pending link and removes it afterwards. Without deep it
      // runs once per link collected by the initial copy. With deep it runs until the list is
      // empty, so links added while expanding are processed too.
      for (int i = links.size(); (deep && links.size() > 0) || i > 0; i--) {
	Link link = links.firstElement();
	link.expand();
	// Removing after expand keeps the link in the list during its own expansion, so isRoundTrip
	// can still see it as pending.
	links.remove(link);
      }
    }
    // all is done, un-embed the expanded links
    if (replace) {
      // Unwrapping runs last because link copies are needed as insertion points until every
      // expansion is done.
      unwrapCopiedNodes();
    }
  }

  // Recursively copies a subtree below target and registers the links found in it.
  private void copyTree(Node source, Node target) {
    // A document node cannot be imported as a child, so it is reported and skipped instead of
    // being copied.
    if (source instanceof Document) {
      reportError(DOMError.SEVERITY_ERROR,
		  "cannot expand a document node into the resulting document",
		  null,
		  source);
    } else {
      // This is a shallow import; children are copied one by one below, so every copied element
      // passes through expandNode.
      Node copy = resultDocument.importNode(source, false); // doesn't traverse the tree
      target.appendChild(copy);
      // The copy must already be attached to target, because the round-trip check looks at the
      // copy's ancestors.
      expandNode(source, copy);
      for (Node sourceChild = source.getFirstChild();
	   sourceChild != null;
	   sourceChild = sourceChild.getNextSibling()) {
	copyTree(sourceChild, copy);
      }
    }
  }

  // Checks if the link is in a round trip: a pending link with the same
  // origin whose target is an ancestor of the new copy forms an
  // embedding-links cycle.
  private boolean isRoundTrip(Element source, Element target) {
    // Cycles are only checked when deep, because otherwise links found inside expanded content are
    // never expanded.
    if (deep && links!=null) {
      for (Iterator<Link> i = links.iterator(); i.hasNext();) {
        Link link = i.next();
        // A pending link from the same origin whose copy is an ancestor means this content is
        // being embedded inside itself again.
        if (link.getOrigin().equals(source) &&
              ((ElementNode)target).hasAncestor(link.getTarget())) {
          return(true);
        }
      }
    }
    return(false);
  }

  // Enters simple and extended links into the list of links that must be expanded
  private void expandNode(Node source, Node target) {
    if (source instanceof Element) {
      Element elem = (Element)source;
      int linkType = linkTypeOf(elem);
      if (linkType != -1) {
        // A round trip is reported as fatal and then thrown, which aborts the whole expansion.
        if (isRoundTrip(elem, (Element)target)) {
          String message =
              "round trip error link \""+elem.getNodeName()+"\"";
          MinetraException e =
              new MinetraException(MinetraException.XLINK_ROUNDTRIP_ERROR,
                             message);
          reportError(DOMError.SEVERITY_FATAL_ERROR,
                      message,
                      e,
                      elem);
          throw e;
        } else {
          if (linkType == SIMPLE) {
            addSimpleLink(elem, target);
          } else if (linkType == EXTENDED) {
            addExtendedLink(elem, target);
          }
        }
      }
    }
  }

  private Iterator resolveReferences(Element source) {
    // The href is read before the try only so that a failed resolution can name it in the report.
    String uri = ((ElementNode)source).getHRef();
    try {
      return ((ElementNode)source).getReferencedResources();
    } catch (Exception e) {
      reportError(DOMError.SEVERITY_ERROR,
		  "error resolving uri \"" + uri + "\"",
		  e,
		  source);
      // A failed resolution gives an empty iterator, so the link just embeds nothing.
      return (new Vector<Element>()).iterator();
    }
  }

  // adds a simple link to the list of links that must be expanded
  private void addSimpleLink(Element source, Node target) {
    links().addElement(new SimpleLink(source, (Element)target));
  }

  // enters an Extended link into the list of links that needs to be expanded
  private void addExtendedLink(Element source, Node target) {
    links().addElement(new ExtendedLink(source, (Element)target));
  }

  class SimpleLink extends Link {
    public SimpleLink(Element origin, Element target) {
      super(origin, target);
    }

    /**
     * Embeds the referenced content into the copy of the link.
     */
    @Override
    public void expand() {
      Element origin = getOrigin();
      // For a simple link the origin serves as both the insertion reference and the reference
      // resolved for content.
      expandInto(origin, origin);    
    }

    /**
     * Returns the copy of the link, which receives the embedded content.
     */
    @Override
    public Element findMatch(Element from) {
      return getTarget();
    }
  }

  // an extended link whose embedding arcs are expanded
  class ExtendedLink extends Link {
    public ExtendedLink(Element origin, Element target) {
      super(origin, target);
    }

    @Override
    public void expand() {
      // Only arcs whose show value is embed are expanded. Each resource starting point is combined
      // with every ending resource of the arc.
      MinetraExtendedLinkIf extendedLink = (MinetraExtendedLinkIf)getOrigin();
      Iterator arcs = extendedLink.getArcs();
      while (arcs.hasNext()) {
	MinetraArcIf arc = (MinetraArcIf)arcs.next();
	if (isEmbed(arc)) {
	  Iterator froms = ((ElementNode)arc).getStartingResources();
	  while (froms.hasNext()) {
	    Element from = (Element)froms.next();
	    if (linkTypeOf(from) == RESOURCE) {
	      Iterator tos = ((ElementNode)arc).getEndingResources();
	      while (tos.hasNext()) {
		Element to = (Element)tos.next();
		expandInto(from, to);
	      }
	    }
	  }
	}
      }
    }

    /**
     * Finds the element below the copy of the link that has the name
     * of the given resource and the same label.
     */
    @Override
    public Element findMatch(Element from) {
      // the element from must be just a resource
      MinetraResourceIf resource  = (MinetraResourceIf) from;
      MinetraTreeWalkerIf walker =
	  ((ElementNode)getTarget())
	  .getElementsByTagNameWalkerNS(from.getLocalName(),from.getNamespaceURI());
      Element elem = null;
      while ((elem = (Element)walker.nextNode()) != null) {
	// The match is the first element in walker order with the same name and an equal label; it is
	// null when none matches.
	if (resource.getLabel().equals(((ElementNode)elem).getLabel())) {
	  return elem;
	}
      }
      return null;
    }

  }

  /**
   * A link pairs an element in the source with its copy in the result document.
   */
  abstract class Link {
    private Element origin;
    private Element target;

    public Link(Element origin, Element target) {
      this.origin = origin;
      this.target = target;
    }

    public Element getOrigin() {
      return origin;
    }

    public Element getTarget() {
      return target;
    }

    public abstract void expand();
    
    public abstract Element findMatch(Element from);
    
    /**
     * Copies the content of a resource element, or the resources that
     * the element references, below the element matched for from.
     * @param from the starting point of the link
     * @param to the resource to embed
     */
    public void expandInto(Element from, Element to) {
      // find the insertion point
      Element copyFrom = findMatch(from);
      // The insertion point is recorded before content is added, so that with replace its children
      // are later lifted into its parent.
      recordCopiedNode(copyFrom);
      
      // resolve and copy the file comprising the embedded part
      if (linkTypeOf(to) == RESOURCE) {

	// resource element with XML content
	copyTree(to,copyFrom);
      } else {
	// normal link put the content of the file specified by href
      
	Iterator i = resolveReferences(to);
	while (i.hasNext()) {
	  Node node = (Node) i.next();
	  if (node != null) {
	    copyTree(node, copyFrom);
	  } else {
	    reportError(DOMError.SEVERITY_ERROR,
			"only nodes can be extended",
			null,
			to);
	  }
	}
      }
    }
  }

  // remembers a copied link so that it can be unwrapped when replacing
  private void recordCopiedNode(Node node) {
    if (replace) {
      copiedNodes().add(node);
    }
  }

  private Vector<Link> links() {
    if (links == null) {
      links = new Vector<Link>();
    }
    return links;
  }

  private Vector<Node> copiedNodes() {
    if (copiedNodes == null) {
      copiedNodes = new Vector<Node>();
    }
    return copiedNodes;
  }

  private int linkTypeOf(Element elem) {
    // This assumes getLinkType never returns null; unknown values map to -1, which means the
    // element is not a link.
    String linkType = ((ElementNode)elem).getLinkType();
    if (linkType.equals("simple")) {
      return SIMPLE;
    } else if (linkType.equals("extended")) {
      return EXTENDED;
    } else if (linkType.equals("resource")) {
      return RESOURCE;
    } else if (linkType.equals("arc")) {
      return ARC;
    } else if (linkType.equals("locator")) {
      return LOCATOR;
    } else {
      return -1;
    }
  }

  private boolean isEmbed(Element elem) {
    return ((ElementNode)elem).getShow().equals("embed");
  }

  // reports an error to the error handler, if there is one
  private void reportError(short severity, 
			  String message,
			  Exception e,
			  Node node) {
    if (errorHandler != null) {
      // Nothing is built or reported when no handler is set.
      DomLocator locator = new DomLocator(node);
      DOMError error = new DomError(severity,
				    message,
				    null,
				    e,
				    null,
				    locator);
      errorHandler.handleError(error);
    }
  }

  // replaces each recorded link copy by its children
  private void unwrapCopiedNodes() {
    for (Iterator<Node> i = copiedNodes().iterator(); i.hasNext();) {
      Node copyLink = i.next();
      Node copyParent = copyLink.getParentNode();
      if (copyParent != null) {
	// The next sibling is taken before removal; children are inserted in front of it to keep their
	// order. With a null sibling they are appended at the end.
	Node nextNode = copyLink.getNextSibling();
	copyParent.removeChild(copyLink);
	for (Node child = copyLink.getFirstChild();
	     child != null;
	     child = copyLink.getFirstChild()) {
	  copyParent.insertBefore(child, nextNode);
	}
      }
    }
  }

  /**
   * These codes only need to be distinct; -1 from linkTypeOf means the element is not a link.
   */
  private static final int LOCATOR = 2;
  private static final int ARC = 4;
  private static final int RESOURCE = 3;
  private static final int SIMPLE = 0;
  private static final int EXTENDED = 1;
}
