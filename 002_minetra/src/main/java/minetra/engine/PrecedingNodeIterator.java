package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import java.util.Iterator;
import java.util.Vector;
import org.w3c.dom.Node;

/**
 * This class is a NodeIter implementation. It iterates over the preceding axis.
 */

public class PrecedingNodeIterator extends TypedItem
{
   /** The list of ancestors. */
   private transient Vector ancestors;
   /** The iterator of the list of ancestors. */
   private transient Iterator ancestorIterator;
   /** The ancestor at which the current walk in document order stops. */
   private transient PathNode sentinelNode;

   /**
    * Constructs a PrecedingNodeIterator.
    * @param nodeType the node type to match
    * @throws XPathException errors
    */

   public PrecedingNodeIterator(short nodeType)
                         throws XPathException
   {
      super(nodeType);
   }

   /**
    * Get the first node of the set.
    * @throws XPathException an error
    * @return The first node of the set.
    */

   @Override
   public PathNode getFirstNode() throws XPathException
   {
      return getFirstBooleanNode();
   }

   /**
    * Get the first node of the set.
    * @throws XPathException an error
    * @return The first node of the set, taking into account the type.
    */

   @Override
   public PathNode getFirstBooleanNode() throws XPathException
   {
   /*
    * The algorithm: collect the ancestors of the context node up to the
    * context root, then walk in document order from the first child of each
    * ancestor up to the next ancestor. The nodes passed on the way precede
    * the context node.
    */
      //the node whose preceding nodes are wanted
      PathNode sentinel;

      // A context node equal to the context root has no preceding nodes inside the root, so the
      // set is empty.
      if(contextNode.equals(contextRoot))
      {
         cachedNode = null;
         return cachedNode;
      }

      // Types 301 and 302 are location ends of a path; the walk is measured from the node they
      // point to, so a location is never compared to itself.
      if(contextNode.getNodeType() == MinetraLocationIf.POINT)
      {
         sentinel = contextNode.getLocationEnd();
      }
      else
      if(contextNode.getNodeType() == MinetraLocationIf.RANGE)
      {
         sentinel = contextNode.getLocationStart().getLocationEnd();
      } else
      if(contextNode.getNodeType() == Node.ATTRIBUTE_NODE)
      {
         // An attribute is not in its owner's child list, so the walk stops at the owner element
         // instead; nodes inside the owner are never reached.
         sentinel = ((AttributeNode)contextNode).getOwnerElement();
      } else
      if(contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE)
      {
         // Type 202 nodes are measured from their parent, like attributes.
         sentinel = (PathNode)contextNode.getParentNode();
      }
      else
        sentinel = contextNode;

      // Checked again because mapping to the owner or parent can land on the context root.
      if(sentinel.equals(contextRoot))
      {
         cachedNode = null;
         return cachedNode;
      }

      cachedNode = sentinel;

      ancestors = new Vector();

   //get the ancestors
      while (cachedNode != null)
      {
      //insert at the beginning
         ancestors.insertElementAt(cachedNode, 0);
         cachedNode = cachedNode.getAxisParent(contextRoot);
      }

   //initialize
      currentIndex = 0;
      ancestorIterator = ancestors.iterator();

      // The first entry is the starting point; each later entry is the stop for the walk through
      // the previous one's children.
      if (ancestorIterator.hasNext())
         cachedNode = (PathNode)ancestorIterator.next();

      while (ancestorIterator.hasNext())
      {
         sentinelNode = (PathNode)ancestorIterator.next();
         // Starting at the first child and stopping at the next ancestor visits exactly the nodes
         // before that ancestor within the current subtree.
         cachedNode = (PathNode)cachedNode.getFirstChild();

      //return all nodes that come before the sentinelNode
         while (!sentinelNode.equals(cachedNode))
         {
            short cType = cachedNode.getNodeType();
            // type 3 matches both type 3 and type 4 nodes
            if(schemaType == 3)
            {
               if(cType == 3 || cType == 4)
               {
                  // Index starts at the full count and is decremented by getNextNode, so the set
                  // is indexed in reverse.
                  currentIndex = getSize();
                  return cachedNode;
               }
            }
            else
            {
               if(cType == schemaType)
               {
                  currentIndex = getSize();
                  return cachedNode;
               }
            }
            // The walk may descend into earlier siblings' subtrees; it cannot pass the sentinel
            // because that node lies later in document order.
            cachedNode = nextInDocOrder(cachedNode);
         }
         // Continue from the ancestor just reached, descending into its children on the next
         // round.
         cachedNode = sentinelNode;
      }

   //no matches
      cachedNode = null;

      return cachedNode;
   }

   /**
    * Get the next node of the set.
    * @throws XPathException an error
    * @return The next node of the set.
    */

   @Override
   public PathNode getNextNode() throws XPathException
   {
      // Resumes from the last returned node; the state must come from a previous
      // getFirstBooleanNode call.
      cachedNode = nextInDocOrder(cachedNode);

   //return all nodes that come before the sentinelNode
      while (!sentinelNode.equals(cachedNode))
      {
         short cType = cachedNode.getNodeType();
         if(schemaType == 3)
         {
            if(cType == 3 || cType == 4)
            {
               currentIndex--;
               return cachedNode;
            }
         }
         else
         {
            if(cType == schemaType)
            {
               currentIndex--;
               return cachedNode;
            }
         }
         cachedNode = nextInDocOrder(cachedNode);
      }

      // The current ancestor's range is used up; the loop below continues with the remaining
      // ancestors exactly as getFirstBooleanNode does.
      cachedNode = sentinelNode;

      while (ancestorIterator.hasNext())
      {
         sentinelNode = (PathNode)ancestorIterator.next();
         cachedNode = (PathNode)cachedNode.getFirstChild();

      //return all nodes that come before the sentinelNode
         while (!sentinelNode.equals(cachedNode))
         {
            short cType = cachedNode.getNodeType();
            if(schemaType == 3)
            {
               if(cType == 3 || cType == 4)
               {
                  currentIndex--;
                  return cachedNode;
               }
            }
            else
            {
               if(cType == schemaType)
               {
                  currentIndex--;
                  return cachedNode;
               }
            }
            cachedNode = nextInDocOrder(cachedNode);
         }
         cachedNode = sentinelNode;
      }

   //no matches
      cachedNode = null;

      return cachedNode;

   }

   /**
    * Get the size of node set.
    * @throws XPathException an error
    * @return The size of node set.
    */

   @Override
   public int getSize() throws XPathException
   {

   /* Counts the matching nodes that precede the context node, walking the
    * same way as getFirstBooleanNode and never going beyond the context root.
    */

      //initialize the size
      if(size != -1)
         return size;

      //the node whose preceding nodes are counted
      PathNode sentinel;

      if(contextNode.equals(contextRoot))
      {
         size=0;
         return size;
      }

      size=0;

      if(contextNode.getNodeType() == MinetraLocationIf.POINT)
      {
         sentinel = contextNode.getLocationEnd();
      }
      else
      if(contextNode.getNodeType() == MinetraLocationIf.RANGE)
      {
         sentinel = contextNode.getLocationStart().getLocationEnd();
      } else
      if(contextNode.getNodeType() == Node.ATTRIBUTE_NODE)
      {
         sentinel = ((AttributeNode)contextNode).getOwnerElement();
      } else
      if(contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE)
      {
         sentinel = (PathNode)contextNode.getParentNode();
      }
      else
        sentinel = contextNode;

      if(sentinel.equals(contextRoot))
      {
         size=0;
         return size;
      }

      // A separate ancestor list and iterator keep the cursor state of getFirstBooleanNode and
      // getNextNode intact.
      PathNode cNode = sentinel;
   //get the ancestors
      Vector ancestorList = new Vector();
      while (cNode != null)
      {
      //insert at the beginning
         ancestorList.insertElementAt(cNode, 0);
         cNode = cNode.getAxisParent(contextRoot);
      }

   //initialize
      Iterator aIterator = ancestorList.iterator();
      if (aIterator.hasNext())
         cNode = (PathNode)aIterator.next();

      while (aIterator.hasNext())
      {
         PathNode cSentinel = (PathNode)aIterator.next();
         cNode = (PathNode)cNode.getFirstChild();

      //count all nodes that come before the sentinelNode
         while (!cSentinel.equals(cNode))
         {
            short cType = cNode.getNodeType();
            if(schemaType == 3)
            {
               if(cType == 3 || cType == 4)
                  size++;
            }
            else
            {
               if(cType == schemaType)
                  size++;
            }
            cNode = nextInDocOrder(cNode);
         }

         cNode = cSentinel;
      }

      return size;

   }

   /**
    * Get the next node of the set in document order.
    * @param aNode The input node.
    * @throws XPathException an error occured
    * @return The next node in document order.
    */

   private PathNode nextInDocOrder(PathNode aNode) throws XPathException
   {
      // Pre-order step: children first, then the next sibling of the node or of the nearest
      // ancestor that has one.
      if(aNode.hasChildNodes())
      {
         return (PathNode)aNode.getFirstChild();
      }
      else
      {
         // Climbing stops at the context root, so the walk never leaves it; null means the subtree
         // is exhausted.
         while (!aNode.equals(contextRoot))
         {
            if(aNode.getNextSibling() != null)
            {
               return (PathNode)aNode.getNextSibling();
            }
            aNode = aNode.getAxisParent(contextRoot);
         }
      }
      return null;
   }

   /**
    * Create a new iterator of the same kind.
    *
    */

   @Override
   public XPathNodeIterator copyNodeSet() throws XPathException
   {
      // The copy starts without cursor state; only the node type is carried over.
      return new PrecedingNodeIterator(schemaType);
   }

}
