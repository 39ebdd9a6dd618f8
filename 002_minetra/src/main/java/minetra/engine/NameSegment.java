/*
 * Maps names to integer codes and back. Each lookup first tries a kernel-wide Namebase cache,
 * selected by the second stored long, and falls back to an IndexStore selected by the first. Both
 * longs are the page numbers the session reports for the owning segment. Results found in the
 * store are put into the cache. writeExtra and readExtra copy the table as a count followed by the
 * names in code order.
 */
package minetra.engine;

import java.io.IOException;

/**
 * Name table stored in a record. Lookups go through a shared {@link Namebase}
 * cache and fall back to an {@link IndexStore}.
 */
public class NameSegment extends SlotRecord {
	public NameSegment(Page raw, int offset) {
		super(raw, offset);
	}
	
	public static NameSegment forOwner(ContainerNode ownerNode) {
		BaseSession session = ownerNode.getSession();
		AbstractSegment segment = ownerNode.getSegmentOfPage();
       	long[] pages = session.getSegmentPages(segment);
		// The two segment pages become the first and second longs that select the store and the
		// cache.
		return create(ownerNode, false,pages[0], pages[1]);
	}
	
	@Override
	public ContainerNode getOwnerContainer() {
		return loadOwnerContainer();
	}

	/** Get the delegate index store */
	private IndexStore getDelegate() {
		return getBaseSession().getIndexStore(getFirstLong());
	}
	
	/** Get a {@link Namebase} instance which caches all lookups */
	private Namebase getNameCache() {
		NamebaseCache globalNameCache = getBaseSession().getKernel().getRecordLog();
		return globalNameCache.getNamebase(getSecondLong());
	}

	@Override
	public int lookupCode(String value, boolean addMissing) {
		// A null name maps to -1, and get maps -1 back to null.
		if (value == null)
			return -1;
		Namebase cache = getNameCache();
		int code = cache.getCode(value);
		// -2 means the name is not known
		if(code != -2) {
			return code;
		}
		IndexStore delegate = getDelegate();
		// On a cache miss the store is asked, and it may add the name when addMissing is set. A -2
		// result is not cached, so a later call with addMissing can still add the name.
		code = delegate.lookup(value, addMissing);
		if(code != -2) {
			cache.put(value, code);
		}
		return code;
	}

	@Override
	public String get(int code) {
		if (code == -1)
			return null;
		
		Namebase cache = getNameCache();
		String value = cache.getName(code);
		if(value != null) {
			return value;
		}
		IndexStore root = getDelegate();
		value = root.get(code);
		// A name fetched from the store is cached so the next lookup of this code skips the store.
		cache.put(value, code);

		return value;
	}

	@Override
	public void reset() {
		// The lock mode is set before the store is cleared and this record is deleted.
		setLockMode(1);
		getDelegate().clear();
		deleteObject();
	}

	@Override
	public int getMaxCode() {
		return getDelegate().getCapacity();
	}

	@Override
	public int getNumEntries() {
		return getDelegate().getNumEntries();
	}

	@Override
	public void writeExtra(Serializer ser) throws IOException {
		final int n = getNumEntries();
		ser.writeInt(n);
		// Names are written in code order 0 to n-1. For n = 3 the output is 3, then the names of
		// codes 0, 1 and 2.
		for (int i=0; i!=n; i++) {
			String s = get(i);
			ser.writeString(s);
		}
	}
	@Override
	public void readExtra(BinaryDeserializer des) throws IOException {
		BaseSession session = des.getTypeSystem();
		AbstractSegment segment = getSegmentOfPage();
		long[] pages = session.getSegmentPages(segment);

		// The page numbers are set before any name is added, because getDelegate and getNameCache
		// read them.
		setFirstLong(pages[0]);
		setSecondLong(pages[1]);

		final int n = des.readInt();
		for (int i=0; i!=n; i++) {
			String name = des.readString();
			// Names are re-added in the written order, so each one is expected to get back its old
			// code, which the assert checks.
			int code = getOrAddCode(name);
			assert code == i;
		}
	}
}
