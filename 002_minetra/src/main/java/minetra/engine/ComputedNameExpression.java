package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.error.xquery.MinetraXQueryTypeException;

/**
 * Base for computed element and attribute constructors: the name comes from the left operand when
 * present, otherwise from the fixed name given at construction.
 */
public abstract class ComputedNameExpression extends BinaryExpression {

	private final XQueryNamespaceContext.Scope scope;
	private final QNameValue fixedName;

	public ComputedNameExpression(SourceInfo info, Expression left, Expression right, XQueryNamespaceContext.Scope scope,
			ExpandedQName name) {
		super(info, left, right);
		this.scope = scope;
		if (name != null) {
			this.fixedName = QNameValue.fromJavaQName(name);
		} else {
			this.fixedName = null;
		}
	}

	/**
	 * The left operand must atomize to exactly one value, either an empty result or two or more
	 * raise XPTY0004. An unprefixed name takes the default element namespace for an element but
	 * not for an attribute; a failed conversion is reported as XQDY0074.
	 */
	public QNameValue resolveName(QueryContext context, boolean element) {
		if (leftOperand != null) {
			ResultSequence atomized = leftOperand.createResult(context, true).atomize();
			XQueryValue qnameValue = atomized.getNext();
			if (qnameValue == null || atomized.getNext() != null) {
				throw new MinetraXQueryTypeException(info, "XPTY0004",
						"name of computed element/attribute must be exactly one element");
			}
			short baseType = qnameValue.getTypeCode();
			if (baseType != 318
					&& baseType != 347
					&& baseType != 332) {
				throw new MinetraXQueryTypeException(info, "XPTY0004",
						"name of computed element/attribute must be either an xs:string, xs:untypedAtomic or an xs:QName");
			}
			try {
				return element ? qnameValue.getElementQNameValue(scope) : qnameValue.getQNameValue(scope);
			} catch (MinetraXQueryException e) {
				throw new MinetraXQueryTypeException(info, "XQDY0074",
						"Could not convert " + qnameValue.toString() + "into an xs:QName "
								+ "for element/attribute constructor");
			}
		} else {
			return fixedName;
		}
	}
}
