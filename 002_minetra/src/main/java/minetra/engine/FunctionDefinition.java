package minetra.engine;

/** 
 * An implementation of a interface defining a function
 * */
public interface FunctionDefinition
{
	/** 
	 * Create the result of the function
	 * @param info info 
	 * @param context query context
	 * @param ordered are all items ordered
	 * @param args arguments
	 * @return result
	 * */
	public ResultSequence createResult(SourceInfo info, QueryContext context, boolean ordered, Expression[] args);
	/** 
	 * Has the function a right amount of parameters
	 * @param argc the number of parameters
	 * @return true if ok
	 * */
	public boolean checkNargs(int argc);
	/** 
	 * get return type of the function
	 * @return the type
	 * 
	 * */
	public SequenceType getType();
	/** 
	 * is the function an updating function
	 * @return true if so
	 * */
	public boolean isUpdating();
}
