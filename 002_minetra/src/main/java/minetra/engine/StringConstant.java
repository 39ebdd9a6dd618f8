/*
 * Expression node for a string literal; its static type is the atomic type with code 318, and
 * evaluation yields a constant result wrapping the stored string.
 */
package minetra.engine;

public class StringConstant extends Expression
{
  public String value;

  public StringConstant(SourceInfo info, String v)
  {
    super(info);
    value = v;
  }

  @Override
  public SequenceType getType()
  {
    return SequenceType.ofAtomicType((short) 318);
  }

  @Override
  public ResultSequence createResult(QueryContext context, boolean ordered)
  {
    return new ConstantValueResult(info, new StringValue(value));
  }
}
