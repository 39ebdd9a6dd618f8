/*
 * Handles metadata attribute indexes that select entries by one key name, where a null key name
 * stands for every entry in a node's metadata map. Subclasses supply the key, the attribute type
 * and what applying or inserting an entry means; this class routes matching entries to them.
 * fetchNode finds a metadata page's owner under the requested lock and returns slot 0 of the
 * owner's page. The two traversers walk a node's metadata map: one passes each matching entry to
 * applyEntry, the other inserts each entry's value through a cursor opened once per traverser.
 */
package minetra.engine;

import java.util.Iterator;

public abstract class KeyedAttributeBase extends KeyedIndexBase {
    public KeyedAttributeBase(Page page, int slot) {
        super(page, slot);
    }

    @Override
    public final String getMetadataKeyName() {
        return getKeyName();
    }

    public abstract String getKeyName();

    public static long getEntryAddress(HashEntry entry) {
        return entry.getObjectId();
    }

    @Override
    public PersistentNode fetchNode(long pageId, int lockType) {
        Page metadataPage = findPage(pageId);
        // The owner id is read under lockType, and the node handed back is always slot 0 of that
        // owner's page.
        long owner = metadataPage.getOwnerIdWithLock(lockType);
        return LibraryChildNode.forSlot(getBaseSession().getPage(owner), 0);
    }

    public abstract void insertEntry(CacheClient client, String value, HashEntry entry);

    public abstract void applyEntry(HashEntry entry, boolean add);

    /**
     * An entry matches when the key name is null or equal to the entry's key; with key "a", an
     * entry keyed "b" is skipped.
     */
    public final void applyToMatching(HashEntry entry, boolean add) {
        String keyName = getKeyName();
        if (keyName == null || keyName.equals(entry.getKey())) {
            applyEntry(entry, add);
        }
    }

    public abstract int getAttributeType();
    
    @Override
    public <T extends AbstractPathStep<T>> T createFromFactory(final NodeFactory<T> factory) {
      // The inner spec carries the attribute type and key name, and the outer spec takes it as its
      // nested argument, so callers receive the wrapper rather than the inner spec.
      T mdSpec =
        factory.create(false, false, false, true, null, null, null, null, getAttributeType(), null, getKeyName(), 1, null);
      return factory.create(false, true, false, false, mdSpec, null, null, null, 0, null, null, 0, null);
    }

    public Traverser createTraverser(final boolean add) {
        return new Traverser(add){
          // The key name is read once, when the traverser is built, and reused for every node it
          // visits.
          private String keyName = KeyedAttributeBase.this.getKeyName();
          
            @Override
            public void apply(LibraryChildNode node){
                PageHashMap map = node.getMetadataMap();
                // A node without a metadata map contributes nothing.
                if (map == null){
                    return;
                }
                // With a null key every entry goes to applyEntry with the traverser's adding flag;
                // otherwise only the entry found under the key, if there is one.
                if (keyName == null){
                    Iterator<HashEntry> itr = map.entrySet();
                    while (itr.hasNext()){
                        HashEntry entry = itr.next();
                        KeyedAttributeBase.this.applyEntry(entry, adding);
                    }
                } else {
                    HashEntry entry = map.findEntry(keyName);
                    if (entry != null){
                        KeyedAttributeBase.this.applyEntry(entry, adding);
                    }
                }
            }
        };
    }
    public Traverser createCachedTraverser(ByteBudgetFlusher cache) {
      return new Traverser(true){
        private String keyName = KeyedAttributeBase.this.getKeyName();
        // The cursor is opened once, at construction, and shared by every apply call; this
        // traverser is always built with true.
        private CacheClient cursor = KeyedAttributeBase.this.openCursor(cache);
        
          @Override
          public void apply(LibraryChildNode node){
              PageHashMap map = node.getMetadataMap();
              if (map == null){
                  return;
              }
              if (keyName == null){
                  Iterator<HashEntry> itr = map.entrySet();
                  while (itr.hasNext()){
                      HashEntry entry = itr.next();
                      KeyedAttributeBase.this.insertEntry(cursor, entry.getValue(), entry);
                  }
              } else {
                  HashEntry entry = map.findEntry(keyName);
                  if (entry != null){
                      KeyedAttributeBase.this.insertEntry(cursor, entry.getValue(), entry);
                  }
              }
          }
      };
    }
}
