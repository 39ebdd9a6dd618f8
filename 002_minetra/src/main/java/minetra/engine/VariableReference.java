/*
 * Expression that resolves a variable by qualified name in its context on first evaluation, caches
 * the bound value and takes on its type.
 */
package minetra.engine;

/**
 * Create a reference to a variable.
 */
public class VariableReference extends ContextualExpression
{
    private transient AbstractValue value;
    private QualifiedName varName;

    public VariableReference(QualifiedName varName)
    {
        this.varName = varName;
        this.value = null;
    }

    public void bindVariable()
    {
        value = context.getVariableBinding(varName.getQualifiedName());
        // 5: unbound variable
        if (value == null)
            throw new XPathException(5, "UNBOUND VARIABLE USED", varName.getQualifiedName());
        this.setType(value.getType());
    }

    @Override
    public AbstractValue evaluateInternal()
    {
        // Binding happens once; later evaluations return the cached value even if the context's
        // binding changes.
        if (value == null)
            bindVariable();
        return value;
    }
}
