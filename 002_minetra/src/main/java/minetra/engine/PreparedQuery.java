package minetra.engine;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.query.interfaces.DefaultMinetraXQueryPolicy;
import com.minetra.query.interfaces.MinetraPreparedQueryIf;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.query.interfaces.MinetraXQueryPolicyIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.interfaces.IterableIterator;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * PreparedQuery represents a compiled XQuery module.
 * You can call execute(MinetraSessionIf session) to obtain an iterator
 * or you can call executeOn(MinetraNodeIf node) to obtain an iterator
 *
 * @see         XQueryExecutable
 **/
public class PreparedQuery implements MinetraPreparedQueryIf {
	/** the compiled AST */
	public final QueryModule compiledQuery;

	/** the query security context (who executes the query?) */
	public MinetraXQueryPolicyIf securityPolicy;

	public PreparedQuery(
		String expr,
		MinetraSessionIf session,
		MinetraXQueryPolicyIf policy,
		MinetraXQueryCompilerIf.XMLVersion xmlVersion)
	{
		// Queries prepared from a session use the database root as their context node.
		this(expr,(PersistentNode)session.getDatabase().getRoot(),policy,xmlVersion,false);
	}

	public PreparedQuery(
		String expr,
		PersistentNode context,
		MinetraXQueryPolicyIf policy,
		MinetraXQueryCompilerIf.XMLVersion xmlVersion,
		boolean hasContext)
	{
		// Must run before compilation so the module importer gets the non-null policy chosen by
		// setSecurityPolicy.
		setSecurityPolicy(policy);
		compiledQuery=QueryCompiler.compile(
			expr,
			new ModuleImporter(context,securityPolicy,xmlVersion,false),
			xmlVersion,
			hasContext
		);
	}

	public PreparedQuery(QueryModule query,MinetraXQueryPolicyIf policy) {
		compiledQuery=query;
		// Unlike the compiling constructors, this stores the policy exactly as given, including
		// null.
		securityPolicy=policy;
	}

	public XQueryExecutable createQuery(MinetraSessionIf session) {
		return new XQueryExecutable(session,compiledQuery,securityPolicy);
	}

	public XQueryExecutable createQuery(MinetraNodeIf context) {
		XQueryExecutable query=new XQueryExecutable(context,compiledQuery,securityPolicy);
		return query;
	}

	public IterableIterator<? extends MinetraXQueryValueIf> execute(MinetraSessionIf session) {
		return execute(session,null);
	}

	public IterableIterator<? extends MinetraXQueryValueIf>
	execute(MinetraSessionIf session,MinetraDocumentIf creationDoc)
	{
		// Session execution is evaluation with the database root as the context node.
		PersistentNode context=(PersistentNode)session.getDatabase().getRoot();
		return executeOn(context,creationDoc);
	}

	public IterableIterator<? extends MinetraXQueryValueIf> executeOn(MinetraNodeIf node) {
		return executeOn(node,null);
	}

	public IterableIterator<? extends MinetraXQueryValueIf>
	executeOn(MinetraNodeIf node,MinetraDocumentIf creationDoc)
	{
		PersistentNode newContext=(PersistentNode)node;
		// creationDoc may be null; the plain execute and executeOn overloads pass null.
		IterableIterator<? extends MinetraXQueryValueIf> result =
		compiledQuery.evaluate(
			newContext,
			(DocumentNode)creationDoc,
			securityPolicy
		);
		return result;
	}

	/**
	 * @see com.minetra.query.interfaces.MinetraPreparedQueryIf#getExternalFunctionNames()
	 */
	public List<QName> getExternalFunctionNames() {
		ArrayList<QName> list=new ArrayList<QName>();
		for(
			Iterator<CompiledFunction> it=compiledQuery.getFunctions().iterator();
			it.hasNext();
		) {
			CompiledFunction ufunc=it.next();
			if(ufunc.isExternal()) {
				ExpandedQName name=ufunc.getName();
				// Converts the engine's qualified name into a javax.xml QName, keeping its
				// namespace URI, local part and prefix.
				list.add( new QName(name.getURI(),name.getLocalPart(),name.getPrefix()) );
			}
		}
		return list;
	}

	/**
	 * @see com.minetra.query.interfaces.MinetraPreparedQueryIf#getExternalVariableNames()
	 */
	public List<QName> getExternalVariableNames() {
		ArrayList<QName> list=new ArrayList<QName>();
		for(
			Iterator<GlobalVariableDecl> it=compiledQuery.getDeclaredVars().iterator();
			it.hasNext();
		) {
			GlobalVariableDecl varPair=it.next();
			// Only variables declared external are listed, because they alone must be bound by the
			// caller; a declared type wraps the external declaration in a type assertion.
			Expression init=varPair.getExpression();
			if(init instanceof TypeAssertionExpression) init=((TypeAssertionExpression)init).operand;
			if(init instanceof ExternalVarDecl) {
				ExpandedQName name=varPair.getVariable().getName();
				list.add( new QName(name.getURI(),name.getLocalPart(),name.getPrefix()) );
			}
		}
		return list;
	}

	/**
	 * Sets the security policy. Any query this instance will handle
	 * will use the specified security policy.
	 * N.B. This must happen before calling execute as the execute methods are not
	 * synchronized.
	 * @see com.minetra.query.interfaces.MinetraPreparedQueryIf#setSecurityPolicy(com.minetra.query.interfaces.MinetraXQueryPolicyIf)
	 */
	public synchronized void setSecurityPolicy(MinetraXQueryPolicyIf policy) {
		// A null policy is replaced by a default policy built with true.
		securityPolicy=(policy==null ? new DefaultMinetraXQueryPolicy(true) : policy);
	}

	public void setOption(QName name,String value) {
		// Locks the shared compiled module so settings changes do not interleave with one another.
		synchronized( compiledQuery ) {
			compiledQuery.setOption(new ExpandedQName(name),value);
		}
	}

	public void setDebugStream(PrintStream debug) {
		synchronized( compiledQuery ) {
			compiledQuery.setDebugStream(debug);
		}
	}

	public void setDebugStream(PrintWriter debug) {
		synchronized( compiledQuery ) {
			compiledQuery.setDebugStream(debug);
		}
	}
}
