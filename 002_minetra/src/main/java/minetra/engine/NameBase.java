package minetra.engine;

import com.minetra.error.MinetraException;

public abstract class NameBase extends PersistentObject {
	public NameBase(Page pg, int loc) {
		super(pg,loc);
	}
	
	/**
	 * Type byte bit 0x40 picks the implementation: clear gives a NameSegment, set gives an
	 * ArrayHandle.
	 */
	public static NameBase wrapByType(Page pg, int loc, int typeByte) {
		if ((typeByte & 0x40) == 0) {
			NameBase h = new NameSegment(pg, loc);
			return h;
		}
		else {
			NameBase h = new ArrayHandle(pg, loc);
			return h;
		}
	}
	
	public static NameBase wrapPage(Page pg, int loc) {
		int typeByte = typeAt(pg, loc);
		return wrapByType(pg, loc, typeByte);
	}
	
    /**
	 * Create a namebase. A concurrent namebase cannot be temporary.
	 */
	public static NameBase create(final ContainerNode owner, final boolean concurrent, final boolean temporary) {
        NameBase namebase;
        if (concurrent) {
            if (temporary) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "Trying to create concurrent temporary namebase");
            }
            namebase = NameSegment.forOwner(owner);
        }
        else {
            namebase = ArrayHandle.create(owner, temporary);
        }

	    return namebase;
	}

	public abstract ContainerNode getOwnerContainer();

	/**
	 * Get or add a code for a particular string key
	 */
	public final int getOrAddCode(final String key) {
		return lookupCode(key, true);
	}
	
	/**
	 * Get an int code for a particular string key without adding it
	 */
	public final int get(final String key) {
		return lookupCode(key, false);
	}

    /**
     * Add all names that are defined in an older namebase.
     * Dies when names do not match.
     */
    public final void checkCodesMatch(final NameBase old) {
        int max = old.getNumEntries();
        for (int i = 0; i < max; i++) {
            String key = old.get(i);
            int assigned = getOrAddCode(key);
            if (assigned != i) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR,
                                         "New code " + assigned
                                         + " does not equal old code "
                                         + i + " for name " + key);
            }
        }
    }

    public abstract int lookupCode(String theString, boolean createIfMissing);

    public abstract String get(int code);
    public abstract int getNumEntries();
    public abstract void reset();

    public abstract int getMaxCode();
}
