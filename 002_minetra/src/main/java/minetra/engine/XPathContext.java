package minetra.engine;

import org.w3c.dom.Node;

public interface XPathContext
{
    public Node getNode();

    /**
     * Node values are addressed by namespace uri, while attributes and objects use local names.
     */
    public String getNodeValue(String namespaceUri);
    public void setNodeValue(String namespaceUri, String value);

    public void clearNodes();

    public String getNodeAttribute(String localName);

    public AbstractValue getNodeObject(String localName);

    public Node getParentNode();

    public Node getNextNode();
}
