/*
 * Holds a namespace URI, local part and prefix, and tests names against name tests in which "*" in
 * either part, or a null part on the test side, matches anything. Equality and hashing use only
 * the URI and local part, so names that differ only in prefix are equal. The inner Matcher applies
 * the same test to nodes. Once matchesNode has looked up integer codes in a node's name table,
 * matchesAttribute and matchesElement compare those codes on the engine's own node classes; before
 * that, they compare strings through the DOM API.
 */
package minetra.engine;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;

/**
 * An immutable qualified name. It can also serve as a name test, where "*" as uri or local part is a wildcard.
 */
public final class ExpandedQName
{
    private String prefix;

    private String uri;

    private String localpart;
    
    public ExpandedQName(String prefix, String uri, String localpart)
    {
        this.prefix = prefix;
        this.uri = uri;
        this.localpart = localpart;
    }

    public ExpandedQName(QName other)
    {
        this(other.getPrefix(), other.getNamespaceURI(), other.getLocalPart());
    }

    public QName toQName()
    {
        return new QName(uri, localpart, prefix);
    }

    public String getPrefix()
    {
        return prefix;
    }

    public String getURI()
    {
        return uri;
    }

    public String getLocalPart()
    {
        return localpart;
    }

    public boolean equals(String namespaceURI, String localname)
    {
        // A null URI on this name matches only a null namespaceURI, whereas equals(Object) with a
        // QName matches a null URI against the empty string.
        return localpart.equals(localname) && (uri == null ? namespaceURI == null : uri.equals(namespaceURI));
    }

    @Override
    public String toString()
    {
        // Example: URI "u" with local part "a" prints as {u}a, and a null URI prints just a.
        return (uri == null ? "" : "{" + uri + "}") + localpart;
    }

    public boolean isSpecific()
    {
        // False when either part is the "*" wildcard, while isWildcard needs both parts to be "*".
        return !("*".equals(uri) || "*".equals(localpart));
    }

    public boolean isWildcard()
    {
        return "*".equals(uri) && "*".equals(localpart);
    }

    public Matcher createMatcher()
    {
        return new Matcher();
    }

    @Override
    public int hashCode()
    {
        // The prefix is left out, which keeps hashing consistent with equals, since equals ignores
        // it too.
        return (uri != null ? uri.hashCode() : 0) ^ (localpart != null ? localpart.hashCode() : 0);
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof ExpandedQName)
        {
            ExpandedQName q = (ExpandedQName) o;
            return localpart.equals(q.localpart) && (uri == null ? q.uri == null : uri.equals(q.uri));
        }
        else if (o instanceof QName)
        {
            QName q = (QName) o;
            // QName reports no namespace as the empty string, so a null URI here is equated with
            // "".
            return localpart.equals(q.getLocalPart()) && (uri == null ? "".equals(q.getNamespaceURI()) : uri.equals(q.getNamespaceURI()));
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Returns whether this name matches the given name test. A null or wildcard test matches everything.
     */
    public boolean matches(ExpandedQName other)
    {
        if (other == null)
            return true;
        else if (other.isWildcard())
            return true;
        
        // Example: name {u}a against test {*}a passes both this step and the local part step,
        // giving true, while against {v}a it fails here. A name whose own URI is null or "*" fails
        // any test with a concrete URI.
        if ("*".equals(other.uri) || other.uri == null)
        {
            // no need to compare further
        }
        else if (uri == null || "*".equals(uri))
        {
            return false;
        }
        else if (!uri.equals(other.uri))
        {
            return false;
        }
        
        if ("*".equals(other.localpart) || other.localpart == null)
        {
            // no need to compare localpart's
        }
        else if (localpart == null || "*".equals(localpart))
        {
            return false;
        }
        else if (!localpart.equals(other.localpart))
        {
            return false;
        }
        
        return true;
    }
    
    public static String uriOf(ExpandedQName name) {
        return name.uri;
    }
    
    public static String localPartOf(ExpandedQName name) {
        return name.localpart;
    }

    /**
     * Matches nodes against this name, caching the name base codes of its parts.
     *
     * This class is not thread-safe.
     */
    public final class Matcher
    {
        // -3 is the wildcard code, -4 means the code has not been looked up yet
        private int uriCode;

        private int localCode;
        
        private int xmlnsCode;

        public Matcher()
        {
            // A null URI is not a wildcard, so it gets -4 and is looked up like any other value.
            uriCode = uriOf(ExpandedQName.this) != null && uriOf(ExpandedQName.this).equals("*") ? -3 : -4;
            localCode = localPartOf(ExpandedQName.this).equals("*") ? -3 : -4;
            xmlnsCode = -4;
        }

        public boolean matchesNode(XQueryValue node)
        {
            NameBase namebase = node.getNameTable();
            if (uriCode != -3)
            {
                // Non-wildcard codes are looked up again on every call, so they belong to the name
                // table of the most recent node passed in.
                uriCode = namebase.get(uriOf(ExpandedQName.this));
            }
            if (localCode != -3)
            {
                localCode = namebase.get(localPartOf(ExpandedQName.this));
            }
            // Setting xmlnsCode switches matchesAttribute and matchesElement from string
            // comparison to code comparison.
            xmlnsCode = namebase.get("http://www.w3.org/2000/xmlns/");
            return uriCode != -2 && localCode != -2;
        }
        
        public boolean matchesAttribute(Node node)
        {
            // codes were looked up by matchesNode
            if (xmlnsCode != -4)
            {
                // This branch needs an AttributeNode from the same name table as the last
                // matchesNode call, and any other Node type fails the cast.
                AttributeNode attr = (AttributeNode) node;
                if (localCode != -3 && localCode != attr.getLocalNameCode())
                    return false;  
                int nodeUricode = attr.getNamespaceCode();
                
                if (uriCode != -3 && uriCode != nodeUricode)
                    return false;
                
                // Attributes in the xmlns namespace never match, even a full wildcard.
                if (nodeUricode == xmlnsCode)
                    return false;
            }
            else
            {
                if (localCode != -3)
                {
                    String thisLocal = node.getLocalName();
                    if (thisLocal == null) {
                        // Nodes created without namespace support have no local name, so the node
                        // name stands in for it.
                        thisLocal = node.getNodeName();
                    }
                    if (!thisLocal.equals(localPartOf(ExpandedQName.this)))
                        return false;
                }
                
                // A node with no namespace fails only when the test has a concrete URI. Because &&
                // binds before ||, an attribute in the xmlns namespace is rejected even when the
                // URI part is a wildcard.
                String thisURI = node.getNamespaceURI();
                if (thisURI == null) {
            		if (uriCode != -3 && uriOf(ExpandedQName.this) != null)
                        return false;
            	} else if (uriCode != -3 && !thisURI.equals(uriOf(ExpandedQName.this))
	                       || thisURI.equals("http://www.w3.org/2000/xmlns/"))
					return false;
            }
            
            return true;
        }

        public boolean matchesElement(Node node)
        {
        	if (xmlnsCode != -4)
            {
                ElementNode elem = (ElementNode) node;
                if (localCode != -3 && localCode != elem.getLocalNameCode())
                    return false;
                
                // Unlike matchesAttribute, elements are not checked against the xmlns namespace.
                if (uriCode != -3 && uriCode != elem.getNamespaceCode())
                    return false;
            }
            else
            {
                if (localCode != -3)
                {
                    String thisLocal = node.getLocalName();
                    if (thisLocal == null) {
                        thisLocal = node.getNodeName();
                    }
                    if (!thisLocal.equals(localPartOf(ExpandedQName.this)))
                        return false;
                }
				if (uriCode != -3)
                {
                    String thisURI = node.getNamespaceURI();
                    if (thisURI == null) {
                        if (uriOf(ExpandedQName.this) != null)
                            return false;                
                    } else if (!thisURI.equals(uriOf(ExpandedQName.this))) {
                        return false;
                    }
                }
            }
            return true;
        }

        public boolean isSpecific()
        {
            return uriCode != -3 && localCode != -3;
        }

        @Override
        public String toString()
        {
            return ExpandedQName.this.toString();
        }
    }
}
