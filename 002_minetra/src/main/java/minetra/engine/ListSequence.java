/*
 * Wraps a list of XQuery values for lookup by position. findProperty returns the value at an
 * index, or null once the index reaches the list size. The properties and library value are only
 * read here, never assigned.
 */
package minetra.engine;

import java.util.List;

/**
 * An XDM Sequence, implemented as a backed-up list of {@link XQueryValue}.
 */
public final class ListSequence implements PropertiesProvider
{
	private final List<? extends XQueryValue> contents;

	private int properties;

	private StoredLibrary libraryValue;

	public ListSequence(List<? extends XQueryValue> contents)
	{
		this.contents = contents;
	}

	public XQueryValue findProperty(int index)
	{
		if (index < contents.size())
			return contents.get(index);
		else
			return null;
	}

	public StoredLibrary getLibraryValue()
	{
		return libraryValue;
	}

	public int getProperties()
	{
		return properties;
	}
}
