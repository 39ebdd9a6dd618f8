/*
 * Parses the first argument's text into a document with a DOM Level 3 LS parser from the store's
 * temporary DOM implementation. A second argument, when given, also forces validation against that
 * schema location. Parse failures become a query error carrying the parser's message.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.io.StringReader;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSException;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSParser;

/**
 * Parses a string into a document, optionally validating against a schema location.
 */
public class ParseXmlFunction extends FunctionBase {

	private static final SequenceType[] signature = new SequenceType[] {
			SequenceType.ofAtomicType((short) 318),
			SequenceType.ofAtomicType((short) 318) };

	@Override
	public XQueryValue evaluateArgs(final SourceInfo info, final QueryContext context, final XQueryValue[] args) {
		String inputText=args[0].asString();
		
		DOMImplementationLS impl=context.getStore().getTemporaryDOMImplementation();
		// A synchronous parser makes parse return the finished document. The schema type passed
		// here selects XML Schema.
		LSParser parser=impl.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, "http://www.w3.org/2001/XMLSchema");
		LSInput input=impl.createLSInput();

		DOMConfiguration config=parser.getDomConfig();
		// With only one argument, validation happens just when the parsed document itself refers
		// to a schema.
		config.setParameter("validate-if-schema",true);
		if(args.length==2) {
			// validate if the second input argument is also supplied
			config.setParameter("validate", true);
			config.setParameter("schema-location",args[1].asString());
		}

		input.setCharacterStream(new StringReader(inputText));
		
		try {
			// The result is cast to DocumentNode, so the temporary DOM implementation must build
			// nodes of that class.
			DocumentNode res=(DocumentNode)parser.parse(input);
			return res;
		} catch(LSException lse) {
			throw new MinetraXQueryErrorException(info, null, "error trying to parse an XML document "+lse.getMessage());
		}
	}

	public boolean checkNargs(final int argc) {
		// One or two arguments are accepted, and the same two-entry signature is returned for
		// either count.
		return argc == 1 || argc == 2;
	}

	public SequenceType getType() {
		return SequenceType.ofNodeType((short) 9, (short) 0);
	}

	@Override
	public SequenceType[] getTypes(final int argc) {
		return signature;
	}

}
