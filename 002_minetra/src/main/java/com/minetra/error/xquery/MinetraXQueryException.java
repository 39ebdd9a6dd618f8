package com.minetra.error.xquery;

import com.minetra.error.MinetraException;

import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import minetra.engine.SourceInfo;

/**
 * <b>SUMMARY: </b> The superclass of Exceptions occuring during XQuery query execution.<p>
 * 
 * MinetraXQueryException also holds the W3C exception code.
 *
 */

public abstract class MinetraXQueryException extends MinetraException {

    public static final String NAMESPACE_ERRORS = "http://www.w3.org/2005/xqt-errors";

    /**
     * Loaded once when the class is initialised. If the bundle cannot be found, getBundle throws,
     * and the class fails to initialise. Keys are W3C codes such as "FORG0001".
     */
    private static final ResourceBundle errorBundle = ResourceBundle.getBundle("com.minetra.error.xquery.xquery-errors");

    /**
     * Stays null until the first frame is added; getXQStackTrace and getFormattedStackTrace treat
     * null as "no trace".
     */
    private ArrayList<SourceInfo> stackTrace;

    /**
     * Counts frames dropped once the list is full; 0 means every added frame was kept.
     */
    private int truncatedCount;

    private final SourceInfo info;

    private final String w3cCode;

    /**
     * Each value equals its name and serves both as a w3cCode argument and as a key into
     * errorBundle.
     */
    public static final String XPST0001 = "XPST0001";

    public static final String XPDY0002 = "XPDY0002";

    public static final String XPST0003 = "XPST0003";

    public static final String XPTY0004 = "XPTY0004";

    public static final String XPST0005 = "XPST0005";

    public static final String XPTY0006 = "XPTY0006";

    public static final String XPTY0007 = "XPTY0007";

    public static final String XPST0008 = "XPST0008";

    public static final String XQST0009 = "XQST0009";

    public static final String XPST0010 = "XPST0010";

    public static final String XQST0012 = "XQST0012";

    public static final String XQST0013 = "XQST0013";

    public static final String XQST0014 = "XQST0014";

    public static final String XQST0015 = "XQST0015";

    public static final String XQST0016 = "XQST0016";

    public static final String XPST0017 = "XPST0017";

    public static final String XPTY0018 = "XPTY0018";

    public static final String XPTY0019 = "XPTY0019";

    public static final String XPTY0020 = "XPTY0020";

    public static final String XPDY0021 = "XPDY0021";

    public static final String XQST0022 = "XQST0022";

    public static final String XQTY0023 = "XQTY0023";

    public static final String XQTY0024 = "XQTY0024";

    public static final String XQDY0025 = "XQDY0025";

    public static final String XQDY0026 = "XQDY0026";

    public static final String XQDY0027 = "XQDY0027";

    public static final String XQTY0028 = "XQTY0028";

    public static final String XQDY0029 = "XQDY0029";

    public static final String XQTY0030 = "XQTY0030";

    public static final String XQST0031 = "XQST0031";

    public static final String XQST0032 = "XQST0032";

    public static final String XQST0033 = "XQST0033";

    public static final String XQST0034 = "XQST0034";

    public static final String XQST0035 = "XQST0035";

    public static final String XQST0036 = "XQST0036";

    public static final String XQST0037 = "XQST0037";

    public static final String XQST0038 = "XQST0038";

    public static final String XQST0039 = "XQST0039";

    public static final String XQST0040 = "XQST0040";

    public static final String XQDY0041 = "XQDY0041";

    public static final String XQST0042 = "XQST0042";

    public static final String XQST0043 = "XQST0043";

    public static final String XQDY0044 = "XQDY0044";

    public static final String XQST0045 = "XQST0045";

    public static final String XQST0046 = "XQST0046";

    public static final String XQST0047 = "XQST0047";

    public static final String XQST0048 = "XQST0048";

    public static final String XQST0049 = "XQST0049";

    public static final String XPDY0050 = "XPDY0050";

    public static final String XPST0051 = "XPST0051";

    public static final String XQDY0052 = "XQDY0052";

    public static final String XQST0053 = "XQST0053";

    public static final String XQST0054 = "XQST0054";

    public static final String XQST0055 = "XQST0055";

    public static final String XQST0056 = "XQST0056";

    public static final String XQST0057 = "XQST0057";

    public static final String XQST0058 = "XQST0058";

    public static final String XQST0059 = "XQST0059";

    public static final String XQST0060 = "XQST0060";

    public static final String XQDY0061 = "XQDY0061";

    public static final String XQDY0062 = "XQDY0062";

    public static final String XQST0063 = "XQST0063";

    public static final String XQDY0064 = "XQDY0064";

    public static final String XQST0065 = "XQST0065";

    public static final String XQST0066 = "XQST0066";

    public static final String XQST0067 = "XQST0067";

    public static final String XQST0068 = "XQST0068";

    public static final String XQST0069 = "XQST0069";

    public static final String XQST0070 = "XQST0070";

    public static final String XQST0071 = "XQST0071";

    public static final String XQDY0072 = "XQDY0072";

    public static final String XQST0073 = "XQST0073";

    public static final String XQDY0074 = "XQDY0074";

    public static final String XQST0075 = "XQST0075";

    public static final String XQST0076 = "XQST0076";

    public static final String XQST0077 = "XQST0077";

    public static final String XQST0078 = "XQST0078";

    public static final String XQST0079 = "XQST0079";

    public static final String XPST0080 = "XPST0080";

    public static final String XPST0081 = "XPST0081";

    public static final String XQST0082 = "XQST0082";

    public static final String XPST0083 = "XPST0083";

    public static final String XQDY0084 = "XQDY0084";

    public static final String XQST0085 = "XQST0085";

    public static final String XQTY0086 = "XQTY0086";

    public static final String XQST0087 = "XQST0087";

    public static final String XQST0088 = "XQST0088";

    public static final String XQST0089 = "XQST0089";

    public static final String XQST0090 = "XQST0090";

    public static final String FOER0000 = "FOER0000";

    public static final String FOAR0001 = "FOAR0001";

    public static final String FOAR0002 = "FOAR0002";

    public static final String FOCA0001 = "FOCA0001";

    public static final String FOCA0002 = "FOCA0002";

    public static final String FOCA0003 = "FOCA0003";

    public static final String FOCA0005 = "FOCA0005";

    public static final String FOCA0006 = "FOCA0006";

    public static final String FOCH0001 = "FOCH0001";

    public static final String FOCH0002 = "FOCH0002";

    public static final String FOCH0003 = "FOCH0003";

    public static final String FOCH0004 = "FOCH0004";

    public static final String FODC0001 = "FODC0001";

    public static final String FODC0002 = "FODC0002";

    public static final String FODC0003 = "FODC0003";

    public static final String FODC0004 = "FODC0004";

    public static final String FODC0005 = "FODC0005";

    public static final String FODT0001 = "FODT0001";

    public static final String FODT0002 = "FODT0002";

    public static final String FODT0003 = "FODT0003";

    public static final String FONS0004 = "FONS0004";

    public static final String FONS0005 = "FONS0005";

    public static final String FORG0001 = "FORG0001";

    public static final String FORG0002 = "FORG0002";

    public static final String FORG0003 = "FORG0003";

    public static final String FORG0004 = "FORG0004";

    public static final String FORG0005 = "FORG0005";

    public static final String FORG0006 = "FORG0006";

    public static final String FORG0008 = "FORG0008";

    public static final String FORG0009 = "FORG0009";

    public static final String FORX0001 = "FORX0001";

    public static final String FORX0002 = "FORX0002";

    public static final String FORX0003 = "FORX0003";

    public static final String FORX0004 = "FORX0004";

    public static final String FOTY0012 = "FOTY0012";

    public static final String XUST0001 = "XUST0001";

    public static final String XUST0002 = "XUST0002";

    public static final String XUST0003 = "XUST0003";

    public static final String XUTY0004 = "XUTY0004";

    public static final String XUTY0005 = "XUTY0005";

    public static final String XUTY0006 = "XUTY0006";

    public static final String XUTY0007 = "XUTY0007";

    public static final String XUTY0008 = "XUTY0008";

    public static final String XUDY0009 = "XUDY0009";

    public static final String XUTY0010 = "XUTY0010";

    public static final String XUTY0011 = "XUTY0011";

    public static final String XUTY0012 = "XUTY0012";

    public static final String XUTY0013 = "XUTY0013";

    public static final String XUDY0014 = "XUDY0014";

    public static final String XUDY0015 = "XUDY0015";

    public static final String XUDY0016 = "XUDY0016";

    public static final String XUDY0017 = "XUDY0017";

    public static final String XUDY0018 = "XUDY0018";

    public static final String XUDY0019 = "XUDY0019";

    public static final String XUDY0020 = "XUDY0020";

    public static final String XUDY0021 = "XUDY0021";

    public static final String XUTY0022 = "XUTY0022";

    public static final String XUDY0023 = "XUDY0023";

    public static final String XUDY0024 = "XUDY0024";

    public static final String XUDY0025 = "XUDY0025";

    public static final String XUST0026 = "XUST0026";

    public static final String XUDY0027 = "XUDY0027";

    public static final String XUST0028 = "XUST0028";

    public static final String XUDY0029 = "XUDY0029";

    public static final String XUDY0030 = "XUDY0030";

    public static final String FOUP0001 = "FOUP0001";

    public static final String FOUP0002 = "FOUP0002";

    public static final String SENR0001 = "SENR0001";

    public static final String SERE0003 = "SERE0003";

    public static final String SEPM0004 = "SEPM0004";

    public static final String SERE0005 = "SERE0005";

    public static final String SERE0006 = "SERE0006";

    public static final String SESU0007 = "SESU0007";

    public static final String SERE0008 = "SERE0008";

    public static final String SEPM0009 = "SEPM0009";

    public static final String SEPM0010 = "SEPM0010";

    public static final String SESU0011 = "SESU0011";

    public static final String SERE0012 = "SERE0012";

    public static final String SESU0013 = "SESU0013";

    public static final String SERE0014 = "SERE0014";

    public static final String SERE0015 = "SERE0015";

    public static final String SEPM0016 = "SEPM0016";

    /**
     * Constructs an exception from a SourceInfo object.
     * 
     * @param code The X-Hive error code.
     * @param info The position in the query text, or null.
     * @param w3cCode The error code from the w3c specs.
     * @param message The message parameter.
     */

    public MinetraXQueryException(int code, SourceInfo info, String w3cCode, String message) {
        // The message becomes the parameter of the code's pattern; getMessage adds the position
        // and the W3C code text on top of it.
        super(code, message);
        this.w3cCode = w3cCode;
        this.info = info;
    }

    /**
     * Constructs an exception from a sourceinfo object, wrapping another exception.
     * 
     * @param code The X-Hive error code.
     * @param info The position in the query text, or null.
     * @param w3cCode The error code from the w3c specs.
     * @param wrappedException the exception to be wrapped
     * @param message The message parameter.
     */

    public MinetraXQueryException(int code, SourceInfo info, String w3cCode, Throwable wrappedException, String message) {
        super(code, wrappedException, message);
        this.w3cCode = w3cCode;
        this.info = info;
    }

    /**
     * Return a message in the following format:
     * file:line:col:message, followed by a line "(CODE: description)" if a W3C code is set.
     */
    @Override
    public String getMessage() {
        // For example, module "lib.xq", line 3, column 7, message "bad" and code "XPTY0004" give
        // "lib.xq:3:7:bad", then a new line "(XPTY0004: " plus the bundle text and ")".
        StringBuilder b = new StringBuilder();
        if (info != null) {
            String file = info.getModuleURI();
            // A null or empty module URI prints "query:" instead, so the prefix is never empty
            // when info is set.
            if (file != null && !"".equals(file)) { //$NON-NLS-1$
                b.append(file);
                b.append(":"); //$NON-NLS-1$
            } else {
                b.append("query:"); //$NON-NLS-1$
            }
            int line = info.getLineNumber();
            // Zero means unknown, so a zero line or column is left out together with its colon.
            if (line != 0) {
                b.append(line);
                b.append(":"); //$NON-NLS-1$
            }
            int column = info.getColumn();
            if (column != 0) {
                b.append(column);
                b.append(":"); //$NON-NLS-1$
            }
        }
        b.append(super.getMessage());
        if (w3cCode != null) {
            b.append("\n("); //$NON-NLS-1$
            b.append(w3cCode);
            b.append(": "); //$NON-NLS-1$
            // A code with no bundle entry prints "n/a" instead of letting MissingResourceException
            // escape from getMessage.
            try {
                b.append(errorBundle.getString(w3cCode));
            } catch (MissingResourceException e) {
                b.append("n/a"); //$NON-NLS-1$
            }
            b.append(')');
        }
        return b.toString();
    }

    /**
     * Get the name of the xquery module that contains the error. 
     * @return The filename or null if not available.
     */
    public String getFilename() {
        return info == null ? null : info.getModuleURI();
    }

    /**
     * Get the line number where the error occurred.
     * @return The line number in the query or 0 if not available.
     */
    public int getLine() {
        return info == null ? 0 : info.getLineNumber();
    }

    /**
     * Get the column number where the error occurred.
     * @return The column number in the query or 0 if not available.
     */
    public int getColumn() {
        return info == null ? 0 : info.getColumn();
    }

    /**
     * Get the length of the erroneous tokens in the query.
     * @return The length of the erroneous tokens or 0 if not available.
     */

    public int getLength() {
        // Same null rule as the getters above: with no info the length is 0.
        return info == null ? 0 : info.getLength();
    }

    /**
     * Get the W3C error code. For example "FORG0001".
     * @return The error code.
     */

    public String getW3CCode() {
        return w3cCode;
    }

    /**
     * Frames are kept in the order added. Since the size check is "> 20", 21 frames are kept.
     * Adding 25 keeps 21, sets truncatedCount to 4 and prints "... and 4 more".
     */
    public void addStackTraceElement(SourceInfo stackTraceElement) {
        if (stackTrace == null) {
            stackTrace = new ArrayList<SourceInfo>();
        }
        // Beyond the limit only the number of dropped frames is kept
        if (stackTrace.size() > 20) {
            ++truncatedCount;
        } else {
            stackTrace.add(stackTraceElement);
        }
    }

    /**
     * Get the XQuery stack trace of a exception. This is a trace of the function calls
     * and FLWOR expressions that were active at the moment of the exception.
     * Each frame gives a location in the query expression that was actively executed
     * during the exception.
     * @return The list of stack frame or null if not available.
     */
    public List<? extends XQueryStackTraceElement> getXQStackTrace() {
        // Returns the internal list itself, or null if no frame was ever added. SourceInfo frames
        // are exposed here as XQueryStackTraceElement.
        return stackTrace;
    }

    /**
     * Get the XQuery stack trace of a exception as a formatted string, preceded by the message.
     * Each frame gives a location in the query expression that was actively executed
     * during the exception.
     * The format is filename:line:column:functionName($variable=value,...)
     * @return A formatted stack trace, or only the message if no stack trace is available.
     */
    public String getFormattedStackTrace() {
        // With no frames this is the same text as getMessage.
        if (stackTrace == null) {
            return getMessage();
        }
        StringBuilder formattedStackTrace = new StringBuilder(getMessage());
        formattedStackTrace.append('\n');
        for (XQueryStackTraceElement element:stackTrace) {
            // For example, "lib.xq:3:7:f($x=1,$y=a)". Unlike getMessage, a null module or zero
            // line or column is printed as-is, and the QName uses its own string form.
            formattedStackTrace.append(String.format("%s:%s:%s:%s(", element.getModuleURI(), element.getLineNumber(), element.getColumn(),
                    element.getFunctionQName()));
            XQueryStackTraceVariable[] variables = element.getVariables();
            // Null variables print as empty parentheses.
            if (variables != null) {
                for (int i = 0; i < variables.length; i++) {
                    formattedStackTrace.append('$');
                    formattedStackTrace.append(variables[i].getQName());
                    formattedStackTrace.append('=');
                    formattedStackTrace.append(variables[i].getValue());
                    // A comma goes only between variables, never after the last one.
                    if (i + 1 < variables.length) {
                        formattedStackTrace.append(',');
                    }
                }
            }
            formattedStackTrace.append(')');
            formattedStackTrace.append('\n');
        }
        // Only shown when frames were dropped by addStackTraceElement.
        if (truncatedCount != 0) {
            formattedStackTrace.append(String.format("... and %d more\n", truncatedCount));
        }
        return formattedStackTrace.toString();
    }
}
