/*
 * Maintains an element-name index, type code 5, that maps each element's qualified name to the
 * page number of its node. create builds the record and attaches it to the context container. Both
 * tree-walk handlers extend Modifier, which reads the document's name table in startDocument, so
 * qualifiedName only works after startDocument has run. The lookupNode handler skips external
 * elements and records entries through storeEntry with the walk's active flag. The lookupEntry
 * handler writes each entry into one cursor opened on the given flusher. accept admits every
 * element.
 */
package minetra.engine;

/**
 * Index for element nodes.
 */
public class AllElementNameIndex extends AllElementNameIndexRecord {
  public AllElementNameIndex(Page page, int offset) {
    super(page, offset);
  }

  public static AllElementNameIndex create(ContainerNode context, String name, int mode) {
    // The 5 passed here is the same code getType returns, so a created record and its type agree.
    AllElementNameIndex index = create(context, 5, name, mode);
    index.attachTo(context);
    return index;
  }

  /**
   * This index tracks all elements
   */
  public boolean accept(final String elementURI, final String elementLocalName) {
    return true;
  }

  @Override
  public TreeWalkHandler lookupNode(PersistentNode rootNode, boolean active) {
    return new Modifier(active) {
      @Override
      public void visitElement(ElementNode node, int nsCode, int nameCode, boolean external) {
        if (!external) {
          String qname = qualifiedName(nsCode, nameCode);
          storeEntry(qname, NodeIndexPage.getPageNumber(node), active);
        }
      }
    };
  }

  @Override
  public TreeWalkHandler lookupEntry(ByteBudgetFlusher cache) {
    return new Modifier(true) {
      // The cursor is opened once, when the handler is built, and reused for every element
      // visited.
      private final CacheClient writer = openCursor(cache);

      @Override
      public void visitElement(
          final ElementNode node, final int nsCode, final int nameCode, final boolean external) {
        // This handler expects to be fed only non-external elements; the check runs only when
        // assertions are enabled.
        assert !external;

        String qname = qualifiedName(nsCode, nameCode);
        writer.put(qname, NodeIndexPage.getPageNumber(node));
      }
    };
  }

  @Override
  public String toString() {
    return "Element name index";
  }

  @Override
  public int getType() {
    return 5;
  }

  private abstract class Modifier extends TreeWalkHandler {
    private NameBase names;

    public Modifier(boolean active) {
      super(active);
    }

    @Override
    public void startDocument(DocumentNode document) {
      this.names = document.getNameTable();
    }

    public String qualifiedName(int nsCode, int nameCode) {
      String ns = names.get(nsCode);
      String local = names.get(nameCode);
      if (ns == null) return local;

      // A namespaced name joins namespace and local name with one space, so namespace "urn:a" and
      // local name "item" give "urn:a item".
      return ns + ' ' + local;
    }
  }
}
