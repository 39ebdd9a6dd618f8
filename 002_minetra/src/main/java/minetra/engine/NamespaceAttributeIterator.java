/*
 * Iterates over the namespace declarations among an element's attributes, that is, attributes
 * named xmlns or carrying the xmlns prefix, and returns each as a NamespaceNode. The attribute map
 * is scanned lazily, one declaration at a time.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.util.Iterator;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;

public class NamespaceAttributeIterator implements Iterator<NamespaceNode> {
   /**
    * True when advance has already run for the upcoming next, so hasNext can be called repeatedly
    * without skipping entries.
    */
   private boolean peeked;
   private NamespaceNode current;
   private final NamedNodeMap attributes;
   private int index;

   public NamespaceAttributeIterator(ElementNode element) {
      this.attributes = element.getAttributes();
      this.index = 0;
   }

   private boolean advance() {
      while(this.index < this.attributes.getLength()) {
         Attr attribute = (Attr) this.attributes.item(this.index++);
         String attributeName = attribute.getNodeName();
         String prefix = attribute.getPrefix();
         // Matches both the default declaration (xmlns) and prefixed ones (xmlns:p).
         if (attributeName.equals("xmlns") || prefix != null && prefix.equals("xmlns")) {
            this.current = new NamespaceNode((AttributeNode) attribute);
            return true;
         }
      }

      this.current = null;
      return false;
   }

   public boolean hasNext() {
      if (!this.peeked) {
         this.peeked = true;
         this.advance();
      }

      return this.current != null;
   }

   /**
    * Once the attributes run out, this returns null rather than throwing.
    */
   public NamespaceNode next() {
      if (!this.peeked) {
         this.advance();
      }

      this.peeked = false;
      return this.current;
   }

   public void remove() {
      throw new MinetraException(MinetraException.INVALID_USE);
   }
}
