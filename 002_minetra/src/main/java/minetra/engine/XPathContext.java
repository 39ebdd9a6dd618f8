package minetra.engine;

import org.w3c.dom.Node;

/**
 * Supplies the root, origin and next nodes and the namespace, function and variable lookups used
 * during evaluation.
 */
public interface XPathContext
{
    public Node getRootNode();

    /**
     * Namespace URIs are looked up by prefix, function and variable bindings by name.
     */
    public String getNamespaceUri(String prefix);
    public void setLocalNamespace(String prefix, String uri);

    public void clearLocalNamespaces();

    public String getFunctionBinding(String functionName);

    public AbstractValue getVariableBinding(String varName);

    public Node getOriginNode();

    public Node getNextNode();
}
