/*
 * Carries the variable bindings of one FLWOR tuple, plus optional order keys set after
 * construction. The tuple has no data-model type or node type, so both getters throw an internal
 * error. It is never comparable with any other value.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryInternalException;

/**
 * Represent a tuple of values bound to the variables of a FLWOR expression,
 * with optional order keys.
 */
public final class ValueTupleValue extends AbstractAtomicValue
{
    /* Tuple values. */
    private PropertiesProvider[] bindings;

    /* Order keys, if any. */
    private XQueryValue[] orderKeys;

    public ValueTupleValue( PropertiesProvider[] bindings )
    {
        this.bindings = bindings;
    }

    public PropertiesProvider[] getBindings()
    {
        return bindings;
    }

    public short getTypeCode()
    {
        throw new MinetraXQueryInternalException("XQueryValueTuple does not have a data model type");
    }

    public short getNodeType()
    {
        throw new MinetraXQueryInternalException("XQueryValueTuple is not a node");
    }

    public String getXQueryTypeName()
    {
        return "minetra:valueTuple";
    }

    public void setOrderKeys(XQueryValue[] orderKeys)
    {
        this.orderKeys = orderKeys;
    }

    public XQueryValue[] getOrderKeys()
    {
        return orderKeys;
    }

    @Override
    public String asString()
    {
        final StringBuilder sb = new StringBuilder();

        sb.append("Value tuple, bindings {");
        // Each binding contributes its property 0 followed by "..". Two bindings whose property 0
        // is a and b, with no order keys, give "Value tuple, bindings {a..b..}".
        for( final PropertiesProvider binding : bindings ) {
        	sb.append(binding.findProperty(0));
        	sb.append("..");
        }
        sb.append('}');

        // Order keys are listed only when they have been set, each followed by a space.
        if( orderKeys != null ) {
            sb.append(" order keys {");
            for( final XQueryValue val : orderKeys ) {
                sb.append(val);
                sb.append(' ');
            }
            sb.append('}');
        }

        return sb.toString();
    }

	@Override
	public boolean isComparableWith(short operator, short otherType) {
		return false;
	}
}
