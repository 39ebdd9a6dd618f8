package minetra.engine;

/**
 * This is the base class for clients of a ByteBudgetFlusher. A client registers
 * itself with the cache on construction.
 */
public abstract class CacheClient {
  /** The cache. */
  private final ByteBudgetFlusher cache;
  
  /**
   * Constructor. Cares to register itself.
   * @param cache - the cache
   */
  public CacheClient(final ByteBudgetFlusher cache) {
    // Registration happens inside the constructor, so the cache can already hold this client
    // before a subclass constructor has finished.
    this.cache = cache;
    cache.register(this);
  }

  /**
   * Return the associated cache.
   * @return the cache
   */
  public final ByteBudgetFlusher getCache() {
    return cache;
  }
  
  /**
   * Stores an entry with access value 0.
   * @param key
   * @param byteSize
   */
  public final void put(final Object key, final long byteSize) {
    // Access value 0 is passed through to store unchanged.
    store(key, byteSize, 0);
  }
  
  /**
   * Return the store of this cache client.
   * @return the BaseSession
   */
  public abstract BaseSession getStore();

  
  /**
   * To be called to put in real information.
   * @param key
   * @param byteSize
   * @param access
   */
  public abstract void store(Object key, long byteSize, int access);
   
  /**
   * Flushes the client.
   */
  public abstract void flush();
  
  /**
   * Invalidates the content of the client.
   */
  public abstract void invalidate();
}
