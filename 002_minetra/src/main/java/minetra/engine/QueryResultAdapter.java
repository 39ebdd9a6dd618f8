/*
 * Exposes an AbstractValue, fixed in the constructor, through the MinetraQueryResultIf interface.
 * Each conversion that throws an XPathException is translated into a MinetraException with
 * INVALID_RESULT_TYPE.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraQueryResultIf;

public class QueryResultAdapter implements MinetraQueryResultIf {

    private AbstractValue result;

    public QueryResultAdapter(AbstractValue result) {
        this.result = result;
    }

    public String getStringValue() {
        try {
            return result.getStringValue();
        } catch (XPathException e) {
            throw new MinetraException(MinetraException.INVALID_RESULT_TYPE, e);
        }
    }

    public boolean getBooleanValue() {
        try {
            return result.getBooleanValue();
        } catch (XPathException e) {
            throw new MinetraException(MinetraException.INVALID_RESULT_TYPE, e);
        }
    }

    public double getNumberValue() {
        try {
            return result.getNumberValue();
        } catch (XPathException e) {
            throw new MinetraException(MinetraException.INVALID_RESULT_TYPE, e);
        }
    }

    public MinetraLocationIteratorIf getLocationSetValue() {
        try {
            // Requires the result's sequence to be a SortedNodeList; only XPathException is
            // translated here.
            SortedNodeList sList = (SortedNodeList) result.toSequence();
            return sList.getLocationIterator();
        } catch (XPathException e) {
            throw new MinetraException(MinetraException.INVALID_RESULT_TYPE, e);
        }
    }

    /**
     * Passes the type through without wrapping, so callers can check it before choosing a getter.
     */
    public short getType() {
        return result.getType();
    }

}
