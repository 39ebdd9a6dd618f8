/*
 * Yields the values bound to an external variable, which the query context supplies when the query
 * runs. createResult builds an ExternalVarResult, which looks the name up once when it is created.
 * Each call to getNext then returns the next non-null supplied object, converted to an XQuery
 * value.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.util.Iterator;

public class ExternalVarDecl extends Expression {
   private final ExpandedQName source;

   public ExternalVarDecl(SourceInfo info, ExpandedQName name) {
      super(info);
      this.source = name;
   }

   @Override
   public ResultSequence createResult(QueryContext context, boolean ordered) {
      return new ExternalVarResult(context);
   }

   @Override
   public SequenceType getType() {
      return SequenceType.ITEM_STAR;
   }

   public static ExpandedQName getVariableName(ExternalVarDecl decl) {
      return decl.source;
   }

   private class ExternalVarResult extends ResultSequence {
      private Iterator<?> iterator;

      public ExternalVarResult(QueryContext context) {
         super(ExternalVarDecl.this.info, context);
         this.iterator = context.iterate(ExternalVarDecl.getVariableName(ExternalVarDecl.this));
         // A null iterator means the context has no binding for this name, which is reported as
         // XPDY0002.
         if (this.iterator == null) {
            throw new MinetraXQueryErrorException(ExternalVarDecl.this.info, "XPDY0002", "unknown external variable " + ExternalVarDecl.getVariableName(ExternalVarDecl.this));
         }
      }

      @Override
      public XQueryValue getNext() {
         // A variable frame is pushed around the conversion. Every exit path, including the type
         // error, pops it again, so the context's stack stays balanced.
         this.context.pushVariable(-1);
         XQueryValue value;
         for(;this.iterator.hasNext();) {
            Object o = this.iterator.next();
            // Null entries are skipped, so a binding that holds only nulls yields an empty
            // sequence.
            if (o != null) {
               value = AbstractAtomicValue.wrap(o, this.context);
               // A null from wrap means the object's class has no XQuery value mapping.
               if (value == null) {
                  this.context.popVariable(-1);
                  throw new MinetraXQueryTypeException(ExternalVarDecl.this.info, null, "class \"" + o.getClass().getName() + "\" not a legal value for external variable " + ExternalVarDecl.getVariableName(ExternalVarDecl.this));
               }

               this.context.popVariable(-1);
               return value;
            }
         }

         this.context.popVariable(-1);
         return null;
      }

      @Override
      public int getProperties() {
         return 0;
      }
   }
}
