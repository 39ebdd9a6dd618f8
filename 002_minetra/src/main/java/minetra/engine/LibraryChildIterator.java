package minetra.engine;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.query.interfaces.MinetraXQueryFilterIf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import org.w3c.dom.Node;

/**
 * Walks depth-first over the readable nodes below a root node and returns the nodes of type 9, and the nodes of
 * type 203 as well when enabled.
 */
public class LibraryChildIterator extends ResultSequence {
	/**
	 * The node whose subtree is walked; null once the walk is exhausted.
	 */
	private LibraryChildNode rootNode;

	/**
	 * The current node in the iteration.
	 */
	private LibraryChildNode currentNode;

	/**
	 * Whether nodes of type 203 are returned as well.
	 */
	private final boolean includeAttributes;

	/**
	 * The Iterator instance used when the base context uses filtering.
	 */
	private Iterator<? extends MinetraXQueryFilterIf.Item> filteredItems;

	/**
	 * Creates a new instance, with the provided parameters.
	 * 
	 * @param sourceInfo
	 *            An SI object describing the element location in the query. Its option 5, if present, tells whether
	 *            nodes of type 203 are returned as well.
	 * @param context
	 *            QueryContext.
	 * @param root
	 *            The node to iterate below.
	 */
	public LibraryChildIterator(SourceInfo sourceInfo, QueryContext context, LibraryChildNode root) {
		super(sourceInfo, context);

		this.rootNode = root;
		this.currentNode = null;

		// Without option 5, nodes of type 203 are left out.
		String strIncludeAttributes = sourceInfo.getSettings().getValue(5);
		if (strIncludeAttributes == null) {
			this.includeAttributes = false;
		} else {
			this.includeAttributes = CollationFactory.parseBoolean(strIncludeAttributes);
		}

		if (context.getBaseContext().hasDocumentFilter()) {
			// An empty iterator, not null, marks filtering mode and makes the first
			// nextFilteredItem call fetch a batch.
			this.filteredItems = Collections.<MinetraXQueryFilterIf.Item>emptySet().iterator();
		}
	}

	/**
	 * Instructs the sequence to move to the next item. This will loop through the nodes below the root.
	 */
	@Override
	@SuppressWarnings("unchecked")
    public XQueryValue getNext() {
		MinetraLibraryChildIf next;
		if (this.filteredItems == null) {
			if (this.rootNode == null) {
				return null;
			}

			this.currentNode = advanceNode(this.currentNode);

			if (this.currentNode == null) {
				// A null root marks the walk as finished, so later calls return null at once.
				this.rootNode = null;
			}
			next = this.currentNode;
		} else {
			next = nextFilteredItem();
		}

		return (XQueryValue) next;
	}

	private MinetraLibraryChildIf nextFilteredItem() {
		while (true) {
			if (!this.filteredItems.hasNext()) {
				if (this.rootNode == null) {
					return null;
				}

				GlobalQueryContext staticContext = this.context.getBaseContext();
				int sizeHint = staticContext.getDocumentFilterSizeHint();

				// collect the next batch of nodes (all remaining ones if the hint is not positive) and filter it
				List<MinetraXQueryFilterIf.Item> sequence = new ArrayList<MinetraXQueryFilterIf.Item>();
				// A hint of zero or less collects every remaining node into one batch.
				for (int i = 0; sizeHint <= 0 || i < sizeHint; ++i) {
					this.currentNode = advanceNode(this.currentNode);
					if (this.currentNode == null) {
						this.rootNode = null;
						break;
					}

					final LibraryChildNode item = this.currentNode;
					sequence.add(() -> item);
				}

				// The filter may drop nodes, so a batch can yield nothing; the loop then fetches
				// the next batch.
				List<? extends MinetraXQueryFilterIf.Item> filteredSequence = staticContext.filterSequence(sequence);
				this.filteredItems = filteredSequence.iterator();
			} else {
				MinetraLibraryChildIf next = this.filteredItems.next().getLibraryChild();
				// Items with no library child are skipped.
				if (next == null) {
					continue;
				}

				return next;
			}
		}
	}

	/**
	 * Returns the next matching readable node in depth-first order after lc, or the first one when
	 * lc is null.
	 */
	private LibraryChildNode advanceNode(LibraryChildNode lc) {
		do {
			LibraryChildNode next;
			if (lc == null) {
				next = this.rootNode;
			} else {
				// Climb to the owner library until a node with a next sibling is found,
				// stopping as soon as the root is reached.
				while (true) {
					// Reaching the root while climbing ends the walk; siblings of the root are
					// never visited.
					if (lc.equals(this.rootNode)) {
						return null; // back at the root again
					}

					next = lc.getNextSibling();
					if (next != null) {
						break;
					}
					lc = lc.getOwnerLibrary();
				}
			}

			do {
				lc = next;
				if (!lc.getAuthority().isReadable()) {
					// An unreadable node is skipped with its whole subtree; the outer loop goes on
					// from its next sibling.
					break;
				}

				// Type 9 nodes are returned without descending into them.
				if (lc.getNodeType() == Node.DOCUMENT_NODE) {
					return lc;
				}

				if (this.includeAttributes && lc.getNodeType() == MinetraNodeIf.BLOB_NODE) {
					return lc;
				}

				next = lc instanceof StoredLibrary ? ((StoredLibrary) lc).getFirstChild() : null;
			} while (next != null);
		} while (true);
	}

	/**
	 * Returns the root node as a library value if it is a library.
	 * 
	 * @return A Library Value.
	 */
	@Override
	public StoredLibrary getLibraryValue() {
		// Calling this after the walk ends throws, because rootNode is then null.
		if (this.rootNode.getNodeType() == MinetraNodeIf.LIBRARY_NODE) {
			return (StoredLibrary) this.rootNode;
		}
		return null;
	}

	/**
	 * Get the properties, returning the library property if we are iterating below a library.
	 * 
	 * @return flags
	 */
	@Override
	public int getProperties() {
		// With no root left, or a root not of type 201, the flags are 15; below a type 201 root,
		// 7.
		if ((this.rootNode == null) || (this.rootNode.getNodeType() != MinetraNodeIf.LIBRARY_NODE)) {
			return 15;
		}
		return 7;
	}
}
