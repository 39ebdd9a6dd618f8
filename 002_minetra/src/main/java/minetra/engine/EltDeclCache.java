/*
 * Immutable holder that pairs an element name with a production type, a set of names and a
 * ChildSequenceValidator. The constructor stores all four values as given, and the getters return
 * them unchanged, including the same Set instance.
 */
package minetra.engine;

import java.util.Set;

public final class EltDeclCache
{
	private final String elementName;
	private final int prodType;
	private final Set<String> names;
	private final ChildSequenceValidator regexp;
	
	public EltDeclCache(String elementName, int prodType, Set<String> names, ChildSequenceValidator regexp)
	{
		this.elementName = elementName;
		this.prodType = prodType;
		this.names = names;
		this.regexp = regexp;
	}
	
	public String getElementName()
	{
		return elementName;
	}
	
	public int getProdType()
	{
		return prodType;
	}
	
	public Set<String> getNames()
	{
		return names;
	}
	
	public ChildSequenceValidator getRegexp()
	{
		return regexp;
	}
}
