/*
 * Maps a built-in function, identified by its expanded name and its argument count, to an integer
 * flag value held in a static table. The table is filled once when the class loads and is only
 * read after that. getFlags builds a key the same way as the table keys and returns 0 for any
 * function not listed.
 */
package minetra.engine;

import java.util.HashMap;

public final class FunctionFlags {
   private static final HashMap<FuncId, Integer> flagsByFunction;

   static {
      // 23 entries are added below. A requested capacity of 30 gives a 32-bucket table whose
      // default resize threshold of 24 holds them all without rehashing.
      flagsByFunction = new HashMap<FuncId, Integer>( 30 );

      flagsByFunction.put( fnFunction( "unordered", 1 ), 15 );
      // Context
      flagsByFunction.put( fnFunction( "position", 0 ), 1 );
      flagsByFunction.put( fnFunction( "root", 0 ), 3 );
      flagsByFunction.put( fnFunction( "context-item", 0 ), 16 );
      flagsByFunction.put( fnFunction( "lang", 1 ), 3 );
      flagsByFunction.put( fnFunction( "last", 0 ), 2 );
      flagsByFunction.put( fnFunction( "local-name", 0 ), 16 );
      flagsByFunction.put( fnFunction( "name", 0 ), 16 );
      flagsByFunction.put( fnFunction( "namespace-uri", 0 ), 16 );
      flagsByFunction.put( fnFunction( "normalize-space", 0 ), 16 );
      flagsByFunction.put( fnFunction( "base-uri", 0 ), 3 );
      flagsByFunction.put( fnFunction( "number", 0 ), 16 );
      // Boolean
      flagsByFunction.put( fnFunction( "not", 1 ), 11 );
      flagsByFunction.put( fnFunction( "exists", 1 ), 12 );
      flagsByFunction.put( fnFunction( "empty", 1 ), 13 );

      flagsByFunction.put( fnFunction( "distinct-values", 1 ), 18 );

      flagsByFunction.put( fnFunction( "string", 0 ), 3 );
      flagsByFunction.put( fnFunction( "string-length", 0 ), 3 );

      flagsByFunction.put( minetraFunction( "input", 0 ), 10 );
      // Each arity is a separate key, so fts with 2 and with 3 arguments need one entry each even
      // though both carry the same value.
      flagsByFunction.put( minetraFunction( "fts", 2 ), 14 );
      flagsByFunction.put( minetraFunction( "fts", 3 ), 14 );
      flagsByFunction.put( minetraFunction( "metadata", 1 ), 17 );
      flagsByFunction.put( minetraFunction( "metadata", 2 ), 17 );
   }

   private FunctionFlags(){}

   /**
    * The name and the arity must both match: minetra fts called with 4 arguments finds no entry
    * and yields 0.
    */
   public static int getFlags( ExpandedQName qname, int nargs ) {
      Integer res = flagsByFunction.get( new FuncId( qname, nargs ) );
      return res == null ? 0 : res.intValue();
   }

   private static FuncId fnFunction( String string, int nargs ) {
      return new FuncId( new ExpandedQName( "fn", "http://www.w3.org/2005/xpath-functions", string ), nargs );
   }

   private static FuncId minetraFunction( String string, int nargs ) {
      return new FuncId( new ExpandedQName( "minetra", "http://www.x-hive.com/2001/08/xquery-functions", string ), nargs );
   }

   /**
    * Hash key that pairs a name with an arity. equals and hashCode both use the two fields, so
    * keys built from equal names and counts find the same entry.
    */
   private final static class FuncId {

      private FuncId( ExpandedQName name, int nargs ) {
         qname = name;
         arity = nargs;
      }

      @Override
      public boolean equals( Object obj ) {
         if ( this == obj ) {
            return true;
         }
         if ( !( obj instanceof FuncId ) ) {
            return false;
         }
         FuncId fid = (FuncId) obj;
         return arity == fid.arity && qname.equals( fid.qname );
      }

      @Override
      public int hashCode() {
         return qname.hashCode() ^ arity;
      }

      private final ExpandedQName qname;
      private final int arity;
   }
}
