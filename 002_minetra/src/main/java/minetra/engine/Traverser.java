package minetra.engine;

/*
 * <p>Traverser provides methods that implement logic for traversing a node
 * tree, along a particular axis for example.</p>
 */
public abstract class Traverser
{
	/**
	 * Set once at construction and public, so apply implementations can read it.
	 */
	public final boolean adding;

	public Traverser(boolean adding)
	{
		this.adding = adding;
	}

	public abstract void apply(LibraryChildNode node);
}
