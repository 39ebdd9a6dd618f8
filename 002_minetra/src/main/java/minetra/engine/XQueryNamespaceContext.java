package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryParseException;

/**
 * Keeps prefix bindings as a linked chain of Scope objects whose head is the current scope.
 * Bindings are never removed, only bypassed by restoring an older head.
 */
public class XQueryNamespaceContext
{
	/**
	 * A Scope stores a mapping for a certain scope (an expression within which
	 * the prefix->URI binding is visible).
	 */
	public static class Scope
	{

		private String uri;

		private String prefix;

		/**
		 * Scopes form a chain where the newest binding shadows the older ones, so lookup walks
		 * from the innermost scope outward.
		 */
		private Scope parent;

		/**
		 * Creates a new Scope object.
		 */
		public Scope(final String prefix, final String uri, final Scope parent)
		{
			this.prefix = prefix;
			this.uri = uri;
			this.parent = parent;
		}

		/**
		 * Returns the URI bound to the specified prefix in this scope or one of
		 * its parents, or null if the prefix is not bound.
		 */
		public String resolvePrefix(final String prefix)
		{
			// The first match from the current scope wins. After add("p", "a") and add("p", "b"),
			// "p" resolves to "b", and restoring the earlier head brings back "a".
			Scope current = this;
			while (current != null)
			{
				// Assumes prefix is non-null on every stored scope; the prefix passed in can be
				// null and simply never matches.
				if (current.prefix.equals(prefix)) return current.uri;
				current = current.parent;
			}
			return null;
		}
	}

	/**
	 * Head of the chain. It is non-null once the constructor has run, and resolvePrefix relies on
	 * that, so setScope must not be given null.
	 */
	private Scope scope;

	/**
	 * Creates a new namespace context. The prefixes xml, xs, xsi, fn, local, op
	 * and minetra are initially bound to their namespaces.
	 */
	public XQueryNamespaceContext()
	{
		// The built-in prefixes go in first, so they sit at the outer end of the chain. A later
		// add of the same prefix shadows them, except xml, which add keeps fixed.
		add("xml", "http://www.w3.org/XML/1998/namespace");
		add("xs", "http://www.w3.org/2001/XMLSchema");
		add("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		add("fn", "http://www.w3.org/2005/xpath-functions");
		add("local", "http://www.w3.org/2005/xquery-local-functions");
		add("op", "http://www.w3.org/2003/05/xpath-operators");
		add("minetra", "http://www.x-hive.com/2001/08/xquery-functions");
	}

	public Scope getScope()
	{
		return scope;
	}

	/**
	 * Restoring a scope taken earlier from getScope drops every binding added since. The parser
	 * does this after each direct element constructor to end that element's xmlns bindings.
	 */
	public void setScope(final Scope scope)
	{
		this.scope = scope;
	}

	/**
	 * Binds the specified prefix to the specified URI in the scope of the
	 * current scope.
	 */
	public void add(final String prefix, final String uri)
	{
		// Both directions of the xml binding are checked, so the xml prefix and the XML namespace
		// can only ever go together, as the XQST0070 messages state.
		if ("xml".equals(prefix) && !"http://www.w3.org/XML/1998/namespace".equals(uri))
			throw new MinetraXQueryParseException(null, "XQST0070", "Binding the 'xml' prefix to a different namespace URI than 'http://www.w3.org/XML/1998/namespace' is forbidden.");
		if ("http://www.w3.org/XML/1998/namespace".equals(uri) && !"xml".equals(prefix))
			throw new MinetraXQueryParseException(null, "XQST0070", "Binding the XML namespace URI 'http://www.w3.org/XML/1998/namespace' to a prefix other than 'xml' is forbidden.");
		// A new binding is pushed as a new scope and never overwrites one, so an earlier prefix
		// binding stays reachable through parent.
		scope = new Scope(prefix, uri, scope);
	}

	/**
	 * Returns the URI bound to the specified prefix in the scope of the current
	 * scope.
	 */
	public String resolvePrefix(final String prefix)
	{
		return scope.resolvePrefix(prefix);
	}

	/**
	 * These helpers use fixed prefixes and URIs and never consult a context, so rebinding fn or xs
	 * in a query leaves their names unchanged.
	 */
	public static final ExpandedQName xsName(final String localname)
	{
		return new ExpandedQName("xs", "http://www.w3.org/2001/XMLSchema", localname);
	}

	public static final ExpandedQName fnName(final String localname)
	{
		return new ExpandedQName("fn", "http://www.w3.org/2005/xpath-functions", localname);
	}

	public static final ExpandedQName opName(final String localname)
	{
		return new ExpandedQName("op", "http://www.w3.org/2003/05/xpath-operators", localname);
	}

	public static final ExpandedQName minetraName(final String localname)
	{
		return new ExpandedQName("minetra", "http://www.x-hive.com/2001/08/xquery-functions", localname);
	}
}
