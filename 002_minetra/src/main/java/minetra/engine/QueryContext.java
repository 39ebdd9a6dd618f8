package minetra.engine;

import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryFilterIf;
import com.minetra.query.interfaces.MinetraXQueryPolicyIf;

import java.net.URL;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The mutable context of an XQuery evaluation.
 */
public final class QueryContext implements Cloneable {

  /** creates an empty context */
  public QueryContext(PersistentNode rootCtx, Map<ExpandedQName, List<?>> parameters, DocumentNode sources, int varCount, List<CompiledFunction> functions,
      Map<ExpandedQName, MinetraXQueryExtensionFunctionIf> extensionFunctions, List<GlobalVariableDecl> globalVariables, String baseUri, String collation,
      boolean preserveTypes, boolean preserveNamespaces, MinetraXQueryPolicyIf policy, MinetraXQueryCompilerIf.XMLVersion v, MinetraXQueryFilterIf documentFilter, int filterFrequency) {
    // Each slot starts out null, and setVariable asserts on that.
    variableValues = new PropertiesProvider[varCount]; // Default value is null
    int globVarCount = globalVariables.size();
    LazyVariable[] globalVarCtx = new LazyVariable[globVarCount];
    for (int i = 0; i < globVarCount; i++) {
      // Every global variable is wrapped lazily with this context, so it is evaluated on first
      // use, not during construction.
      globalVarCtx[i] = new LazyVariable(globalVariables.get(i), this);
    }
    baseContext = new GlobalQueryContext(rootCtx, sources, parameters, globalVarCtx, functions, extensionFunctions, baseUri, collation, preserveTypes, preserveNamespaces, policy, v,
        documentFilter, filterFrequency);
    // Without an explicit base URI, the URI comes from the library: the library itself when it is
    // type 201, otherwise its owner library, and "/" when neither is present.
    if (baseContext.getBaseURI() == null) {
      ContainerNode lib = getLibrary();
      if (lib == null) {
        baseContext.setBaseURI("/");
      }
      else if (lib.getNodeType() == MinetraNodeIf.LIBRARY_NODE) {
        baseContext.setBaseURI(lib.getFullPath());
      }
      else {
        ContainerNode node = lib.getOwnerLibrary();
        if (node == null) {
          baseContext.setBaseURI("/");
        }
        else {
          baseContext.setBaseURI(node.getFullPath());
        }
      }
    }
  }

  /**
   * Clones the context.
   * 
   * @return a clone of the context
   */
  public QueryContext cloneContext() {
    try {
      QueryContext cloned = (QueryContext) super.clone();
      // The slot array is copied so that setting a variable in the clone does not affect this
      // context. The base context is still shared.
      cloned.variableValues = new PropertiesProvider[variableValues.length];
      System.arraycopy(variableValues, 0, cloned.variableValues, 0, variableValues.length);
      return cloned;
    }
    catch (CloneNotSupportedException csne) {
      throw new MinetraXQueryInternalException("Cloning XQueryContext failed");
    }
  }

  /**
   * Creates a context for an expression, with its own variable slots.
   * 
   * @param expr
   *          expression for which context is created.
   * @return
   *          context based on environment for this expression.
   */
  public QueryContext forExpression(FunctionCall expr, int varCount, SourceInfo info, ExpandedQName variable) {
    try {
      // The new context gets fresh empty slots sized for the expression. The base context stays
      // shared.
      QueryContext newContext = (QueryContext) clone();
      newContext.expression = expr;
      newContext.variableValues = new PropertiesProvider[varCount];
      return newContext;
    }
    catch (CloneNotSupportedException e) {
      throw new MinetraXQueryInternalException(info, "Cloning of an XQueryContext failed.");
    }
  }

  /**
   * Gets the session associated with this context.
   * 
   * @return
   *          the active session
   */
  public BaseSession getStore() {
    return baseContext.getSession();
  }

  /**
   * Returns an iterator for all query parameters for the given name.
   * 
   * @return
   *          the set we can choose from
   */
  public Iterator<?> iterate(ExpandedQName n) {
    return baseContext.parameterIterator(n);
  }

  /**
   * Returns the library that is top-level for this context.
   * 
   * @return
   *          the top-level library
   */
  public ContainerNode getLibrary() {
    return baseContext.getContextNode();
  }

  /**
   * Returns the static context of this context.
   * 
   * @return
   *          the static context
   */
  public StoredLibrary getStaticContext() {
    return baseContext.getContextLibrary();
  }

  /**
   * Returns the root context for this context.
   * 
   * @return
   *          the root context
   */
  public PersistentNode getRootContext() {
    return baseContext.getContext();
  }

  /**
   * Gets the base URI from this context.
   * 
   * @return
   *          the base URI
   */
  public String getBaseURI() {
    return baseContext.getBaseURI();
  }

  /**
   * Gets the collection registry for this context.
   * 
   * @return
   *          the collection registry
   */
  public DocumentNode getCollectionRegistry() {
    return baseContext.getTemporaryDocument();
  }

  /**
   * Adds a variable value to a context (based on slot number)
   * 
   * @param varnum
   *          the variable's id
   * @param value
   *          the variable's value
   */
  public void setVariable(final int varnum, final PropertiesProvider value) {
    // negative slot numbers are not stored
    if (varnum >= 0) {
      // Each slot may be bound only once per context. A negative slot number is ignored without
      // any effect.
      assert variableValues[varnum] == null : variableValues[varnum];
      variableValues[varnum] = value;
    }
  }

  /**
   * Gets a variable value from this context (based on slot number)
   * 
   * @param varnum
   *          the variable's id
   * @return
   *          the variable's value
   */
  public PropertiesProvider getVariable(final int varnum) {
    return variableValues[varnum];
  }

  /**
   * Gets a declared variable from the base context.
   * 
   * @param varnum
   *          the variable's id
   * @return
   *          the declared variable
   */
  public LazyVariable getVariableDeclaration(final int varnum) {
    return baseContext.getArgument(varnum);
  }

  /**
   * Gets a proper extension function for an XQuery expression.
   * 
   * @param n
   *          the name of the function
   * @return
   *          the extension
   */
  public MinetraXQueryExtensionFunctionIf getFunction(ExpandedQName n) {
    return baseContext.getExternalFunction(n);
  }

  /**
   * Sets a scope for the context.
   * 
   * @param scope
   *          the scope.
   */
  public void setScope(XQueryNamespaceContext.Scope scope) {
    baseContext.setScope(scope);
  }

  /**
   * Returns the current scope for this context.
   * 
   * @return
   *          the scope currently active
   */
  public XQueryNamespaceContext.Scope getScope() {
    return baseContext.getScope();
  }

  /**
   * Returns the underlying base context.
   * 
   * @return
   *          the base context
   */
  public GlobalQueryContext getBaseContext() {
    return baseContext;
  }

  /**
   * Gets a calendar.
   * 
   * @param alias
   *          the time zone
   * @return
   *          the calendar
   */
  public GregorianCalendar getCalendar(String alias) {
    return baseContext.getCalendar(alias);
  }

  /**
   * Gets the document map for this context.
   * 
   * @return
   *          the document map
   */
  public Map<URL, DocumentNode> getDocumentMap() {
    return baseContext.getDocumentCache();
  }

  /**
   * Registers a new module namespace.
   * 
   * @param namespace
   *          the namespace
   * @param context
   *          the associated context
   */
  public void registerModule(String namespace, QueryContext context) {
    baseContext.putSubContext(namespace, context);
  }

  /**
   * Gets a module based on a namespace.
   * 
   * @param namespace
   *          the namespace
   * @return
   *          the module's context
   */
  public QueryContext getModule(String namespace) {
    return baseContext.getSubContext(namespace);
  }

  /**
   * Passes a new list of modifications to the base context.
   * 
   * @param mods
   *          the updatable list
   * @return
   *          the updatable list
   */
  public List<Updatable> updateModifications(List<Updatable> mods) {
    return baseContext.swapUpdates(mods);
  }

  /**
   * Adds a modification to the context.
   * 
   * @param u
   *          a construct
   * @param info
   *          the corresponding source info
   */
  public void addModification(Updatable u, SourceInfo info) {
    baseContext.addUpdate(u, info);
  }

  /**
   * Gets all modifications attached to this context.
   * 
   * @return
   *          the modifications.
   */
  public List<Updatable> getModifications() {
    return baseContext.getUpdates();
  }

  /**
   * Takes the order instruction from this context and clears it.
   * 
   * @return
   *          the order instruction.
   */
  public OrderKeyTracker takeOrderInstruction() {
    // Returns the instruction only once. The next call gets null unless a new one is set.
    OrderKeyTracker retval = orderInstruction;
    orderInstruction = null;
    return retval;
  }

  /**
   * Passes an order instruction with this context.
   * 
   * @param posListMap
   *          order instruction
   */
  public void setOrderInstruction(final OrderKeyTracker posListMap) {
    this.orderInstruction = posListMap;
  }

  public HashMap<String, TimedExpr.Timer> getTimers() {
    return baseContext.getTimers();
  }

  public void pushVariable(final int varnum) {
    baseContext.enterTimers(varnum);
  }

  public void popVariable(final int varnum) {
    baseContext.exitTimers(varnum);
  }

  public void addTimer(String tag, TimedExpr.Timer info) {
    baseContext.addTimer(tag, info);
  }

  public FunctionCall getExpression() {
    return this.expression;
  }

  public boolean isPreservingTypes() {
    return baseContext.isPreserveTypes();
  }

  public MinetraXQueryPolicyIf getSecurityPolicy() {
    return baseContext.getSecurityPolicy();
  }

  // fields
  /** A reference to the context wide context. */
  private GlobalQueryContext baseContext;

  /** Variable values. Variables separately pushed to this context. */
  private PropertiesProvider[] variableValues;

  /** Order instruction, taken by takeOrderInstruction. */
  private OrderKeyTracker orderInstruction;

  private FunctionCall expression;
}
