/*
 * Abstract serializable plan whose subclasses supply copying, compilation against a TermLookup,
 * reference collection and a determinism flag.
 */
package minetra.engine;

import java.io.Serializable;
import java.util.Set;

public abstract class ExecutionPlan implements Serializable
{
    abstract public ExecutionPlan copy();

    abstract public Stamped compile( TermLookup context );

    abstract public void collectReferences( TermLookup context, Set<String> infoSet );

    abstract public boolean isDeterministic();
}
