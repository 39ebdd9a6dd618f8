/*
 * Evaluates a castable test: the constructor resolves and validates the target type once, and
 * createResult atomizes the operand and reports whether a cast of its single item would succeed.
 * Target code 0 marks a schema-defined type. Its XSSimpleType is looked up, checked to be simple
 * and atomic, and kept in simpleType. Any other code is a built-in type cast through
 * CastExpression.castValue. Type errors found here surface at construction, while cast failures
 * during evaluation become false.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.error.xquery.MinetraXQueryTypeException;

import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.xs.XSTypeDefinition;

public class CastableExpr extends UnaryExpression {
    private final short targetTypeCode;

    private final XSSimpleType simpleType;

    private final XQueryNamespaceContext.Scope scope;

    private final boolean acceptEmpty;
    
    private final boolean operandIsTyped;

    public CastableExpr(SourceInfo info, ExpandedQName type, XQueryNamespaceContext.Scope s, SchemaResolver schemaResolver,
                        Expression operand, boolean acceptEmpty) {
    	super(info, operand);       
        this.targetTypeCode = AbstractAtomicValue.lookupTypeCode(type);

        CastExpression.checkCastTarget(targetTypeCode, info);

        // True only when the operand is a StringConstant; the flag is passed unchanged to both
        // cast helpers.
        this.operandIsTyped = operand instanceof StringConstant;
        
        // 333: xs:NOTATION
        if (targetTypeCode == 333) {
            throw new MinetraXQueryTypeException(info, "XPST0080",
                        "xs:NOTATION may not be used in castable expressions, it is an abstract type");
        }

        // 0: the target is a schema defined type
        if (targetTypeCode == 0) {
            XSTypeDefinition anySchemaType = schemaResolver.getTypeDefinition(type);
            if (anySchemaType == null)
                throw new MinetraXQueryParseException(info, "XPST0080", "Could not find the schema type " + type);
            if (anySchemaType.getTypeCategory() != XSTypeDefinition.SIMPLE_TYPE) {
                throw new MinetraXQueryParseException(info, "XPST0080", "Target type in castable expr is not a simple type");
            }
            simpleType = (XSSimpleType) anySchemaType;
            if (simpleType.getVariety() != XSSimpleType.VARIETY_ATOMIC) {
                throw new MinetraXQueryParseException(info, "XPST0080", "Target type in castable expr is not an atomic type");
            }
        } else {
            // Built-in targets need no schema type; createResult reads simpleType only when the
            // code is 0.
            simpleType = null;
        }

        this.scope = s;
        this.acceptEmpty = acceptEmpty;
    }

    @Override
    public ResultSequence createResult(QueryContext context, boolean ordered) {
        ResultSequence res = operand.createResult(context, ordered).atomize();

        XQueryValue val = res.getNext();
        // An empty sequence yields the acceptEmpty flag rather than failing.
        if (val == null)
            return new ConstantValueResult(info, AtomicBooleanValue.valueOf(acceptEmpty));

        // This second read consumes one more item only to detect a sequence of two or more.
        if (res.getNext() != null) {
            // cardinality greater than one means the cast fails anyway
            return new ConstantValueResult(info, AtomicBooleanValue.valueOf(false));
        }

        // The cast result is thrown away and only whether it raises MinetraXQueryErrorException
        // matters; any other exception type propagates to the caller.
        try {
            if (targetTypeCode == 0)
                CastExpression.castToSchemaType(val, simpleType, scope, info, operandIsTyped);
            else
                CastExpression.castValue(val, targetTypeCode, scope, info, operandIsTyped);
            return new ConstantValueResult(info, AtomicBooleanValue.valueOf(true));
        } catch (MinetraXQueryErrorException e) {
            return new ConstantValueResult(info, AtomicBooleanValue.valueOf(false));
        }
    }

    @Override
    public SequenceType getType() {
        return SequenceType.BOOLEAN;
    }
}
