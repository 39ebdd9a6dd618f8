/*
 * Turns any DOM error of error or fatal severity into a thrown exception, while warnings fall
 * through so processing continues.
 */
package minetra.engine;

import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.ls.LSException;

public class DomErrorThrower implements DOMErrorHandler {
	public boolean handleError(DOMError error) {
		if (error.getSeverity() != DOMError.SEVERITY_WARNING) {
			if (error.getRelatedException() != null) {
				Throwable wrappedException = (Throwable) error
						.getRelatedException();
				if (wrappedException instanceof Error) {
					//rethrow error
					throw (Error) wrappedException;
				}else if(wrappedException instanceof RuntimeException ){
					//rethrow exception
					throw (RuntimeException) wrappedException;
				}else{
					//wrap exception
					LSException ls = new LSException(LSException.SERIALIZE_ERR,
						wrappedException.getMessage());
					// initCause keeps the wrapped checked exception and its stack trace reachable
					// from the LSException.
					ls.initCause(wrappedException);
					throw ls;
				}
			} else {
				String message = error.getMessage() ;
				if(error.getType() != null){
					// No space is inserted, so message "bad value" with type "t" becomes "bad
					// value(type: t)".
					message += "(type: "+ error.getType() + ")";
				}			
				throw new LSException(LSException.SERIALIZE_ERR, message);
			}
		}
		// Returning true tells the DOM implementation to continue after a warning.
		return true;
	}
}
