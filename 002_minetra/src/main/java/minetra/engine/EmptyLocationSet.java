package minetra.engine;

/**
 * Location set that is always empty.
 */
public class EmptyLocationSet extends NamedTest {

	/**
	 * @param name
	 * @throws XPathException
	 */
	public EmptyLocationSet(QualifiedName name) throws XPathException {
		super(name);
	}

	@Override
	public PathNode getFirstNode() throws XPathException {
		return getFirstBooleanNode();
	}

	/*
	 * returns always null
	 * result is an empty list
	 */
	@Override
	public PathNode getFirstBooleanNode() throws XPathException {
		// initialize result
		currentIndex = 0;
		/* cachedNode is new */
		cachedNode = null;

		return cachedNode;
	}

	@Override
	public PathNode getNextNode() throws XPathException {
		// cachedNode is new
		cachedNode = null;

		return cachedNode;
	}

	/*
	 * always 0
	 */
	@Override
	public int getSize() throws XPathException {
		size = 0;

		return size;
	}

	/**
	 * The copy keeps only the name, since there is no state to carry over.
	 */
	@Override
	public XPathNodeIterator copyNodeSet() throws XPathException {
		// create copy
		return new EmptyLocationSet(qname);
	}
}
