/*
 * Base for values that accept comparison only with a fixed set of other types and only under
 * certain operators.
 */
package minetra.engine;

import org.w3c.dom.TypeInfo;

/**
 * Base for values whose comparability depends on the operator being applied.
 */
public abstract class OperatorCompatibility extends CalendarValue {
    
    public OperatorCompatibility(TypeInfo schemaTypeInfo) {
        super(schemaTypeInfo);
    }

    public OperatorCompatibility() {
        super();
    }

    @Override
    public boolean isComparableWith(short operator, short otherType) {
        // Type codes 340 to 344 are comparable only under operator codes 0 and 1; any other type
        // returns false, whatever the operator.
        switch (otherType) {
        case 340:
        case 341:
        case 342:
        case 343:
        case 344:
            return operator == 0 ||
                    operator == 1;
        }
        
        return false;
    }
}
