/*
 * Collects the warnings, errors and fatal errors reported by a Xerces XNI parser as formatted text
 * with counts, and, when a DOM error handler is given, also queues a DomError for each report.
 * deliverErrors hands queued errors to that handler with a related node, which pending NodeName
 * entries added by addInfo can narrow to a matching attribute. When no target node is given,
 * errors are marked postponed and kept for a later call.
 */
package minetra.engine;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLParseException;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/*******************PUBLIC_API*******************
P * Collects the errors reported by the parser as text
P * and holds them for delivery to a DOM error handler.
P */
public class XmlNodeHandler implements XMLErrorHandler {
	/**
	 * The three texts are kept apart; getErrors joins them as errors, then fatal errors, then
	 * warnings.
	 */
	private String errorText = "";
	private String fatalErrorText = "";
	private String warningText = "";
	private int fatalErrorCount = 0;
	private int errorCount = 0;
	private int warningCount = 0;

    private DOMErrorHandler userErrorHandler;
    /**
     * Null until the first error is recorded, and set back to null once every queued error is
     * delivered.
     */
    private ArrayList<DomError> pendingErrors;             // contains DomError instances
    private ArrayList<NodeName> pendingInfos;             // contains NodeName instances
    /**
     * Set when an attribute was matched; the list is cleared at the start of the next
     * deliverErrors.
     */
    private boolean pendingInfosStale;
/*******************PUBLIC_API*******************
P * Creates a new error handler
P */
    public XmlNodeHandler (DOMErrorHandler userErrorHandler) {
        // The handler may be null, in which case recordError queues nothing and only the text and
        // counts are kept.
        this.userErrorHandler = userErrorHandler;
        pendingInfos = new ArrayList<NodeName>();
    }

	/***************PUBLIC_API*******************
P * Reports a warning
P */
	public void warning( String domain, String key, XMLParseException exception ) {
		warningCount++;
		
		// Only the first 99 reports get text, and the 100th adds a notice instead. Example: 150
		// warnings leave 99 entries, one notice and a count of 150.
		if (warningCount < 100)
			warningText += "\n-----------------------------------------------Warning: "+warningCount+"\n"+formatMessage(domain, key, exception);
		if (warningCount == 100)
            warningText += "\nToo many warnings...";
        // Recording ignores the text cap, so every report is queued when a handler exists.
        recordError(DOMError.SEVERITY_WARNING, domain, key, exception);
    }

    /***************PUBLIC_API*******************
P * Reports an error
P */
    public void error(String domain, String key, XMLParseException exception) {
		errorCount++;
		
		// Errors use the same cap of 99 entries plus one notice.
		if (errorCount < 100)
			errorText += "\n-----------------------------------------------Parse Error: "+errorCount+"\n"+formatMessage(domain, key, exception);
		if (errorCount == 100)
			errorText += "\nToo many errors...";
        recordError(DOMError.SEVERITY_ERROR, domain, key, exception);
    }

    /***************PUBLIC_API*******************
P * Reports a fatal error
P */
    public void fatalError(String domain, String key, XMLParseException exception) {
		fatalErrorCount++;

		// Fatal errors use the same cap.
		if (fatalErrorCount < 100)
			fatalErrorText += "\n-----------------------------------------------Fatal Parse Error: "+fatalErrorCount+"\n"+formatMessage(domain, key, exception);
		if (fatalErrorCount == 100)
			fatalErrorText += "\nToo many fatal errors...";
        recordError(DOMError.SEVERITY_FATAL_ERROR, domain, key, exception);
    }

    /*******************PUBLIC_API*******************
    P * Retrieves the error output
    P */
    public String getErrors() {
        return errorText+fatalErrorText+warningText;
    }

    /*******************PUBLIC_API*******************
    P * Retrieves the number of reported errors
    P */
    public int getErrorCount() {
        return errorCount;
    }

    /*******************PUBLIC_API*******************
    P * Retrieves the number of reported fatal errors
    P */
    public int getFatalErrorCount() {
        return fatalErrorCount;
    }

    /**
     * Formats the details of a parse exception.
     */
    private String formatMessage( String domain, String key, XMLParseException exception ) {
        // Includes the domain, the position, both identifiers and the message text, one per line.
        String message = "Domain:      " + domain + "\n" +
                         "Line:        " + exception.getLineNumber() + "\n" +
                         "Column:      " + exception.getColumnNumber() + "\n" +
                         "Public Id:   " + exception.getPublicId() + "\n" +
                         "System Id:   "+ exception.getExpandedSystemId() + "\n"+
                         "Message:     " + exception.getMessage()+"\n";
        return message;
    }

    public void deliverErrors(Node target, boolean postponedDelivery) {
        // Clearing happens here rather than at the match, so every error in one call sees the same
        // pending entries.
        if (pendingInfosStale) {
            pendingInfos.clear();
            pendingInfosStale = false;
        }

        if (pendingErrors != null) {
            Iterator<DomError> it = pendingErrors.iterator();
            while (it.hasNext()) {
                final DomError error = it.next();
                if (target != null) {
                    // A postponed delivery passes on only errors that were postponed earlier; the
                    // rest stay queued.
                    if (postponedDelivery && !error.isPostponed()) {
                        continue;
                    }
                    error.setRelatedNode(findTargetNode(target));
                    userErrorHandler.handleError(error);
                    // Delivered errors are removed through the iterator, which is safe during the
                    // loop.
                    it.remove();
                } else {
                    // Without a target the error stays queued and is marked for a later postponed
                    // delivery.
                    error.postpone();
                }
            }
            if (pendingErrors.size() == 0) {
                // The list is dropped when empty, so recordError makes a new one next time.
                pendingErrors = null;
            }
        }
    }

    public void addInfo(NodeName info) {
        pendingInfos.add(info);
    }

    /**
     * Returns the attribute of the first pending attribute entry found on an element base node,
     * matching by qualified name if present and otherwise by namespace and local name; in every
     * other case it returns the base node.
     */
    private Node findTargetNode(Node baseNode) {
        Iterator<NodeName> it = pendingInfos.iterator();
        while (it.hasNext()) {
            final NodeName info = it.next();
            if (info.getNodeType() == Node.ATTRIBUTE_NODE
                && baseNode.getNodeType() == Node.ELEMENT_NODE)
            {
                Element elt = (Element) baseNode;
                if (info.getQualifiedName() != null) {
                    if (elt.hasAttribute(info.getQualifiedName())) {
                        pendingInfosStale = true;
                        return elt.getAttributeNode(info.getQualifiedName());
                    }
                } else {
                    if (elt.hasAttributeNS(info.getNamespaceUri(), info.getLocalName()))
                    {
                        pendingInfosStale = true;
                        return elt.getAttributeNodeNS(info.getNamespaceUri(), info.getLocalName());
                    }
                }
            }
        }
        return baseNode;
    }

    private void recordError(final short severity, final String domain, final String key, final XMLParseException exception) {
        if (userErrorHandler != null) {
            // The queued error carries the same formatted message as the text report, with a
            // locator built from the exception's system id, line and column.
            String message = formatMessage(domain, key, exception);
            int lineNumber = exception.getLineNumber();
            int columnNumber = exception.getColumnNumber();
            String uri = exception.getExpandedSystemId();
            final DomLocator location =
                new DomLocator(uri, lineNumber, columnNumber);

            final DomError error =
                new DomError(severity, message, null, exception, null, location);

            if (pendingErrors == null) {
                pendingErrors = new ArrayList<DomError>();
            }
            pendingErrors.add(error);
        }
    }

}
