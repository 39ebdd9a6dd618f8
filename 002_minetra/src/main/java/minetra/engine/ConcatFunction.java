/*
 * Builds fn:concat's result by atomizing each argument in turn and appending the string form of
 * its single value to one buffer. Arguments are checked as they are read, and the joined text is
 * returned as one constant string value.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryTypeException;

/**
 * Implements fn:concat().
 */
public class ConcatFunction implements FunctionDefinition {

	public ResultSequence createResult(SourceInfo info, QueryContext context, boolean ordered, Expression[] args) {
		ResultSequence[] results=new ResultSequence[args.length];
		StringBuilder buf=new StringBuilder();
		for(int i=0;i<args.length;i++) {
			// fn:data on argument to get typed value: (not the string value).
			results[i]=args[i].createResult(context,true).atomize();
			XQueryValue value=results[i].getNext();
			// Reading a second item detects an argument that atomizes to more than one value,
			// which raises XPTY0004. An empty argument gives null and adds nothing, so ('a', (),
			// 'b') yields "ab".
			if(results[i].getNext()!=null) {
				throw new MinetraXQueryTypeException(info, "XPTY0004", "Illegal type in parameter " + (i + 1) + " to fn:concat()");
			}
			if(value!=null) {
				buf.append(value.asString());
			}			
		}
		return new ConstantValueResult(info,new StringValue(buf.toString()));
	}
	
	public boolean checkNargs(int argc) {
		// Two or more arguments are accepted, so a single argument is rejected.
		return argc >= 2;
	}
	
	public SequenceType getType() {
		return SequenceType.ofAtomicType((short) 318);
	}

	public boolean isUpdating() {
		return false;
	}

}
