package minetra.engine;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraMetadataEntryIf;
import com.minetra.dom.interfaces.MinetraMetadataMapIf;

import java.util.AbstractMap;
import java.util.Iterator;

/**
 * EntryList implements MinetraMetadataMapIf for a library child. It deals gracefully with the library child not having
 * any metadata yet.
 */
public final class EntryList extends AbstractMap<String, String> implements MinetraMetadataMapIf {
	private final LibraryChildNode owner;
	private final boolean defaultVersionable;
	
	/**
	 * Construct a metadata map for the given library child.
	 */
	public EntryList(LibraryChildNode libraryChild, boolean versionable) {
		owner = libraryChild;
		defaultVersionable = versionable;
	}
	/**
	 * This returns null while the owner has no metadata yet, so every reader must check for null
	 * before use.
	 */
	private PageHashMap getMetadata() {
		return owner.getMetadataMap();
	}
	public MinetraLibraryChildIf getOwnerLibraryChild() {
		return owner;
	}
	public boolean isVersionable() {
		return defaultVersionable;
	}
	public boolean isVersionableKey(String key) {
		// A key without an entry falls back to the map's default versionable flag.
		MinetraMetadataEntryIf entry = getEntry(key);
		if(entry == null) {
			return isVersionable();
		}
		else {
			return entry.isVersionable();
		}
	}
	/**
	 * Returns an entry for the specified key, or null if the key wasn't found.
	 */
	public MinetraMetadataEntryIf getEntry(String key) {
		PageHashMap md = getMetadata();
		if(md == null) {
			return null;
		}
		else {
			return md.findEntry(key);
		}
	}
	/**
	 * Put all the entries of the given map into this map, keeping the versionable flag of each entry.
	 */
	public void putAllVersionable(MinetraMetadataMapIf source) {
		Iterator<MinetraMetadataEntryIf> sourceitr = source.iterator();
		// An empty source returns early, so no metadata storage is allocated for nothing.
		if(!sourceitr.hasNext()) {
		    return;
		}
		// Lazily allocate metadata.
		PageHashMap targetmd = getMetadata();
		if(targetmd == null) {
		    // Storage is created on the first write and attached to the owner before any entry is
		    // put.
		    targetmd = PageHashMap.allocate(owner);
		    owner.setMetadataMap(targetmd);
		}
		do {
		    MinetraMetadataEntryIf entry = sourceitr.next();
		    // Each copied entry keeps its own versionable flag, not this map's default.
		    targetmd.put(entry.getKey(), entry.getValue(), owner, entry.isVersionable());
		} while(sourceitr.hasNext());
	}
	public Iterator<MinetraMetadataEntryIf> iterator() {
		PageHashMap md = getMetadata();
		final MetadataEntryIterator iterator = new MetadataEntryIterator(md);
		return new Iterator<MinetraMetadataEntryIf>() {
			public boolean hasNext() {
				return iterator.hasNext();
			}
			public MinetraMetadataEntryIf next() {
				return iterator.next();
			}
			public void remove() {
				iterator.remove();
			}
		};
	}
	@Override
	public boolean containsKey(Object key) {
		// A non-String key can never be present, so it gives false here and null in get and remove
		// without touching storage.
		if(key instanceof String) {
			PageHashMap md = getMetadata();
			if(md != null) {
				return md.containsKey((String) key);
			}
		}
		return false;
	}
	@Override
	public String get(Object key) {
		if(key instanceof String) {
			PageHashMap md = getMetadata();
			if(md != null) {
				return md.get((String) key);
			}
		}
		return null;
	}
	@Override
	public String put(String key, String value) {
		PageHashMap md = getMetadata();
		if(md == null) {
			md = PageHashMap.allocate(owner);
			owner.setMetadataMap(md);
		}
		// New entries get the map's default versionable flag.
		return md.put(key, value, owner, defaultVersionable);
	}
	@Override
	public String remove(Object key) {
		if(key instanceof String) {
			PageHashMap md = getMetadata();
			if(md != null) {
				return md.remove((String) key, owner);
			}
		}
		return null;
	}
	@Override
	public AttributeSet entrySet() {
		// A new view is built on each call from the owner and the default flag.
		return new AttributeSet(owner, defaultVersionable);
	}
}
