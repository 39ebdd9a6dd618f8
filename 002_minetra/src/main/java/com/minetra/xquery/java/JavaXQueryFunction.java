package com.minetra.xquery.java;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import minetra.engine.SequenceType;
import minetra.engine.TypedFunction;

/**
 * A Java method or constructor called as an XQuery function. The arguments are converted to Java
 * by the types of the signature; an instance method takes its object as the first argument.
 */
public abstract class JavaXQueryFunction extends TypedFunction {

	private final String xqueryName;
	private final String javaName;
	protected final int argc;
	protected final JavaModule.JavaTypeComprehension[] types;
	private final JavaModule.JavaTypeComprehension returnType;
	private final SequenceType[] sequenceTypes;

	/**
	 * The types array is kept as given. argc counts its entries, so for an instance method it
	 * includes the receiver.
	 */
	protected JavaXQueryFunction(String xqueryName, String javaName, JavaModule.JavaTypeComprehension[] types,
			JavaModule.JavaTypeComprehension returnType) {
		this.xqueryName = xqueryName;
		this.javaName = javaName;
		this.types = types;
		this.argc = types.length;
		this.returnType = returnType;
		// The sequence types are worked out once here, in argument order.
		sequenceTypes = new SequenceType[argc];
		for (int i = 0; i < argc; i++) {
			sequenceTypes[i] = types[i].getSequenceType();
		}
	}

	/**
	 * The argument types of a member: an instance method gets its declaring class in front.
	 */
	protected static JavaModule.JavaTypeComprehension[] getSignature(Member member, Type[] parameterTypes) {
		// Only a non-static Method gets a leading receiver type; a constructor gets none. For an
		// instance method m(int, String) of class C the signature is [C, int, String].
		int offset = member instanceof Method && !Modifier.isStatic(member.getModifiers()) ? 1 : 0;
		JavaModule.JavaTypeComprehension[] signature = new JavaModule.JavaTypeComprehension[parameterTypes.length + offset];
		if (offset == 1) {
			signature[0] = JavaModule.JavaTypeComprehension.fromType(member.getDeclaringClass());
		}
		for (int i = 0; i < parameterTypes.length; i++) {
			signature[i + offset] = JavaModule.JavaTypeComprehension.fromType(parameterTypes[i]);
		}
		return signature;
	}

	public String getXQueryName() {
		return xqueryName;
	}

	public String getJavaName() {
		return javaName;
	}

	/**
	 * Only the exact count matches; there are no optional or variadic arguments.
	 */
	public boolean checkNargs(int n) {
		return n == argc;
	}

	@Override
	public SequenceType[] getTypes(int argCount) {
		// The same array is returned for every argCount, so callers share it and must not change
		// it.
		return sequenceTypes;
	}

	public SequenceType getType() {
		return returnType.getSequenceType();
	}
}
