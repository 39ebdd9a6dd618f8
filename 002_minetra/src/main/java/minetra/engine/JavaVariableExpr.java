/*
 * Evaluates to the current value of a static Java field bound to an XQuery variable, converted
 * through JavaModule.createXQResult; its static type is the one declared for the variable.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xquery.java.JavaModule;
import com.minetra.xquery.java.JavaXQueryVariable;

/**
 * Access to an external variable that is bound in a Java module.
 * 
 */
public class JavaVariableExpr extends Expression {

    private final JavaXQueryVariable variable;

    public JavaVariableExpr( SourceInfo info, JavaXQueryVariable var ) {
        super(info);
        this.variable = var;
    }

    @Override
    public ResultSequence createResult( QueryContext evalContext, boolean lazy ) {
        try {
            // The null receiver only works for a static field, and the field is read on every
            // evaluation, so later changes to it are seen. Reflection failures become internal
            // errors that name both the XQuery and the Java name.
            Object value = variable.getField().get(null);
            return JavaModule.createXQResult(getInfo(), evalContext, value);
        }
        catch (IllegalArgumentException ex) {
            throw new MinetraXQueryInternalException(info, ex, "Failed to get access Java XQuery variable " + variable.getXQueryName() + '/' + variable.getJavaName());
        }
        catch (IllegalAccessException ex) {
            throw new MinetraXQueryInternalException(info, ex, "Failed to access Java XQuery variable " + variable.getXQueryName() + '/' + variable.getJavaName());
        }
    }

    @Override
    public SequenceType getType() {
        return variable.getType();
    }
}
