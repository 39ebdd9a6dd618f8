/*
 * Atomic value holding a notation name as a string, reported under type code 333. It refuses
 * conversion to string but compares with other code-333 values by their stored text, deferring to
 * AbstractAtomicValue for any other type.
 */
package minetra.engine;

import com.ibm.icu.text.Collator;
import com.minetra.error.xquery.MinetraXQueryTypeException;

import org.w3c.dom.TypeInfo;

public class NotationValue extends AbstractAtomicValue {

    private String value;

    public NotationValue(String val) {
        this(null, val);
    }

    public NotationValue(TypeInfo schemaTypeInfo, String val) {
        super(schemaTypeInfo);
        value = val;
    }

    public short getNodeType () {
        return 333;
    }

    public short getTypeCode() {
        return 333;
    }

    @Override
    public NotationValue getNotationValue() {
        return this;
    }

    @Override
    public String asString() {
        // Throws rather than returning value; toString is the way to read the stored text.
        throw new MinetraXQueryTypeException("Atomic value \"" + this.toString() + " (" + getXQueryTypeName() + ")" + "\" is not a string");
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public int compareWithCollator(XQueryValue v, Collator collator) {
        // Another code-333 value is compared in Java string order when collator is null, and by
        // the collator otherwise; getNotationValue gives access to that value's stored text.
        if (v.getTypeCode() == 333) {
            if (collator == null) {
                return value.compareTo(v.getNotationValue().value);
            }
            else {
                return collator.compare(value, v.getNotationValue().value);
            }
        }
        else {
            return super.compareWithCollator(v, collator);
        }
    }
    public String getXQueryTypeName() {
        return "xs:NOTATION";
    }
}
