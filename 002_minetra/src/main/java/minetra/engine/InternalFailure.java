package minetra.engine;

/**
 * Unchecked exception used to signal an internal failure.
 */

public final class InternalFailure extends RuntimeException
{
}
