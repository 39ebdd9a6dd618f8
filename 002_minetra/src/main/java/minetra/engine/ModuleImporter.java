/*
 * Resolves an XQuery module import for the parser. It checks the import against the policy and
 * records the chain of namespaces being imported, so that cyclic or repeated imports are rejected.
 * It then tries each location in order until one yields source text. Text comes either from the
 * database's stored library tree or, for other URL schemes, over the network as UTF-8. The first
 * text found is compiled with this importer passed along, so nested imports extend the same chain.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.query.interfaces.MinetraXQueryPolicyIf;
import com.minetra.xquery.java.JavaModule;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Used by the parser to access the policy when importing a module.
 */
public class ModuleImporter {
    /**
     * Innermost namespace of the imports in progress, linked to the outer ones; null when no
     * import is in progress.
     */
    private ModuleImport currentImport;
    private final PersistentNode context;
    private final MinetraXQueryPolicyIf policy;
    /**
     * Set only by the constructor and read by hasImports.
     */
    private boolean allowImports;
    private final MinetraXQueryCompilerIf.XMLVersion xmlVersion;

    public ModuleImporter(PersistentNode context, MinetraXQueryPolicyIf policy, MinetraXQueryCompilerIf.XMLVersion xmlVersion,
            boolean allowImports) {
        this.context = context;
        this.policy = policy;
        this.allowImports = allowImports;
        this.xmlVersion = xmlVersion;
    }

    public ModuleImport getModuleImport() {
        return currentImport;
    }

    public void setModuleImport(ModuleImport nmod) {
        currentImport = nmod;
    }

    public QueryModule importModule(String namespace, ArrayList<String> locations, SourceInfo info) {
        // Throw exceptions for unsupported module imports immediately

        if (!policy.allowModuleImport(namespace, Collections.unmodifiableList(locations))) {
            throw new MinetraXQuerySecurityException(info, "XQST0073",
                    "Query not allowed to import module " + namespace);
        }

        // A namespace already on the chain means a module imports itself, directly or through
        // others, e.g. a imports b, which imports a. Otherwise the chain grows by the new
        // namespace.
        if (currentImport != null) {
            if (currentImport.contains(namespace)) {
                throw new MinetraXQueryParseException(info, "XQST0073", "duplicate and/or cyclic module import");
            } else {
                currentImport = currentImport.extend(namespace);
            }
        } else {
            currentImport = new ModuleImport(namespace, null);
        }

        Iterator<String> locIt = locations.iterator();
        String modContent = null;
        String location = null;
        // A failing location raises a parse exception, which is swallowed so that the next
        // location is tried. location keeps the one that succeeded, for compilation.
        while (locIt.hasNext() && modContent == null) {
            try {
                location = locIt.next();
                int colonPos = location.indexOf(':');
                if (colonPos == -1 || location.lastIndexOf('/', colonPos) >= 0) {
                    modContent = resolveLibraryPath(namespace, location, info);
                } else {
                    String scheme = location.substring(0, colonPos);
                    // The "minetra:" prefix is dropped and the rest is resolved as a library path.
                    if (scheme.equals("minetra")) {
                        // E.g. 'minetra:/lib/m.xq' resolves '/lib/m.xq'.
                        modContent = resolveLibraryPath(namespace, location.substring(colonPos + 1), info);
                    } else {
                        modContent = fetchModuleUrl(namespace, location, info);
                    }
                }
            } catch (MinetraXQueryParseException e) {
                // try the next location
            }
        }
        if (modContent == null) {
            throw new MinetraXQueryParseException(info, "XQST0059", "Error in module import, module namespace '"
                    + namespace + "' at " + locations + " could not be found");
        } else {
            // Passing this importer on lets the compiled module's own imports be checked against
            // the same chain.
            return QueryCompiler.compileNamed(modContent, this, location, xmlVersion, false);
        }
    }

    public String resolveLibraryPath(String namespace, String location,
            SourceInfo info) {

        StoredLibrary top;
        // A leading '/' starts at the database root, otherwise at the context library. Without a
        // context that library is null, and the lookup ends in 'could not be found'.
        if (location.startsWith("/")) {
            top = context.getSession().getDatabase().getRoot();
        } else {
            top = getContextLibrary();
        }
        LibraryChildNode current = top;
        StringTokenizer pathTok = new StringTokenizer(location, "/");
        String currToken = null;
        // Each token is resolved against the node reached so far, which must be a readable
        // library; '.' stays put and '..' moves to the owning library. E.g. '/a/m.xq' goes root,
        // then root.get("a"), then a.get("m.xq"), and that node's string value is returned. The
        // error message names the previous token, which is null at the first step.
        while (pathTok.hasMoreTokens() && top != null && current != null) {
            if (current.getNodeType() != MinetraNodeIf.LIBRARY_NODE || !current.isReadable()) {
                throw new MinetraXQueryParseException(info, "XQST0059", "Error in module import: "
                        + currToken + " in path (\"" + location + "\") is not a library or not accessible");
            }
            top = (StoredLibrary) current;
            currToken = pathTok.nextToken();
            if (currToken.equals(".")) {
                // current stays the same
            } else if (currToken.equals("..")) {
                current = top.getOwnerLibrary();
            } else {
                current = top.get(currToken);
            }
        }
        if (current == null) {
            throw new MinetraXQueryParseException(info, "XQST0059", "Error in module import: "
                    + location + " could not be found");
        }
        return current.asString();
    }

    public static JavaModule loadJavaModule(SourceInfo info, String namespace, String className,
            MinetraLibraryIf context) {
        Class<?> clazz;
        try {
            // With a library context, the class is loaded through its session's classForName,
            // otherwise through Class.forName; a missing class becomes an XQST0059 parse error.
            if (context != null) {
                BaseSession session = (BaseSession) context.getSession();
                clazz = session.classForName(className);
            } else {
                clazz = Class.forName(className);
            }
        } catch (ClassNotFoundException e) {
            throw new MinetraXQueryParseException(info, "XQST0059", e, "Could not load Java module " + namespace);
        }
        return new JavaModule(info, namespace, clazz);
    }

    public StoredLibrary getContextLibrary() {
        if (context == null) {
            return null;
        }

        StoredLibrary top;
        // A library node is its own context; any other node uses its document's owning library,
        // falling back to the database root when there is none.
        if (context.getNodeType() == MinetraNodeIf.LIBRARY_NODE) {
            top = (StoredLibrary) context;
        } else {
            top = context.getDocument().getOwnerLibrary();
        }
        if (top == null) {
            top = context.getSession().getDatabase().getRoot();
        }
        return top;
    }

    private String fetchModuleUrl(String namespace, String urlStr, SourceInfo info) {
        try {
            // Any failure, such as a malformed URL or a read error, is rethrown as an XQST0059
            // parse exception, which importModule catches to try the next location. The stream is
            // read as UTF-8 in 2048-character chunks and closed in the finally block.
            StringBuilder result = new StringBuilder();

            URL url = new URL(urlStr);

            Reader isr = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
            try {
                char[] buf = new char[2048];
                int bc = 0;
                while ((bc = isr.read(buf)) != -1) {
                    result.append(buf, 0, bc);
                }
            } finally {
                isr.close();
            }
            return result.toString();
        } catch (Exception e) {
            throw new MinetraXQueryParseException(info, "XQST0059", e,
                    "Encountered an exception while trying to retrieve a module from " + urlStr);
        }
    }

    public boolean hasImports() {
        // True when imports were allowed at construction or an import is already under way.
        return allowImports || currentImport != null;
    }

    public boolean isImporting() {
        return currentImport != null;
    }

    /**
     * Immutable list of namespaces from the innermost import outward; extend adds a new head and
     * leaves this one unchanged.
     */
    static class ModuleImport {
        private final ModuleImport parent;
        private final String namespace;

        public ModuleImport(String namespace, ModuleImport parent) {
            this.namespace = namespace;
            this.parent = parent;
        }

        public ModuleImport extend(String nameSpace) {
            return new ModuleImport(nameSpace, this);
        }

        public boolean contains(String nameSpace) {
            // Walks from this import to the outermost one, comparing namespaces with equals.
            for (ModuleImport curr = this; curr != null; curr = curr.parent) {
                if (curr.namespace.equals(nameSpace)) {
                    return true;
                }
            }
            return false;
        }
    }

    public MinetraXQueryPolicyIf getPolicy() {
        return policy;
    }
}
