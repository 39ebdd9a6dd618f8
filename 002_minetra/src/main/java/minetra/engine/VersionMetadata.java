package minetra.engine;

import com.minetra.error.MinetraException;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * represents the metadata map of a specific version/ This class maps all updates as volatile edits to the previous version.
 * When the Minetra metadata map is editted, it writes changes back as volatile edits and propagates these to other caches.
 */
public final class VersionMetadata extends AbstractMap<String,String> {

  /* per session cache of version metadata */
  private static final SessionLocal<VMCache> CACHES = new SessionLocal<VMCache>();

  /**
   * Per-session cache that created this wrapper. It also holds the derived contents of every
   * non-head version this wrapper reads or writes.
   */
  private final VMCache cache;

  /** version represented by this class */
  private final VersionImpl version;

  /** minetra map to maintain */
  private final LibraryChildNode headLibrary;

  /** version after this node or null if this is the head */
  private VersionImpl nextVersion;

  /**
   * Version before this one on the same head, or null. When null, modify records no edit for this
   * version itself.
   */
  private final VersionImpl prevVersion;

  private VersionMetadata(VMCache aCache, final LibraryChildNode aHeadLibrary, final VersionImpl aNextVersion, final VersionImpl aVersion,
                          final VersionImpl aPrevVersion) {
    cache = aCache;
    headLibrary = aHeadLibrary;
    nextVersion = aNextVersion;
    version = aVersion;
    prevVersion = aPrevVersion;
  }

  /**
   * Per-session store holding one wrapper per version and the derived contents of versions that
   * are not the head. The head is always read live from the head library, so persistentByVersion
   * should never hold the current head; the asserts check this.
   */
  private static final class VMCache {

    @SuppressWarnings("unchecked")
    private static Map getMetadataOf(VMCache self, VersionImpl version) {
      return self.getMetadata(version);
    }

    private final Map<VersionImpl, VersionMetadata> metadataByVersion = new HashMap<VersionImpl, VersionMetadata>();

    private final Map<VersionImpl, PersistentMap<String,String>> persistentByVersion
            = new HashMap<VersionImpl, PersistentMap<String,String>>();

    /**
     * Each wrapper is created once and then reused, so when moveHead or evict changes its
     * nextVersion, every caller holding it sees the change.
     */
    private Map<String,String> getMetadata(final VersionImpl nextVersion) {
      VersionMetadata versionMetadata = metadataByVersion.get(nextVersion);

      if (versionMetadata == null) {
        versionMetadata = createMetadata(nextVersion);
        metadataByVersion.put(nextVersion, versionMetadata);
      }

      return versionMetadata;
    }

    private static void moveHeadOf(VMCache self, VersionImpl oldHead, VersionImpl newHead) {
      self.moveHead(oldHead, newHead);
    }

    private void moveHead(VersionImpl oldHead, VersionImpl newHead) {
      // point the wrapper of the old head to the new head
      VersionMetadata versionMetadata = metadataByVersion.get(oldHead);
      if (versionMetadata != null) {
        VersionMetadata.setNextVersion(versionMetadata, newHead);
      }
      // A head is read live, so it should have no derived contents cached.
      assert !persistentByVersion.containsKey(oldHead);
      
      // remove all old persistent metadata
      do {
        // The cached contents of older versions were derived from the old head's live metadata.
        // Drop them, walking back from the old head's predecessor. Stop at the first version with
        // nothing cached, because derivation fills an unbroken run back from the head.
        oldHead = oldHead.getPreviousSameHead();
      } while (persistentByVersion.remove(oldHead) != null);
    }

    private static void evictOf(VMCache self, VersionImpl prevVersion) {
      self.evict(prevVersion);
    }

    private void evict(VersionImpl prevVersion) {
      // remove wrapper of previous version
      metadataByVersion.remove(prevVersion);
      
      // the head change has affected only the change map, the dieing head has
      // no version-specific edits of its own 
      assert !persistentByVersion.containsKey(prevVersion);

      // if the previous version was read using the head/change-mechanism,
      // it's nextVersion needs to be set to null
      prevVersion = prevVersion.getPreviousSameHead();
      // The predecessor becomes the newest version. A null nextVersion makes its wrapper read the
      // live head metadata, so its derived contents are dropped too.
      if (prevVersion != null) {
        VersionMetadata versionMetadata = metadataByVersion.get(prevVersion);
        if (versionMetadata != null) {
          VersionMetadata.setNextVersion(versionMetadata, null);
        }
        persistentByVersion.remove(prevVersion);
      }
      
    }

    private static void updateOf(VMCache self, VersionImpl version, String key, String newValue, boolean add) {
      self.propagate(version, key, newValue, add);
    }

    private VersionMetadata createMetadata(final VersionImpl thisVersion) {
      final LibraryChildNode headLibrary = thisVersion.getHeadLibraryChild();
      final VersionImpl headVersion = headLibrary.getMinetraVersion();
      final VersionImpl nextVersion;
      // Example: with head H and predecessors G then F, the walk for F starts at H and stops at G,
      // because G's previous version is F; next is G.
      if (!thisVersion.equals(headVersion)) {
        // version has been overwritten; find next version
        VersionImpl version = headVersion;
        while (true) {
          if (version == null) {
            // The chain from the head ended without reaching this version.
            throw new MinetraException(MinetraException.OBJECT_DEAD, thisVersion.getClass().getName());
          }
          final VersionImpl prevVersion = version.getPreviousVersion();
          if (thisVersion.equals(prevVersion)) {
            break;
          }
          version = prevVersion;
        }
        nextVersion = version;
      } else {
        // the metadata of this version is the head metadata; next is unknown
        nextVersion = null;
      }
      final VersionImpl prevVersion = thisVersion.getPreviousSameHead();
      return new VersionMetadata(this, headLibrary, nextVersion, thisVersion, prevVersion);
    }

    /**
     * @param thisVersion a version that is not the head version
     * @return a map containing the logical contents of version
     */
    private static PersistentMap getPersistentOf(VMCache self, VersionImpl thisVersion) {
      return self.getPersistent(thisVersion);
    }

    private static String updateVersionOf(VMCache self, VersionImpl version, String key, String newValue, boolean add) {
      return self.updateVersion(version, key, newValue, add);
    }

    /**
     * Precondition: thisVersion is not the head; fillPersistent asserts this.
     */
    private PersistentMap<String,String> getPersistent(VersionImpl thisVersion) {
      final PersistentMap<String,String> metadata = persistentByVersion.get(thisVersion);
      if (metadata == null) {
        fillPersistent(thisVersion);
        return persistentByVersion.get(thisVersion);
      } else {
        return metadata;
      }
    }

    /**
     * calculates the logical contents for 'thisVersion' and all versions between it and the head that are not yet cached
     */
    private void fillPersistent(final VersionImpl thisVersion) {
      final LibraryChildNode headLibrary = thisVersion.getHeadLibraryChild();
      final VersionImpl headVersion = headLibrary.getMinetraVersion();

      assert !thisVersion.equals(headVersion);

      // A version's edit list restores its predecessor's contents. So the head's live metadata
      // plus the head's edits gives the contents of the version before the head. Example: live a=2
      // and a head edit a=1 give a=1 for the predecessor.
      VersionImpl nextVersion = headVersion.getPreviousSameHead();
      PersistentMap<String,String> metadata = persistentByVersion.get(nextVersion);
      if (metadata == null) {
        // Copy first, so applying edits leaves the live head metadata untouched.
        HashMap<String,String> md = new HashMap<String,String>(headLibrary.getMetadata());
        VersionImpl.applyEdits(headVersion.getMetadataRef(), md);
        metadata = PersistentSortedMap.fromMap(md); 

        persistentByVersion.put(nextVersion, metadata);
      }
      // Skip versions already cached, stopping at the last one whose predecessor still needs
      // deriving. Return early if thisVersion is met on the way.
      while (true) {
        if (thisVersion.equals(nextVersion)) {
          return;
        }
        final VersionImpl prevVersion = nextVersion.getPreviousSameHead();
        if (!persistentByVersion.containsKey(prevVersion)) {
          break;
        }
        nextVersion = prevVersion;
      }

      metadata = persistentByVersion.get(nextVersion);
      // Derive each older version from its successor's contents and its successor's edits until
      // thisVersion is reached. Each result is cached for later lookups.
      while (true) {
        metadata = applyEdits(nextVersion, metadata);
        nextVersion = nextVersion.getPreviousSameHead(); 

        // Only uncached versions are reached here, so nothing is overwritten.
        final PersistentMap<String,String> oldMetadata = persistentByVersion.put(nextVersion, metadata);
        assert oldMetadata == null;

        if (thisVersion.equals(nextVersion)) {
          return;
        }
      }
    }

    /**
     * Deleted edits remove the key; the others set it. The returned map is the result, and callers
     * store it instead of relying on the passed map.
     */
    private static PersistentMap<String,String> applyEdits(VersionImpl thisVersion, PersistentMap<String,String> metadata) {

      ChainedEntry edits = thisVersion.getMetadataRef();
      while (edits != null) {
        if (edits.isDeleted()) {
          metadata = metadata.without(edits.getKeyString());
        } else {
          metadata = metadata.with(edits.getKeyString(), edits.getValueString());
        }
        edits = edits.getReference();
      }
      return metadata;
    }

    /**
     * updates a single entry in the cached metadata of a single version
     */
    private String updateVersion(VersionImpl oldVersion, String key, String newValue, boolean add) {
      final PersistentMap<String,String> metadata = getPersistent(oldVersion);
      final PersistentMap<String,String> newMetadata = applyChange(metadata, key, newValue, add);
      persistentByVersion.put(oldVersion, newMetadata);
      // Returns the value from before the change, read from the map that was cached until now.
      return metadata.get(key);
    }

    /**
     * Older versions whose contents are cached must see the same change. Stop at the first
     * uncached one: it will be derived later from the already updated newer contents.
     */
    private void propagate(VersionImpl oldVersion, String key, String newValue, boolean add) {

      oldVersion = oldVersion.getPreviousSameHead();
      while (oldVersion != null) {
        PersistentMap<String,String> metadata = persistentByVersion.get(oldVersion);
        if (metadata == null) {
          return; // will be retrieved when needed
        }
        PersistentMap<String,String> newMetadata = applyChange(metadata, key, newValue, add);
        persistentByVersion.put(oldVersion, newMetadata);
        oldVersion = oldVersion.getPreviousSameHead();
      }
    }

    private PersistentMap<String,String> applyChange(PersistentMap<String,String> metadata, String key, String newValue,
                                                         boolean add) {
      // For a removal, newValue is ignored.
      if (add) {
        return metadata.with(key, newValue);
      }
      return metadata.without(key);
    }
  }

  public static Map<String,String> getMetadata(final VersionImpl version) {
    final BaseSession session = version.getBaseSession();
    final VMCache cache = cacheFor(session);
    return VMCache.getMetadataOf(cache, version);
  }

  public static void rebase(final VersionImpl oldHead, final VersionImpl newHead) {
    final BaseSession session = oldHead.getBaseSession();
    final VMCache cache = cacheFor(session);
    VMCache.moveHeadOf(cache, oldHead, newHead);
  }

  public static void evict(final VersionImpl thisVersion) {
    final BaseSession session = thisVersion.getBaseSession();
    final VMCache cache = cacheFor(session);
    VMCache.evictOf(cache, thisVersion);
  }

  public static void update(final VersionImpl version, final String key, final String newValue, final boolean add) {
    final BaseSession session = version.getBaseSession();
    final VMCache cache = cacheFor(session);
    VMCache.updateOf(cache, version, key, newValue, add);
  }

  /**
   * Caches are created lazily, one per session.
   */
  private static VMCache cacheFor(BaseSession session) {
    VMCache cache = CACHES.getLocal(session);
    if (cache == null) {
      cache = new VMCache();
      CACHES.setLocal(session, cache);
    }
    return cache;
  }

  @Override
  public int size() {
    return currentMetadata().size();
  }

  @Override
  public boolean containsKey(Object key) {
    return currentMetadata().containsKey(key);
  }

  @Override
  public String get(Object key) {
    return currentMetadata().get(key);
  }

  @Override
  public String put(String key, String value) {
    return modify(key, value, true);
  }

  @Override
  public String remove(Object o) {
    if (!(o instanceof String)) {
      return null;
    }
    String key = (String) o;
    return modify(key, null, false);
  }

  @Override
  public Set<Entry<String, String>> entrySet() {
    return new VMEntrySet();
  }

  /**
   * A null nextVersion means this wrapper stands for the head and reads the live head library.
   */
  private Map<String,String> currentMetadata() {
    if (nextVersion == null) {
      return headMetadata();
    }
    return VMCache.getPersistentOf(cache, version);
  }

  private Map<String,String> headMetadata() {
    return headLibrary.getMetadata();
  }

  /**
   * modify, remove or add the metadata entry of key
   */
  private String modify(String key, String value, boolean contains) {
    // The flag contains is true for put and false for remove. Both keep two edit lists consistent.
    // This version's edits must still lead back to the predecessor, and the next version's edits
    // must still lead to this version's new contents.
    String oldValue = null;
    // this version: obtain a volatile edit
    if (prevVersion != null) {
      Map<String,String> prevMetadata = VMCache.getPersistentOf(cache, prevVersion);
      String prevValue = prevMetadata.get(key);
      boolean prevContains = (prevValue != null ? true : prevMetadata.containsKey(key));
      // Matches when the new state equals the predecessor's, and then no edit is needed. A removal
      // matches an absent key. A put of null matches a key present with null. Any other put
      // matches an equal value.
      if ((value == null ? prevValue == null && prevContains == contains : value.equals(prevValue))) {
        // this is a undo of the previous modification;
        // make sure the edit is removed
        removeEdit(version, key);
      } else {
        // add value to the edits of this version
        applyEdit(version, key, prevValue, !prevContains);
      }
    }
    if (nextVersion == null) {
      // this is the head version, so directly modify the head node
      version.setFlagBit(true);
      if (contains) {
        oldValue = headMetadata().put(key, value);
      } else {
        oldValue = headMetadata().remove(key);
      }
      version.setFlagBit(false);
    } else {
      // modify the cached metadata of this version
      oldValue = VMCache.updateVersionOf(cache, version, key, value, contains);

      // add an entry in the volatile log of the next version
      Map<String,String> nextMetadata;
      // The next version may be the current head, which is read live; otherwise its derived
      // contents are used.
      if (nextVersion.equals(headLibrary.getMinetraVersion())) {
        nextMetadata = headMetadata();
      } else {
        nextMetadata = VMCache.getPersistentOf(cache, nextVersion);
      }
      String nextValue = nextMetadata.get(key);
      boolean nextContains = (nextValue != null ? true : nextMetadata.containsKey(key));
      if ((value == null ? nextValue == null && nextContains == contains : value.equals(nextValue))) {
        // the next version has the same value as this version
        removeEdit(nextVersion, key);
      } else {
        // The next version's edit must restore this version's new state, so it records the new
        // value, or a deletion when removing.
        applyEdit(nextVersion, key, value, !contains);
      }
    }

    return oldValue;
  }

  /**
   * adds an entry with to the logged edits of this metadata
   * 
   * @param version version to edit
   * @param key key to be edited
   * @param value new value or null if the entry has been deleted
   * @param isDelete true if the key is being deleted, false if it is being inserted
   */
  private void applyEdit(final VersionImpl version, String key, String value, boolean isDelete) {
    // Each version keeps at most one edit per key, so an existing edit for the key is updated in
    // place.
    ChainedEntry firstEdit = version.getMetadataRef();
    ChainedEntry edit = firstEdit;

    // find the edit that applies to this key
    while (edit != null) {
      if (key.equals(edit.getKeyString())) {
        // modify the new value's key to the changed value
        edit.setValueString(value);
        // if the old edit deleted the entry, but the new one defined it, make sure the delete
        // status is cleared
        edit.setDeleted(isDelete);
        return;
      }
      edit = edit.getReference();
    }
    // the new edit is added to front of the edit list
    ChainedEntry newEdit = ChainedEntry.createChained(headLibrary, key, value, isDelete, firstEdit);
    // Order within the list does not matter, because keys are unique in it.
    version.setMetadataRef(newEdit);
  }

  /**
   * removes an edit of key from a version
   */
  private void removeEdit(final VersionImpl version, String key) {
    // Unlinks and releases the edit for key. Does nothing if this version has none.
    ChainedEntry edit = version.getMetadataRef();
    // find the edit that applies to this key
    ChainedEntry prev = null;
    while (edit != null) {
      ChainedEntry next = edit.getReference();
      if (key.equals(edit.getKeyString())) {
        // remove the edit
        if (prev == null) {
          version.setMetadataRef(next);
        } else {
          prev.setReference(next);
        }
        edit.deleteObject();
        return;
      }
      prev = edit;
      edit = next;
    }
  }

  /**
   * implementation of java.util.Map.Entry for {@link VersionMetadata}
   */
  private final class VMEntry implements java.util.Map.Entry<String,String> {
    private final java.util.Map.Entry<String, String> entry;

    private VMEntry(java.util.Map.Entry<String, String> entry) {
      this.entry = entry;
    }

    public String getKey() {
      return entry.getKey();
    }

    public String getValue() {
      return entry.getValue();
    }

    /**
     * Writes through with put semantics and returns the previous value. getValue still returns the
     * value from the iteration snapshot.
     */
    public String setValue(String value) {
      return VersionMetadata.modifyOf(VersionMetadata.this, entry.getKey(), value, true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean equals(Object obj) {
      if (!(obj instanceof java.util.Map.Entry))
        return false;
      java.util.Map.Entry that = (java.util.Map.Entry) obj;

      Object thatValue = that.getValue();

      String value;
      return (this.getKey().equals(that.getKey())
                  && ((value = this.getValue()) == null ? thatValue == null : value.equals(thatValue)));
    }

    @Override
    public int hashCode() {
      String value = getValue();
      // Same formula as the Map.Entry contract, so these entries hash like other entry
      // implementations.
      return getKey().hashCode() ^ (value == null ? 0 : value.hashCode());
    }
  }

  /**
   * iterator over the entries of {@link VersionMetadata}
   */
  private final class VMEntrySetIterator implements Iterator<java.util.Map.Entry<String,String>> {

    private final Iterator<java.util.Map.Entry<String, String>> entries;

    private VMEntrySetIterator() {
      entries = snapshot().entrySet().iterator();
    }

    /** obtains a snopshot of the map that is already updated */
    private Map<String,String> snapshot() {
      // The head's live map is copied, so removing through this iterator (which writes to the head
      // library) does not disturb the iteration. Non-head contents come from the cache, where
      // updates store a replacement map.
      if (VersionMetadata.nextVersionOf(VersionMetadata.this) == null) {
        // fill temporay map
        return new HashMap<String,String>(VersionMetadata.headMetadataOf(VersionMetadata.this));
      }
      return VersionMetadata.currentMetadataOf(VersionMetadata.this);
    }

    private String lastKey;

    public boolean hasNext() {
      return entries.hasNext();
    }

    public java.util.Map.Entry<String, String> next() {
      final java.util.Map.Entry<String, String> entry = entries.next();
      lastKey = entry.getKey();
      return new VMEntry(entry);
    }

    public void remove() {
      // remove is allowed once per call to next, as Iterator requires.
      if (lastKey == null) {
        throw new IllegalStateException();
      }
      VersionMetadata.this.remove(lastKey);
      lastKey = null;
    }
  }

  /**
   * implementation of java.util.Set for {@link VersionMetadata#entrySet()}
   */
  private final class VMEntrySet extends AbstractSet<java.util.Map.Entry<String,String>> {

    @Override
    public Iterator<java.util.Map.Entry<String,String>> iterator() {
      return new VMEntrySetIterator();
    }

    @Override
    public int size() {
      return VersionMetadata.this.size();
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean contains(Object o) {
      if (o instanceof java.util.Map.Entry) {
        final java.util.Map.Entry<String,String> entry = (java.util.Map.Entry) o;
        final Object key = entry.getKey();
        // Checked first, so a null value for an absent key is not taken as a key mapped to null.
        if (!(VersionMetadata.this.containsKey(key))) {
          return false;
        }
        final Object value = entry.getValue();
        final String valueString = VersionMetadata.this.get(key);
        return (value == null ? valueString == null : value.equals(valueString));
      } else {
        return false;
      }
    }

    /** Adds an entry to the metadata map. Returns true if the entry was absent or had a different value. */
    @Override
    public boolean add(java.util.Map.Entry<String,String> entry) {
      final String key = entry.getKey();
      final String newValue = entry.getValue();
      final boolean oldContains = VersionMetadata.this.containsKey(key);
      final String oldValue = VersionMetadata.this.put(key, newValue);
      // True when the key was absent or held a different value.
      final boolean equals = (oldContains && (newValue == null ? oldValue == null : newValue.equals(oldValue)));
      return !equals;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean remove(Object o) {
      if (o instanceof java.util.Map.Entry) {
        final java.util.Map.Entry<String,String> entry = (java.util.Map.Entry) o;
        final Object key = entry.getKey();
        if (!VersionMetadata.this.containsKey(key)) {
          return false;
        }
        final Object value = entry.getValue();
        final String valueString = VersionMetadata.this.get(key);
        if ((value == null ? valueString == null : value.equals(valueString))) {
          VersionMetadata.this.remove(key);
          return true;
        }
        return false;
      }
      return false;
    }
  }

  /* accessors used by the nested classes */
  static VersionImpl nextVersionOf(VersionMetadata self) {
    return self.nextVersion;
  }

  static Map headMetadataOf(VersionMetadata self) {
    return self.headMetadata();
  }

  static Map currentMetadataOf(VersionMetadata self) {
    return self.currentMetadata();
  }

  private static String modifyOf(VersionMetadata self, String key, String value, boolean add) {
    return self.modify(key, value, add);
  }

  private static VersionImpl setNextVersion(VersionMetadata self, VersionImpl nextVersion) {
    // A null nextVersion makes this wrapper treat its version as the head.
    self.nextVersion = nextVersion;
    return nextVersion;
  }
}
