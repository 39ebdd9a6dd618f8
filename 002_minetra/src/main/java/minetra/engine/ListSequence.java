package minetra.engine;

import java.util.List;

/**
 * An XDM Sequence, implemented as a backed-up list of {@link XQueryValue}.
 */
public final class ListSequence implements PropertiesProvider
{
	private final List<? extends XQueryValue> contents;

	private int properties;

	private Library2 libraryValue;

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

	public Library2 getLibraryValue()
	{
		return libraryValue;
	}

	public int getProperties()
	{
		return properties;
	}
}
