/*
 * Wraps an exception as an XNIException and makes sure getCause returns it, even if the superclass
 * constructor left the cause unset.
 */
package minetra.engine;

import org.apache.xerces.xni.XNIException;

public class XniWrapperException extends XNIException {
  public XniWrapperException(String message, Exception cause) {
    super(message, cause);
    if (getCause() == null) {
      initCause(cause);
    }
  }
}
