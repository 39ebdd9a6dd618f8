package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;

/**
 * fn:one-or-more function
 * */
public class OneOrMoreFunction implements FunctionDefinition
{
	/** create result
	 * @see FunctionDefinition#createResult(SourceInfo, QueryContext, boolean, Expression[])
	 */
	public ResultSequence createResult(SourceInfo info, QueryContext context, boolean ordered, Expression[] args)
	{
		ResultSequence res = new OneOrMoreResult(info, context, ordered, args);
		return res;
	}

	/** 
	 * 
	 * @see FunctionDefinition#checkNargs(int) 
	 * @return true if one parameter
	 * */
	public boolean checkNargs(int argc)
	{
		return (argc == 1);
	}
	/** result class */
	private static class OneOrMoreResult extends ResultSequence
	{
		/** the source */
		private ResultSequence source;
		/** current value */
		private XQueryValue current;
		/** constructor
		 * @param ordered are the elements are in document order with no duplicates
		 * @param context the query context
		 * @param info info
		 * @param args arguments
		 * */
		public OneOrMoreResult(SourceInfo info, QueryContext context, boolean ordered, Expression[] args){
			super(info, context);
            // The first item is read in the constructor so an empty sequence raises FORG0004
            // immediately, before any item is requested.
            source = args[0].createResult(context, ordered);
            current = source.getNext();
            if(current == null){
            	throw new MinetraXQueryErrorException(info, "FORG0004", "fn:one-or-more called with a sequence containing zero items");
            }
		}

		/** @return the next item of the source */
		@Override
		public XQueryValue getNext()
		{
			// Always one item ahead of the caller; once the source returns null, null keeps being
			// returned without reading the source again.
			XQueryValue resultValue = current;
			if (current != null) {
				current = source.getNext();
			}
			return resultValue;
		}

		/**
		 * calls the underlying result's getProperties method
		 * @return the final flags of the underlying result
		 */
		@Override
		public int getProperties()
		{
			// The function passes items through unchanged, so the source's properties still hold.
			return source.getProperties();
		}
	}
	/** @see FunctionDefinition#getType() */
	public SequenceType getType()
	{
		return SequenceType.create(
				(short) 507,
				null,
				(short) 350,
				(short) 2
		);
	}
	/** @see FunctionDefinition#isUpdating() */
	public boolean isUpdating()
	{
		return false;
	}
}
