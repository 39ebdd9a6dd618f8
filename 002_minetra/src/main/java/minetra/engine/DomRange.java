package minetra.engine;

import com.minetra.dom.interfaces.MinetraPointIf;
import com.minetra.dom.interfaces.MinetraRangeIf;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This class implements MinetraRangeIf using a startpoint and an endpoint.
 */
public class DomRange implements PathNode, MinetraRangeIf
{

    private BoundaryPoint startBound;
    private BoundaryPoint endBound;

    /** Construct a new DomRange.
     *
     * @param startPoint the start point of the range
     * @param endPoint the end point of the range
     * @exception XPathException if the startpoint and endpoint are in different
     * documents, in the wrong order, or cannot form a range
     */
    public DomRange(BoundaryPoint startPoint, BoundaryPoint endPoint)
    {
        startBound=startPoint;
        endBound=endPoint;
        DocumentNode doc1=startPoint.getLocationEnd().getDocument();
        DocumentNode doc2=endPoint.getLocationEnd().getDocument();
        // Two null documents count as the same document, so points outside any document can still
        // form a range.
        if (!(doc1==null?doc2==null:doc1.equals(doc2))) {//check that the start bound and the end bound are in the same Document
            throw new XPathException(21, "INVALID RANGE: STARTPOINT AND ENDPOINT IN DIFFERENT DOCUMENTS");
        } else if (DocumentOrderComparator.comparePoints(startPoint, endPoint)==1) {//check that the endBound is AFTER the start bound
            throw new XPathException(21, "INVALID RANGE: STARTPOINT BEFORE ENDPOINT");
        } else {
            short startPointType=startPoint.getLocationEnd().getNodeType();
            // Start containers other than element, text or document nodes are accepted only when
            // both points share that container.
            if (!(startPointType==PersistentNode.ELEMENT_NODE || startPointType==PersistentNode.TEXT_NODE || startPointType==PersistentNode.DOCUMENT_NODE))
                if (!startPoint.getLocationEnd().equals(endPoint.getLocationEnd())) {
                    throw new XPathException(21, "INVALID RANGE: STARTPOINT AND ENDPOINT CANNOT FORM RANGE");
                }
        }
    }

    /** Returns the start point of this range
     * @return the start point of this range
     */
    public BoundaryPoint getLocationStart()
    {
        return startBound;
    }

    /** returns the end point of this range
     * @return the end point of this range
     */
    public BoundaryPoint getEndBound()
    {
        return endBound;
    }

    /**
      *
      * Provides the string value of this <CODE>DomRange</CODE> object: the text
      * between its start point and its end point.
      *
      * @return the text covered by this range
      */
    public String getStringValue(){
        BoundaryPoint startPoint=this.getLocationStart();
        BoundaryPoint endPoint=this.getEndBound();
        String stringValue = "";
        //if startPoint and endPoint are the same point then the stringValue is ""
        if (startPoint.getLocationEnd().equals(endPoint.getLocationEnd())&&startPoint.getIndex()==endPoint.getIndex()) return"";
        //if startPoint and endPoint are in the same child of the DOM and that child has offset type 0 it can be simplified
        if (startPoint.getLocationEnd().equals(endPoint.getLocationEnd())&&startPoint.getKind()==0) {
           stringValue = startPoint.getLocationEnd().getStringValue();
           if (stringValue!=null) {
              return stringValue.substring(startPoint.getIndex(),endPoint.getIndex());
           } else {
              return "";
           }
        }
        StringBuilder result=new StringBuilder();
        PersistentNode from=null, to=null;//the first node to start traversing from (which may be the startPoint.getContainer(), if it is a Text node) and the last node for traversal to end at (which may be the endPoint.getcontainer() if it is a Text node)
        PersistentNode startContainerNode=startPoint.getLocationEnd();
        PersistentNode endContainerNode=endPoint.getLocationEnd();
        Node treeRoot;
        // A document container is its own tree root; any other container asks for its root so the
        // walk stays inside one tree.
        if (startContainerNode.getNodeType()==PersistentNode.DOCUMENT_NODE) {
           treeRoot=startContainerNode;
        } else {
           treeRoot=startContainerNode.getTreeRoot();
        }
        // A text start contributes its text from the start index on, and the walk continues at the
        // next node. Other starts begin at the child the index points to.
        if (startContainerNode.getNodeType()==PersistentNode.TEXT_NODE) {
            result.append(((TextNode)startContainerNode).getData().substring(startPoint.getIndex()));//add on the Text of the startPoint
            from=startContainerNode.getNextNodeIn(treeRoot);
        } else {
            from=startPoint.getRightNode();
        }
        // A text end stops the walk at that node and is added in part afterwards; otherwise the
        // walk stops at the node at the end offset, which is not included.
        if (endContainerNode.getNodeType()==PersistentNode.TEXT_NODE) {
            to=endContainerNode;
        } else {
            to=endPoint.getRightNode();
        }
        // Only text nodes add characters. If the end node is never met, the walk runs on until the
        // tree is exhausted.
        while (from!=null&&!from.equals(to)) {
            if (from.getNodeType()==PersistentNode.TEXT_NODE) {
                result.append(((TextNode)from).getData());
            }
            from=from.getNextNodeIn(treeRoot);
        }
        if (endContainerNode.getNodeType()==PersistentNode.TEXT_NODE) {
            result.append(((TextNode)endContainerNode).getData().substring(0, endPoint.getIndex()));//add on the begininning of the Text of the endPoint
        }
        return result.toString();
    }

    /**
     * Finds the point at which the character at the given offset in the
     * string value of this range starts.
     * @param index the offset in the string value of this range
     * @return the BoundaryPoint in the Text node holding that character
     * @exception XPathException if the offset lies beyond the string value
     */
    public BoundaryPoint pointAtOffset(int index){
        BoundaryPoint startPoint=this.getLocationStart();
        BoundaryPoint endPoint=this.getEndBound();
        //if startPoint and endPoint are the same point then the stringValue is ""
        if (startPoint.getLocationEnd().equals(endPoint.getLocationEnd())&&startPoint.getIndex()==endPoint.getIndex())
            return new BoundaryPoint(startPoint.getLocationEnd(), index);
        //if startPoint and endPoint are in the same child of the DOM and that child has offset type 0 it can be simplified
        if (startPoint.getLocationEnd().equals(endPoint.getLocationEnd())&&startPoint.getKind()==0) {
            // An index equal to the string value length is still accepted here and gives the point
            // just past the last character.
            if (index>this.getStringValue().length()) {
              throw new XPathException(23, "FOURTH ARGUMENT TO STRINGRANGE EXTENDS TO BEYOND STRINGVALUE OF ARGUMENT");
            } else {
              return new BoundaryPoint(startPoint.getLocationEnd(), index+startPoint.getIndex());
            }
        }
        String result="";
        PersistentNode from=null, to=null;
            PersistentNode startContainerNode=startPoint.getLocationEnd();
            PersistentNode endContainerNode=endPoint.getLocationEnd();
            Node treeRoot;
            if (startContainerNode.getNodeType()==PersistentNode.DOCUMENT_NODE) {
               treeRoot=startContainerNode;
            } else {
               treeRoot=startContainerNode.getTreeRoot();
            }
            if (startContainerNode.getNodeType()==PersistentNode.TEXT_NODE) {
            // Shifts the index so it counts from the start of the start node's full text. For
            // example, start index 3 and requested index 2 look for offset 5 in the joined text.
            index+=startPoint.getIndex();
            // The length before appending is subtracted later to turn the joined offset into an
            // offset within this node.
            int resultLength=result.length();
                result+=((TextNode)startContainerNode).getData();
                if (index<result.length()) {
                    BoundaryPoint myReturn=new BoundaryPoint(startContainerNode, index-resultLength);
                    return myReturn;
                }
                from=startContainerNode.getNextNodeIn(treeRoot);
            } else {
                from=startPoint.getRightNode();
            }
            if (endContainerNode.getNodeType()==PersistentNode.TEXT_NODE) {
                to=endContainerNode;
            } else {
                to=endPoint.getRightNode();
            }
            while (from!=null&&!from.equals(to)) {
                if (from.getNodeType()==PersistentNode.TEXT_NODE) {
                    int resultLength=result.length();
                    result+=((TextNode)from).getData();
                    if (index<result.length()) {
                        BoundaryPoint myReturn=new BoundaryPoint(from, index-resultLength);
                        return myReturn;
                    }
                }
                from=from.getNextNodeIn(treeRoot);
            }
            if (endContainerNode.getNodeType()==PersistentNode.TEXT_NODE) {
                int resultLength=result.length();
                // Only the part of the end node before the end index counts, so an index past that
                // fails below.
                result+=((TextNode)endContainerNode).getData().substring(0, endPoint.getIndex());
                if (index<result.length()) {
                    BoundaryPoint myReturn=new BoundaryPoint(endContainerNode, index-resultLength);
                    return myReturn;
                }
            }
        throw new XPathException(23, "FOURTH ARGUMENT TO STRINGRANGE EXTENDS TO BEYOND STRINGVALUE OF ARGUMENT");
    }

    /**
     * Finds the point at the given offset in the string value of this range,
     * taking an offset at the end of a Text node as a point in that node.
     * @param index the offset in the string value of this range
     * @return the BoundaryPoint in the Text node holding that offset
     * @exception XPathException if the offset lies beyond the string value
     */
    public BoundaryPoint pointAtOffsetEnd(int index){
        BoundaryPoint startPoint=this.getLocationStart();
        BoundaryPoint endPoint=this.getEndBound();
        //if startPoint and endPoint are the same point then the stringValue is ""
        if (startPoint.getLocationEnd().equals(endPoint.getLocationEnd())&&startPoint.getIndex()==endPoint.getIndex())
            return new BoundaryPoint(startPoint.getLocationEnd(), index);
        //if startPoint and endPoint are in the same child of the DOM and that child has offset type 0 it can be simplified
        if (startPoint.getLocationEnd().equals(endPoint.getLocationEnd())&&startPoint.getKind()==0) {
            if (index>this.getStringValue().length()) {
              throw new XPathException(23, "FOURTH ARGUMENT TO STRINGRANGE EXTENDS TO BEYOND STRINGVALUE OF ARGUMENT");
            } else {
              return new BoundaryPoint(startPoint.getLocationEnd(), index+startPoint.getIndex());
            }
        }
        String result="";
        PersistentNode from=null, to=null;
            PersistentNode startContainerNode=startPoint.getLocationEnd();
            PersistentNode endContainerNode=endPoint.getLocationEnd();
            Node treeRoot;
            if (startContainerNode.getNodeType()==PersistentNode.DOCUMENT_NODE) {
               treeRoot=startContainerNode;
            } else {
               treeRoot=startContainerNode.getTreeRoot();
            }
            if (startContainerNode.getNodeType()==PersistentNode.TEXT_NODE) {
            index+=startPoint.getIndex();
            int resultLength=result.length();
                result+=((TextNode)startContainerNode).getData();
                if (index<=result.length()) {
                    BoundaryPoint myReturn=new BoundaryPoint(startContainerNode, index-resultLength);
                    return myReturn;
                }
                from=startContainerNode.getNextNodeIn(treeRoot);
            } else {
                from=startPoint.getRightNode();
            }
            if (endContainerNode.getNodeType()==PersistentNode.TEXT_NODE) {
                to=endContainerNode;
            } else {
                to=endPoint.getRightNode();
            }
            while (from!=null&&!from.equals(to)) {
                if (from.getNodeType()==PersistentNode.TEXT_NODE) {
                    int resultLength=result.length();
                    result+=((TextNode)from).getData();
                    if (index<=result.length()) {
                        BoundaryPoint myReturn=new BoundaryPoint(from, index-resultLength);
                        return myReturn;
                    }
                }
                from=from.getNextNodeIn(treeRoot);
            }
            if (endContainerNode.getNodeType()==PersistentNode.TEXT_NODE) {
                int resultLength=result.length();
                result+=((TextNode)endContainerNode).getData().substring(0, endPoint.getIndex());
                if (index<=result.length()) {
                    BoundaryPoint myReturn=new BoundaryPoint(endContainerNode, index-resultLength);
                    return myReturn;
                }
            }
        throw new XPathException(23, "FOURTH ARGUMENT TO STRINGRANGE EXTENDS TO BEYOND STRINGVALUE OF ARGUMENT");
    }


    public PersistentNode getLocationEnd() {
        return null;
    }

    public short getNodeType() {
        // Node type used to mark a range rather than a DOM node.
        return 302;
    }

    public Node getParentNode() {
        return null;
    }


    public boolean hasChildNodes() {
        return false;
    }

    public Node getFirstChild() {
        return null;
    }

   public Node getPreviousSibling() {
    return null;
   }

    public Node getNextSibling() {
        return null;
    }

    public NamedNodeMap getAttributes() {
        return null;
    }

    public Document getOwnerDocument() {
        return null;
    }


    public String getLocalName() {
        return null;
    }


public String getNamespaceURI() {
    return null;
}


public String getNodePrefix() {
       return null;
}

    public Element getOwnerElement() {
        return null;
    }


    /**
     * There are no attributes nodes here so return null
     *
     * @param postfixCode
     * @param namespaceURICode
     * @return null
     */
    public Node getCharNode(int postfixCode, int namespaceURICode) {
            return null;
    }

    public PersistentNode getLocationRange() {
        return null;
    }

    /**
     * A range is its own text range.
     */
    public DomRange getTextRange() {
        return this;
    }

    /** Tests this MinetraRange for equality with an other MinetraRange object.
     * The other range is considered equal to this one if its start and end bounds
     * are equal to this one's.
     */
    @Override
    public boolean equals(Object o) {
        if(o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        if(o instanceof DomRange) {
            DomRange oRange=(DomRange)o;
            BoundaryPoint oStartPoint=oRange.getLocationStart();
            BoundaryPoint oEndPoint=oRange.getEndBound();
            // Relies on BoundaryPoint equality for both bounds, matching the hash code below.
            if (this.getLocationStart().equals(oStartPoint)&&this.getEndBound().equals(oEndPoint)) {
                return true;
            }
        }
        return false;
    }

/**
 * Combines the hash codes of the start and end bounds, so that equal ranges
 * have the same hashCode value.
 */
    @Override
    public int hashCode() {
        // XOR is symmetric, so a range and its reversed bounds get the same hash code even though
        // they are not equal.
        return this.getLocationStart().hashCode()^this.getEndBound().hashCode();
    }

    public PathNode getAbsoluteRoot() {
        return null;
    }


    public PathNode getAxisParent(PathNode absoluteRoot) {
        return null;
    }

    // Methods of MinetraRangeIf
    public short getLocationType() {
        return getNodeType();
    }

    public MinetraPointIf getStartPoint() {
        return getLocationStart();
    }

    public MinetraPointIf getEndPoint() {
        return getEndBound();
    }

    public NameBase getLocationInfo() {
        return null;
    }
}
