/*
 * Presents a namespace declaration attribute as a node of its own. Name, prefix, value, document
 * and parent element are read from the wrapped AttributeNode, and equality and hash code follow
 * it, so two wrappers of one declaration are equal. The node cannot be changed: setPrefix and
 * setNodeValue do nothing, setData and setValue throw, and serialization in either direction
 * throws.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

/**
 * A Namespace Node.
 */

public class NamespaceNode extends PersistentNode
{
	private AttributeNode declaration;
 
  public NamespaceNode( AttributeNode declaration ) {
		// Passes null and 0 to the PersistentNode constructor; equality comes from the declaration
		// instead.
		super( null, 0 );
		this.declaration = declaration;
	}

	@Override
	public int hashCode() {
		return declaration.hashCode();
	}

	@Override
	public boolean equals( Object other ) {
		if ( other instanceof NamespaceNode ) {
			NamespaceNode n = (NamespaceNode) other;
			return declaration.equals( n.declaration );
		}
		return false;
	}

	@Override
	public String getNamespaceURI() {
		return declaration.getNodeValue();
	}

	public String getNodeName() {
		return declaration.getLocalName();
	}

	@Override
	public String getPrefix() {
		return declaration.getPrefix();
	}

	@Override
	public void setPrefix( String arg ) {}

	public String getNodeValue() {
		return declaration.getNodeValue();
	}

	public short getNodeType() {
		return 202;
	}

	@Override
	public void setNodeValue( String arg ) {}

	@Override
	public String getNodePrefix() {
		return getPrefix();
	}

	@Override
	public DocumentNode getDocument() {
		return declaration.getDocument();
	}

	/**
	 * Ignores owner and wraps the same declaration, so the copy equals this node.
	 */
	public NamespaceNode copyFor( DocumentNode owner ) {
		return new NamespaceNode( declaration );
	}

	@Override
	public PersistentNode getParentElement() {
		return declaration.getOwnerElement();
	}

	public int getDeclarationIndex() {
		return declaration.getLocalNameCode();
	}

	public void setData() {throw new MinetraException( MinetraException.INTERNAL_ERROR );}
	public void setValue() {throw new MinetraException( MinetraException.INTERNAL_ERROR );}

	// methods from PathNode

	@Override
	public PathNode getAbsoluteRoot() {
		return getParentElement();
	}

	@Override
	public PathNode getAxisParent( PathNode root ) {
		// Returns null when this node is the axis root, which stops upward walks at that root.
		return equals( root ) ? null : getParentElement();
	}

	@Override
	public String getStringValue() {
		return getNamespaceURI();
	}

	@Override
	public DomRange getTextRange() {
		String namespaceURI = getNamespaceURI();
		int len = 0;
		if ( namespaceURI != null )
			len = namespaceURI.length();
		// The range spans the namespace URI's characters, from 0 to its length, or from 0 to 0
		// when the URI is null.
		return new DomRange( new BoundaryPoint( this, 0 ), new BoundaryPoint( this, len ) );
	}

  @Override
  public short getTypeCode()
  {
  	return 347;
  }

  @Override
  public short getKind()
  {
  	return 347;
  }

	@Override
	public SerializeStack writeInto( Serializer serializer, SerializeStack result ) {
		throw new MinetraException( MinetraException.INTERNAL_ERROR, "Namespace node cannot be serialized" );
	}

	@Override
	public Continuation readInto( BinaryDeserializer deserializer, Continuation result ) {
		throw new MinetraException( MinetraException.INTERNAL_ERROR, "Namespace node cannot be serialized" );
	}


}
