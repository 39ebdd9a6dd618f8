/*
 * Wraps a result sequence so that its values pass through the base context's document filter in
 * batches. wrap decides whether to wrap at all. getNext drains the current batch and calls
 * fillBuffer when it runs dry. fillBuffer pulls up to the size hint of values from the inner
 * sequence, wraps each as a FilterItem and replaces the buffer with the filter's output. The
 * exhausted flag, set once the inner sequence returns null, stops further refills.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.query.interfaces.MinetraXQueryFilterIf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class BufferedSequence extends ResultSequence {
   private final ResultSequence inner;
   private Iterator<FilterItem> buffer = Collections.<BufferedSequence.FilterItem>emptySet().iterator();
   private boolean exhausted;

   private BufferedSequence(SourceInfo info, QueryContext context, ResultSequence result) {
      super(info, context);
      this.inner = result;
   }

   /**
    * Returns the inner sequence itself when the base context has no document filter, so in that
    * case no buffering layer is added.
    */
   public static ResultSequence wrap(ResultSequence result, QueryContext context, SourceInfo info) {
      GlobalQueryContext staticContext = context.getBaseContext();
      return staticContext.hasDocumentFilter() ? new BufferedSequence(info, context, result) : result;
   }

   @Override
   public XQueryValue getNext() {
      // Loops because a refill can leave the buffer empty; the next pass then refills again, or
      // returns null once the inner sequence is exhausted.
      while(true) {
         if (!this.buffer.hasNext()) {
            if (this.exhausted) {
               return null;
            }

            this.fillBuffer();
         } else {
            FilterItem item = this.buffer.next();
            XQueryValue value = FilterItem.getValue(item);
            if (value != null) {
               return value;
            }
         }
      }
   }

   private void fillBuffer() {
      GlobalQueryContext staticContext = this.context.getBaseContext();
      int sizeHint = staticContext.getDocumentFilterSizeHint();
      List<FilterItem> sequence = new ArrayList<BufferedSequence.FilterItem>();

      // A size hint of zero or less means no limit, so the whole inner sequence goes into one
      // batch. Example: a hint of 100 and 250 inner values give batches of 100, 100 and 50, and
      // the last batch sets exhausted.
      for(int i = 0; sizeHint <= 0 || i < sizeHint; ++i) {
         XQueryValue value = this.inner.getNext();
         if (value == null) {
            this.exhausted = true;
            break;
         }

         sequence.add(new FilterItem(value));
      }

      this.buffer = staticContext.filterSequence(sequence).iterator();
   }

   @Override
   public int getProperties() {
      return this.inner.getProperties();
   }

   private static final class FilterItem implements MinetraXQueryFilterIf.Item {
      private final XQueryValue value;
      private final LibraryChildNode libraryChild;

      public MinetraLibraryChildIf getLibraryChild() {
         return this.libraryChild;
      }

      /**
       * Each value must convert to a persistent node. The library child is that node's document,
       * or the node itself when it has no document.
       */
      private FilterItem(XQueryValue value) {
         this.value = value;
         PersistentNode node = value.asPersistentNode();
         DocumentNode doc = node.getDocument();
         if (doc == null) {
            this.libraryChild = (LibraryChildNode)node;
         } else {
            this.libraryChild = doc;
         }

      }

      public static XQueryValue getValue(FilterItem item) {
         return item.value;
      }
   }
}
