/*
 * Wraps any Java object as an atomic value with type code 401 and type name minetra:javaValue.
 */
package minetra.engine;

/**
 * A value that encapsulates a Java object reference.
 */
public class JavaValueNode extends AbstractAtomicValue {

	private final Object value;

	public JavaValueNode(Object object) {
		this.value = object;
	}

	public short getTypeCode() {
		return 401;
	}

	public String getXQueryTypeName() {
		return "minetra:javaValue";
	}

	public short getNodeType() {
		return 401;
	}

	@Override
	public String toString() {
		// Throws NullPointerException when the wrapped object is null.
		return value.toString();
	}

	public Object getValue() {
		return value;
	}

}
