/*
 * Implements the validate expression. The operand must yield exactly one document or element node,
 * which is copied into a fresh temporary document and validated against that document's schema
 * location. Document content is checked child by child as it is copied, allowing at most one
 * element alongside comments and processing instructions. Validation failure raises XQDY0027, and
 * a valid copy is returned as a constant result. The strict flag decides whether an unvalidated
 * root fails and whether an ordinary error stops validation.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Node;

public class ValidateExpression extends UnaryExpression {
    private final boolean strict;
    
	public ValidateExpression(SourceInfo info, boolean strict, SchemaResolver sm, Expression e1) {
		super(info, e1);
		this.strict = strict; 
	}

	@Override
	public ResultSequence createResult(QueryContext context, boolean ordered) {
		ResultSequence result = operand.createResult(context, ordered);
        // Only two items are ever read from the operand: none raises the empty-sequence error and
        // a second raises the extra-item error.
        XQueryValue value = result.getNext();
        if (value == null) {
			throw new MinetraXQueryErrorException(
				info, 
				"XQTY0030",
		    	"Contents of validate expression must be exactly one document or element node, but found the empy sequence"
		    );
        }
        DocumentNode doc = context.getStore().createTemporaryDocument();
		if (result.getNext() != null) {
			throw new MinetraXQueryErrorException(
				info, 
				"XQTY0030",
		    	"Contents of validate expression must be exactly one document or element node, but found another item"
		    );
        }

        if (value.getNodeType() == Node.DOCUMENT_NODE
        	|| value.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
        	PersistentNode node = value.asPersistentNode();
			boolean hadElementNode = false;
			// A document with no element child passes this loop. validateDocument then finds no
			// document element and returns null, so the copy counts as valid.
			node = node.getFirstChild();
			while (node != null) {
				switch (node.getNodeType()) {
					case Node.ELEMENT_NODE:
						if (hadElementNode) {
							throw new MinetraXQueryErrorException(
								info, 
								"XQDY0061",
						    	"Content of a validate expression contained a document node with more than one element child"
						    );					
						}
						hadElementNode = true;
						break;
					case Node.COMMENT_NODE:
					case Node.PROCESSING_INSTRUCTION_NODE:
						break;
					default:
						throw new MinetraXQueryErrorException(
							info, 
							"XQDY0061",
					    	"Content of a validate expression contained a document node with illegal content, found a node of type: " + node.getXQueryTypeName()
					    );
				}
				// Children are imported only after their type check, so the copy holds exactly the
				// children accepted so far.
				Node newNode = doc.importNode(node, true);
				doc.appendNode(newNode);
				node = node.getNextSibling();
			}
        } else if (value.getNodeType() == Node.ELEMENT_NODE) {
	        PersistentNode node = value.asPersistentNode();
	        node = doc.importNode(node, true);
	        doc.appendNode((Node) node);	        
        } else {
			throw new MinetraXQueryErrorException(
				info, 
				"XQTY0030",
		    	"Contents of validate expression must be exactly one document or element node, but found a " + value.getXQueryTypeName()
		    );
        } 
        
        String errorMessage = validateDocument(doc, strict);
	    if (errorMessage != null) {
			throw new MinetraXQueryErrorException(
				info, 
				"XQDY0027",
				errorMessage
		    );
        }
		
		return new ConstantValueResult(info, doc);
	}

    public static String validateDocument(DocumentNode doc, boolean strict) {
        DomConfig dconfig = doc.getDomConfig();
        // These parameters and the handler must be set before normalizeDocument, which runs the
        // validation and reports problems to the handler.
        dconfig.setParameter("validate", true);
		ErrorHandler errorHandler = new ErrorHandler(strict);
	    dconfig.setParameter("minetra-psvi", true);
        dconfig.setParameter("schema-location", doc.getSchemaLocation());
        doc.setErrorHandler(errorHandler);
		doc.normalizeDocument();
        ElementNode documentElement = doc.getDocumentElement();
        if (documentElement != null) {
        	int validity = documentElement.getValidity();
        	// Validity 2 is accepted, and in lax mode 0 is accepted too; any other value fails.
        	// The failure text carries the collected messages when there are any.
        	if (validity != 2) {
        	    if (!strict && validity == 0) {
        	    	// not validated
        	    } else {
	        		return errorHandler.messages.length() != 0 ? "Validation failed: " + errorHandler.messages.toString() : "Validation failed";
        	    } 
        	}
        }
        return null;
    }

    @Override
    public SequenceType getType() {
		return SequenceType.NODE_ONE;
	}

	private final static class ErrorHandler implements DOMErrorHandler {
        private final boolean strict;

		private ErrorHandler(boolean strict) {
            this.strict = strict;
        }

        private StringBuilder messages = new StringBuilder();

		/**
		 * Warnings are ignored. Errors are recorded and, in strict mode, halt processing by
		 * returning false; fatal errors are recorded and always halt. Each message ends in a
		 * newline, so the failure text lists one per line.
		 */
		public boolean handleError(DOMError error) {
			switch (error.getSeverity()) {
				case DOMError.SEVERITY_WARNING:
					break;
				case DOMError.SEVERITY_ERROR:
					messages.append(error.getMessage()).append('\n');
					if (strict) {
                        return false;
                    }
					break;
				case DOMError.SEVERITY_FATAL_ERROR:
					messages.append(error.getMessage()).append('\n');
					return false;
			}
			return true;
		}

	}

}
