package minetra.engine;

/**
 * Utility class that holds one boolean value for use as an in-out parameter.
 */
public class BooleanHolder {

   /**
    * Mutable so that a callee can pass a result back through the same object.
    */
   private boolean value;

   public BooleanHolder( boolean value ){
      this.value = value;
   }

   public boolean getValue(){
      return value;
   }

   public void setValue( boolean value ){
      this.value = value;
   }
}
