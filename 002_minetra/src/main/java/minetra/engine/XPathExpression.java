/*
 * Compiles an XPath string once and evaluates it against a DOM context node. evaluateQuery checks
 * that the context node lies under the context root, then parses lazily through an ANTLR lexer, an
 * operator token source and a parser. It binds every prefixed name in the parsed tree to its
 * namespace URI from the context, then evaluates and wraps the value in a QueryResultAdapter. The
 * tree in parsedQuery is reused, with its names and context overwritten on each call.
 */
package minetra.engine;

import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraQueryResultIf;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.TokenSource;
import org.w3c.dom.Node;

public class XPathExpression {

	public XPathExpression( String queryExpression )
	{
		queryText = queryExpression;
	}

	/**
	 * Parses once and caches the result; the xpointer flag only matters on the first call. Parse
	 * errors become MinetraException code 1001.
	 */
	private void ensureParsed(boolean xpointer) {
		if ( parsedQuery == null ) {
			// Tokens pass through OperatorTokenSource between the lexer and the token stream;
			// getUsedNames is attached to the tree so resolvePrefixes can later walk every
			// qualified name.
			XPathLexer lexer = new XPathLexer(new ANTLRStringStream(queryText));
			TokenSource source = new OperatorTokenSource(lexer);
			CommonTokenStream stream = new CommonTokenStream(source);
			XPathParser parser = new XPathParser(stream, xpointer);
			try {
				parsedQuery = parser.parseExpression();
			}
			catch (RecognitionException re) {
				String msg = parser.getErrorMessage(re, XPathParser.tokenNames);
				throw new MinetraException(MinetraException.QUERY_PARSE_ERROR, re, msg);
			}
			catch (XPathException xe) {
				throw new MinetraException(MinetraException.QUERY_PARSE_ERROR, xe, xe.getMessage());
			}
			parsedQuery.setNames( parser.getUsedNames() );
		}
	}

	private void resolvePrefixes( ExpressionList names, XPathContext context )
	{
		try {
			if ( names != null ) {
				ExpressionCursor nameIterator = names.asSequence();
				while ( nameIterator.hasMoreElements() ) {
					QualifiedName name = ( QualifiedName ) nameIterator.nextElement();
					String prefix = name.getPrefix();
					// Names with an empty prefix are left as they are; a prefix the context cannot
					// map raises PREFIX_ERROR naming that prefix, and an XPathException from the
					// cursor becomes INTERNAL_ERROR.
					if ( !prefix.equals( "" ) ) {
						String namespaceUri = context.getNamespaceUri( prefix );
						if ( namespaceUri == null ) {
							throw new MinetraException( MinetraException.PREFIX_ERROR, prefix );
						}
						name.setNamespaceUri( namespaceUri );
					}
				}
			}
		}
		catch ( XPathException xe ) {
			throw new MinetraException( MinetraException.INTERNAL_ERROR, xe );
		}
	}

	private void checkContext( Node contextNode, XPathContext context )
	{
		Assert.paramNotNull( context, "context" );
		// The context node has to lie within the context's root node, or error 1010 is raised.
		if ( !NodeUtils.isWithin( ( PersistentNode ) context.getRootNode(), ( PersistentNode ) contextNode ) ) {
			throw new MinetraException( MinetraException.INVALID_ROOT_ERROR );
		}
	}
  public MinetraQueryResultIf evaluateQuery( Node contextNode, XPathContext context , boolean xpointer)
    {
		// Checking the context first means an invalid context fails before any parsing happens.
		checkContext(contextNode, context);
		ensureParsed(xpointer);
		resolvePrefixes(parsedQuery.getNames(), context);
		// The context node is at position 1 of a context set holding only itself.
		PersistentNode absoluteRoot = (PersistentNode) context.getRootNode();
		parsedQuery.setContext(context, (PathNode) contextNode, 1, new SingleItemSequence(
				(PathNode) contextNode), absoluteRoot);
		try {
			AbstractValue result = parsedQuery.evaluateInternal();
			// When the result's getType is 1, its sequence is copied into a SortedNodeList and
			// rewrapped as a NodeSetValue; other results pass through unchanged, and an
			// XPathException becomes QUERY_EXECUTE_ERROR.
			if (result.getType() == 1) {
				result = new NodeSetValue(SortedNodeList.copyOf(result.toSequence()));
			}
			return new QueryResultAdapter(result);
		} catch (XPathException xpe) {
			throw new MinetraException(MinetraException.QUERY_EXECUTE_ERROR, xpe);
		}
	}

	public MinetraQueryResultIf evaluate( Node contextNode, XPathContext context ) {
		return evaluateQuery( contextNode, context, false );
	}

	/**
	 * A non-null tree set here makes ensureParsed skip parsing, so queryText and the xpointer flag
	 * are then not used.
	 */
	public void setParsedQuery(ContextualExpression parsedQuery) {
		this.parsedQuery = parsedQuery;
	}

	private String queryText;

	private ContextualExpression parsedQuery;
}
