/*
 * Evaluates a full-text match between a text expression and a query expression as a boolean.
 * createResult returns an FtsResult that evaluates the options expression once on creation;
 * getBooleanValue then tries every text item against every query item and succeeds on the first
 * match. matchesText flattens a node into its indexed text before passing both strings, with the
 * analyzer, conjunction and options, to FullTextQueries.
 */
package minetra.engine;

public class FullTextSearchExpr extends Expression {
	private final Expression textExpr;
	private final Expression queryExpr;
	private final Expression optionsExpr;

	public FullTextSearchExpr(
		SourceInfo info,
		Expression textExpr,
		Expression queryExpr,
		Expression optionsExpr
	) {
		super(info);
		this.textExpr = textExpr;
		this.queryExpr = queryExpr;
		this.optionsExpr = optionsExpr;
	}

	@Override
	public ResultSequence createResult(QueryContext context, boolean ordered) {
		return new FtsResult(info,context);
	}

	@Override
	public SequenceType getType() {
		return SequenceType.ofAtomicType((short) 301);
	}

	private class FtsResult extends ResultBase {
		private ResultSequence textIter;
		private ResultSequence queryIter;

		public FtsResult(SourceInfo info,QueryContext context) {
			super(info,context);
			// With no options expression, or one yielding no value, options stays null.
			if(getOptionsExpr(FullTextSearchExpr.this)!=null) {
				ResultSequence optsRes = getOptionsExpr(FullTextSearchExpr.this).createResult(context,true);
				final XQueryValue opts = optsRes.getValue();
				if(opts!=null) {
					options=opts.toString();
				}
				else {
					options=null;
				}
			}
			else {
				options=null;
			}
		}

		/**
		 * Read from the expression's settings when the result is created; field initializers run
		 * before the rest of the constructor body.
		 */
		private final String analyzerClass=FullTextSearchExpr.this.getSettings().getValue(4);
		private final String options;

		@Override
		public boolean getBooleanValue() {
			BaseSession session=context.getStore();
			String conjunction=getOwnInfo(FullTextSearchExpr.this).getSettings().getValue(9);
			textIter=getTextExpr(FullTextSearchExpr.this).createResult(context,false);
			XQueryValue textValue;
			while( (textValue=textIter.getNext())!=null ) {
				// The query expression is evaluated again for each text item, because the inner
				// loop consumes its result sequence.
				queryIter=getQueryExpr(FullTextSearchExpr.this).createResult(context,false);
				XQueryValue queryValue;
				while( (queryValue=queryIter.getNext())!=null ) {
					if(matchesText(textValue,queryValue,analyzerClass,conjunction,options,session)) {
						return true;
					}
				}
			}
			return false;
		}
	}

	public static boolean matchesText(
		XQueryValue textValue,
		XQueryValue queryValue,
		String analyzerClassName,
		String conjunction,
		String options,
		BaseSession session
	)
	{
		String text;
		if(textValue.isNode()) {
			// Attribute values are read as well only when the options ask for them.
			boolean lookInAttributes = FullTextQueries.hasIncludeAttrs(options);
			// The text runs and attribute values that the index would see, joined by spaces.
			PersistentNode node = (PersistentNode) textValue;
			NodeFullTextIndex.NodeRef ref = new NodeFullTextIndex.NodeRef(node);
			StringBuilder sb = new StringBuilder();
			// Calls readTextValue with the same NodeRef until it returns null, appending each
			// value plus a space, so runs "ab" and "cd" give "ab cd ".
			for (String v; (v = NodeFullTextIndex.readTextValue(node, null, ref, lookInAttributes)) != null; ) {
				sb.append(v).append(' ');
			}
			text = sb.toString();
		} else {
			text = textValue.asString();
		}
		String queryString=queryValue.asString();
		return FullTextQueries.matchesText(text,queryString,analyzerClassName,conjunction,options,session);
	}

	public static Expression getOptionsExpr(FullTextSearchExpr expr) {
		return expr.optionsExpr;
	}

	public static SourceInfo getOwnInfo(FullTextSearchExpr expr) {
		return expr.info;
	}
	
	public static Expression getTextExpr(FullTextSearchExpr expr) {
		return expr.textExpr;
	}
	public static Expression getQueryExpr(FullTextSearchExpr expr) {
		return expr.queryExpr;
	}
}
