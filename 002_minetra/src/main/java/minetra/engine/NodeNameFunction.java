/*
 * Returns the name of an element, attribute, processing-instruction or type-202 node as a QName,
 * and null for every other node kind.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraNodeIf;

public class NodeNameFunction extends FunctionBase {

	private static final SequenceType[] signature = new SequenceType[] {
		SequenceType.ofNodeType( (short) 502, (short) 3 )};

	public boolean checkNargs( int nargs ) {
		return nargs == 1;
	}

    @Override
    public XQueryValue evaluateArgs( SourceInfo info, QueryContext context, XQueryValue[] args ) {
        // args[0] is not null here: acceptsNullArgs is inherited as true, so callTyped sends an
        // empty argument to evaluateFallback, which returns null.
        final MinetraNodeIf arg = args[0].asPersistentNode();
		switch (arg.getNodeType()) {
			case MinetraNodeIf.ELEMENT_NODE:
			case MinetraNodeIf.ATTRIBUTE_NODE:
			case MinetraNodeIf.PROCESSING_INSTRUCTION_NODE:
			case 202:
				{
                    String localName = null;
					// A node with a local name gets a namespace-qualified QName; otherwise its
					// node name becomes a local-only one.
					if ((localName = arg.getLocalName()) != null) {
                        return QNameValue.create(arg.getNamespaceURI(), localName);
					} else {
                        return QNameValue.ofLocalName(arg.getNodeName());
					}
				}
			default:
				return null;
		}
	}

	public SequenceType getType() {
		return SequenceType.ofAtomicType( (short) 332 );
	}

	@Override
	public SequenceType[] getTypes( int argc ) {
		return signature;
	}
}
