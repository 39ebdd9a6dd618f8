package minetra.engine;

/**
 *  Base class for tests of nodes. named* contain a TestName, which is a dom qname.
 */
public abstract class NamedTest extends XPathNodeIterator {
	
	/**
	 * Qualified name for matching element and attribute tests.
	 */
	public String literal;
	/**
	 * Each constructor sets only one of literal and qname; the other stays null.
	 */
	public QualifiedName qname;
	public transient int localNameId;
	public transient int namespaceUriId;
	
	/**
	 * Construct a named test for given qname
	 */
	public NamedTest(final QualifiedName name) throws XPathException {
		qname=name;
	}
	
	/**
	 * Construct a named test for given literal
	 */
	public NamedTest(final String literal) throws XPathException {
		this.literal=literal;
	}

	/**
	 * This needs qname, so it is only usable after the QualifiedName constructor. The ids are
	 * transient, so they must be resolved again after deserialization.
	 */
	public void resolveNameIds(NameBase nameBase) {
		localNameId=nameBase.get(qname.getLocalPart());
		namespaceUriId=nameBase.get(qname.getNamespaceUri());
	}
}
