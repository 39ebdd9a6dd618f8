package minetra.engine;

import org.w3c.dom.as.ASDataType;

public
class SimpleASDataType
    implements ASDataType
{
    private short dataType;

    public SimpleASDataType(short type)
    {
        dataType = type;
    }

    /**
     * This function returns a short which is the type of the data.
     */
    public short getDataType()
    {
        return dataType;
    }

    /**
     *  For compatibility with <code>ASDataType</code>.
     * @param obj A reference to the object to be compared.
     * @return  <code>true</code> whether the passed <code>ASDataType</code> 
     *   has same type than itself, <code>false</code> otherwise.
     */
    @Override
    public boolean equals(Object obj)
    {
        // Equal to any ASDataType with the same data type code, not only to SimpleASDataType;
        // hashCode uses the same code so it stays consistent.
        if(obj instanceof ASDataType)
            return getDataType() == ((ASDataType)obj).getDataType();
        else
            return false;
    }

    @Override
    public int hashCode() {
        return dataType;
    }
}
