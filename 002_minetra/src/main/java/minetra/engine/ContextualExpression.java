package minetra.engine;

/**
 * This is the base class for classes representing XPath expressions which
 * are dependent on the current context node.
 */
public abstract 
class ContextualExpression extends ComparisonOperators 
{
    /**
     * The context node on which the expression will operate.
     */
    public transient PathNode contextNode;
    /**
     * The position of the context node in its enclosing node set.
     */
    public transient int position;
    /**
     * The set of nodes the context node belongs to.
     */
    public transient XPathNodeIterator nodeSet;

    /**
     * The node from which the path originated.
     */
    public transient PathNode rootNode;

    /**
     * XPath context (namespace, function and variable bindings, root node), set together with
     * the context node in setContext.
     */
    public transient XPathContext context;

    public short type;
    /**
     * A list of names.
     */  
    public ExpressionList names = null;
    
    public ContextualExpression() throws XPathException {}

    public ExpressionList getNames() {
        return names;
    }

    public void setNames(ExpressionList names) {
        this.names = names;
    }

    public void setType(short type) {
        this.type = type;
    }

    public short getType() {
        return type;
    }

    /**
     * Evaluates the expression. If an error occurs, an XPathException is
     * thrown.
     */
    public abstract AbstractValue evaluateInternal() throws XPathException;
    
    /**
     * Sets the context in which the expression is evaluated.
     */
    public void setContext(XPathContext xpathContext,
                           PathNode context, 
                           int pos, 
                           XPathNodeIterator cb, 
                           PathNode root)
    {
        // The context fields are transient and must be set by setContext before each evaluation.
        contextNode = context;
        position = pos;
        nodeSet = cb;
        rootNode = root;
        this.context = xpathContext;
    }
    
    public BaseSession getSession() {
        // rootNode must be set and must be a PersistentNode, or this throws.
        return (((PersistentNode)rootNode).getSession());
    }
}
