package minetra.engine;

public class BooleanFalseExpression extends Function {
   public BooleanFalseExpression() throws EvaluationException {
   }

   @Override
   public AtomicValue evaluateInternal() throws EvaluationException {
      return new BooleanValue(false);
   }
}
