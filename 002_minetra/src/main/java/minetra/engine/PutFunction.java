/*
 * Queues an updating request that stores a document in the static context's library. The first
 * argument must be a document node, used as is, or an element, which is copied into a new
 * document. The target URI comes from the optional second argument or from the document's own
 * library path. Any other node kind raises XPTY0004.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryTypeException;

import org.w3c.dom.Node;

/**
 * An (updating) fn:put function.
 * <p/>
 * This function is a wrapper for {@link CreateDocumentFunction.InsertDocumentModification}.
 * <p/>
 * This puts a document-node in a library with the desired documenturi.
 */
public class PutFunction extends TypedFunction
{
	private final static SequenceType[] signature = new SequenceType[] { SequenceType.NODE_ONE,
	        SequenceType.ofAtomicType((short) 318, (short) 3) };

	@Override
	public ResultSequence callTyped(SourceInfo info, QueryContext context, boolean ordered, ResultSequence[] args)
	{
		// The signature requires exactly one node here, so getNext is expected to return a value.
		PersistentNode content = args[0].getNext().asPersistentNode();
		DocumentNode docContent;
		if (content.getNodeType() == Node.ELEMENT_NODE)
		{
			docContent = context.getStaticContext().createDocument();
			// The element is imported deeply into the new document, then appended as its root.
			content = docContent.importNode(content, true);
			docContent.appendNode((Node) content);
		}
		else if (content.getNodeType() == Node.DOCUMENT_NODE)
		{
			docContent = (DocumentNode) content;
		}
		else
		{
			throw new MinetraXQueryTypeException(info, "XPTY0004", "Unexpected node in fn:put, must be either DOCUMENT_NODE or ELEMENT_NODE, was " + content.getXQueryTypeName());
		}
		String uri;
		if (args.length == 2)
		{
			XQueryValue uriVal = args[1].getNext();
			// An empty second argument gives an empty URI rather than an error.
			if (uriVal == null)
			{
				uri = "";
			}
			else
			{
				uri = uriVal.asString();
			}
		}
		else
		{
			// With one argument, a document already held in a library keeps its full path as the
			// URI; a free-standing document gets an empty URI.
			if (docContent.getOwnerLibrary() != null)
			{
				uri = docContent.getFullPath();
			}
			else
			{
				uri = "";
			}
		}
		StoredLibrary from = context.getStaticContext();
		// The insert is registered with the context as a modification instead of being performed
		// here.
		context.addModification(new CreateDocumentFunction.InsertDocumentModification(info, from, uri, docContent), info);
		// The call itself yields a constant null result.
		return new ConstantValueResult(info, null);

	}

	@Override
	public SequenceType[] getTypes(int argc)
	{
		return signature;
	}

	public boolean checkNargs(int argc)
	{
		return argc == 1 || argc == 2;
	}

	public SequenceType getType()
	{
		return SequenceType.ofAtomicType((short) 350, (short) 4);
	}

	/**
	 * Indicate that this function is in fact an updating builtin.
	 */
	@Override
    public boolean isUpdating()
	{
		// Tells the compiler to treat calls to this builtin as updating expressions.
		return true;
	}
}
