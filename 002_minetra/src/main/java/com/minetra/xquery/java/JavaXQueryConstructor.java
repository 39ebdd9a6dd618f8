/*
 * Wraps one public Java constructor as an XQuery function named new. callTyped converts each
 * argument with its JavaTypeComprehension, invokes the constructor reflectively and returns the
 * object through createXQResult. Exceptions thrown by the constructor's own body become XQuery
 * errors.
 */
package com.minetra.xquery.java;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryInternalException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import minetra.engine.QueryContext;
import minetra.engine.ResultSequence;
import minetra.engine.SourceInfo;

public class JavaXQueryConstructor extends JavaXQueryFunction {

	private final Constructor<?> constructor;

	public JavaXQueryConstructor(Constructor<?> c) {
		// Constructor.getName returns the declaring class's name, so the function is filed under
		// new and under that class name; the result type comes from the declaring class.
		super("new", c.getName(), getSignature(c,c.getGenericParameterTypes()), JavaModule.JavaTypeComprehension.fromType(c.getDeclaringClass()));
		constructor = c;
	}


	@Override
	public ResultSequence callTyped(SourceInfo info,QueryContext context, boolean ordered, ResultSequence[] args) {
		try {
			Object[] jargs = new Object[argc];
			for (int i=0;i<argc;i++) {
				jargs[i] = types[i].convert(args[i]);
			}
			Object object = constructor.newInstance(jargs);
			// Because createXQResult spreads iterables, iterators and object arrays, constructing
			// an ArrayList yields an empty sequence rather than one list item.
			return JavaModule.createXQResult(info,context,object);
		}
		catch (IllegalArgumentException e) {
			throw new MinetraXQueryInternalException(info,e,"Failed to invoke Java constructor "+getXQueryName()+"/"+getJavaName());
		}
		catch (InstantiationException e) {
			throw new MinetraXQueryErrorException(info,null,e,"Cannot invoke Java constructor of an interface or abstract class"+getXQueryName()+"/"+getJavaName());
		}
		catch (IllegalAccessException e) {
			throw new MinetraXQueryInternalException(info,e,"Failed to invoke Java constructor "+getXQueryName()+"/"+getJavaName());
		}
		catch (InvocationTargetException e) {
			throw new MinetraXQueryErrorException(info,null,e.getTargetException(),"Java constructor "+getXQueryName()+"/"+getJavaName()+" threw an exception: "+e.getMessage());
		}
	}

	@Override
	public String toString() {
		// This text appears in getFunction's ambiguity message for tied candidates.
		return getXQueryName()+" ("+constructor.toGenericString()+")";
	}
}
