package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.error.xquery.MinetraXQueryUnknownFunctionException;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.xquery.java.JavaModule;
import com.minetra.xquery.java.JavaXQueryFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.TreeNodeStream;
import org.antlr.runtime.tree.TreeParser;

/**
 * Base class for XQuery tree parsers; holds the state used
 * while building the query.
 */
public abstract class XQueryTreeParser extends TreeParser {

  public Map<String,QueryModule> queries;

  // Java modules by namespace URI
  public HashMap<String,JavaModule> modules;

  public QueryDebugSettings staticContext;

  // Resolves type definitions by name
  public SchemaResolver namespaceResolver;

  // the strict XQueryTypeException handling mode
  public boolean strictMode;

  // construction mode for constructed nodes
  public boolean constructionStrict;

  // the module namespace for this compiled XQuery program
  public String moduleNamespace;

  // the default function namespace for this compile XQuery program
  // function:     fn http://www.w3.org/2005/xpath-functions
  public String functionNamespace = "http://www.w3.org/2005/xpath-functions";

  // variableCount is used to assign slots to variables
  public int variableCount;

  // maxVariableCount is used to save the value of variableCount over a
  // module boundary so we can rewind variableCount
  public int maxVariableCount;

  // the global variables resulting from the VarDecls
  public ArrayList<GlobalVariableDecl> globalVariables = new ArrayList<GlobalVariableDecl>();

  // the user-defined functions resulting from the FunctionDecl`
  public ArrayList<CompiledFunction> userFunctions;

  // the filename/url where the query was read
  private String fileName;

  //Check to see whether this query contains any update statements
  public boolean usesUpdates;

  //Are updating expressions allowed here?
  public boolean updatingAllowed = true;

  //XML version for this query
  public MinetraXQueryCompilerIf.XMLVersion xmlVersion;

  public XQueryTreeParser(TreeNodeStream i) {
    super(i);
  }

  public QueryModule parseModule() throws RecognitionException {

    //Put all the global variables of dependent modules in our list of global variables
    if (queries != null) {
      // Global variables of imported modules are added before the body is parsed, so the body can
      // see them.
      for (Iterator<QueryModule> i = queries.values().iterator(); i.hasNext();) {
        globalVariables.addAll(i.next().getDeclaredVars());
      }
    }

    return parseQueryBody();
  }

  public abstract QueryModule parseQueryBody() throws RecognitionException;


  public QueryModule createQuery(Expression expr, String baseURI, String defaultCollation,
      int revalidation) {
    // keep the highest variable count
    if (variableCount > maxVariableCount) {
      // The frame size passed on is the largest count seen in any scope.
      maxVariableCount = variableCount;
    }

    return new QueryModule(moduleNamespace, functionNamespace, expr, maxVariableCount,
        globalVariables, userFunctions, queries, baseURI, defaultCollation, strictMode,
        constructionStrict, staticContext, usesUpdates, revalidation, xmlVersion);
  }


  /**
   * Reset variable count at end of top-level module scope.
   */
  public void endScope() {
    if (variableCount > maxVariableCount) {
      maxVariableCount = variableCount;
    }
    // Slot numbers start over for the next module; maxVariableCount keeps the highest value
    // reached.
    variableCount = 0;
  }

  /**
   * Assign a slot to a variable if it is used (sequence > 0)
   *
   * @param var  binding of variable to assign to stack slot
   */
  public void assignSlotIfUsed(VariableBinding var) {
    // Variables with sequence 0 are never used and get no slot.
    if (var.sequence > 0) {
      var.slot = variableCount++;
    }
  }

  /**
   * Set the file name for error messages.
   *
   * @param newName  name of file to read
   */
  public void setFilename(String newName) {
    fileName = newName;
  }


  /**
   * Get the file name used for error messages.
   *
   * @return filename or null if unset
   */
  public String getFilename() {
    return fileName;
  }

  /**
   * @param exprList The list of expressions
   * @param info     the SourceInfo object for this expression
   * @return the sequence expressions
   */
  public Expression createSequence(List<Expression> exprList, SourceInfo info) {
    int size = exprList.size();

    // 0 expressions give an EmptySequenceExpr, 1 gives that expression itself, and more give a
    // SequenceExpression.
    switch (size) {
      case 0:
        return new EmptySequenceExpr(info);
      case 1:
        return exprList.get(0);
      default:
        Expression[] operands = exprList.toArray(new Expression[size]);
        return new SequenceExpression(info, operands);

    }
  }

  /**
  * Tests a function call and rewrites it if needed
  */
  public Expression createFunctionCall(SourceInfo info, ExpandedQName name,
                                       Expression[] args, boolean tailCallable, XQueryNamespaceContext.Scope localms)  {

    // check if function is a constructor and if function is built-in
    // if function is not recognized, an exception is thrown
    if (name.getURI().length() == 0) {
      throw new MinetraXQueryErrorException(null, "XPST0081", "No namespace in scope for QName \"" + name + '\"');
    }

    // Test if we have a constructor
    int argc = args.length;

    // check if call is constructor call
    if (AbstractAtomicValue.lookupTypeCode(name) == 333) {
      throw new MinetraXQueryTypeException(info, "XPST0017",
          "No constructor function exists for xs:NOTATION");
    }
    // A single argument whose name is a known atomic or schema type becomes a cast, not a function
    // call.
    if (argc == 1 && (AbstractAtomicValue.lookupTypeCode(name) != 0 ||
        namespaceResolver.getTypeDefinition(name) != null)) {
      return new CastExpression(info, name, localms, namespaceResolver, args[0], true);
    }

    // Try to find the function
    FunctionDefinition func = BuiltinFunctions.find(name, argc);

    if (func != null) {
      // Updating calls are refused where updatingAllowed is false; otherwise they mark the query
      // as using updates.
      if (func.isUpdating()) {
        if (!updatingAllowed) {
          throw new MinetraXQueryParseException(info, "XUST0001",
              "Updating function not allowed here");
        }
        usesUpdates = true;
      }
      return new FunctionCall(info, func, localms, args);
    }

    JavaModule mod = modules.get(name.getURI());
    if (mod != null) {
      //Construct the sequence types
      SequenceType[] st = new SequenceType[args.length];
      for (int i = 0; i < args.length; i++) {
        st[i] = args[i].getType();
      }
      JavaXQueryFunction function = mod.getFunction(info, name.getLocalPart(), st);
      if (function != null) {
        return new FunctionCall(info, function, localms, args);
      }
    }

    // Try to find it as user-defined function
    FunctionLookupResult lookup = lookupFunction(name, argc);

    if (lookup == null) {
      throw new MinetraXQueryUnknownFunctionException(info, name + "/" + argc);
    }
    CompiledFunction ufunc = lookup.function;

    if (ufunc.isUpdating()) {
      if (!updatingAllowed) {
        throw new MinetraXQueryParseException(info, "XUST0001",
            "Updating function not allowed here");
      }
      usesUpdates = true;
    }
    if (ufunc.isExternal()) {
      return new ExternalFunctionCall(info, ufunc, args);
    }
    // Tail-callable calls get TailFunctionCall instead of a plain FunctionCall.
    if (tailCallable) {
      return new TailFunctionCall(info, ufunc, args, FunctionLookupResult.isImport(lookup));
    }
    return new FunctionCall(info, ufunc, args, FunctionLookupResult.isImport(lookup));
  }

  public CompiledFunction findFunction(ExpandedQName name, int argc) {
    FunctionLookupResult functionLookup = lookupFunction(name, argc);
    return (functionLookup != null) ? functionLookup.function : null;
  }


  public FunctionLookupResult lookupFunction(ExpandedQName name, int argc) {
    // try to find it as user-defined function
    // match name and argc against the user list
    Iterator<CompiledFunction> i;
    // Local functions take precedence over imported ones, and both name and argument count must
    // match.
    for (i = userFunctions.iterator(); i.hasNext();) {
      CompiledFunction ufunc = i.next();
      if (ufunc.getArgCount() == argc && ufunc.getName().equals(name)) {
        return new FunctionLookupResult(ufunc, false);
      }
    }

    // try to find it as function in an imported module
    QueryModule module = (queries != null) ? queries.get(name.getURI()) : null;
    if (module != null) {
      Iterator<CompiledFunction> j = module.getFunctions().iterator();
      while (j.hasNext()) {
        CompiledFunction ufunc = j.next();
        if (ufunc.getArgCount() == argc && ufunc.getName().equals(name)) {
          return new FunctionLookupResult(ufunc, true);
        }
      }
    }
    return null;
  }


  /**
   * Assign a slot to a variable
   *
   * @param var  binding of variable to assign to stack slot
   */
  public void assignSlot(VariableBinding var) {
    var.slot = variableCount++;
  }


  /**
   * After body of for or let.
   */
  public void leaveVariable(VariableBinding var) {
  }


  /**
   * As part of a for or let.
   */
  public void enterVariable(VariableBinding var) {
  }


  public SourceInfo createInfo(QueryTreeNode ast) {
    return new SourceInfo(getFilename(), ast);
  }


  public SourceInfo createNamedInfo(QueryTreeNode ast, ExpandedQName fnName) {
    return new SourceInfo(getFilename(), ast, fnName);
  }

  public void addVariable(VariableBinding variable, Expression expr, int nVars) {
    globalVariables.add(new GlobalVariableDecl(variable, expr, nVars));
  }


  public void addStep(StepTreeNode node, StepTreeNode step) {
    // Types 1 to 3 replace the left step. Any other step goes to the right; a second one is
    // combined with the first under a type 6 node, so adding A and then B gives right = (A, B).
    switch (step.type) {
      case 1:
      case 2:
      case 3:
        node.left = step;
        break;
      default:
        if (node.right == null) {
          node.right = step;
        } else {
          // combine the existing right step and the new one under an AND node
          StepTreeNode andnode = new StepTreeNode();
          andnode.type = 6;
          andnode.left = node.right;
          andnode.right = step;
          node.right = andnode;
        }
    }
  }

  static final class FunctionLookupResult {

    public CompiledFunction function;

    private boolean imported;

    private FunctionLookupResult(CompiledFunction ufunc, boolean isImport) {
      function = ufunc;
      this.imported = isImport;
    }

    public static boolean isImport(FunctionLookupResult x0) {
      return x0.imported;
    }
  }
}
