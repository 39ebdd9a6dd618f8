package com.minetra.core.interfaces;

import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;

/**
 * The MinetraGrammarPoolIf is a cache for grammars (DTDs and Schemas).
 */
public interface MinetraGrammarPoolIf {

    /**
     * This method associates a set of grammars to a key. This key can then be used to retrieve the
     * grammars later.
     * @param key The grammars are associated to this key
     * @param grammars This array of Grammar objects is added to the grammarpool.
     */
    public void cacheGrammars(String key, Grammar[] grammars);

    /**
     * Retrieves a grammar from the pool. The XMLGrammarDescription determines which grammar will be returned.
     * @param desc
     * @return The grammar which is defined with the given XMLGrammarDescription object.
     */
    public Grammar retrieveGrammar(XMLGrammarDescription desc);

    /**
     * Retrieves a set of grammars associated with the given key.
     * @param key
     * @return This array of grammars is returned.
     */
    public Grammar[] retrieveGrammarSet(String key);

    /**
     * Removes the grammar defined with the given XMLGrammarDescription object from the GrammarPool.
     * @param desc
     */
    public void removeGrammar(XMLGrammarDescription desc);

    /**
     * Removes all cached grammars.
     */
    public void clear();
}
