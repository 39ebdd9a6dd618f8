/*
 * Compares two argument sequences item by item with equals and yields one boolean wrapped in a
 * ConstantValueResult.
 */
package minetra.engine;

public class SequenceEqualFunction implements FunctionDefinition {

   @Override
   public boolean checkNargs( int argc ) {
      return argc == 2;
   }

   @Override
   public SequenceType getType() {
      return SequenceType.ofAtomicType( (short) 301 );
   }

   @Override
   public boolean isUpdating() {
      return false;
   }

   @Override
   public ResultSequence createResult( SourceInfo srcinfo, QueryContext context, boolean ordered,
       Expression[] args ) {
      ResultSequence result1 = args[0].createResult( context, true );
      XQueryValue value1 = result1.getNext();
      // An empty first sequence gives a result that holds null, and the second argument is not
      // evaluated.
      if ( null == value1 ) {
         return new ConstantValueResult( srcinfo, null );
      }
      ResultSequence result2 = args[1].createResult( context, true );
      XQueryValue value2 = result2.getNext();
      if ( null == value2 ) {
         // An empty second sequence after a non-empty first one gives false.
         return new ConstantValueResult( srcinfo, AtomicBooleanValue.valueOf( false ) );
      }
      // Stops at the first unequal pair or when the first sequence runs out. (1,2) against (1,2,3)
      // ends with value1 null and value2 3, which gives false.
      while ( value1 != null && value1.equals( value2 ) ) {
         value1 = result1.getNext();
         value2 = result2.getNext();
      }
      return new ConstantValueResult( srcinfo, AtomicBooleanValue.valueOf( value1 == null && value2 == null ) );
   }

}
