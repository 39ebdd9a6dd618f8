package minetra.engine;

import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLParseException;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;

/**
 * Passes the errors of a Xerces parser on to a DOMErrorHandler. When the handler answers that
 * processing must stop, an error or fatal error is thrown back into the parser.
 */
public class ErrorHandlerAdapter implements XMLErrorHandler {
    private final DOMErrorHandler handler;

    public ErrorHandlerAdapter(DOMErrorHandler handler) {
        this.handler = handler;
    }

    public void warning(String domain, String key, XMLParseException exception) throws XNIException {
        report(DOMError.SEVERITY_WARNING, key, exception);
    }

    public void error(String domain, String key, XMLParseException exception) throws XNIException {
        report(DOMError.SEVERITY_ERROR, key, exception);
    }

    public void fatalError(String domain, String key, XMLParseException exception) throws XNIException {
        report(DOMError.SEVERITY_FATAL_ERROR, key, exception);
    }

    private void report(short severity, String key, XMLParseException exception) {
        // The expanded system id is reported, not the literal one.
        DomLocator location = new DomLocator(exception.getExpandedSystemId(),
                exception.getLineNumber(), exception.getColumnNumber());
        DomError error = new DomError(severity, exception.getMessage(), key, exception, null, location);
        // A warning never stops parsing. For an error or fatal error, a false answer from the
        // handler rethrows the parser's own exception, so the parse ends with its original message
        // and location.
        if (!handler.handleError(error) && severity != DOMError.SEVERITY_WARNING) {
            throw exception;
        }
    }
}
