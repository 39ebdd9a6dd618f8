package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * Implements the computed element constructor expression, for example
 * <tt>element e {e}</tt>.
 */

public class ElementConstructor extends ComputedNameExpression {

	/**
	 * Constructs an ElementConstructor with the given nameExpression and a
	 * static name.
	 */
	public ElementConstructor(SourceInfo info, XQueryNamespaceContext.Scope s,
			Expression nameExpression, Expression content, ExpandedQName staticName) {
		super(info, nameExpression, content, s, staticName);
	}

	@Override
	public ResultSequence createResult(QueryContext context, boolean ordered) {
		return new ElementResult(context);
	}

	@Override
	public SequenceType getType() {
		return SequenceType.ofNodeType(Node.ELEMENT_NODE,
				(short) 0);
	}

	/**
	 * Builds the constructed element from its computed name and the nodes of
	 * its content, which are obtained through an {@link ElementContentResult}.
	 */
	private class ElementResult extends SingleValueIterator {
		public ElementResult(QueryContext context) {
			super(ElementConstructor.this.info, context);
		}

		@Override
		public XQueryValue getValue() {
			// The name is resolved on every call, so a computed name expression is evaluated once
			// per constructed element.
			QNameValue qname = resolveName( context, true );
			DocumentNode document = context.getCollectionRegistry(); 
			ElementNode element = document.createElementNS(qname.getURI(), qname.getQualifiedName());
			// The false argument means content nodes are not always imported into the creation
			// document.
			ElementContentResult contentRes = new ElementContentResult( context,
					ElementConstructor.this.rightOperand.createResult(context, true), document, false );
			PersistentNode newNode;
			while ((newNode = contentRes.getNext()) != null)
				switch (newNode.getNodeType()) {
				case Node.ATTRIBUTE_NODE: {
					// A second attribute with the same namespace and name raises XQDY0025 rather
					// than replacing the first one.
					// An unqualified attribute has no local name; its node name is matched instead.
					String localName = newNode.getLocalName();
					if (element.hasAttributeNS(newNode.getNamespaceURI(),
							localName == null ? newNode.getNodeName() : localName)) {
						throw new MinetraXQueryErrorException(
								ElementConstructor.this.info, 
								"XQDY0025", "duplicate attribute in element constructor: {" +
								newNode.getNamespaceURI() + "}" +
								newNode.getNodeName() );
					}
					// The double cast requires the content iterator to hand back AttributeNode
					// instances for attribute nodes.
					element.setAttributeNodeNS( (Attr) (AttributeNode) newNode );
					break;
				}
				// Text nodes are appended like other child nodes, without index updates.
				case Node.TEXT_NODE:
					element.appendNode( (Node) newNode );
					break;
				default:
					// Every other node kind, including elements, comments and processing
					// instructions, is appended as a child with the flag false.
					element.appendChild(newNode, false);
				}
			return element;
		}

        @Override
        public boolean lastValueWasUnassigned() {
            // Always reports true, so the content of this element is handled as unassigned when it
            // is itself used as content.
            return true;
        }
	}

	/**
	 * Turns the content sequence of a node constructor into the nodes that
	 * are added to the constructed node.
	 */

	public static class ElementContentResult extends ResultSequence {
		private final ResultSequence inner;
		private final ContentSequenceIterator contents;

		public ElementContentResult(QueryContext context, ResultSequence inner,
				DocumentNode creationDoc, boolean alwaysImport) {
			// Delegates with docConstr false, which is the element constructor case.
			this( context, inner, creationDoc, alwaysImport, false );
		} 

		public ElementContentResult(QueryContext context, ResultSequence inner,
				DocumentNode creationDoc,
				boolean alwaysImport, boolean docConstr) {
			super(inner.getInfo(), context);
			this.inner = inner;
			// The content iterator is fixed at construction; type preservation is read from the
			// context once, at this point.
			contents = new ContentSequenceIterator(inner.getInfo(),new ResultSequenceIterator(
					inner), creationDoc, alwaysImport, docConstr, context.isPreservingTypes(), inner.lastValueWasUnassigned());
		}

		@Override
		public PersistentNode getNext() {
			if (contents.hasNext())
				return contents.next();
			else
				return null;
		}

		@Override
		public int getProperties() {
			// Ordering and other properties are those of the wrapped content sequence.
			return inner.getProperties();
		}

        @Override
        public boolean lastValueWasUnassigned() {
            return true;
        }
	}

}
