package minetra.engine;

import com.minetra.core.interfaces.MinetraPageCacheIf;
import com.minetra.util.interfaces.IterableIterator;

import java.util.NoSuchElementException;

/**
 * The page cache administration.  Pages enter the fresh list and
 * age through the warm and wash sections of the same list; pages
 * found accessed again are moved to the cyclic old list.  The pool
 * a page is in is kept in the <code>byte</code> at
 * <code>Page.getUserFlag()</code>: 0 fresh, 1 warm, 2 and 3 wash,
 * 4 old, 5 and 6 locked.
 */
public final class PageCache implements MinetraPageCacheIf {

    /** Total size of cache, in number of pages. */
    private final int cachePages;
    /**
     * Aimed size of hot pools.  Starts at 1/8th of the cache size,
     * rounded downwards, and is adjusted between zero and 1/4th of it.
     */
    private int hotTarget;
    /** Head of the list of fresh pages. */
    private PageBuffer freshHead;
    /** Boundary of the <code>warm</code> section; <code>null</code> when it is empty. */
    private PageBuffer warmTail;
    /** Boundary of the <code>wash</code> section; <code>null</code> when it is empty. */
    private PageBuffer washTail;
    /** Far end of the list; the next page to be washed out. */
    private PageBuffer washHead;
    /** Entry into the cyclic list of old pages. */
    private PageBuffer oldTail;
    /**
     * Size of <code>fresh</code> list, in pages.
     */
    private int freshCount;
    /**
     * Size of the <code>warm</code> list.
     */
    private int warmCount;
    /**
     * Size of <code>wash</code> list being reclaimed.
     */
    private int washCount;
    /**
     * Size of <code>old</code> list.
     */
    private int oldCount;
    /**
     * Number of locked pages counted against the wash list.
     */
    private int lockedWashCount;
    /**
     * Number of locked pages counted against the whole cache pool.
     */
    private int lockedCount;

    private PageCache(int cachePages) {
        this.cachePages = cachePages;
        // Starts at one eighth of the cache; for example 1000 pages gives 125.
        this.hotTarget = this.cachePages >>> 3;
        this.iterator();
    }

    public static PageCache create(int cachePages) {
        return new PageCache(cachePages);
    }

    /** Returns the total size of the page cache. */
    public int getCachePages() { return cachePages; }

    /**
     * Moves the warm boundary one page toward the fresh head. No links change. The accessed bit is
     * cleared so that a later access can be detected when the page is tested.
     */
    private void ageToWarm() {
        assert freshCount > 0;
        assert freshHead != null;
        assert warmTail != freshHead;
        assert washTail != freshHead;
        assert washHead != null;

        final PageBuffer newPage;
        if (warmTail == null) {
            assert washTail == null;
            newPage = washHead;
        } else {
            newPage = warmTail.getLinkC();
        }
        assert newPage.getUserFlag() == 0;
        assert newPage.getLinkB() == warmTail;
        freshCount--;
        newPage.clearAccessed();
        newPage.setUserFlag((byte)1);
        warmTail = newPage;
        warmCount++;
    }

    /**
     * Tests the warm page next to the wash section. If it was accessed it moves to the old ring.
     * Otherwise only washTail moves, and the page becomes wash with flag 2.
     */
    private void evictWarm() {
        assert warmCount > 0;

        // The page to test is the first page after the wash boundary,
        // or the far end of the list if the wash section is empty.
        final PageBuffer testPage; {
            final PageBuffer result;
            if (washTail == null) {
                result = washHead;
            } else {
                result = washTail.getLinkC();
            }
            assert result.getUserFlag() == 1;
            assert result.getLinkB() == washTail;
            testPage = result;
        }

        warmCount--;
        if (testPage.isAccessed()) {
            // Rejuvenate tested page by requeueing
            // it immediately in the old pages
            // pool.
            final PageBuffer prev = testPage.getLinkC();
            // Unlinks the tested page from the main list, moving warmTail if it pointed at it.
            if (prev == null) {
                assert freshHead == testPage;
                assert warmTail == testPage;
                assert freshCount == 0;
                assert warmCount == 0;
                freshHead = warmTail = washTail;
            } else {
                assert freshCount > 0 || warmCount > 0;
                prev.setLinkB(washTail);
                if (warmTail == testPage) {
                    assert warmCount == 0;
                    warmTail = washTail;
                }
            }
            if (washTail == null) {
                assert washCount == 0;
                washHead = prev;
            } else {
                assert washCount > 0;
                washTail.setLinkC(prev);
            }
            appendToOld(testPage);
        } else {
            // Requeue untested page in the wash list
            testPage.setUserFlag((byte)2);
            appendToWash(testPage);
        }
    }

    /**
     * Takes the far-end page. If accessed it goes to the old ring. If not, it leaves all lists: a
     * pinned page becomes locked (2 becomes 5, 3 becomes 6) and is counted, and any other page is
     * discarded.
     */
    private void washOldest() {
        assert washCount > 0;
        final PageBuffer washPage = washHead;
        final byte age = washPage.getUserFlag();
        assert age == 2 || age == 3 : (int)age;
        assert washPage.getLinkB() == null;
        final PageBuffer prev = washPage.getLinkC();

        washCount--;
        if (prev == null) {
            assert freshHead == washPage;
            assert warmTail == washPage;
            assert washTail == washPage;
            washHead = null;
        } else {
            prev.setLinkB(null);
            washHead = prev;
        }
        // When the last wash page leaves, each boundary that pointed at it is cleared too.
        if (washTail == washPage) {
            assert washCount == 0;
            washTail = null;
            if (warmTail == washPage) {
                assert warmCount == 0;
                warmTail = null;
                if (freshHead == washPage) {
                    assert freshCount == 0;
                    freshHead = null;
                }
            }
        }
        if (washPage.isAccessed()) {
            adjustHotTarget(age);
            appendToOld(washPage);
        } else {
            // The page leaves the lists.
            washPage.setLinkC(null); // Unlink from the chain
            if (washPage.isPinned()) {
                washPage.setUserFlag(age == 2? (byte)5 : (byte)6);
                if (washPage.isLoaded()) {
                    lockedCount++;
                } else {
                    lockedWashCount++;
                }
            } else {
                washPage.claimFromPool();
                washPage.discard();
            }
        }
    }

    /**
     * Flags 2 and 5 trace back to evictWarm, and flags 3 and 6 to reclaimOld. A hit on the former
     * raises hotTarget up to a quarter of the cache (250 of 1000). A hit on the latter lowers it
     * toward 0.
     */
    private void adjustHotTarget(byte age) {
        if (age == 2 || age == 5) {
            // Have tested a brand new page
            if (hotTarget < (cachePages >>> 2)) {
                hotTarget++;
            }
        } else {
            // Have tested a warm page
            if (hotTarget > 0) {
                hotTarget--;
            }
        }
    }

    /**
     * The old list is a ring. oldTail is the newest page and oldTail.getLinkC() the oldest. A
     * single page links to itself both ways.
     */
    private void appendToOld(PageBuffer page) {
        page.clearAccessed();
        page.setUserFlag((byte)4);
        if (oldTail == null) {
            assert oldCount == 0;
            page.setLinkB(page);
            page.setLinkC(page);
        } else {
            assert oldCount > 0;
            final PageBuffer tail = oldTail.getLinkC();
            page.setLinkB(oldTail);
            page.setLinkC(tail);
            tail.setLinkB(page);
            oldTail.setLinkC(page);
        }
        oldTail = page;
        oldCount++;
    }

    /**
     * Clock sweep from the oldest page: each accessed page has its bit cleared and becomes the
     * newest. The loop ends within one full turn, because cleared pages stop it the second time
     * round.
     */
    private void reclaimOld() {
        assert oldCount > 0;
        PageBuffer oldPage;
        for (;;) {
            oldPage = oldTail.getLinkC();
            if (!oldPage.isAccessed())
                break;
            oldPage.clearAccessed();
            oldTail = oldPage;
        }
        assert oldPage.getUserFlag() == 4;
        oldCount--;
        if (oldPage == oldTail) {
            assert oldCount == 0;
            oldTail = null;
        } else {
            final PageBuffer prev = oldPage.getLinkC();
            prev.setLinkB(oldTail);
            oldTail.setLinkC(prev);
        }
        oldPage.setUserFlag((byte)3);
        // The page enters at the fresh side of the wash section and becomes the new washTail.
        oldPage.setLinkB(washTail);
        final PageBuffer prev;
        if (washTail == null) {
            assert washCount == 0;
            prev = washHead;
            washHead = oldPage;
        } else {
            assert washCount > 0;
            prev = washTail.getLinkC();
            washTail.setLinkC(oldPage);
        }
        oldPage.setLinkC(prev);
        if (prev == null) {
            assert freshCount == 0;
            freshHead = oldPage;
        } else {
            assert freshCount > 0 || warmCount > 0;
            prev.setLinkB(oldPage);
        }
        // An empty warm section is marked by warmTail equal to washTail, so warmTail follows onto
        // the new page.
        if (warmTail == washTail) {
            assert warmCount == 0;
            warmTail = oldPage;
        }
        appendToWash(oldPage);
    }

    /**
     * Pinned pages are left here until washOldest or unpin deals with them.
     */
    private void appendToWash(PageBuffer page) {
        washTail = page;
        washCount++;
        if (!page.isPinned()) {
            if (page.isLoaded()) {
                page.getOwnLatch().addPendingPage(page);
            } else if (page.isDirty()) {
                page.returnToPool();
            }
        }
    }

    /**
     * Balances the page cache pool so that the dynamic
     * pools don't exceed their soft limits.
     *
     * @return <code>true</code> if the cache cannot be balanced,
     *         that is: the wash list is empty but still over its
     *         limit; <code>false</code> once the pools are within
     *         their limits.
     */
    public boolean balance() {
        assert Thread.holdsLock(this);
        for (;;) {
            boolean retry = false;

            if (freshCount > hotTarget) {
                ageToWarm();
                retry = true;
            }
            if (warmCount > hotTarget) {
                evictWarm();
                retry = true;
            }
            // For example cachePages 1000, lockedCount 40 and hotTarget 125 give desiredTotal 960,
            // desiredWashFree 120 and desiredOld 960 - (250 + 120) = 590.
            int desiredTotal = cachePages - lockedCount;
            if (desiredTotal < 0) desiredTotal = 0;
            int desiredWashFree = desiredTotal >>> 3;
            int desiredOld = desiredTotal -
                             ((hotTarget << 1) + desiredWashFree);
            if (desiredOld < 0) desiredOld = 0;

            if (oldCount > desiredOld) {
                reclaimOld();
                retry = true;
            }
            // Locked wash pages use up the wash allowance, so desiredWash can be negative.
            final int desiredWash = desiredWashFree - lockedWashCount;
            if (washCount > desiredWash) {
                // An empty wash list that is still over a negative allowance cannot be balanced
                // further.
                if (washCount == 0)
                    return true;
                washOldest();
                retry = true;
            }
            // Each step moves one page, so the loop repeats until a whole pass moves nothing.
            if (!retry)
                return false;
        }
    }

    /**
     * Adds a page to the head of the list of recently used pages.
     *
     * @param page Page that is not yet in any of the lists.
     */
    public void addFresh(PageBuffer page) {
        assert Thread.holdsLock(this);
        assert page.getUserFlag() == 0;
        assert page.getLinkC() == null;
        // linkB leads from freshHead toward washHead and linkC leads back. The first page added is
        // also washHead.
        page.setLinkB(freshHead);
        if (freshHead == null) {
            assert warmTail == null;
            assert washTail == null;
            assert washHead == null;
            washHead = page;
        } else {
            assert washHead != null;
            freshHead.setLinkC(page);
        }
        freshHead = page;
        freshCount++;
    }

    /**
     * Removes a page from the list it is in, and updates the
     * size of its pool.
     *
     * @param page Page currently in one of the lists.
     */
    private void unlinkPage(PageBuffer page) {
        // Only the first and last pages of the main list have a null link. Old ring pages always
        // have both links set.
        assert Thread.holdsLock(this);
        final PageBuffer next = page.getLinkB();
        final PageBuffer prev = page.getLinkC();
        final byte age = page.getUserFlag();
        if (prev == null) {
            assert age < 4;
            assert freshHead == page;
            freshHead = next;
        } else {
            prev.setLinkB(next);
        }
        if (next == null) {
            assert age < 4;
            assert washHead == page;
            washHead = prev;
        } else {
            next.setLinkC(prev);
        }
        page.setLinkB(null);
        page.setLinkC(null);

        switch (age) {
            case 0:
                assert freshCount > 0;
                freshCount--;
                assert warmTail != page;
                assert washTail != page;
                break;
            case 1:
                assert warmCount > 0;
                warmCount--;
                if (warmTail == page) {
                    warmTail = next;
                }
                assert washTail != page;
                break;
            case 2:
            case 3:
                assert washCount > 0;
                washCount--;
                if (washTail == page) {
                    washTail = next;
                    if (warmTail == page) {
                        assert warmCount == 0;
                        warmTail = next;
                    }
                }
                break;
            case 4:
                assert oldCount > 0;
                oldCount--;
                // When the newest old page is removed, the page before it becomes oldTail.
                if (oldTail == page) {
                    if (next == page) {
                        assert prev == page;
                        assert oldCount == 0;
                        oldTail = null;
                    } else {
                        assert oldCount > 0;
                        oldTail = next;
                    }
                }
                break;
            default:
                assert false : (int)age;
                break;
        }
    }

    /**
     * Moves a page that is in the wash list to the old list.
     *
     * @param page Page in any of the lists.
     * @return <code>true</code> if the page was in the wash list.
     */
    public boolean rejuvenateIfWashed(PageBuffer page) {
        // Only wash pages (flags 2 and 3) move. hotTarget is adjusted as when washOldest finds a
        // page accessed.
        assert Thread.holdsLock(this);
        final byte age = page.getUserFlag();
        final boolean inWash = (age == 2 || age == 3);
        if (inWash) {
            unlinkPage(page);
            adjustHotTarget(age);
            appendToOld(page);
        }
        return inWash;
    }

    /**
     * Takes a page out of its list: a pinned page is marked as
     * locked, any other page is discarded.
     */
    public void releasePage(PageBuffer oldpage) {
        // Pages already locked stay as they are. A pinned page gets flag 5 from flags 0 to 2 and
        // flag 6 from flags 3 and 4, and is counted in lockedWashCount.
        assert Thread.holdsLock(this);
        final byte age = oldpage.getUserFlag();
        if (oldpage.isPinned()) {
            oldpage.clearAccessed();
            if (age != 5 && age != 6) {
                final int lockedAge;
                unlinkPage(oldpage);
                switch (age) {
                    case 0:
                    case 1:
                    case 2:
                        lockedAge = 5;
                        break;
                    case 3:
                    case 4:
                        lockedAge = 6;
                        break;
                    default:
                        throw new AssertionError(age);
                }
                oldpage.setUserFlag((byte) lockedAge);
                lockedWashCount++;
            }
        } else {
            assert age != 5 && age != 6;
            oldpage.discard();
            unlinkPage(oldpage);
        }
    }

    /**
     * "Forgets" a page that means to be discarded.
     *
     * @param sessi Current session.
     * @param pageImpl The page that should be discarded.
     */
    public synchronized void forget(BaseSession sessi, PageBuffer pageImpl) {
        if (pageImpl.isPinned()) {
            sessi.removePendingPage(pageImpl);
        }
        final byte diedAge = pageImpl.getUserFlag();
        // Locked pages are in no list, so only the counter changes.
        if (diedAge == 5 || diedAge == 6) {
            // The page was locked
            lockedCount--;
        } else {
            unlinkPage(pageImpl);
        }
    }

    /**
     * Reclassifies a page that has been updated, returning it to the pool
     * if it is locked or in the wash list.
     *
     * @param newpage Page that has been updated.
     */
    public void reclassify(PageBuffer newpage) {
        assert Thread.holdsLock(this);
        // A locked page is counted against the wash allowance instead of the whole cache from here
        // on.
        switch (newpage.getUserFlag()) {
            case 5:
            case 6:
                lockedCount--;
                lockedWashCount++;
                // Fall through
            case 2:
            case 3:
                newpage.returnToPool();
                break;
        }
    }

    /**
     * Discards a page from the pool if it has no content.
     *
     * @param oldpage Page that has been abandoned but may be still
     *                in the pool.
     */
    public void discardClean(PageBuffer oldpage) {
        assert Thread.holdsLock(this);
        if (oldpage.isContentless()) {
            byte age = oldpage.getUserFlag();
            assert age != 5 && age != 6;
            oldpage.discard();
            unlinkPage(oldpage);
        }
    }

    /**
     * Only clean locked pages leave the locked state, going to the old ring if accessed or else
     * being discarded. notifyAll runs on every call.
     */
    public void unpin(PageBuffer page) {
        assert Thread.holdsLock(this);
        if (page.isDirty()) {
            // Dirty page.  Air it.
            page.returnToPool();
        } else {
            final byte age = page.getUserFlag();
            if (age == 5 || age == 6) {
                lockedWashCount--;
                if (page.isAccessed()) {
                    adjustHotTarget(age);
                    appendToOld(page);
                } else {
                    page.claimFromPool();  // Clean page; discard it.
                    page.discard();
                }
            }
        }
        notifyAll();
    }

    // ---- The page cache iterator --------------------------------------

    /**
     * Returns an iterator over the pages in the lists: first the
     * fresh, warm and wash list, then the old list.
     */
    public IterableIterator<PageBuffer> iterator() {
        return new PageImplIterator();
    }

    /**
     * Follows linkB from freshHead to washHead, then goes round the old ring from oldTail until it
     * comes back to oldTail.
     */
    private final class PageImplIterator extends ReadOnlyIterator<PageBuffer> {
        private PageBuffer nextPage;
        {
            nextPage =
                (freshHead == null)?
                    oldTail :
                    freshHead;
        }
        public boolean hasNext() {
            return nextPage != null;
        }

        public PageBuffer next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            final PageBuffer page = nextPage;
            nextPage = page.getLinkB();
            if (nextPage == null) { // Far end of fresh list
                nextPage = oldTail;
            } else if (nextPage == oldTail) {
                // Back at the start of the cyclic old list.
                nextPage = null;
            }
            return page;
        }
    }

}
