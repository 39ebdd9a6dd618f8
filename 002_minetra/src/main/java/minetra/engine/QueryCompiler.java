package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.TokenStream;
import org.antlr.runtime.tree.CommonTreeNodeStream;

/**
 * XQuery compiler, drives lexer, parser and translation of the parsed tree.
 */
public final class QueryCompiler
{
    private QueryCompiler()
    {
        // Static methods only.
    }

    /**
     * -1 is the token type for end of input; any other value indexes the parser's token name table
     * and must be in range.
     */
    public static String tokenName(int tokentype)
    {
        if(tokentype == -1) return "EOF";
        return XQueryParser.tokenNames[tokentype];
    }

    /**
     * Compiles a query under the file name 'query'.
     * 
     * @param expression
     *                query text
     * @param importer
     *                module importer passed to the parser
     * @return parsed query module
     */
    public static QueryModule compile(String expression, ModuleImporter importer, MinetraXQueryCompilerIf.XMLVersion xmlVersion,
            boolean hasContext)
    {
        return compileNamed(expression, importer, "query", xmlVersion, hasContext);
    }

    /**
     * Compiles a query.
     * 
     * @param expression
     *                  query text
     * @param importer
     *                  module importer passed to the parser
     * @param fileName
     *                  fileName from which the query came, or 'query' if no file name
     *                  exists.
     * @return parsed query module
     */
    public static QueryModule compileNamed(String expression, ModuleImporter importer, String fileName,
            MinetraXQueryCompilerIf.XMLVersion xmlVersion, boolean hasContext)
    {
        XQueryLexer lexer = new XQueryLexer(expression, fileName, xmlVersion);
        TokenStream stream = new BufferedTokenStream(lexer);
        XQueryParser parser = new XQueryParser(stream, lexer, importer);
        parser.setFilename(fileName);
        parser.hasContext = hasContext;
        TokenNodeAdaptor adaptor = new TokenNodeAdaptor(parser.getSettings());
        parser.setAdaptor(adaptor);
        QueryTreeNode ast;
        try
        {
            ast = parser.parseQuery();
        } catch(org.antlr.runtime.RecognitionException e)
        {
            CommonToken token = (CommonToken) parser.getErrorToken(e);
            SourceInfo info = new SourceInfo(fileName, token);
            String msg = parser.getErrorMessage(e, TokenNames.getTokenNames());
            // Parse errors are reported with the XQuery static error code XPST0003 at the failing
            // token's location.
            throw new MinetraXQueryParseException(info, "XPST0003", e, msg);
        }
        // Optimization runs on the parsed tree before the tree walker sees it.
        ast = optimize(fileName, ast);
        CommonTreeNodeStream treeStream = new CommonTreeNodeStream(ast);
        QueryTreeWalker walker = new QueryTreeWalker(treeStream);
        walker.setFilename(fileName);
        // Transfer parser state to the tree walker.
        walker.queries = parser.importedModules;
        walker.namespaceResolver = new SchemaResolver(parser.importedSchemata, importer.getContextLibrary());
        walker.modules = parser.javaModules;
        // Bit 2 of the parser flags turns on strict mode.
        walker.strictMode = (parser.flags & 2) != 0;
        walker.moduleNamespace = parser.moduleNamespace;
        walker.functionNamespace = parser.functionNamespace;
        walker.usesUpdates = parser.isUpdating();
        walker.userFunctions = parser.userFunctions;
        walker.staticContext = parser.staticContext;
        walker.xmlVersion = xmlVersion;
        try
        {
            return walker.parseModule();
        } catch(org.antlr.runtime.RecognitionException e)
        {
            // A recognition error here comes from the tree walker, not from user syntax, so it is
            // reported as internal.
            throw new MinetraXQueryInternalException(new SourceInfo(fileName), e, "internal error transforming the query: "
                    + e.getMessage());
        }
    }

    public static QueryTreeNode optimize(String fileName, QueryTreeNode ast)
    {
        // The first three passes change the tree in place; the later rewrites may return a new
        // root, so their results are kept.
        GroupByOptimizer.optimize(fileName, ast);
        PathOptimizer.optimize(fileName, ast);
        TypeChecker.check(ast);
        ast = FlworRewriter.rewrite(ast);
        ast = ConstantFolder.rewrite(ast);
        return ast;
    }
}
