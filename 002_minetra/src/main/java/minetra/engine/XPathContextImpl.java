/*
 * Holds what an XPath evaluation looks up: a root node, namespace prefixes, function-to-class
 * bindings and variable values. Each map is created lazily on its first write. The root session's
 * timestamp is captured at construction, and most methods compare it with the current one,
 * throwing INVALID_CONTEXT once it differs. A context is therefore usable only while that
 * timestamp stays unchanged. On prefix lookup, local namespaces shadow the bindings added through
 * addNamespaceBinding.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.error.MinetraException;
import com.minetra.xpath.interfaces.MinetraXPathContextIf;

import java.util.HashMap;

import org.w3c.dom.Node;

/**
 * Implementation of XPath context providing every method from {@link MinetraXPathContextIf}.
 */
public class XPathContextImpl implements MinetraXPathContextIf,XPathContext {
	
	/**
	 * Cached information of the version of the root node of the context.
	 */
	private long rootVersion;
	
	/**
	 * Absolute root of this context.
	 */
	private Node absoluteRoot;
	
	/**
	 * Table of namespace bindings.
	 */
	private HashMap namespaceBindings;
	
	/**
	 * Table of function bindings.
	 */
	private HashMap functionBindings;
	
	/**
	 * Table of variable bindings.
	 */
	private HashMap variableBindings;
	
	/**
	 * Table of local namespaces.
	 */
	private HashMap localNamespaces;
	
	/**
	 * Constructor to build an XPath context for the given root node.
	 */
	public XPathContextImpl(final Node absoluteRoot) {
		this.absoluteRoot=absoluteRoot;
		// absoluteRoot must already be set here, because currentVersion reads its session.
		rootVersion=currentVersion();
	}
	
	private long currentVersion() {
		// The cast requires the root to be a PersistentNode; any other Node class throws
		// ClassCastException.
		return ((PersistentNode)absoluteRoot).getSession().getCurrentTimeStamp();
	}
	private void checkVersion() {
		// rootVersion is assigned only in the constructor, so once the timestamp moves, every
		// checked call keeps failing.
		if(rootVersion != currentVersion()) {
			throw new MinetraException(MinetraException.INVALID_CONTEXT);
		}
	}

	public Node getRootNode() {
		checkVersion();
		return absoluteRoot;
	}
	
	public String getNamespaceUri(final String prefix) {
		checkVersion();
		String result=null;
		// If both maps bind the same prefix, the local URI wins; an unknown prefix yields null.
		if(localNamespaces!=null) {
			result=(String)localNamespaces.get(prefix);
		}
		if(result==null && namespaceBindings!=null) {
			result=(String)namespaceBindings.get(prefix);
		}
		return result;
	}
	
	public void setLocalNamespace(final String prefix,final String uri) {
		checkVersion();
		if(localNamespaces == null) {
			localNamespaces = new HashMap();
		}
		localNamespaces.put(prefix,uri);		
	}
	
	public void clearLocalNamespaces() {
		checkVersion();
		// Only local prefixes are cleared; bindings added via addNamespaceBinding remain.
		if(localNamespaces!=null) {
			localNamespaces.clear();
		}
	}

	public String getFunctionBinding(final String functionName) {
		checkVersion();
		if(functionBindings!=null) {
			return (String)functionBindings.get(functionName);
		} else {
			return null;
		}
	}
	
	public AbstractValue getVariableBinding(final String varName) {
		checkVersion();
		if(variableBindings!=null) {
			return (AbstractValue)variableBindings.get(varName);
		} else {
			return null;
		}
	}
	
	public Node getNextNode() {
		// Neither node accessor keeps iteration state or checks the version; both return null.
		return null;
	}
	
	public Node getOriginNode() {
		return null;
	}
	
	public void addNamespaceBinding(final String uri,final String prefix) {
		checkVersion();
		if(namespaceBindings==null) {
			namespaceBindings=new HashMap();
		}
		// The parameters arrive as (uri, prefix) but the map is keyed by prefix, so repeating a
		// prefix replaces its earlier URI.
		namespaceBindings.put(prefix,uri);
	}

	public void addFunctionBinding(final String methodName,final String className) {
		checkVersion();
		if(functionBindings==null) {
			functionBindings=new HashMap();
		}
		functionBindings.put(methodName,className);
	}
	
	public void putVariable(final String name,final Object binding) {
		checkVersion();
		if(variableBindings==null) {
			variableBindings=new HashMap();
		}
		// The binding is stored as given, while getVariableBinding casts it to AbstractValue, so
		// values put here must be of that type.
		variableBindings.put(name,binding);
	}
	
	public void addVariableBinding(final String name,final boolean binding) {
		checkVersion();
		// Each typed overload wraps the Java value in an engine value object before delegating to
		// putVariable.
		putVariable(name, new BooleanValue(binding));
	}

	public void addVariableBinding(final String name,final double binding) {
		checkVersion();
		putVariable(name,new NumberValue(binding));
	}
	
	public void addVariableBinding(final String name,final String binding) {
		checkVersion();
		putVariable(name,new XPathString(binding));
	}
	
	public void addVariableBinding(final String name,final MinetraNodeIteratorIf binding) {
		checkVersion();
		// Node iterators are wrapped in an IteratorNodeSet, while the location overload below uses
		// an IteratorSequence. Both then sit inside a NodeSetValue.
		putVariable(name,new NodeSetValue(new IteratorNodeSet(binding)));
	}

	public void addVariableBinding(final String name,final MinetraLocationIteratorIf binding) {
		checkVersion();
		putVariable(name,new NodeSetValue(new IteratorSequence(binding)));
	}	
	
}
