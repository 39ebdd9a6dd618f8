/*
 * Makes the ANTLR parser build QueryTreeNode objects: create(Token) is routed to createNode, which
 * tags each node with the debug setting current at the moment of creation.
 */
package minetra.engine;

import org.antlr.runtime.Token;
import org.antlr.runtime.tree.CommonTreeAdaptor;

/**
 * A Tree adaptor that creates minetra tree nodes.
 */
public final class TokenNodeAdaptor extends CommonTreeAdaptor {
    private final QueryDebugSettings settings;

    public TokenNodeAdaptor(QueryDebugSettings settings) {
        this.settings = settings;
    }

    public QueryTreeNode createNode(Token payload) {
        return new QueryTreeNode(payload, settings.getCurrentSetting());
    }

    @Override
    public Object create(Token payload) {
        return createNode(payload);
    }
}
