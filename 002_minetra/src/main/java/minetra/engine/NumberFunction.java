package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryTypeException;

/**
 * A class that implements the number function.
 */
public class NumberFunction extends FunctionBase {
  public boolean checkNargs(int nargs) {
    return nargs == 0 || nargs == 1;
  }

  @Override
  public XQueryValue evaluateArgs(SourceInfo source, QueryContext context, XQueryValue[] args) {
    // No argument, or a null argument, yields NaN rather than an error.
    if (args.length == 0 || args[0] == null) {
      return new DoubleAtomicValue(Double.NaN);
    }

    // For a node with type code 347, the string value is parsed as the number. Any type error from
    // either branch becomes NaN instead of propagating.
    if (args[0].isNode() && args[0].getTypeCode() == 347) {
      try {
        return new DoubleAtomicValue(args[0].asString());
      } catch (MinetraXQueryTypeException e) {
        return new DoubleAtomicValue(Double.NaN);
      }
    } else {
      try {
        return new DoubleAtomicValue(args[0].asDouble());
      } catch (MinetraXQueryTypeException e) {
        return new DoubleAtomicValue(Double.NaN);
      }
    }
  }

  @Override
  public boolean acceptsNullArgs() {
    return false;
  }

  private static final SequenceType[] signature =
      new SequenceType[] {
        SequenceType.ofNodeType((short) 507, (short) 3)
      };

  /**
   * Returns the signature of this function.
   *
   * @param argc the number of arguments for which the signature is to be returned.
   * @return the signature of this function as SequenceTypes.
   */
  @Override
  public SequenceType[] getTypes(final int argc) {
    // The same one-entry signature is returned for every argc, including zero.
    return signature;
  }

  /**
   * Returns the result type of this function.
   *
   * @return the result type of this function.
   */
  public SequenceType getType() {
    return SequenceType.ofAtomicType((short) 303);
  }
}
