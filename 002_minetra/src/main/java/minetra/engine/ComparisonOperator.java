/*
 * Evaluates a two-argument comparison of atomic values of one schema type and returns a boolean.
 * Both arguments are compared through a collator looked up with a null collation name, and the
 * sign of that result is tested against the operation code given at construction: 0 tests
 * equality, 1 greater than and 2 less than.
 */
package minetra.engine;

import com.ibm.icu.text.Collator;
import com.minetra.error.xquery.MinetraXQueryInternalException;

public class ComparisonOperator extends FunctionBase
{
  private final short operation;

  private final SequenceType[] signature;

  public ComparisonOperator(final short operation, final short schemaType)
  {
    this.operation = operation;
    // The same two-element array is returned for any argument count, since getTypes ignores its
    // parameter.
    this.signature = new SequenceType[] { SequenceType.ofAtomicType(schemaType), SequenceType.ofAtomicType(schemaType) };
  }

  /** Evaluation */
  @Override
  public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] argValues)
  {
    final Collator collator = CollationFactory.getCollatorByName(info, (String) null, context);
    int cmp = argValues[0].compareWithCollator(argValues[1], collator);
    boolean res;
    
    switch (operation)
    {
      case 0: // equal
        res = (cmp == 0);
        break;
      case 1: // greater than
        res = (cmp > 0);
        break;
      case 2: // less than
        res = (cmp < 0);
        break;
      default:
        throw new MinetraXQueryInternalException(info, "Unexpected operation type in comparison function " + operation);
    }
    return AtomicBooleanValue.valueOf(res);
  }

  /** Signature */

  @Override
  public SequenceType[] getTypes(int pArgc)
  {
    return signature;
  }

  public boolean checkNargs(int pNargs)
  {
    return (pNargs == 2);
  }

  public SequenceType getType()
  {
    return SequenceType.BOOLEAN;
  }

}
