/*
 * Builds except() results by wrapping an ExceptOperator.ExceptResult over the first two argument
 * expressions in a NodeSetResult; checkNargs accepts exactly two arguments, matching that args[0]
 * and args[1] access.
 */
package minetra.engine;

/**
 * FunctionDefinition for "except()".
 */
public class ExceptFunctionFactory implements FunctionDefinition {

  public ResultSequence createResult(
    SourceInfo info,
    QueryContext context,
    boolean ordered,
    Expression[] args) {
    ResultSequence res = new NodeSetResult(info, context, ordered,
        new ExceptOperator.ExceptResult(info, context, args[0], args[1]));
    return res;
  }

  public boolean checkNargs(int argc) {
    return argc == 2;
  }

  public SequenceType getType() {
    return SequenceType.ITEM_STAR;
  }

  public boolean isUpdating() {
    return false;
  }
}
