/*
 * Holds a prefix and namespace URI pair, and each getter reports a null field as an empty string.
 */
package minetra.engine;

/** A namespace binding */
public class NamespaceBinding
{
	private String prefix;
	private String namespaceURI;
	
	public NamespaceBinding(String aprefix, String aNamespaceURI)
	{
		prefix = aprefix;
		namespaceURI = aNamespaceURI;
	}
	
	public String getPrefix()
    {
		return prefix != null ? prefix : "";
	}
	
	public String getNamespaceURI()
    {
		return namespaceURI != null ? namespaceURI : "";
	}
}
