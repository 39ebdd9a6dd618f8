/*
 * Collects index definitions and rebuild requests for one library node and applies them in a
 * single tree walk. Each add method validates its arguments at once and queues an anonymous
 * IndexAddition whose createIndex builds the concrete index; rebuildIndex queues existing indexes
 * of the same node. doAddIndexes then locks the node's page, creates and registers the new indexes
 * in the node's IndexList, empties the rebuilt ones, sorts every index into one of three handler
 * lists by its class, runs TreeModifier.applyAll over the node and flushes the shared
 * ByteBudgetFlusher. Checks placed inside createIndex, such as single-instance and document-level
 * rules, only fail during doAddIndexes.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraCCIndexIf;
import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.util.interfaces.IterableIterator;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class IndexAdder implements MinetraIndexAdderIf {

	/**
	 * The node every queued addition is built on and every rebuilt index must belong to.
	 */
	private final ContainerNode library;

	/**
	 * Pending additions in call order; doAddIndexes creates them in this order and getIndex
	 * returns the first one with a matching name.
	 */
	private final List<IndexAddition> additions = new LinkedList<IndexAddition>();

    private final List<IndexBase> rebuiltIndexes = new LinkedList<IndexBase>();

	/**
	 * Byte budget handed to the ByteBudgetFlusher; it is read when doAddIndexes starts, so it must
	 * be set beforehand.
	 */
	private long maxBytesUsed;

	public IndexAdder(ContainerNode libraryChild) {
		this.library = libraryChild;
		this.maxBytesUsed = defaultMaxBytesUsed(libraryChild.getSession());
	}

	public MinetraSessionIf getSession() {
		return library.getSession();
	}

	/**
	 * Half of what the heap can hold beyond a full page cache, but never below one page. Example:
	 * a 1,000,000,000-byte heap with 10,000 cache pages of 4096 bytes gives (1,000,000,000 -
	 * 40,960,000) / 2 = 479,520,000; when the cache alone exceeds the heap the difference is
	 * negative and one page, 4096, is used.
	 */
	private static long defaultMaxBytesUsed(BaseSession session) {
		long cachesize = session.getCacheMaximumPages();
		long pagesize = session.getPageSize();
		long maxJVM = Runtime.getRuntime().maxMemory();
		return Math.max((maxJVM - cachesize * pagesize) / 2, pagesize);
	}
	
	public void doAddIndexes() {
        // Nothing queued means nothing to walk, so the page is not even locked.
        if (additions.isEmpty() && rebuiltIndexes.isEmpty()) return;
		library.lockPage();

		IndexList indexList = library.getIndexList();
		List<TreeWalkHandler> elementIndexes = new LinkedList<TreeWalkHandler>();
		List<Traverser> traversers = new LinkedList<Traverser>();
		List<NodeVisitor> visitors = new LinkedList<NodeVisitor>();
		ByteBudgetFlusher cache = new ByteBudgetFlusher(maxBytesUsed);
		for (IndexAddition addition : additions) {
			String name = addition.getName();
			// The name is checked before the index is created, so a clash throws before this
			// addition builds anything.
			indexList.checkNameUnused(name);
			// createIndex is where single-instance and document-level checks run, so they can
			// throw here after earlier additions in this loop were already added to the list.
			IndexBase index = addition.createIndex(indexList);
			String description = addition.getDescription();
			if (description != null)
				index.setDescription(description);
			indexList.addIndex(name, index);
			registerIndex(elementIndexes, traversers, visitors, cache, index);
		}
		for (IndexBase index : rebuiltIndexes) {
			// Existing indexes are emptied (their options applied anew) before the walk so their
			// entries are refilled rather than duplicated.
			index.applyOptions();
			registerIndex(elementIndexes, traversers, visitors, cache, index);
		}
		// One call feeds all three handler lists, so new and rebuilt indexes share a single
		// traversal of the node.
		TreeModifier.applyAll(library, elementIndexes, traversers, visitors);
		// Flushes what the handlers left buffered in the shared budget cache after the walk.
		cache.flush();
		// Only reached when no exception is thrown, so unlockPage is skipped on failure.
		library.unlockPage();
	}

	/**
	 * Picks the handler kind from the index's class, tested in this order; an index of none of the
	 * three types gets no handler in the walk. All handlers share one cache and so draw on one
	 * byte budget.
	 */
	private void registerIndex(List<TreeWalkHandler> elementIndexes, List<Traverser> traversers, List<NodeVisitor> visitors, ByteBudgetFlusher cache,
			IndexBase index) {
		if (index instanceof NodeIndexPage)
			elementIndexes.add(((NodeIndexPage) index).lookupEntry(cache));
		else if (index instanceof KeyedAttributeBase)
			traversers.add(((KeyedAttributeBase) index).createCachedTraverser(cache));
		else if (index instanceof AbstractLibraryIndex)
			visitors.add(((AbstractLibraryIndex)index).createVisitor(cache));
	}

	/** Rebuild existing index
	 * 
	 * @param index
	 *            to be rebuilded
	 */
	public void rebuildIndex(MinetraIndexIf index) {
		// Only engine indexes can be rebuilt, and only those stored under this adder's library
		// node, compared with equals.
		if (!(index instanceof IndexBase))
			throw new MinetraException(MinetraException.INVALID_PARAMETER, "Can only rebuild existing index");
		IndexBase indexBase = (IndexBase) index;
        ContainerNode context = indexBase.getStoredLibraryNode();
		if (!library.equals(context))
			throw new MinetraException(MinetraException.INVALID_PARAMETER,
					"Can only rebuild index from the library child this index adder was created on");
		// Queued only; the index is emptied and refilled by the next doAddIndexes.
		rebuiltIndexes.add(indexBase);
	}

	public long getMaxBytesUsed() {
		return maxBytesUsed;
	}

	/**
	 * set the maximum amounts of bytes to be used during the next doAddIndexes. Default is maximum heap
	 * size minus cache size divided by 2.
	 */
	public void setMaxBytesUsed(long maxBytesUsed) {
		this.maxBytesUsed = maxBytesUsed;
	}

	/**
	 * Empties and refills every index already on the node in one walk, without the page lock
	 * doAddIndexes takes; a node with no index list is left untouched. A budget of 0 picks the
	 * heap-based default, and any other value is used as given.
	 */
	public static void rebuildLibraryIndexes(ContainerNode libraryChild, long maxBytesUsed) {
		IndexList indexList = libraryChild.indexListIfAny();
		if (indexList != null) {
			List<TreeWalkHandler> elementIndexes = new LinkedList<TreeWalkHandler>();
			List<Traverser> traversers = new LinkedList<Traverser>();
			List<NodeVisitor> visitors = new LinkedList<NodeVisitor>();
			long maxCacheBytes = (maxBytesUsed == 0L) ? defaultMaxBytesUsed(libraryChild.getSession()) : maxBytesUsed;
			ByteBudgetFlusher cache = new ByteBudgetFlusher(maxCacheBytes);
			Iterator<IndexBase> itr = indexList.iterator();
			while (itr.hasNext()) {
				IndexBase index = itr.next();
				// Empties each index so the walk refills it instead of adding to old entries.
				index.applyOptions();
				if (index instanceof NodeIndexPage)
					elementIndexes.add(((NodeIndexPage) index).lookupEntry(cache));
				else if (index instanceof KeyedAttributeBase)
					traversers.add(((KeyedAttributeBase) index).createCachedTraverser(cache));
				else if (index instanceof AbstractLibraryIndex)
					visitors.add(((AbstractLibraryIndex)index).createVisitor(cache));
			}
			TreeModifier.applyAll(libraryChild, elementIndexes, traversers, visitors);
			cache.flush();
		}
	}

	/**
	 * Searches only the queued additions, not indexes already on the node; a null name or no match
	 * gives null.
	 */
	public MinetraIndexIf getIndex(String name) {
		if (name != null)
			for (IndexAddition addition : additions) {
				if (name.equals(addition.getName()))
					return addition;
			}
		return null;
	}

	public IterableIterator<? extends MinetraIndexIf> iterator() {
		return WrappedIterator.of(additions.iterator());
	}

	/**
	 * The list view is unmodifiable, so set, add and remove on this iterator throw
	 * UnsupportedOperationException.
	 */
	public ListIterator<? extends MinetraIndexIf> listIterator() {
		return Collections.unmodifiableList(additions).listIterator();
	}

	/**
	 * Maps the empty string to null and returns everything else, null included, unchanged: ""
	 * gives null, "a" gives "a".
	 */
	private static String emptyToNull(String s) {
		return (s == null || !s.equals("")) ? s : null;
	}

	private static void checkNames(String elementURI, String elementName, String attributeURI, String attributeName) {
		// At least one of the two names must remain once empty strings became null: element name
		// "" with attribute name "id" passes on the attribute alone, while two empty names throw.
		if (elementName == null && attributeName == null)
			throw new MinetraException(MinetraException.INDEX_DEFINITION_ERROR, "Define element and/or attribute name");
		checkName(elementURI, elementName);
		checkName(attributeURI, attributeName);
	}

	/**
	 * A null name is accepted. Otherwise it must pass XmlNameChecks, and when a namespace URI is
	 * given it must carry no prefix: "x:item" with a URI throws, while with a null URI the prefix
	 * test is skipped.
	 */
	private static void checkName(String namespaceURI, String name) {
		if (name != null) // null allowed
		{
			if (!XmlNameChecks.isValidName(name, false))
				throw new DomErrorException((short) 5, "invalid character in tagname: " + name);
			if (namespaceURI != null) {
				String prefix = MinetraSchemaNode.extractPrefix(name);
				if (prefix != null)
					throw new MinetraException(MinetraException.INDEX_DEFINITION_ERROR, "Expected a localname (no prefix)");
			}
		}
	}

	/**
	 * Called only from checkIndexAllowed, which the library name and id additions invoke inside
	 * createIndex.
	 */
	private void checkNotDocumentLevel() {
		if (library instanceof DocumentNode)
			throw new MinetraException(MinetraException.INDEX_NOT_ALLOWED, "This index type is not allowed on document-level");
	}

	/**
	 * Returns its argument with its own type, so each add method can queue and return the addition
	 * in one expression.
	 */
	private <T extends IndexAddition> T addIndex(T addition) {
		additions.add(addition);
		return addition;
	}

	public MinetraCCIndexIf addNodeFilterIndex(final String nodeFilter, final String name) {
		return addNodeFilterIndex(nodeFilter, name, 0);
	}

	public MinetraCCIndexIf addNodeFilterIndex(final String nodeFilter, final String name, int options) {
		Assert.paramNotNull(nodeFilter, "nodeFilter");
		// The filter must be present and non-empty before anything is queued.
		Assert.paramNotEmpty(nodeFilter, "nodeFilter");

		return addIndex(new CollectionIndex(library, name, 0, options, nodeFilter) {
			@Override
			public IndexBase createIndex(IndexList indexList) {
				return NodeFilterIndex.create(getLibrary(), nodeFilter, getName());
			}
		});
	}

	public MinetraIndexIf addIdAttributeIndex(String name) {
		return addIdAttributeIndex(name, 0);
	}

	public MinetraIndexIf addIdAttributeIndex(String name, int options) {
		return addIndex(new IndexAddition(library, name, 3, options) {
			@Override
			public IndexBase createIndex(IndexList indexList) {
				// Runs during doAddIndexes, so a second index of this kind fails there, not when
				// it is queued.
				indexList.checkSingleIndex(3);
				return IdAttributeIndex.createIdIndex(getLibrary(), getName(), getOptions());
			}
		});
	}

	public MinetraIndexIf addValueIndex(String name, String elementURI, String elementName, String attributeURI, String attributeName) {
		return addValueIndex(name, elementURI, elementName, attributeURI, attributeName, 0);
	}

	public MinetraIndexIf addValueIndex(String name, String elementURI, String elementName, String attributeURI, String attributeName, int options) {
		// Empty strings become null before checking, so "" and null mean the same, and the getters
		// below report the normalized values.
		final String elementName2 = emptyToNull(elementName);
		final String elementURI2 = emptyToNull(elementURI);
		final String attributeName2 = emptyToNull(attributeName);
		final String attributeURI2 = emptyToNull(attributeURI);

		checkNames(elementURI2, elementName2, attributeURI2, attributeName2);

		return addIndex(new IndexAddition(library, name, 4, options) {
			@Override
			public IndexBase createIndex(IndexList indexList) {
				return NodeValueIndex.create(getLibrary(), getName(), getOptions(), elementURI2, elementName2, attributeURI2, attributeName2);
			}

			@Override
			public String getElementURI() {
				return elementURI2;
			}

			@Override
			public String getElementName() {
				return elementName2;
			}

			@Override
			public String getAttributeURI() {
				return attributeURI2;
			}

			@Override
			public String getAttributeName() {
				return attributeName2;
			}
		});
	}

	public MinetraIndexIf addFullTextIndex(String name, String elementURI, String elementName, String attributeURI, String attributeName,
			String analyzerClassName, int options) {
		final String elementName2 = emptyToNull(elementName);
		final String elementURI2 = emptyToNull(elementURI);
		final String attributeName2 = emptyToNull(attributeName);
		final String attributeURI2 = emptyToNull(attributeURI);
		final String analyzerClassName2 = emptyToNull(analyzerClassName);

		checkNames(elementURI2, elementName2, attributeURI2, attributeName2);

		return addIndex(new IndexAddition(library, name, 7, options) {
			@Override
			public IndexBase createIndex(IndexList indexList) {
				return NodeFullTextIndex.createIndex(getLibrary(), getName(), getOptions(), elementURI2, elementName2, attributeURI2, attributeName2,
						analyzerClassName2);
			}

			@Override
			public String getElementURI() {
				return elementURI2;
			}

			@Override
			public String getElementName() {
				return elementName2;
			}

			@Override
			public String getAttributeURI() {
				return attributeURI2;
			}

			@Override
			public String getAttributeName() {
				return attributeName2;
			}

			@Override
			public String getAnalyzerClassName() {
				return analyzerClassName2;
			}
		});
	}

	public MinetraIndexIf addElementNameIndex(String name) {
		return addElementNameIndex(name, null, 0);
	}

	public MinetraIndexIf addElementNameIndex(String name, int options) {
		return addElementNameIndex(name, null, options);
	}

	public MinetraIndexIf addElementNameIndex(String name, String[] names) {
		return addElementNameIndex(name, names, 0);
	}

	public MinetraIndexIf addElementNameIndex(final String name, final String[] names, int options) {
		if ((names != null) && (names.length == 0))
			throw new MinetraException(MinetraException.ELEMENT_NAMES_ERROR);
		// A null names array selects kind 5 for all elements, otherwise kind 6 for the listed
		// names; an empty array is refused above.
		return addIndex(new IndexAddition(library, name, names == null ? 5
				: 6, options) {
			@Override
			public IndexBase createIndex(IndexList indexList) {
				// Both kind codes go to checkSingleIndex, whichever of the two kinds is being
				// created.
				indexList.checkSingleIndex(5);
				indexList.checkSingleIndex(6);
				if (names == null)
					return AllElementNameIndex.create(getLibrary(), getName(), getOptions());
				return ElementNameIndex.create(getLibrary(), getName(), names, getOptions());
			}

			@Override
			public String[] getSelectedElementIndexNames() {
				return names;
			}
		});
	}

	public MinetraIndexIf addLibraryNameIndex(String name) {
		return addLibraryNameIndex(name, 0);
	}

	public MinetraIndexIf addLibraryNameIndex(String name, int options) {
		return addIndex(new IndexAddition(library, name, 2, options) {
            @Override
			public IndexBase createIndex(IndexList indexList) {
				// IndexAdder.this is the outer adder, whose library node decides whether this kind
				// is allowed; on a DocumentNode it throws during doAddIndexes.
				checkIndexAllowed(IndexAdder.this);
				indexList.checkSingleIndex(2);
				return LibraryNameIndex.create(getLibrary(), getName(), getOptions());
			}
		});
	}

	public MinetraIndexIf addLibraryIdIndex(String name) {
		return addLibraryIdIndex(name, 0);
	}

	public MinetraIndexIf addLibraryIdIndex(String name, int options) {
		return addIndex(new IndexAddition(library, name, 1, options) {
			@Override
			public IndexBase createIndex(IndexList indexList) {
				checkIndexAllowed(IndexAdder.this);
				indexList.checkSingleIndex(1);
				return LibraryIdIndex.create(getLibrary(), getName(), getOptions());
			}
		});
	}

	/**
	 * Unlike the analyzer name in the full-text variant, the key name is not normalized and is
	 * passed on as given.
	 */
	public MinetraIndexIf addMetadataValueIndex(String name, final String keyName, int options) {
		return addIndex(new IndexAddition(library, name, 8, options) {
			@Override
			public IndexBase createIndex(IndexList indexList) {
				return MetadataValueIndex.create(getLibrary(), getName(), getOptions(), keyName);
			}

			@Override
			public String getMetadataKeyName() {
				return keyName;
			}
		});
	}

	public MinetraIndexIf addMetadataFullTextIndex(String name, final String keyName, final String analyzerClassName, int options) {
		final String analyzerClassName2 = emptyToNull(analyzerClassName);
		return addIndex(new IndexAddition(library, name, 9, options) {
			@Override
			public IndexBase createIndex(IndexList indexList) {
				return MetadataFullTextIndex.create(getLibrary(), getName(), getOptions(), keyName, analyzerClassName2);
			}

			@Override
			public String getMetadataKeyName() {
				return keyName;
			}

			@Override
			public String getAnalyzerClassName() {
				return analyzerClassName2;
			}
		});
	}

	public MinetraIndexIf addPathValueIndex(String name, final String path, int options) {
		// Like the names of the other kinds, the specification is refused before doAddIndexes
		// changes anything.
		PathStep.parse(path);
		return addIndex(new IndexAddition(library, name, 10, options) {
			@Override
			public IndexBase createIndex(IndexList indexList) {
				return PathValueIndex.create(getLibrary(), getName(), getOptions(), path);
			}

			@Override
			public String getPathIndexPath() {
				return path;
			}
		});
	}

	public void removeIndex(MinetraIndexIf index) {
		// Removes the first queued addition equal to the argument; anything not queued, such as an
		// index already on the node, leaves the list unchanged.
		additions.remove(index);
	}

	public int size() {
		// Counts queued additions only; rebuild requests are not included.
		return additions.size();
	}

	/**
	 * Lets addition classes apply the document-level rule against a given adder's library node.
	 */
	public static void checkIndexAllowed(IndexAdder adder) {
		adder.checkNotDocumentLevel();
	}
}
