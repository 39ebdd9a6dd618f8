package com.minetra.xquery.java;

import java.lang.reflect.Field;

import minetra.engine.SequenceType;

/**
 * A public static field of a Java class, read as an XQuery variable under its Java name and its
 * hyphenated name.
 */
public class JavaXQueryVariable {

	private final Field field;
	private final SequenceType type;

	private JavaXQueryVariable(Field field, SequenceType type) {
		this.field = field;
		this.type = type;
	}

	public static JavaXQueryVariable construct(Field f) {
		// The type is fixed from the field's generic type when the variable is built.
		return new JavaXQueryVariable(f, JavaModule.JavaTypeComprehension.fromType(f.getGenericType()).getSequenceType());
	}

	public String getJavaName() {
		return field.getName();
	}

	public String getXQueryName() {
		// The hyphenated name is derived again on every call.
		return JavaModule.javaToXQueryName(field.getName());
	}

	public Field getField() {
		return field;
	}

	public SequenceType getType() {
		return type;
	}
}
