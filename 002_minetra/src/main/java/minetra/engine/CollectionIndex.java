package minetra.engine;

import com.minetra.index.interfaces.MinetraCCIndexIf;

import org.w3c.dom.Document;

/**
 * Index interface implementation for collection index plugins.
 */
public abstract class CollectionIndex extends IndexAddition implements MinetraCCIndexIf
{
	private final String nodeFilterClassName;

	/**
	 * The node filter class name is kept as given and is never checked here.
	 */
	public CollectionIndex(ContainerNode libraryChild, String name, int type, int options, String nodeFilterClassName)
	{
		super(libraryChild, name, type, options);

		this.nodeFilterClassName = nodeFilterClassName;
	}

	/**
	 * Provides the class name of the NodeFilter the index plugin uses to determine which documents must be
	 * indexed or removed from the index.
	 *
	 * @return the class name of the NodeFilter used by the index
	 */
	public String getNodeFilterClassName()
	{
		return nodeFilterClassName;
	}

	/**
	 * Indexes a given document
	 *
	 * @param doc document to be indexed
	 * @return whether the document was indexed
	 */
	public boolean indexDocument(Document doc)
	{
		return indexDocument(doc, null);
	}

	/**
	 * Indexes a given document; does nothing by default.
	 *
	 * @param doc document to be indexed
	 * @param loader class loader to be used
	 * @return false
	 */
	public boolean indexDocument(Document doc, ClassLoader loader)
	{
		return false;
	}

	/**
	 * Removes a document from the index; does nothing by default.
	 *
	 * @param doc document to be removed
	 */
	public void removeDocument(Document doc)
	{
	}
}
