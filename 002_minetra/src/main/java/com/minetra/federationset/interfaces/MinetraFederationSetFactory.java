package com.minetra.federationset.interfaces;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraPageCacheIf;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import minetra.engine.FederationSetBase;
import minetra.engine.FederationSetFiles;

/**
 * Static factory methods for getting hold of federation sets and federations
 */
public final class MinetraFederationSetFactory {


    private MinetraFederationSetFactory() {}

    
    public static void createFederationSet(String fileName) throws IOException {
        FederationSetFiles.createFile(new File(fileName));
    }

    
    public static void deleteFederationSet(String fileName) throws IOException {
        FederationSetFiles.deleteFile(new File(fileName));
    }

    /**
     * Returns a client for a (possibly nested) federation set
     *
     * @param federationSet the name of the (possibly nested) federation set
     * @return the federation set
     */
    
    public static MinetraFederationSetIf getFederationSet(String federationSet, MinetraPageCacheIf pageCache) throws IOException {
        return FederationSetBase.create(federationSet, pageCache);
    }

    /**
     * Returns a client for a (possibly nested) federation 
     *
     * @param federation the name of the (possibly nested) federation
     * @return the federation
     */
    
    public static MinetraDriverIf getFederation(String federation, MinetraPageCacheIf pageCache) throws IOException {
        // the federation set and the nested federation path are separated by '#'
        int h = federation.indexOf('#');
        // Without '#' the whole string names a single federation, opened as a driver rather than
        // through a federation set.
        if (h == -1) {
            MinetraDriverIf driver = MinetraDriverFactory.getDriver(federation);
            // The driver is initialized only once, so a driver already set up keeps its existing
            // page cache.
            if (!driver.isInitialized()) {
                driver.init(pageCache);
            }
            return driver;
        }

        // Everything before the first '#' names the outer federation set file; a later '#' stays
        // in the federation path.
        String fedSet = federation.substring(0, h);
        MinetraFederationSetIf fs = getFederationSet(fedSet, pageCache);
        String fed = federation.substring(h + 1);
        StringTokenizer st = new StringTokenizer(fed, "/");
        // A path with nothing after '#' other than slashes has no tokens, so null is returned
        // instead of a federation.
        if (!st.hasMoreTokens()) {
            return null;
        }
        String name = st.nextToken();
        // Every token except the last names a nested set; for "a#x/y/z", x and y are descended
        // into and z is the federation.
        while (st.hasMoreTokens()) {
            fs = fs.getFederationSet(name);
            name = st.nextToken();
        }

        // Empty segments such as "x//y" are skipped by the tokenizer, so they never add a nesting
        // level.
        return fs.getFederation(name);
    }
}
