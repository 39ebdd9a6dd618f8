/*
 * Single factory method that builds a path step from its flags, linked steps, name parts, cache
 * hint and full-text spec.
 */
package minetra.engine;

/**
 * Creates {@link AbstractPathStep}s.
 */
public interface NodeFactory<T extends AbstractPathStep<T>>
{
    public T create(boolean attribute, boolean namespace, boolean clean, boolean span,
                    T firstChild, T lastChild, T owner, T siblingHint,
                    int internId, String uri, String localName, int cacheHint, FtSpecBase fullText);
}
