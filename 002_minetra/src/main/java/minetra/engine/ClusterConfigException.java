/*
 * Unchecked exception that collects XML parse errors from a clustering configuration. Its message
 * appends, for each error, its line, column, public id, system id and message.
 */
package minetra.engine;

import java.util.List;

import org.xml.sax.SAXParseException;

public class ClusterConfigException extends RuntimeException
{
    private final List<SAXParseException> errors;

    public ClusterConfigException (final List<SAXParseException> errors)
    {
        super("Error(s) in clustering configuration");
        this.errors = errors;
    }

    private String formatError (final SAXParseException exception)
    {
        // Each field ends with a newline, so several errors print as consecutive five-line blocks.
        return
                "Line:        " + exception.getLineNumber () + "\n" +
                        "Column:      " + exception.getColumnNumber () + "\n" +
                        "Public Id:   " + exception.getPublicId () + "\n" +
                        "System Id:   " + exception.getSystemId () + "\n" +
                        "Message:     " + exception.getMessage () + "\n";
    }

    private String formatErrors (final List<SAXParseException> errors)
    {
        final StringBuilder sb = new StringBuilder ();
        for (final SAXParseException spe : errors) sb.append (formatError (spe));
        return sb.toString ();
    }

    @Override
    public String getMessage ()
    {
        // An empty error list leaves only the fixed text followed by " : ".
        return super.getMessage () + " : " + formatErrors (errors);
    }
}
