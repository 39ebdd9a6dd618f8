/*
 * Base for an ANTLR parser of XQuery, holding the static state that grammar actions build up: the
 * variable scope, the namespace context, prolog flags, imported XQuery and Java modules, and user
 * functions. Actions call into it to resolve prefixed names, import modules, and register
 * functions while rejecting duplicates. Errors are reported as exceptions carrying source
 * positions. rewriteFlwor restructures a clause chain around an order-by node, moving type-70
 * bindings that nothing references after that node, ahead of the return expression. isEquivalent
 * compares two tree nodes shallowly.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;
import com.minetra.error.xquery.MinetraXQueryUnsupportedException;
import com.minetra.xquery.java.JavaModule;
import com.minetra.xquery.java.JavaXQueryVariable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.Parser;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

public abstract class XQueryParserBase extends Parser {
   /**
    * These names start with a percent sign, which XML names cannot contain, so they cannot clash
    * with variables a user declares.
    */
   public static final ExpandedQName TUPLE_VAR_NAME = new ExpandedQName("", "", "%$");
   public static final ExpandedQName POSITION_VAR_NAME = new ExpandedQName("", "", "%position");
   public static final ExpandedQName SIZE_VAR_NAME = new ExpandedQName("", "", "%size");
   public final VariableScope variableScope = new VariableScope();
   public final XQueryNamespaceContext namespaceContext = new XQueryNamespaceContext();
   public QueryDebugSettings staticContext = new QueryDebugSettings();
   public boolean inFunctionBody;
   /**
    * Namespace used by resolveQName for unprefixed names when type is 2.
    */
   public String functionNamespace = "http://www.w3.org/2005/xpath-functions";
   public boolean hasPrologOption;
   public boolean preserveSpace;
   public boolean allowsUpdates;
   public boolean isOrderedMode;
   public boolean hasSchemaImport;
   public boolean hasBaseUri;
   public boolean isModule;
   public boolean hasDefaultCollation;
   public boolean constructionStrip;
   public int maxRecursionDepth = 6;
   public boolean hasEmptyOrderDecl;
   public HashSet<String> declaredNamespaces = new HashSet();
   public boolean hasUpdatingQuery;
   public HashMap<String, List<String>> moduleExports = new HashMap();
   public HashMap<String, QueryModule> importedModules = new HashMap();
   public ArrayList<CompiledFunction> userFunctions = new ArrayList();
   /**
    * importModule uses it for the security policy, the context library and loading XQuery modules,
    * so it must be set before any import.
    */
   public ModuleImporter moduleLoader;
   /**
    * Keyed by the import namespace; addFunction reads it to detect clashes with user functions.
    */
   public final HashMap<String, JavaModule> javaModules = new HashMap();
   private String filename;

   public XQueryParserBase(TokenStream stream) {
      super(stream);
   }

   public String getFilename() {
      return this.filename;
   }

   public void setFilename(String filename) {
      this.filename = filename;
   }

   /**
    * True when hasUpdatingQuery is set or any imported module's isModifying returns true.
    */
   public boolean isUpdating() {
      if (this.hasUpdatingQuery) {
         return true;
      } else {
         for(QueryModule query : this.importedModules.values()) {
            if (query.isModifying()) {
               return true;
            }
         }

         return false;
      }
   }

   public SourceInfo currentInfo() {
      // LT(-1) is the most recently consumed token.
      CommonToken token = (CommonToken)this.input.LT(-1);
      return this.sourceInfo(token);
   }

   public SourceInfo sourceInfo(CommonToken token) {
      return new SourceInfo(this.getFilename(), token);
   }

   public SourceInfo infoFor(QueryTreeNode node) {
      return createInfo(this.getFilename(), node);
   }

   public static SourceInfo createInfo(String filename, QueryTreeNode node) {
      return new SourceInfo(filename, node);
   }

   /**
    * A Java import is recognised by a "java:" prefix on the namespace or on the only location
    * hint, and the text after those five characters is the class name. Example: namespace
    * "java:java.lang.Math" gives class "java.lang.Math".
    */
   public void importModule(String namespace, ArrayList<String> locations, SourceInfo info) {
      JavaModule mod = null;
      String className = null;
      if (namespace.startsWith("java:")) {
         className = namespace.substring(5);
      } else if (locations.size() == 1 && locations.get(0).startsWith("java:")) {
         className = locations.get(0).substring(5);
      }

      if (className != null) {
         // The policy is checked before loadJavaModule is called, so this method never loads a
         // denied class.
         if (!this.moduleLoader.getPolicy().allowMinetraJava(className)) {
            throw new MinetraXQuerySecurityException(info, "XQST0073", "Query not allowed to import Java module " + namespace);
         } else {
            try {
               mod = ModuleImporter.loadJavaModule(info, namespace, className, this.moduleLoader.getContextLibrary());
               // Stored by namespace so that addFunction can detect a user function clashing with
               // one of this module's functions.
               this.javaModules.put(namespace, mod);

               // each Java variable is reachable under both its Java and its XQuery name
               for(JavaXQueryVariable jvar : mod.getVariables()) {
                  VariableBinding var = this.variableScope.declare(new ExpandedQName("", namespace, jvar.getJavaName()), false, true, true);
                  var.variable = jvar;
                  var = this.variableScope.declare(new ExpandedQName("", namespace, jvar.getXQueryName()), false, true, true);
                  var.variable = jvar;
               }

            } catch (MinetraXQueryException e) {
               throw e;
            }
         }
      } else {
         try {
            // The loader's import state is saved here and set back after the module's variables
            // are copied, so importing leaves it as it was.
            ModuleImporter.ModuleImport backup = this.moduleLoader.getModuleImport();
            QueryModule module = this.moduleLoader.importModule(namespace, locations, info);
            // The namespace in the import has to equal the namespace the module declares;
            // otherwise XQST0059 is raised.
            if (!namespace.equals(module.getModuleNamespace())) {
               this.raiseParseError(info, "XQST0059", "module import with wrong namespace declared, was: " + namespace + " expected (from module): " + module.getModuleNamespace());
            }

            this.importedModules.put(namespace, module);

            // Copies each global variable of the module into this parser's scope, making it
            // visible to the importing query.
            for(GlobalVariableDecl varPair : module.getDeclaredVars()) {
               this.variableScope.addCopy(varPair.getVariable());
            }

            this.moduleLoader.setModuleImport(backup);
         } catch (MinetraXQueryException e) {
            // An error inside the imported module is rethrown as a parse error at the import site,
            // carrying the module's W3C code and the exception as its cause.
            this.raiseParseErrorWithCause(info, e.getW3CCode(), e, "Error in imported module");
         }

      }
   }

   /**
    * Follows child-1 links down the chain and adds child to the first node that has no child at
    * index 1. The recursion is as deep as the chain is long.
    */
   public void appendToLast(QueryTreeNode to, QueryTreeNode child) {
      QueryTreeNode current = to.getChildAt(1);
      if (current == null) {
         to.addChild(child);
      } else {
         this.appendToLast(current, child);
      }

   }

   /**
    * Reorders a clause chain around an order-by node. Type-70 bindings whose variables the
    * ordering and forTree never reference are detached by pruneUnusedBindings. The order node is
    * then spliced in after the leading type-74 and type-75 nodes, and its binder vars are
    * recollected from the chain below it. The detached bindings, followed by returnTree, or
    * returnTree alone, are added as its child. The order node is returned as the root when no
    * leading nodes precede it; otherwise forTree is returned.
    */
   public QueryTreeNode rewriteFlwor(QueryTreeNode forTree, QueryTreeNode orderTree, QueryTreeNode returnTree) {
      List<VariableBinding> vars = this.collectLetVars(forTree, (List)null);
      List<VariableBinding> orderVars = this.collectVarRefs(orderTree, (List)null);
      orderVars = this.collectVarRefs(forTree, orderVars);
      // vars keeps only the bound variables that some reference uses, and only these stay in front
      // of the order node.
      vars.retainAll(orderVars);
      QueryTreeNode unused = this.pruneUnusedBindings(forTree, (Collection)vars);
      QueryTreeNode expr2 = this.spliceExpression(orderTree, forTree, vars);
      vars = this.collectLetVars(expr2, (List)null);
      orderTree.setBinderVars(vars);
      if (unused != null) {
         this.appendToLast(unused, returnTree);
         orderTree.addChild(unused);
      } else {
         orderTree.addChild(returnTree);
      }

      // With no leading type-74 or type-75 nodes, spliceExpression returns forTree itself, so the
      // order node becomes the new root.
      if (forTree == expr2) {
         forTree = orderTree;
      }

      return forTree;
   }

   /**
    * Walks the chain along child 1. For type-70 and type-74 nodes it collects xqType, and
    * declaredType when present, but only bindings whose sequence is positive; type-75 nodes are
    * passed over. A type-23 node ends the walk and receives the list as its binder vars. If the
    * chain ends without one, a new type-23 node is appended and receives the list. Any other type
    * is reported as a malformed tree.
    */
   private List<VariableBinding> collectLetVars(QueryTreeNode forClauses, List<VariableBinding> vars) {
      if (vars == null) {
         vars = new ArrayList();
      }

      if (forClauses.getType() != 70 && forClauses.getType() != 74) {
         if (forClauses.getType() != 75) {
            if (forClauses.getType() == 23) {
               forClauses.setBinderVars(vars);
               return vars;
            } else {
               throw new MinetraXQueryInternalException(this.infoFor(forClauses), "malformed order by query tree");
            }
         }
      } else {
         if (forClauses.xqType.sequence > 0) {
            vars.add(forClauses.xqType);
         }

         if (forClauses.declaredType != null && forClauses.declaredType.sequence > 0) {
            vars.add(forClauses.declaredType);
         }
      }

      QueryTreeNode rightChild = forClauses.getChildAt(1);
      if (rightChild != null) {
         return this.collectLetVars(rightChild, vars);
      } else {
         QueryTreeNode tupleBinder = new QueryTreeNode(forClauses, 23, "tuple binder");
         tupleBinder.setBinderVars(vars);
         forClauses.addChild(tupleBinder);
         return vars;
      }
   }

   /**
    * Removes in place each type-70 node whose xqType and declaredType are both missing from
    * usedVars. The removed nodes are returned linked through child 1, or null if there are none. A
    * removed node is copied and then overwritten by its successor through copyFrom, so its
    * parent's link stays valid, and the same position is checked again. The walk stops at a
    * type-23 node or at the end of the chain.
    */
   private QueryTreeNode pruneUnusedBindings(QueryTreeNode origTree, Collection<VariableBinding> usedVars) {
      if (origTree != null && origTree.getType() != 23) {
         QueryTreeNode nextAST = origTree.getChildAt(1);
         if (origTree.getType() == 70) {
            boolean used = usedVars.contains(origTree.xqType) || usedVars.contains(origTree.declaredType);
            if (!used) {
               QueryTreeNode unusedAtt = origTree.copyNode();
               origTree.copyFrom(nextAST);
               QueryTreeNode nextUnused = this.pruneUnusedBindings(origTree, usedVars);
               if (nextUnused == null) {
                  // The copy still points at its old successor, so that link is dropped or
                  // replaced with the next removed node.
                  unusedAtt.deleteChild(1);
               } else {
                  unusedAtt.setChild(1, nextUnused);
               }

               return unusedAtt;
            }
         }

         QueryTreeNode unusedAtt = this.pruneUnusedBindings(nextAST, usedVars);
         return unusedAtt;
      } else {
         return null;
      }
   }

   /**
    * Collects, depth first, the binding referenced by every type-159 node in the tree; duplicates
    * are kept.
    */
   private List<VariableBinding> collectVarRefs(QueryTreeNode ast, List<VariableBinding> vars) {
      if (vars == null) {
         vars = new ArrayList();
      }

      if (ast.getType() == 159) {
         vars.add(ast.xqType);
      }

      for(QueryTreeNode child : ast) {
         this.collectVarRefs(child, vars);
      }

      return vars;
   }

   /**
    * Skips the leading run of type-74 and type-75 nodes along child 1, removing each type-74
    * variable from vars. The first node after the run becomes obe's first child, and if the run
    * was not empty its last node is linked to obe. That first node is returned. The run must end
    * before the chain does, which the type-23 node from collectLetVars ensures.
    */
   private QueryTreeNode spliceExpression(QueryTreeNode obe, QueryTreeNode expr, Collection<VariableBinding> vars) {
      QueryTreeNode curr;
      for(curr = expr; curr.getType() == 74 || curr.getType() == 75; curr = expr.getChildAt(1)) {
         if (curr.getType() == 74) {
            vars.remove(curr.xqType);
         }

         expr = curr;
      }

      obe.addFirstChild(curr);
      if (expr != curr) {
         expr.setChild(1, obe);
      }

      return curr;
   }

   public ExpandedQName resolveName(QueryTreeNode ast, int type) {
      return this.resolveToken(ast.getCommonToken(), type);
   }

   public ExpandedQName resolveNameWithPrefix(QueryTreeNode ast, String qname, int type) {
      return this.resolveQName(ast.getCommonToken(), qname, type);
   }

   public ExpandedQName resolveToken(CommonToken token, int type) {
      String qname = token.getText();
      return this.resolveQName(token, qname, type);
   }

   /**
    * The prefix is the text before the position held in colon, and the local part is the text
    * after it. With no prefix, "*" gives a full wildcard. Otherwise the URI is the one bound to
    * the empty prefix for type 0 or 3, functionNamespace for type 2, and null for any other type.
    * A prefix of "*" gives the URI "*", and an unbound prefix raises XPST0081.
    */
   public ExpandedQName resolveQName(CommonToken token, String qname, int type) {
      int colon = qname.indexOf(58);
      if (colon == -1) {
         if (qname.equals("*")) {
            return new ExpandedQName("", "*", "*");
         } else {
            String uri;
            switch (type) {
               case 0:
               case 3:
                  uri = this.namespaceContext.resolvePrefix("");
                  break;
               case 2:
                  uri = this.functionNamespace;
                  break;
               default:
                  uri = null;
            }

            return new ExpandedQName("", uri, qname);
         }
      } else {
         String prefix = qname.substring(0, colon);
         String uri;
         if (prefix.equals("*")) {
            uri = "*";
         } else {
            uri = this.namespaceContext.resolvePrefix(prefix);
            if (uri == null) {
               throw new MinetraXQueryParseException(this.sourceInfo(token), "XPST0081", "Unbound namespace prefix used in " + qname);
            }
         }

         String local = qname.substring(colon + 1);
         return new ExpandedQName(prefix, uri, local);
      }
   }

   /**
    * Rejects a function whose name and argument count match a built-in, a function of the Java
    * module imported under the same namespace, or an earlier user function, each with XQST0034.
    * One name with different argument counts is allowed.
    */
   public void addFunction(CompiledFunction function) {
      ExpandedQName name = function.getName();
      int argc = function.getArgCount();
      if (BuiltinFunctions.hasFunction(name, argc)) {
         throw new MinetraXQueryParseException(function.getInfo(), "XQST0034", "Duplicate function definition: there is more than one function with the name " + name + " and " + argc + " parameters (built-in library function and user defined)");
      } else {
         JavaModule mod = this.javaModules.get(function.getName().getURI());
         if (mod != null && mod.hasFunction(function.getName().getLocalPart(), argc)) {
            throw new MinetraXQueryParseException(function.getInfo(), "XQST0034", "Duplicate function definition: there is more than one function with the name " + name + " and " + argc + " parameters (Java module function and user defined)");
         } else {
            // Linear scan, so declaring n functions costs about n squared comparisons in total.
            for(CompiledFunction func : this.userFunctions) {
               if (argc == func.getArgCount() && name.equals(func.getName())) {
                  throw new MinetraXQueryParseException(function.getInfo(), "XQST0034", "Duplicate function definition: there is more than one function with the name " + name + " and " + argc + " parameters (both user defined)");
               }
            }

            this.userFunctions.add(function);
         }
      }
   }

   public QueryDebugSettings getStaticContext() {
      return this.staticContext;
   }

   /**
    * This and each raise method below always throw and never return normally.
    */
   public void raiseError(SourceInfo info, String code, String message) {
      throw new MinetraXQueryErrorException(info, code, message);
   }

   public void raiseParseError(SourceInfo info, String code, String message) {
      throw new MinetraXQueryParseException(info, code, message);
   }

   private void raiseParseErrorWithCause(SourceInfo info, String code, MinetraXQueryException cause, String message) {
      throw new MinetraXQueryParseException(info, code, cause, message);
   }

   public void raiseUnsupported(SourceInfo info, String message) {
      throw new MinetraXQueryUnsupportedException(info, message);
   }

   public void raiseUnsupportedWithCode(SourceInfo info, String w3cCode, String message) {
      throw new MinetraXQueryUnsupportedException(info, w3cCode, message);
   }

   public Token getRecognitionToken(RecognitionException re) {
      return re.token;
   }

   /**
    * Throws instead of printing. An error that carries a token becomes XPST0003 at that token, and
    * one without a token becomes an internal error. The message uses the names from TokenNames,
    * not origTokenNames.
    */
   public void displayRecognitionError(String[] origTokenNames, RecognitionException ex) {
      CommonToken token = (CommonToken)this.getRecognitionToken(ex);
      SourceInfo info = new SourceInfo(this.getFilename(), token);
      String msg = this.getErrorHeader(ex) + " " + this.getErrorMessage(ex, TokenNames.getTokenNames());
      if (token == null) {
         throw new MinetraXQueryInternalException(info, msg);
      } else {
         throw new MinetraXQueryParseException(info, "XPST0003", msg);
      }
   }

   /**
    * Shallow comparison that never looks at children. Identical references, both null included,
    * are equal; one null or different types are not. For the first list of types the text must
    * match. For the second list, the qName values must be the same reference or equal. For type
    * 159 the bindings must be the same object, or both node texts must be "%$". Any other type is
    * equal by type alone.
    */
   public static boolean isEquivalent(QueryTreeNode a, QueryTreeNode b) {
      if (a == b) {
         return true;
      } else if (a != null && b != null) {
         if (a.getType() != b.getType()) {
            return false;
         } else {
            switch (a.getType()) {
               case 28:
               case 37:
               case 134:
               case 165:
               case 168:
               case 172:
               case 178:
               case 180:
               case 183:
               case 186:
               case 187:
               case 198:
               case 199:
               case 200:
                  return a.getText().equals(b.getText());
               case 35:
               case 133:
               case 142:
               case 189:
               case 191:
               case 195:
               case 201:
                  if (a.qName == b.qName) {
                     return true;
                  }

                  if (a.qName == null ^ b.qName == null) {
                     return false;
                  }

                  return a.qName.equals(b.qName);
               case 159:
                  if (a.xqType == b.xqType) {
                     return true;
                  } else {
                     if (a.xqType == null ^ b.xqType == null) {
                        return false;
                     }

                     if (a.getText().equals("%$") && b.getText().equals("%$")) {
                        return true;
                     }

                     return false;
                  }
               default:
                  return true;
            }
         }
      } else {
         return false;
      }
   }
}
