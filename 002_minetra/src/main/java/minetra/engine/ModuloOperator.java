/*
 * Combines two values as arg1 modulo arg2, returned as a NumberValue.
 */
package minetra.engine;

public class ModuloOperator extends BinaryOperator {

	@Override
	public AbstractValue combine(AbstractValue arg1, AbstractValue arg2) throws XPathException {
		return new NumberValue(arg1.modulo(arg2));
	}

}
