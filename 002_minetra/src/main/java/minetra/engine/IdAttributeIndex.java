/*
 * Keeps an index from ID attribute values to the page number of the element that carries them,
 * filled by tree walks. lookupNode yields a handler that passes each entry to storeEntry, with the
 * add flag given to the handler's constructor. lookupEntry yields a handler that loads entries in
 * bulk through a cache cursor opened from the given flusher. Both handlers share Modifier, which
 * admits text, and both count an attribute as an ID only when its attribute type code is 1.
 */
package minetra.engine;

/** Engine representation of the ID attribute index. */
public class IdAttributeIndex extends IdAttributeIndexRecord {

  public IdAttributeIndex(Page page, int slot) {
    super(page, slot);
  }

  public static IdAttributeIndex createIdIndex(ContainerNode context, String name, int options) {
    IdAttributeIndex index = createNode(context, 8, name, options);
    index.attachTo(context);
    return index;
  }

  @Override
  public String toString()
  {
    return "ID attribute index";
  }
  @Override
  public int getType()
  {
    return 3;
  }

  // --------------------------------------------------
  // tree walk handlers
  // --------------------------------------------------

  @Override
  public TreeWalkHandler lookupNode(final PersistentNode top, final boolean add) {
    return new Modifier(add) {

      // --- TreeWalkHandler ---

      @Override
      public void visitAttribute(ElementNode elem, int elemuricode, int elemlocalcode, AttributeNode attr, int attruricode, int attrlocalcode, boolean sidebranch) {
        // Attributes reached on a side branch are ignored here, while the bulk-load handler
        // asserts that it never meets one.
        if (!sidebranch && isIdAttributeNode(attr)) {
          IdAttributeIndex.this.storeEntry(attr.getValue(), NodeIndexPage.getPageNumber(elem), active);
        }
      }
    };
  }

  @Override
  public TreeWalkHandler lookupEntry(final ByteBudgetFlusher cache) {
    return new Modifier(true) {

      // The cursor is opened once, when the handler is built, and every ID found in this walk is
      // put through it.
      private CacheClient cacheClient = IdAttributeIndex.this.openCursor(cache);


      // --- TreeWalkHandler ---

      @Override
      public void visitAttribute(ElementNode elem, int elemuricode, int elemlocalcode, AttributeNode attr, int attruricode, int attrlocalcode, boolean sidebranch) {
        assert !sidebranch;
        if (isIdAttributeNode(attr)) {
          cacheClient.put(attr.getValue(), NodeIndexPage.getPageNumber(elem));
        }
      }
    };
  }

  // --------------------------------------------------
  // common inner class Modifier
  // --------------------------------------------------

  abstract class Modifier extends TreeWalkHandler {

    public Modifier(boolean active) {
      super(active);
    }

    @Override
    public final boolean isTextAllowed() {
      return true;
    }
  }

  // --------------------------------------------------
  // utility methods
  // --------------------------------------------------

  private static boolean isIdAttribute(AttributeNode attr) {
    return attr.getAttributeType() == 1;
  }

  public static boolean isIdAttributeNode(AttributeNode attr) {
    return isIdAttribute(attr);
  }
}
