package com.minetra.xquery.java;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryInternalException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import minetra.engine.QueryContext;
import minetra.engine.ResultSequence;
import minetra.engine.SourceInfo;

/**
 * Exposes a public Java method as an XQuery function under its hyphenated name and its Java name.
 * An instance method takes the object to call it on as its first argument.
 */
public class JavaXQueryMethod extends JavaXQueryFunction {

	private final Method method;

	public JavaXQueryMethod(Method m) {
		// The XQuery name comes from javaToXQueryName, while the Java name stays the method name.
		super(JavaModule.javaToXQueryName(m.getName()), m.getName(), getSignature(m, m.getGenericParameterTypes()),
				JavaModule.JavaTypeComprehension.fromType(m.getGenericReturnType()));
		method = m;
	}

	@Override
	public ResultSequence callTyped(SourceInfo info, QueryContext context, boolean ordered, ResultSequence[] args) {
		// For an instance method args[0] is the receiver, so the Java arguments start at index 1.
		// For example, argc 3 gives a jargs array of length 2.
		int first = Modifier.isStatic(method.getModifiers()) ? 0 : 1;
		try {
			// A static method is invoked with a null target.
			Object target = first == 0 ? null : types[0].convert(args[0]);
			Object[] jargs = new Object[argc - first];
			for (int i = first; i < argc; i++) {
				jargs[i - first] = types[i].convert(args[i]);
			}
			return JavaModule.createXQResult(info, context, method.invoke(target, jargs));
		}
		catch (IllegalArgumentException e) {
			// A conversion or argument mismatch becomes an internal error, not an error of the
			// called method.
			throw new MinetraXQueryInternalException(info, e, "Failed to invoke Java method " + getXQueryName() + "/" + getJavaName());
		}
		catch (IllegalAccessException e) {
			throw new MinetraXQueryInternalException(info, e, "Failed to invoke Java method " + getXQueryName() + "/" + getJavaName());
		}
		catch (InvocationTargetException e) {
			// An exception thrown by the method itself becomes an XQuery error that carries the
			// thrown exception.
			throw new MinetraXQueryErrorException(info, null, e.getTargetException(), "Java method " + getXQueryName() + "/" + getJavaName() + " threw an exception: " + e.getMessage());
		}
	}

	@Override
	public String toString() {
		return getXQueryName() + " (" + method.toGenericString() + ")";
	}
}
