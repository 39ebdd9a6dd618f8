/*
 * Filters terms from a key iterator through the subclass's matches test, holding one matched term
 * in lookahead.
 */
package minetra.engine;

/** filters a list of terms implementing specialized per-predicate logic */
public abstract class TermFilterIterator extends AbstractStep {
	private String matchedTerm;
	private AbstractStep keyIterator;
	
	public abstract boolean matches(String candidateTerm);

	public final void setKeyIterator(AbstractStep it) {
		keyIterator=it;
	}

	public final boolean hasNext() {
		if (matchedTerm != null) {
			return true;
		}
		while( keyIterator.hasNext() ) {
			String term = (String)keyIterator.next();
			if(matches(term)) {
				matchedTerm=term;
				return true;
			}
		}
		return false;
	}

	public final Object next() {
		// Returns null if hasNext did not find a term first; clearing the field makes the next
		// hasNext search again.
		String result=matchedTerm;
		matchedTerm=null;
		return result;
	}

	@Override
	public final PositionalIterator currentKeyValues() {
		return keyIterator.currentKeyValues();
	}
}
