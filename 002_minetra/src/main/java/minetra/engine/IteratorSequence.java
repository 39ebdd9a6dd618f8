package minetra.engine;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.error.MinetraException;

public class IteratorSequence extends XPathNodeIterator
{
    private MinetraLocationIteratorIf iterator;

    public IteratorSequence(MinetraLocationIteratorIf iterator) throws EvaluationException
    {
        this.iterator = iterator;
        ordered = false;
    }

    @Override
    public PathNode getFirstNode() throws EvaluationException
    {
        throw new MinetraException(2, "unexpected call to MinetraLocationIteratorIf.getMin()");
    }

    @Override
    public PathNode getFirstBooleanNode() throws EvaluationException
    {
        return getNextNode();
    }

    @Override
    public PathNode getNextNode() throws EvaluationException
    {
        return iterator.hasNext() ? (PathNode)iterator.next() : null;
    }

    @Override
    public int getSize() throws EvaluationException
    {
        return iterator.size();
    }

    @Override
    public XPathNodeIterator copyNodeSet() throws EvaluationException
    {
        return new IteratorSequence(iterator);
    }
}
