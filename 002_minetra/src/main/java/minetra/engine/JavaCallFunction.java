/*
 * Lets a query call a Java extension. The first argument names a class, which the security policy
 * must allow; the store loads it and creates an instance with its no-argument constructor. The
 * remaining arguments are evaluated, wrapped in iterators and passed to the instance's call method
 * while the result is being constructed. The objects it returns are then read back one at a time
 * and wrapped as query values.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;

public class JavaCallFunction implements FunctionDefinition
{

    @Override
    public ResultSequence createResult(SourceInfo info, QueryContext context, boolean ordered, Expression[] args)
    {
        // All the work, including the Java call, happens in this constructor, so failures surface
        // when the result is created, not when it is read.
        ResultSequence res = new MinetraJavaResult(info, context, args);
        return res;
    }

    @Override
    public boolean checkNargs(int argc)
    {
        // At least two arguments: the class name plus one or more values for the extension.
        return argc > 1;
    }

    @Override
    public SequenceType getType()
    {
        return SequenceType.ITEM_STAR;
    }

    private static class MinetraJavaResult extends ResultSequence
    {

        private final ResultIterator resultIterator;
        private final SourceInfo info;
        public MinetraJavaResult(SourceInfo info, QueryContext context, Expression[] args)
        {
            super(info, context);
            this.info = info;
            // Slot 0 holds the class-name result; the loop below fills slots 1 to length - 1, one
            // per extension argument.
            ResultSequence[] results = new ResultSequence[args.length];
            results[0] = args[0].createResult(context, true);
            // Only the first value is read; an empty sequence raises type error XPTY0004.
            XQueryValue value = results[0].getValue();
            if (value == null)
                throw new MinetraXQueryTypeException(info, "XPTY0004", "empty sequence as classname in minetra:java call");
            String name = value.asString();
            // Checked before the class is loaded, so a refused name is never instantiated.
            if(!context.getSecurityPolicy().allowMinetraJava(name))
            	throw new MinetraXQuerySecurityException(info, "Query not allowed to instantiate "+name);
            MinetraXQueryExtensionFunctionIf function;
            try
            {
                // Each failure below becomes a query error naming the class; a class that does not
                // implement the extension interface fails at the cast.
                Class<?> userClass = context.getStore().classForName(name);
                Object instance = userClass.newInstance();
                function = (MinetraXQueryExtensionFunctionIf) instance;
            }
            catch (ClassNotFoundException e)
            {
                throw new MinetraXQueryErrorException(info, null, e, "class \"" + name + "\" not found in minetra:java call");
            }
            catch (InstantiationException e)
            {
                throw new MinetraXQueryErrorException(info, null, e, "class \"" + name + "\" not instantiable in minetra:java call");
            }
            catch (IllegalAccessException e)
            {
                throw new MinetraXQueryErrorException(info, null, e, "class \"" + name + "\" not accessible in minetra:java call");
            }
            catch (ClassCastException e)
            {
                throw new MinetraXQueryErrorException(info, null, e, "class \"" + name + "\" in minetra:java call does not implement MinetraXQueryExtensionFunctionIf");
            }
            // With four arguments the extension gets three iterators: userResult[0..2] read
            // args[1..3].
            ResultSequenceIterator[] userResult = new ResultSequenceIterator[args.length - 1];
            for (int i = 1; i < args.length; i++)
            {
                results[i] = args[i].createResult(context, true);
                userResult[i - 1] = new ResultSequenceIterator(results[i]);
            }
            // The extension runs synchronously here, and its iterators are closed after call
            // returns normally.
            Object[] callResult = function.call(userResult);
            for (int i = 0; i < args.length - 1; i++)
                userResult[i].close();
            resultIterator = new ResultIterator(callResult);
        }

        @Override
        public int getProperties()
        {
            return 0;
        }

        /**
         * Get the next value from this ResultSequence.
         */
        @Override
        public XQueryValue getNext()
        {
            // A null from the iterator over call's returned array ends the sequence.
            Object o = resultIterator.next();
            if (o == null)
                return null;
            // wrap returns null for a Java type it cannot convert, and that is reported as a type
            // error naming the class.
            XQueryValue value = AbstractAtomicValue.wrap(o, context);
            if (value == null)
                throw new MinetraXQueryTypeException(info, null, "class \"" + o.getClass().getName() + "\" not a legal result in minetra:java call");
            return value;
        }

    }

    @Override
    public boolean isUpdating() {
        return false;
    }

}
