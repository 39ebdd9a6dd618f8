/*
 * Links deserialization steps into a chain: each step keeps the one after it and, when resumed,
 * returns the continuation to run next.
 */
package minetra.engine;

import java.io.IOException;

public abstract class Continuation
{

    public Continuation(Continuation next)
    {
        this.next = next;
    }

    public Continuation getNext()
    {
        return next;
    }

    public abstract Continuation resume(BinaryDeserializer binarydeserializer, Continuation continuation) throws IOException;

    private final Continuation next;
}
