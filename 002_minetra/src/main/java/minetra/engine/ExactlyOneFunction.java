/*
 * Implements a one-argument function that evaluates its argument without ordering and returns that
 * argument's single item as a constant result, raising FORG0005 when the sequence is empty or
 * holds more than one item.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;

public class ExactlyOneFunction implements FunctionDefinition {

    @Override
    public ResultSequence createResult(SourceInfo info, QueryContext context, boolean ordered, Expression[] args) {
        ResultSequence result = args[0].createResult(context, false);
        
        XQueryValue value;
        if((value = result.getNext()) == null) {
            throw new MinetraXQueryErrorException(info, "FORG0005", "fn:exactly-one called with a sequence containing zero items");
        }
        // A second pull is enough to detect extra items, so any items after the second are never
        // read.
        if(result.getNext() != null) {
            throw new MinetraXQueryErrorException(info, "FORG0005", "fn:exactly-one called with a sequence containing more than one item");
        }
        
        return new ConstantValueResult(info, value);
    }

    @Override
    public boolean checkNargs(int numArgs) {
        return numArgs == 1;
    }

    @Override   
    public SequenceType getType() {
        return SequenceType.ofAtomicType((short) 350);
    }

    @Override
    public boolean isUpdating() {
        return false;
    }
    
}
