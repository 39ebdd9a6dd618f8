package minetra.engine;

/**
 * Returns the qualified name of the context node, or of the first node selected by the argument.
 */
public class XPathNameFunction extends ContextualExpression {
   
   private ContextualExpression child;
   
   /**
    * arg is null when name() is called without an argument.
    */
   public XPathNameFunction( ContextualExpression arg ) throws XPathException {
      child = arg;
   }
   
   @Override
   public AbstractValue evaluateInternal() throws XPathException {
      // Without an argument, the context node is used. With one, only the first node of its
      // sequence counts, and an empty sequence gives "".
      PathNode node;
      if ( child == null ) {
         node = contextNode;
      }
      else {
         child.setContext( context, contextNode, position, nodeSet, rootNode );
         AbstractValue result = child.evaluateInternal();
         XPathNodeIterator nodeSet = result.toSequence();
         node = nodeSet.getFirstNode();
      }
      if (node == null) {
         return new XPathString("");
      }
      // With no prefix only the local name is returned, or "" if it is null. With a prefix the
      // result is prefix:local, for example xs:int.
      if (node.getNodePrefix() == null) {
         return new XPathString( node.getLocalName() == null ? "" : node.getLocalName() );
      }
      return new XPathString( node.getNodePrefix() + ":" + node.getLocalName() );
   }
   
}
