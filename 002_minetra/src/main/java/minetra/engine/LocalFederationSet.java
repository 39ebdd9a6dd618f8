package minetra.engine;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraPageCacheIf;
import com.minetra.federationset.interfaces.MinetraFederationSetIf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.util.Map;

import org.apache.xmlbeans.XmlException;

/**
 * A federation set kept in a federation set file on this machine. Relative file names, given to
 * its methods or stored in its maps, are taken relative to the directory of that file.
 */
public final class LocalFederationSet extends FederationSetBase {
    private final String filename;
    private final FederationSetMap federationMap;
    private final NestedFederationSetMap federationSetMap;

    public LocalFederationSet(String filename, MinetraPageCacheIf pageCache) throws IOException {
        super(pageCache);
        // Fails at construction rather than on first use, and reports the absolute path.
        if (!new File(filename).isFile()) {
            throw new FileNotFoundException("Federation set file " + new File(filename).getAbsolutePath() + " not found");
        }
        this.filename = filename;
        // Both maps are read from the same set file.
        this.federationMap = new FederationSetMap(filename);
        this.federationSetMap = new NestedFederationSetMap(filename);
    }

    private String resolve(String path) {
        return FederationManager.resolvePath(filename, path).getPath();
    }

    public void createFederationSet(String fileName) throws IOException {
        FederationSetFiles.createFile(new File(resolve(fileName)));
    }

    public void deleteFederationSet(String fileName) throws IOException {
        FederationSetFiles.deleteFile(new File(resolve(fileName)));
    }

    public void createFederation(String bootstrapFilename, String logDirectory, int pagesize, String superUserPassword) {
        FederationManager.createFederation(resolve(bootstrapFilename), logDirectory, pagesize, superUserPassword);
    }

    public void deleteFederation(String bootstrapFilename) throws IOException {
        try {
            FederationManager.deleteFederation(resolve(bootstrapFilename));
        } catch (XmlException xe) {
            // The XmlException is kept as the cause, so callers only have to handle IOException.
            IOException ioe = new IOException("Illegal bootstrap file " + bootstrapFilename);
            ioe.initCause(xe);
            throw ioe;
        }
    }

    public void restoreFederation(ReadableByteChannel in, String bootstrapFilename, MinetraFederationFactoryIf.PathMapper mapper) {
        FederationManager.restoreFederation(in, resolve(bootstrapFilename), mapper);
    }

    public Map<String, String> getFederationMap() {
        return federationMap;
    }

    /**
     * Returns the driver of the named federation, initialized with this set's page cache, path
     * mapper and replicator settings if it was not yet; null if the set has no such federation.
     */
    public synchronized MinetraDriverIf getFederation(String name) {
        String bootstrapFilename = federationMap.get(name);
        if (bootstrapFilename == null) {
            return null;
        }
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(resolve(bootstrapFilename));
        // Only a driver not yet initialized takes this set's path mapper, replicator settings and
        // page cache. One that is already initialized is returned with the settings it already
        // has.
        if (!driver.isInitialized()) {
            driver.setPathMapper(getPathMapper());
            driver.configureReplicator(getMaster(), getReplicatorId());
            driver.init(requirePageCache());
        }
        return driver;
    }

    public Map<String, String> getFederationSetMap() {
        return federationSetMap;
    }

    public MinetraFederationSetIf getFederationSet(String name) throws IOException {
        String setFilename = federationSetMap.get(name);
        if (setFilename == null) {
            return null;
        }
        // A new set is built on each call. Its file name is resolved against this set's directory,
        // and its own relative names then resolve against its own directory.
        LocalFederationSet federationSet = new LocalFederationSet(resolve(setFilename), getPageCache());
        federationSet.setPathMapper(getPathMapper());
        federationSet.configureReplicator(getMaster(), getReplicatorId());
        return federationSet;
    }
}
