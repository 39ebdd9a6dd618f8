/*
 * Implements reverse by reading the whole argument sequence when the result is created and pushing
 * each item onto a linked stack. getNext then pops from that stack, so items come back last first.
 * The result reports the same properties as the input sequence.
 */
package minetra.engine;

/**
 * Class to implement the XQuery function "reverse".
 */
public class ReverseFunction implements FunctionDefinition
{
    /**
     * Node of a singly linked stack; next points to the item that was read before this one.
     */
    private static class StackElt
    {
        public XQueryValue value;
        public StackElt next;
        
        public StackElt(XQueryValue value, StackElt next)
        {
            this.value = value;
            this.next = next;
        }
    }
    
    private static class ReverseResult extends ResultSequence
    {
        private final ResultSequence input;
        private StackElt stack;
        
        /**
         * Basic constructor
         */
        public ReverseResult(SourceInfo info, QueryContext context, boolean ordered,
                           Expression[] args)
        {
            super(info, context);
            // Only the first argument is used; checkNargs allows exactly one.
            input = args[0].createResult(context, ordered);
            XQueryValue value = null;

            stack = null;

            // The input is drained eagerly, and each item becomes the new head: input a, b, c
            // builds c→b→a, and getNext yields c, b, a.
            while ((value = input.getNext()) != null)
            {
                stack = new StackElt(value, stack);
            }
        }

        @Override
        public XQueryValue getNext()
        {
            if (stack == null)
            {
                // After the last pop the stack is null, so every later call also returns null.
                return null;
            }
            else
            {
                XQueryValue retval = stack.value;
                stack = stack.next;
                return retval;
            }
        }
        
        @Override
        public int getProperties()
        {
            return input.getProperties();
        }
    }
    
    /**
     * Create the result sequence.
     */
    public ResultSequence createResult(SourceInfo info, QueryContext context, boolean ordered,
                                       Expression[] args)
    {
        final ResultSequence res = new ReverseResult(info, context, ordered, args);
        return res;
    }

    public boolean checkNargs(int argc)
    {
        return argc == 1;
    }

    public SequenceType getType()
    {
        return SequenceType.ITEM_STAR;
    }

    public boolean isUpdating()
    {
        return false;
    }
}
