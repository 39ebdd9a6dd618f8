/*
 * Tracks an approximate byte total and flushes every registered CacheClient once it reaches the
 * limit; flush() also invalidates them afterwards.
 */
package minetra.engine;

import java.util.LinkedList;
import java.util.List;

public final class ByteBudgetFlusher {

    private final List<CacheClient> listeners = new LinkedList<CacheClient>();
    private final long maxBytes;
    private long usedBytes;

    public ByteBudgetFlusher(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    public void register(CacheClient listener) {
        listeners.add(listener);
    }

    private void reset() {
        for (CacheClient listener : listeners) {
            listener.flush();
        }
        usedBytes = 0L;
    }

    public void account(int bytes) {
        // Each entry costs its size plus 16 bytes, so with maxBytes 100, account(84) alone reaches
        // 100 and triggers a flush that zeroes the total.
        usedBytes += bytes + 16;
        if (usedBytes >= maxBytes) {
            reset();
        }
    }

    public void flush() {
        reset();
        for (CacheClient listener : listeners) {
            listener.invalidate();
        }
    }

}
