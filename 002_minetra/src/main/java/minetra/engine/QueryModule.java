/*
 * Holds one compiled query with its settings and runs it on demand. Each evaluate builds a fresh
 * QueryContext, plus one for each imported module registered by namespace, then pulls results from
 * the body expression. A non-modifying query is returned lazily. For a modifying query the results
 * are read out in full, then the pending modifications are applied and, depending on the
 * validation mode, changed documents are revalidated. The timers of the latest evaluation are kept
 * for getTimes, and the debug stream defaults to standard output unless one was set beforehand.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryFilterIf;
import com.minetra.query.interfaces.MinetraXQueryPolicyIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.interfaces.IterableIterator;
import org.apache.commons.io.output.WriterOutputStream;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * A compiled query module.
 * 
 * A {@link QueryModule} stores the result of query compilation so that the same query can be evaluated repeatedly.
 *
 */
public class QueryModule {
  private final Expression body;
  private final int numVars;
  private final List<GlobalVariableDecl> declaredVars;
  private final List<CompiledFunction> functions;
  private final Map<String,QueryModule> importedModules;
  private final String moduleNamespace;
  private final String functionNamespace;
  private final String baseURI;
  private final String defaultCollation;
  private final int validation;
  private final boolean modifying;
  /**
   * Replaced on every evaluate with the new context's timers; null until the first evaluate.
   */
  private HashMap<String,TimedExpr.Timer> timers;
  private final boolean preserveTypes;
  private final boolean preserveNamespaces;
  private final QueryDebugSettings settings;
  private final MinetraXQueryCompilerIf.XMLVersion xmlVersion;
  /**
   * Set by setDebugStream so that evaluate does not replace a caller's stream with System.out.
   */
  private boolean debugSet;
  
  public QueryModule(
      final String moduleNamespace,
      final String functionNamespace,
      final Expression expr,
      final int numVars,
      final List<GlobalVariableDecl> declaredVars,
      final List<CompiledFunction> functions,
      final Map<String,QueryModule> importedModules,
      final String baseURI,
      final String defaultCollation,
      final boolean preserveTypes,
      final boolean preserveNamespaces,
      final QueryDebugSettings settings,
      final boolean modifying,
      final int validation,
      final MinetraXQueryCompilerIf.XMLVersion xmlVersion) {
    this.moduleNamespace = moduleNamespace;
    this.functionNamespace = functionNamespace;
    this.body = expr;
    this.numVars = numVars;
    this.declaredVars = declaredVars;
    this.functions = functions;
    this.importedModules = importedModules;
    this.baseURI = baseURI;
    this.defaultCollation = defaultCollation;
    this.preserveTypes = preserveTypes;
    this.preserveNamespaces = preserveNamespaces;
    this.settings = settings;
    this.modifying = modifying;
    this.validation = validation;
    this.xmlVersion = xmlVersion;
  }
  
  /**
   * Evaluate a query. For a modifying query the result is collected first and the
   * pending modifications are applied afterwards.
   */
  public IterableIterator<? extends MinetraXQueryValueIf> evaluate(
      final PersistentNode context,
      final Map<ExpandedQName, List<?>> params,
      final Map<ExpandedQName, MinetraXQueryExtensionFunctionIf> externalFunctions,
      final DocumentNode creationDoc,
      final MinetraXQueryPolicyIf securityPolicy,
      final MinetraXQueryFilterIf documentFilter,
      final int documentFilterSizeHint) {
    if (!debugSet) setDebugStream(System.out);
    final QueryContext privateContext = createContext(context, params, externalFunctions, creationDoc, securityPolicy, documentFilter, documentFilterSizeHint);
    // Keep this run's timers for getTimes; a later evaluate replaces them.
    this.timers = privateContext.getTimers();
    final ResultSequence result=body.createResult(privateContext, true);
    if (!this.modifying) {
      // Results are produced lazily as the caller iterates.
      return new ResultSequenceIterator(result);
    } else {
      // Every result is read out before any modification is applied, so the body is fully
      // evaluated before the data changes.
      final ArrayList<XQueryValue> values = new ArrayList<XQueryValue>();
      XQueryValue val = null;
      while ((val = result.getNext()) != null) values.add(val);
      final List<Updatable> mods = privateContext.getModifications();
      // get the validation mode
      switch (this.validation) {
      // Mode 0 applies the modifications without revalidation.
      case 0:
        for (final Updatable mod : mods) mod.apply();
        break;
      case 1:
      case 2:
      {
        // A set, so a document touched by several modifications is revalidated once, after all
        // modifications are applied.
        final HashSet<DocumentNode> docs = new HashSet<DocumentNode>();
        for (final Updatable mod : mods) {
          mod.apply();
          for (final PersistentNode node : mod.getNodes()) {
            final DocumentNode doc = node.getDocument();
            // Only documents that belong to a library, have a document element and had validation
            // attempted on it are revalidated.
            if (doc != null && doc.getOwnerLibrary() != null && doc.getDocumentElement() != null && doc.getDocumentElement().getValidationAttempted() != 0) docs.add(doc);
          }
        }
        for (final DocumentNode doc : docs) {
          // Mode 2 passes true to validateDocument; a non-null message aborts with XQDY0027, and
          // by then the modifications are already applied.
          final String errorMessage = ValidateExpression.validateDocument(doc, this.validation == 2);
          if (errorMessage != null) throw new MinetraXQueryErrorException(null, "XQDY0027", "Revalidation of the document " + doc.getFullPath() + " after modification failed: " + errorMessage);
        }
      } break;
      default:
        break;
      }
      // The collected values are returned as an iterator over the list.
      return WrappedIterator.of(values.iterator());      
    }
  }

  /**
   * Builds the per-evaluation context from this module's compiled parts and the caller's
   * arguments, and passes the same arguments down to every imported module.
   */
  private QueryContext createContext(
      final  PersistentNode context,
      final Map<ExpandedQName, List<?>> params,
      final Map<ExpandedQName, MinetraXQueryExtensionFunctionIf> externalFunctions,
      final DocumentNode creationDoc,
      final MinetraXQueryPolicyIf securityPolicy,
      final MinetraXQueryFilterIf documentFilter, int documentFilterSizeHint) {
    final QueryContext privateContext = 
        new QueryContext(
            context,
            params, 
            creationDoc,
            this.numVars,
            this.functions,
            externalFunctions,
            this.declaredVars,
            this.baseURI,
            this.defaultCollation,
            this.preserveTypes,
            this.preserveNamespaces,
            securityPolicy,
            this.xmlVersion,
            documentFilter,
            documentFilterSizeHint);
    // recursively create and register the contexts of the imported modules
    if (this.importedModules != null) {
      for (final String ns : this.importedModules.keySet()) {
        // Each import gets a new context through its own createContext, so imports of imports are
        // built too, and a module reached by two paths gets a separate context on each.
        privateContext.registerModule(ns, this.importedModules.get(ns).createContext(
            context, params, externalFunctions, creationDoc, securityPolicy, documentFilter, documentFilterSizeHint));
      }
    }
    return privateContext;
  }
  
  public List<GlobalVariableDecl> getDeclaredVars() {
    return declaredVars;
  }
  public List<CompiledFunction> getFunctions() {
    return functions;
  }
  public String getModuleNamespace() {
    return moduleNamespace;
  }
  public String getFunctionNamespace() {
    return functionNamespace;
  }

  public boolean isModifying() {
    return modifying;
  }
  
  /**
   * Converts each timer to its recorded time; timers is null before the first evaluate, so call
   * this only afterwards.
   */
  public HashMap<String,Long> getTimes() {
    final HashMap<String,Long> times = new HashMap<String,Long>(timers.size());
    for (final Map.Entry<String, TimedExpr.Timer> entry : timers.entrySet()) {
      times.put(entry.getKey(), entry.getValue().getTime());
    }
    return times;
  }
  
  /**
   * Forwards the option to the settings object given at construction.
   */
  public void setOption(final ExpandedQName name, final String value) {
    settings.setOption(name, value);
  }
  public void setDebugStream(final PrintStream debug) {
    this.debugSet = true;
    settings.setDebugStream(debug);
  }
  public void setDebugStream(final PrintWriter debug) {
    // The writer is wrapped as a byte stream using the platform default charset, then handled like
    // a PrintStream.
    setDebugStream(new PrintStream(new WriterOutputStream(debug, Charset.defaultCharset())));
  }
  public IterableIterator<? extends MinetraXQueryValueIf> evaluate(
      final PersistentNode context, final DocumentNode creationDoc,
      final MinetraXQueryPolicyIf securityPolicy) {
    // Passes empty parameter and extension-function maps, no document filter and a size hint of 0.
    return evaluate(context, new HashMap<ExpandedQName,List<?>>(0), new HashMap<ExpandedQName,MinetraXQueryExtensionFunctionIf>(0), creationDoc, securityPolicy, null, 0);
  }
  
}
