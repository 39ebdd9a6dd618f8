/*
 * Exposes one Java class to XQuery through reflection. The constructor walks the class's public
 * methods, public constructors and public static fields, and files each under both its Java name
 * and a hyphenated XQuery name in two maps. getFunction later picks among same-named overloads by
 * scoring the call's argument types against each candidate, and it rejects ties.
 * JavaTypeComprehension turns a Java parameter type into a SequenceType and a collection kind, and
 * converts an XQuery argument into the matching Java value. createXQResult and JXQModuleResult
 * turn a Java return value back into a sequence.
 */
package com.minetra.xquery.java;

import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

import minetra.engine.AbstractAtomicValue;
import minetra.engine.JavaValueNode;
import minetra.engine.ExpandedQName;
import minetra.engine.QueryContext;
import minetra.engine.ReadOnlyIterator;
import minetra.engine.ResultSequence;
import minetra.engine.SequenceType;
import minetra.engine.SourceInfo;
import minetra.engine.XQueryValue;

public class JavaModule {

	/**
	 * Maps a function name, in Java or XQuery spelling, to every overload registered under it; one
	 * function object sits in two lists when its two names differ.
	 */
	private HashMap<String, ArrayList<JavaXQueryFunction>> functions = new HashMap<String, ArrayList<JavaXQueryFunction>>();
	/**
	 * Keyed by both spellings like functions, but each key holds one variable, so a later variable
	 * with the same name replaces the earlier one.
	 */
	private HashMap<String, JavaXQueryVariable> variables = new HashMap<String, JavaXQueryVariable>();
	/**
	 * Shared Java-class-to-SequenceType table read by JavaTypeComprehension.fromType; a class
	 * missing here, such as a user class, gets a Java-value type from javaType instead. Primitive
	 * and boxed forms receive the same type code, so int and Integer parameters score alike in
	 * getFunction.
	 */
	private final static HashMap<Class<?>,SequenceType> CLASSES = new HashMap<Class<?>,SequenceType>();
	private final String namespace;

	static {
		CLASSES.put(Object.class, SequenceType.ITEM_ONE);
		CLASSES.put(int.class, SequenceType.ofAtomicType((short)307));
		CLASSES.put(Integer.class, SequenceType.ofAtomicType((short)307));
		CLASSES.put(long.class, SequenceType.ofAtomicType((short)306));
		CLASSES.put(Long.class, SequenceType.ofAtomicType((short)306));
		CLASSES.put(float.class, SequenceType.ofAtomicType((short)302));
		CLASSES.put(Float.class, SequenceType.ofAtomicType((short)302));
		CLASSES.put(double.class, SequenceType.ofAtomicType((short)303));
		CLASSES.put(Double.class, SequenceType.ofAtomicType((short)303));
		CLASSES.put(String.class, SequenceType.ofAtomicType((short)318));
		CLASSES.put(BigInteger.class, SequenceType.ofAtomicType((short)305));
		CLASSES.put(BigDecimal.class, SequenceType.ofAtomicType((short)304));
		CLASSES.put(MinetraXQueryValueIf.class, SequenceType.ITEM_ONE);
		CLASSES.put(MinetraNodeIf.class, SequenceType.NODE_ONE);
		CLASSES.put(Node.class, SequenceType.NODE_ONE);
		CLASSES.put(Element.class, SequenceType.ofNodeType(Node.ELEMENT_NODE,(short)0));
		CLASSES.put(Attr.class, SequenceType.ofNodeType(Node.ATTRIBUTE_NODE,(short)0));
		CLASSES.put(ProcessingInstruction.class, SequenceType.ofNodeType(Node.PROCESSING_INSTRUCTION_NODE,(short)0));
		CLASSES.put(Comment.class, SequenceType.ofNodeType(Node.COMMENT_NODE,(short)0));
		CLASSES.put(Document.class, SequenceType.ofNodeType(Node.DOCUMENT_NODE,(short)0));
		CLASSES.put(MinetraDocumentIf.class, SequenceType.ofNodeType(Node.DOCUMENT_NODE,(short)0));
		CLASSES.put(Text.class, SequenceType.ofNodeType(Node.TEXT_NODE,(short)0));
	}

	public JavaModule(SourceInfo info,String namespace, Class<?> clazz) {
		this.namespace = namespace;

		/* Every <i>public</i> (inherited) <b>method</b> of this class gets mapped
		 * to a function.
		 */
		Method[] methods = clazz.getMethods();
		// For a class, getMethods also returns public methods inherited from superclasses,
		// Object's toString and hashCode among them, so these become callable functions too.
		for (Method m : methods) {
			addFunction(new JavaXQueryMethod(m));
		}

		/* Only the public <i>declared</i> <b>constructors</b> are mapped to a function.
		 */
		Constructor<?>[] constructors = clazz.getDeclaredConstructors();
		// getDeclaredConstructors returns private and protected constructors as well, hence the
		// public test; Java constructors are not inherited, so only this class's own are
		// registered.
		for (Constructor<?> c : constructors) {
			if ((Modifier.isPublic(c.getModifiers()))) {
				addFunction(new JavaXQueryConstructor(c));
			}
		}

		/* Every <b>public static member field</b> of this class gets mapped
		 * to a Java value variable in the XQuery module.
		 */
		Field[] fields = clazz.getFields();
		// getFields lists public fields, inherited ones included; instance fields are skipped
		// because there is no object to read them from.
		for (Field f : fields) {
			int modifiers = f.getModifiers();
			if (Modifier.isStatic(modifiers)) {
				JavaXQueryVariable jvar = JavaXQueryVariable.construct(f);
				addVariable(jvar);
			}
		}
	}

	/**
	 * Registers the variable under both names; when the two are equal, the second put just stores
	 * the same entry again.
	 */
	private void addVariable(JavaXQueryVariable jvar) {
		variables.put(jvar.getJavaName(), jvar);
		variables.put(jvar.getXQueryName(), jvar);
	}

	/**
	 * Appends rather than replaces, so overloads sharing a name collect in one list for
	 * getFunction to choose from.
	 */
	private void addFunction(JavaXQueryFunction jfunc) {
		String xqname = jfunc.getXQueryName();
		String jname = jfunc.getJavaName();

		ArrayList<JavaXQueryFunction> list;
		list = functions.get(xqname);

		if (list == null) {
			list = new ArrayList<JavaXQueryFunction>(3);
			functions.put(xqname, list);
		}
		list.add(jfunc);
		// The second registration makes the function reachable by its Java spelling too; a
		// constructor, for example, is filed under new and under the class name that
		// JavaXQueryConstructor passes.
		if (!(xqname.equals(jname))) {
			list = functions.get(jname);
			if (list == null) {
				list = new ArrayList<JavaXQueryFunction>(3);
				functions.put(jname, list);
			}
			list.add(jfunc);
		}
	}

	/**
	 * Puts a hyphen before each run of capitals, except at the start, and lowercases everything.
	 * getFooBar gives get-foo-bar. getURL gives get-url, because the run U-R-L gets a single
	 * hyphen. URLValue gives urlvalue, since V continues the capital run. Any non-capital
	 * character, digits included, ends a run.
	 */
	public static String javaToXQueryName(String name) {
		StringBuilder res = new StringBuilder(name.length() + 2);
		boolean wasUpper = false;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (Character.isUpperCase(c)) {
				if (!wasUpper) {
					wasUpper = true;
					if (res.length() > 0) {
						res.append('-');
					}
				}
			} else {
				wasUpper = false;
			}
			res.append(Character.toLowerCase(c));
		}
		return res.toString();
	}

	/**
	 * Returns null when the name is unknown or when no overload's checkNargs accepts argc;
	 * otherwise it returns the lowest-scoring accepted candidate.
	 */
	public JavaXQueryFunction getFunction(SourceInfo info, String name, SequenceType[] args) {
		ArrayList<JavaXQueryFunction> list = functions.get(name);
		if (list == null) {
			return null;
		}
		int argc = args.length;
		int distance=0;
		int optimum=Integer.MAX_VALUE;
		JavaXQueryFunction best=null;
		JavaXQueryFunction tied=null;

		// Each candidate gets a penalty score for mismatching argument types; the lowest score wins.
		for (JavaXQueryFunction func : list) {
			if (!func.checkNargs(argc)) {
				continue;
			}
			distance = 0;
			SequenceType[] ftypes = func.getTypes(argc);
			for (int i=0;i<argc;i++) {
				SequenceType ftype = ftypes[i];
				SequenceType argtype = args[i];
				// For each argument, a sequence-type match adds the position index i, so a
				// matching argument at position 2 still costs 2, while a mismatch adds 50. A
				// schema type that is not a subtype adds 100. For a node parameter, a node kind
				// that is not a subtype adds 1000; for an atomic parameter, any schema type other
				// than the identical one adds 1. So one matching argument with the identical
				// atomic type scores 0, and the same argument against a wider atomic supertype
				// scores 1.
				distance += argtype.matchesSequenceType(ftype) ? i : 50;
				distance += AbstractAtomicValue.isSubtypeOf(argtype.getSchemaType(), ftype.getSchemaType()) ? 0 : 100;
				if (!ftype.isAtomic()) {
					distance += AbstractAtomicValue.isSubtypeOf(argtype.getNodeType(), ftype.getNodeType()) ? 0 : 1000;
				}
				else {
					distance += ftype.getSchemaType() == argtype.getSchemaType() ?  0:1;
				}
				// Cardinality codes are compared as raw numbers. A parameter with code 0 penalises
				// argument codes 1 and 2 by 20 and code 3 by 10. A parameter with code 1 penalises
				// codes 0 and 3 by 20 and code 2 by 10. Any other parameter code adds nothing.
				if (ftype.getCardinality() == 0) {
					switch (argtype.getCardinality()) {
						case 1:
						case 2:
							distance += 20;
							break;
						case 3:
							distance += 10;
							break;
					}
				} else if (ftype.getCardinality() == 1) {
					switch (argtype.getCardinality()) {
						case 0:
						case 3:
							distance += 20;
							break;
						case 2:
							distance += 10;
							break;
					}
				}
			}
			// Scores 5, 3, 3 leave the second candidate as best and the third as tied, which
			// throws. Scores 3, 3, 1 clear the tie when the third arrives, and that third
			// candidate is returned. Only the last tied candidate is kept for the message.
			if (distance < optimum) {
				best = func;
				optimum = distance;
				tied = null;
			} else if (distance == optimum) {
				tied = func;
			}
		}
		// A tie counts only when no later candidate scored better.
		if (tied != null) {
			throw new MinetraXQueryParseException(info, null, "Ambigous function match: cannot disambiguate type of \n" + best +"\n vs. \n" + tied + "\n for argument types \n" + Arrays.toString(args) + ".\nAdd 'treat as' statemens to parameters to get more concrete argument types.");
		}
		return best;
	}

	public JavaXQueryVariable getVariable(String qn) {
		return variables.get(qn);
	}

	/**
	 * The returned values view lists a variable twice when its Java and XQuery names differ.
	 */
	public Collection<JavaXQueryVariable> getVariables() {
		return variables.values();
	}

	/**
	 * The order of the tests matters. An object that is both an Iterator and an Iterable is read
	 * as an Iterator. Only reference arrays pass the Object[] test, so an int[] comes back as one
	 * item. Anything else, null included, becomes a one-element iterator. The resulting sequence
	 * is lazy and reads the Java iterator only as getNext is called.
	 */
	public static ResultSequence createXQResult(SourceInfo info, QueryContext context, Object object) {
		Iterator<?> res;
		if (object instanceof Iterator) {
			res = (Iterator<?>)object;
		}
		else if (object instanceof Iterable) {
			res = ((Iterable<?>)object).iterator();
		}
		else if (object instanceof Object[]) {
			res = Arrays.asList((Object[])object).iterator();
		}
		else if (object instanceof Enumeration) {
			res = new EnumerationIterator(object);
		}
		else {
			res = Collections.singleton(object).iterator();
		}

		return new JXQModuleResult(info,context,res);
	}

	/**
	 * Converts one XQuery item into the Java value a parameter of type st expects; the codes
	 * tested here are the ones that CLASSES and javaType assign.
	 */
	public static Object xqueryToJava(SequenceType st, XQueryValue val) {
		// Java value items are handed back as the wrapped Java object
		if (st.getNodeType() == 401) {
			if (val instanceof JavaValueNode) {
				return ((JavaValueNode)val).getValue();
			}
			return val;
		}
		// Each case pairs with a CLASSES entry. For example, 307, registered for int and Integer,
		// is read with asInt, and 318, registered for String, with asString. Codes not listed fall
		// back to the node kind, and an unknown node kind is an internal error.
		switch (st.getSchemaType()) {
			case 318 : return val.asString();
			case 303 : return val.asDouble();
			case 302 : return val.asFloat();
			case 305 : return val.asInteger();
			case 304 : return val.asDecimal();
			case 307 : return val.asInt();
			case 306 : return val.asLong();
			default:
				switch (st.getNodeType()) {
					case 502 : return val.asPersistentNode();
					case 507 : return val;
					default : throw new MinetraXQueryInternalException("Illegal schema type in Java XQuery module "+st);
				}
		}
	}

	/**
	 * Adapts an Enumeration, received as Object and cast once here, to Iterator; removal is not
	 * supported.
	 */
	private final static class EnumerationIterator implements Iterator<Object> {

		private Enumeration<?> e;

		private EnumerationIterator(Object object) {
			e = (Enumeration<?>)object;
		}

		public boolean hasNext() {
			return e.hasMoreElements();
		}

		public Object next() {
			return e.nextElement();
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Sequence over the Java objects produced by a method or constructor; it holds only the
	 * iterator and pulls from it on demand.
	 */
	public static class JXQModuleResult extends ResultSequence {

		private final Iterator<?> it;

		public JXQModuleResult(SourceInfo info,QueryContext context,Iterator<?> it) {
			super(info, context);
			this.it = it;
		}

		@Override
		public XQueryValue getNext() {
			XQueryValue val = null;
			while (val == null && it.hasNext()) {
				Object tmp = it.next();
				val = AbstractAtomicValue.wrap(tmp,context);
				if (val == null) {
					val = new JavaValueNode(tmp);
				}
			}
			return val;
		}

		@Override
		public int getProperties() {
			return 0;
		}
	}

	public String getNamespace() {
		return namespace;
	}

	/**
	 * Describes how one Java parameter or return type looks from XQuery. It holds the SequenceType
	 * used in getFunction scoring, the form the value takes (a single value, a lazy iterator, a
	 * list, an array or a set) and the element class used when building arrays.
	 */
	final static class JavaTypeComprehension {

		private final SequenceType type;
		private final short collectionType;
		private final Class<?> clazz;

		public final static short COLLECTION_NONE = 1;
		public final static short COLLECTION_ITERATOR_ITERABLE = 2;
		public final static short COLLECTION_COLLECTION = 3;
		public final static short COLLECTION_ARRAY = 4;
		public final static short COLLECTION_SET = 5;

		private JavaTypeComprehension(SequenceType type,short collectionType,Class<?> clazz) {
			this.type = type;
			this.collectionType = collectionType;
			this.clazz = clazz;
		}

		/**
		 * Cardinality 0 is passed for single values and 1 for every collection kind; the chosen
		 * class is then looked up in CLASSES or handed to javaType.
		 */
		public static JavaTypeComprehension fromType(Type paramType) {
			short collectionType = COLLECTION_NONE;
			short cardinality = 0;
			Class<?> clazz = null;
			if (paramType instanceof ParameterizedType) {
				ParameterizedType ptype = (ParameterizedType)paramType;
				Type type = ptype.getRawType();
				if (type instanceof Class) {
					clazz = (Class<?>)type;
					// These tests ask whether the declared type can hold the object that convert
					// will build. Object and Enumeration accept a ConvertingIterator, supertypes
					// of ArrayList such as List or Collection accept a list, and Set accepts a
					// HashSet. Because the tests run in this order, a Collection parameter
					// receives a list and never a set.
					if (clazz.isAssignableFrom(ConvertingIterator.class)) {
						collectionType = COLLECTION_ITERATOR_ITERABLE;
					}
					else if (clazz.isAssignableFrom(ArrayList.class)) {
						collectionType = COLLECTION_COLLECTION;
					}
					else if (clazz.isAssignableFrom(HashSet.class)) {
						collectionType = COLLECTION_SET;
					}
					if (collectionType != COLLECTION_NONE) {
						Type atype = ptype.getActualTypeArguments()[0];
						// For List<? extends Node> the element class becomes Node; if the element
						// type is a type variable or is itself parameterized, clazz keeps the raw
						// collection class.
						if (atype instanceof WildcardType) {
							WildcardType wtype = (WildcardType)atype;
							Type upperBound = wtype.getUpperBounds()[0];
							if (upperBound instanceof Class) {
								clazz = (Class<?>)upperBound;
							}
						}
						else if (atype instanceof Class) {
							clazz = (Class<?>)atype;
						}
						cardinality = 1;
					}
				}
			}
			else if (paramType instanceof Class) {
				clazz = (Class<?>)paramType;
				// For String[] the element class is String, and convert later builds a String[]
				// with exactly that component type.
				if (clazz.isArray()) {
					clazz = clazz.getComponentType();
					cardinality = 1;
					collectionType = COLLECTION_ARRAY;
				}
				else if (clazz.isAssignableFrom(ConvertingIterator.class)) {
					collectionType = COLLECTION_ITERATOR_ITERABLE;
					cardinality = 1;
					clazz = Object.class;
				}
				else if (clazz.isAssignableFrom(ArrayList.class)) {
					collectionType = COLLECTION_COLLECTION;
					cardinality = 1;
					clazz = Object.class;
				}
				else if (clazz.isAssignableFrom(HashSet.class)) {
					collectionType = COLLECTION_SET;
					cardinality = 1;
					clazz = Object.class;
				}
			}
			// Reached for types that are neither classes nor parameterized classes, such as a bare
			// type variable; these are treated as a single Object value.
			if (clazz == null) {
				clazz = Object.class;
			}
			SequenceType st = CLASSES.get(clazz);
			if (st == null) {
				st = javaType(clazz.getName());
			}
			st = st.intersectCardinality(cardinality);
			return new JavaTypeComprehension(st,collectionType,clazz);
		}

		/**
		 * Builds the type for any class that CLASSES lacks, using node-type code 401 with the
		 * class's binary name as the local part; xqueryToJava checks for the same code and unwraps
		 * JavaValueNode items.
		 */
		public static SequenceType javaType(String classname) {
			return SequenceType.create((short)401, new ExpandedQName("","",classname), (short)0, (short)0);
		}

		public Object convert(ResultSequence arg) {
			Object res = null;
			XQueryValue val;
			switch (collectionType) {
				// Reads only the first item of the argument; any further items are not consumed.
				case COLLECTION_NONE:
					val = arg.getNext();
					res = xqueryToJava(type, val);
					break;
				// Returns at once without reading anything, so the argument sequence is consumed
				// only while the Java code iterates over it.
				case COLLECTION_ITERATOR_ITERABLE:
					return new ConvertingIterator(arg,type);
				case COLLECTION_COLLECTION:
				case COLLECTION_ARRAY:
					ArrayList<Object> l = new ArrayList<Object>();
					while ((val = arg.getNext()) != null) {
						l.add(xqueryToJava(type, val));
					}
					// Array.newInstance creates an array of the element class itself, for example
					// String[] rather than Object[]; reflective invocation rejects an Object[]
					// where a String[] parameter is declared.
					if (collectionType == COLLECTION_ARRAY) {
						res = l.toArray((Object[])Array.newInstance(clazz, l.size()));
					}
					else {
						res = l;
					}
					break;
				case COLLECTION_SET:
					HashSet<Object> s = new HashSet<Object>();
					while ((val = arg.getNext()) != null) {
						s.add(xqueryToJava(type, val));
					}
					res = s;
					break;
			}
			return res;
		}

		/**
		 * Lazy adapter, usable as both Iterator and Enumeration, that converts each item with
		 * xqueryToJava only when it is requested.
		 */
		private final static class ConvertingIterator extends ReadOnlyIterator<Object> implements Enumeration<Object> {

			private final ResultSequence inner;
			private final SequenceType st;
			private boolean empty;
			private XQueryValue tmp;

			private ConvertingIterator(ResultSequence inner, SequenceType st) {
				this.inner = inner;
				this.st = st;
			}

			/**
			 * Looks one item ahead and buffers it in tmp; the empty flag stops further getNext
			 * calls once the sequence has returned null.
			 */
			public boolean hasNext() {
				if (tmp != null) {
					return true;
				}
				if (empty) {
					return false;
				}
				tmp = inner.getNext();
				if (tmp == null) {
					empty = true;
				}
				return tmp != null;
			}

			/**
			 * Uses the buffered item when hasNext fetched one and otherwise pulls directly, so
			 * next also works without a preceding hasNext.
			 */
			public Object next() {
				Object res;
				if (tmp != null) {
					res = xqueryToJava(st, tmp);
					tmp = null;
				}
				else {
					res = xqueryToJava(st, inner.getNext());
				}
				return res;
			}

			public boolean hasMoreElements() {
				return hasNext();
			}

			public Object nextElement() {
				return next();
			}
		}

		public SequenceType getSequenceType() {
			return type;
		}

		public short getCollectionType() {
			return collectionType;
		}
	}

	public boolean hasFunction(String localPart, int argc) {
		// If no function has this name, get returns null and no function matches.
		ArrayList<JavaXQueryFunction> list = functions.get(localPart);
		if (list == null) return false;
		for (JavaXQueryFunction func: list) {
			// Requires an exact argc match, whereas getFunction asks each candidate through
			// checkNargs.
			if (func.argc == argc) return true;
		}
		return false;
	}
}
