/*
 * Base for built-in functions that reports one fixed atomic result type unless a subclass
 * overrides it.
 */
package minetra.engine;

public abstract class BuiltInFunction extends FunctionBase {

    public SequenceType getType() {
        return SequenceType.ofAtomicType((short) 305, (short) 3);      
    }

}
