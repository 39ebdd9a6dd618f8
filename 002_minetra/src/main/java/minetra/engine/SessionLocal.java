/*
 * Gives each session its own slot per SessionLocal instance, in the manner of a thread-local. Each
 * instance takes the next index in a static registry when it is built, and values live at that
 * index in the session's scratchBuffers array. The static methods run a hook on every registered
 * instance for lock downgrade, session end and session close, and the last two then drop the whole
 * array.
 */
package minetra.engine;

public class SessionLocal<T> {
   /**
    * A larger copy replaces the array under the class lock instead of the array being changed in
    * place, so the static loops always walk a complete array.
    */
   private static volatile SessionLocal[] instances = new SessionLocal[0];
   private final int index;
   
   public SessionLocal() {
      synchronized( SessionLocal.class ){
         // Indexes are handed out in construction order and never reused.
         index = instances.length;
         SessionLocal[] larger = new SessionLocal[index+1];
         System.arraycopy( instances, 0, larger, 0, index );
         larger[index] = this;
         instances = larger;
      }
   }
   
   public final void setLocal( BaseSession session, T object ){
      // Grows the session's array just far enough to reach this index: index 4 with an array of
      // length 2 gives length 5.
      if (session.scratchBuffers == null) {
         session.scratchBuffers = new Object[index+1];
      }
      else if (session.scratchBuffers.length <= index) {
         Object[] larger = new Object[index+1];
         System.arraycopy(session.scratchBuffers, 0, larger, 0, session.scratchBuffers.length);
         session.scratchBuffers = larger;
      }
      session.scratchBuffers[index] = object;
   }
   
   public final void clearLocal( BaseSession session ){
      final Object[] buffers = session.scratchBuffers;
      // Nothing is stored when the array is missing or too short for this index.
      if (buffers != null && buffers.length > index) {
         buffers[index] = null;
      }
   }

   @SuppressWarnings("unchecked")
   public final T getLocal( BaseSession session ){
      final Object[] buffers = session.scratchBuffers;
      if (buffers != null && buffers.length > index) {
         return (T) buffers[index];
      }
      return null;
   }
   
   public void onDowngradeLocks( BaseSession session, boolean endTransaction ){
   }
   
   public static void downgradeAllLocks( BaseSession session, boolean endTransaction ){
      for( SessionLocal local : instances ){
         local.onDowngradeLocks( session, endTransaction );
      }
   }
   
   public void onSessionEnd( BaseSession session ){
   }
   
   public static void endSessionAll( BaseSession session ){
      for( SessionLocal local : instances ){
         local.onSessionEnd( session );
      }
      // The array is cleared only after every hook has run, so hooks can still read their values
      // with getLocal.
      session.scratchBuffers = null;
   }

   public void onSessionClose( BaseSession session ){
   }
   
   public static void closeSessionAll( BaseSession session ){
      for( SessionLocal local : instances ){
         local.onSessionClose( session );
      }
      session.scratchBuffers = null;
   }
}
