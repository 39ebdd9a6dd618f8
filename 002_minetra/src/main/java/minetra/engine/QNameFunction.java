/*
 * Implements fn:QName with exactly two arguments: a namespace URI that may be absent, and a
 * lexical QName. A missing or blank URI counts as no namespace. A prefixed name with no namespace
 * raises FOCA0002, and so does any name that fails the QName syntax check.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryTypeException;

/**
 * Implements the fn:QName() function.
 */
public class QNameFunction extends FunctionBase {
	/**
	 * Both argument types use code 318, which schemaTypeName maps to string.
	 */
	private static final SequenceType signature[] = {
			SequenceType.ofAtomicType((short) 318, (short) 3),
			SequenceType.ofAtomicType((short) 318)
	};


	public boolean checkNargs(int nargs) {
		return nargs == 2;
	}

	@Override
	public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args) {
		// Example: "  " trims to empty and then becomes null, so "p:x" is rejected at the colon
		// check while "x" passes.
		String namespace = args[0] == null ? "" : args[0].asString().trim();
		if(namespace.length() == 0) {
			namespace = null;
		}
		String qname = args[1].asString().trim();
		if(namespace == null && qname.indexOf(':') != -1) {
			throw new MinetraXQueryTypeException(info, "FOCA0002", "invalid second argument to function fn:QName(): argument contains a ':', but the namespace URI is empty");
		}
		if(!XmlNameChecks.isValidQName(qname, false)) {
			throw new MinetraXQueryTypeException(null, "FOCA0002", "Not a legal xs:QName " + qname);
		}
		return QNameValue.create(namespace, qname);
	}
	@Override
	public boolean acceptsNullArgs() {
		return false;
	}
	public SequenceType getType() {
		return SequenceType.ofAtomicType((short) 332);
	}
	@Override
	public SequenceType[] getTypes(int nargs) {
		return signature;
	}
}
