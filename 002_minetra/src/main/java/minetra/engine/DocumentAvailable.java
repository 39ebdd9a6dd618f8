package minetra.engine;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;

/** implements the document-available function */
public class DocumentAvailable extends FunctionBase {		
	/** type of the single argument */
	private static final SequenceType[] types = {
		SequenceType.ofAtomicType((short) 318, (short) 3)
	};

	/**
	 * Takes no state; all input comes through the single argument.
	 */
	public DocumentAvailable() {
	}

	/**
     * 
     * @param context query context
     * @param args arguments
     * @return true if the document can be loaded
     */
	@Override
	public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args) {
		// A document that cannot be loaded or is denied by security is reported as false, so the
		// function never raises an error for a missing document.
		boolean result;
		String path = args[0].asString();
		try {
			// A null from the loader also counts as not available.
			MinetraLibraryChildIf doc = DocumentLoader.resolveDocument(path, context, info, true);
			result = (doc != null);
		} catch (MinetraXQueryErrorException xhe) {
			result = false;
		} catch (MinetraXQuerySecurityException xhe) {
			result = false; //if we don't even have permission to use it, it is not available
		}
		
		return AtomicBooleanValue.valueOf(result);
	}

	/** @return true if one argument */
	public boolean checkNargs(int argc) {
		return argc == 1;
	}

	/** @return the boolean result type */
	public SequenceType getType() {
		return SequenceType.BOOLEAN;
	}

	@Override
	public SequenceType[] getTypes(int argCount) {
		return types;
	}

}
