package com.minetra.core.interfaces;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

/**
 * Factory class for creating new federation or restoring federation from backup.
 */
public interface MinetraFederationFactoryIf {

    /**
     * Create a new federation.
     * @param federationId identification of the federation.
     * @param configdir the federation's directory.
     * @param pageSize the page size of database files.
     * @param password for assigning superuser privileges.
     */
    public void createFederation(String federationId, String configdir, int pageSize, String password);

    /**
     * Restore a federation from the stream.
     * @param inputChannel the input channel of the stream
     * @param defaultFederationName name for the restored federation
     * @param pm path mapper
     */
    public void restoreFederation(ReadableByteChannel inputChannel, String defaultFederationName, PathMapper pm);

    /**
     * Delete an existing federation of name.
     * @param federationName name
     */
    public void deleteFederation(String federationName);

    /**
     * Create a PageCache of <code>numPages</code> pages.
     * @return a <code>PageCache</code> handle
     */
    public MinetraPageCacheIf createPageCache(int numPages);

    /**
     * Maps logical names to physical paths.
     */
    public interface PathMapper {
        /**
         * Map the given names to a physical path.
         * @param baseName the base name of the file
         * @param dirName the name of the logical directory
         * @param extension the extension of the file.
         * @return a concrete pathname
         * @throws IOException if mapping fails
         */
        public String getPath(String baseName, String dirName, String extension) throws IOException;
    }

    /**
     * Return the relative <code>PathMapper</code>.
     * @return the relative <code>PathMapper</code>
     * @see PathMapper
     */
    public PathMapper getRelativePathMapper();
}
