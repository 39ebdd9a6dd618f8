/*
 * Evaluates a computed attribute constructor. AttributeResult resolves the name, creates the
 * attribute through the node returned by the context's getCollectionRegistry, and sets the
 * attribute's value from the atomized content. An unprefixed xmlns name gets the xmlns namespace
 * URI. Declaring the prefix xml or xmlns raises XQST0070. getType reports one fixed sequence type
 * whatever the content.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryTypeException;

//
// A computed attribute constructor
//
public class AttributeConstructor extends ComputedNameExpression {
	public AttributeConstructor(SourceInfo info, XQueryNamespaceContext.Scope s, Expression qnameExpr, Expression contentExpr, ExpandedQName qn) {
		super(info, qnameExpr, contentExpr, s, qn);
	}
	
	@Override
	public SequenceType getType() {
		return SequenceType.create((short) 2, null, (short) 507, (short) 0);
	}
	
	@Override
	public ResultSequence createResult(QueryContext context, boolean ordered) {
		return new AttributeResult(context);
	}
	
    //
    // Produces the constructed attribute.
    private final class AttributeResult extends SingleValueIterator {
        private AttributeResult(QueryContext context) {
            super(AttributeConstructor.this.info, context);
        }
        
        @Override
        public XQueryValue getValue() {
            // The name is resolved anew on each call, from the context this result was created
            // with.
            QNameValue qname = AttributeConstructor.this.resolveName(context, false);
            
            final DocumentNode document = context.getCollectionRegistry();

            String uri = qname.getURI();
            String nodename = qname.getQualifiedName();
            //
            // without a prefix the name xmlns has a null uri;
            // it belongs to the http://www.w3.org/2000/xmlns/ namespace
            if (uri == null && "xmlns".equals(nodename)) {
                uri = "http://www.w3.org/2000/xmlns/";
            }

            // A name with the prefix xmlns is a namespace declaration, and only then is its local
            // part checked against the reserved prefixes.
            boolean isNSDeclaration = qname.getPrefix().equals("xmlns");
                       
            if (isNSDeclaration) {
                // the prefixes xml and xmlns cannot be redeclared
                String localname = qname.getLocalName();
            	if (localname.equals("xml") || localname.equals("xmlns")) {
                    throw new MinetraXQueryTypeException(AttributeConstructor.this.info, "XQST0070", "Trying to redeclare prefix " + localname);
                }
            }
                        
            AttributeNode attr = document.createAttributeNS(uri, nodename);

            // the value is the atomized content; adjacent non-literal values are separated by a space
            ResultSequence res = rightOperand.createResult(context, true).atomize();
            StringBuilder value = new StringBuilder();
            // Starting at true keeps a space from going before the first value. Example: two
            // values a and b that are not literal give "a b", while a literal x followed by a
            // non-literal y gives "xy".
            boolean wasLiteralContent = true;
            XQueryValue val;
            while ( (val = res.getNext()) != null) {
            	// Values of node type 400 count as literal content, so no space is ever put on
            	// either side of them.
            	boolean isLiteralContent = val.getNodeType() == 400;
            	if (!wasLiteralContent && !isLiteralContent) {
            		value.append(' ');
            	}
            	wasLiteralContent = isLiteralContent;
            	value.append(val.asString());
            }
            String result = value.toString();
            attr.setValue(result);

            return attr;
        }
        
        @Override
        public boolean lastValueWasUnassigned() {
            return true;
        }
    }
    
}
