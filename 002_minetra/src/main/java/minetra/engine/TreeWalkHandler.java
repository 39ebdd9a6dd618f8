/*
 * Base class for callbacks during a walk over a document tree. Each method is either empty or
 * returns a fixed default, so a subclass overrides only the events it needs. By default a handler
 * reports no flags, is not skippable, does not buffer, allows no text and can continue.
 */
package minetra.engine;

public abstract class TreeWalkHandler {
   /**
    * Set once, from the constructor's add argument.
    */
   public final boolean active;

   public TreeWalkHandler(boolean add) {
      this.active = add;
   }

   public void startDocument(DocumentNode document) {
   }

   public int getFlags(boolean attribute) {
      return 0;
   }

   public void visitElementStart(ElementNode elem, int uricode, int localcode, boolean isParent) {
   }

   public boolean isSkippable() {
      return false;
   }

   public boolean isBuffering() {
      return false;
   }

   public void visitElement(ElementNode elem, int uricode, int localcode, boolean sidebranch) {
   }

   public boolean isTextAllowed() {
      return false;
   }

   public boolean isContinuable() {
      return true;
   }

   public void visitAttribute(ElementNode elem, int elemuricode, int elemlocalcode, AttributeNode attr, int attruricode, int attrlocalcode, boolean sidebranch) {
   }

   public void endElement() {
   }

   public void endDocument() {
   }
}
