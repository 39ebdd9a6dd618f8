/*
 * Presents a schema grammar pool and a DTD cache as one grammar pool. Caching, retrieval and
 * removal reach only the schema pool, while clear empties both. Retrieval and removal first assert
 * that the description is an XSD description before delegating.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraGrammarPoolIf;
import com.minetra.error.Assert;

import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;

/**
 * A wrapper around an instance of class SchemaGrammarPool and an instance of class DocTypeCache.
 *
 */

public class GrammarPoolWrapper implements MinetraGrammarPoolIf {

    public SchemaGrammarPool grammarPool;
	public DocTypeCache dtdPool;

    public GrammarPoolWrapper(SchemaGrammarPool grammarPool, DocTypeCache dtdPool) {
        this.grammarPool = grammarPool;
        this.dtdPool = dtdPool;
    }

    public void cacheGrammars(String grammarType, Grammar[] grammars) {
        grammarPool.cacheGrammars(grammarType, grammars);
    }

    public Grammar[] retrieveGrammarSet(String grammarType) {
		return grammarPool.retrieveGrammarSet(grammarType);
    }

	/**
	 * A description of any other kind, a DTD description included, is rejected by the assertion
	 * with code 100 and never reaches either pool.
	 */
	public Grammar retrieveGrammar(XMLGrammarDescription desc) {
		Assert.isTrue(
			desc instanceof  XSDDescription,
			100,
			"Description must be an instance of org.apache.xerces.impl.xs.XSDDescription"
		);
		return grammarPool.retrieveGrammar(desc);
	}

    public void removeGrammar(XMLGrammarDescription desc) {
		Assert.isTrue(
			desc instanceof  XSDDescription,
			100,
			"Description must be an instance of org.apache.xerces.impl.xs.XSDDescription"
		);
		grammarPool.removeGrammar(desc);
    }

    /**
     * Clearing is the only operation here that touches the DTD cache.
     */
    public void clear() {
        grammarPool.clear();
        dtdPool.clear();
    }
    
}
