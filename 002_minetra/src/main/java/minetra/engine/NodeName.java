package minetra.engine;

import org.w3c.dom.Node;

public class NodeName
{
    // the local part of the element/attribute name
    private String localName;

    // the namespace URI or null if the element has no namespace prefix
    private String namespaceUri;

    // the fully qualified name composed of either localName or
    // prefix + ':' + localName
    private String qualifiedName;

    // the Element/Attribute node type of this node name
    private short nodeType;

    /**
     * The node type is fixed at construction from isAttribute and the name parts are stored
     * without checking.
     */
    public NodeName(String qualifiedName, String localName, String namespaceUri, boolean isAttribute)
    {
        this.localName = localName;
        this.namespaceUri = namespaceUri;
        this.qualifiedName = qualifiedName;

        if (isAttribute)
        {
            this.nodeType = Node.ATTRIBUTE_NODE;
        }
        else
        {
            this.nodeType = Node.ELEMENT_NODE;
        }
    }

    /**
     * Returns the node type, which can be either ELEMENT_NODE or ATTRIBUTE_NODE.
     *
     * @return short
     */
    public short getNodeType()
    {
        return nodeType;
    }

    /**
     * Returns the local part of an XML element/attribute name. If no namespace is defined, localName is equal to
     * qualifiedName
     *
     * @return a string containing the local part of an XML element/attribute name
     */
    public String getLocalName()
    {
        return localName;
    }

    /**
     * Returns the namespace of an XML element/attribute name. If no namespace is defined, null is returned.
     *
     * @return a string containing the namespace url
     */
    public String getNamespaceUri()
    {
        return namespaceUri;
    }

    /**
     * The qualified name is defined by prefix + ':' + localName. If no namespace is defined, qualifiedName is
     * equal to localName, and no prefix is present.
     *
     * @return a string containing the qualified name
     */
    public String getQualifiedName()
    {
        return qualifiedName;
    }
}
