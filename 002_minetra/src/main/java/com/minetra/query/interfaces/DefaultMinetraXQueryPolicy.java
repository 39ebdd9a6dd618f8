/*
 * Answers every policy check with the one flag given to the constructor and ignores each argument.
 * With true it permits updates, URL parsing, Java classes and module imports alike; with false it
 * refuses them all.
 */
package com.minetra.query.interfaces;

import java.util.List;

public class DefaultMinetraXQueryPolicy implements MinetraXQueryPolicyIf {
    private final boolean allow;

    public DefaultMinetraXQueryPolicy(boolean allow) {
        this.allow = allow;
    }

    public boolean allowUpdates() {
        return this.allow;
    }

    public boolean allowUrlParse(String url) {
        return this.allow;
    }

    public boolean allowMinetraJava(String className) {
        return this.allow;
    }

    public boolean allowModuleImport(String namespaceURI,
            List<String> hintURIs) {
        return this.allow;
    }

}
