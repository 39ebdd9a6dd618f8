package minetra.engine;

import com.minetra.xquery.java.JavaXQueryVariable;

/**
 * The <code>VariableBinding</code> class is responsible for storing
 * the information about local variables bindings in an xquery
 * expression
 *
 */
public class VariableBinding {

    public final ExpandedQName name;

    /**
     * Set from the unit flag given to the constructor.
     */
    public final boolean isUnit;
    /** Declared in a declaration? */
    public final boolean isDeclared;

    /**
     * The current slot where the variable is stored in the context.
     */
    public int slot = -1;

    public int sequence;

    public final boolean isImported;
    /**
     * The value -1 means no position has been set.
     */
    public int position = -1;

    public int depth;

    public JavaXQueryVariable variable;

    public VariableBinding(ExpandedQName name, boolean unit, boolean declared) {
        this(name, unit, declared, false);
    }

    public VariableBinding(ExpandedQName name, boolean unit, boolean declared, boolean imported) {
        this.name = name;
        this.isUnit = unit;
        this.isDeclared = declared;
        this.isImported = imported;
    }

    @Override
    public String toString() {
        return name + "@" + slot;
    }

    public ExpandedQName getName() {
        return name;
    }
}
