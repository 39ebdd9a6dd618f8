package com.minetra.error;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This is the base class that will be used as the base class for a MinetraException or an XQueryException.<br>
 * This class does not hold any resource strings itself; subclasses supply the
 * resource bundle that is used to look up the messages.
 */

public abstract class MinetraExceptionBase extends RuntimeException {

    /** MinetraExceptionBase NO_MESSAGE_AVAILABLE error code. */
    public static final int NO_MESSAGE_AVAILABLE = 0;

    /** The error code. */
    public int code;

    /** Optional array of parameters inserted into the message. */
    public Object[] parameters;

    /** Abstract method that will be implemented by subclasses to supply the message resource bundle. */
    public abstract ResourceBundle getResourceBundle();

    /** Default constructor. */
    public MinetraExceptionBase(final int code) {
        // The fields are public and mutable. code is read at message time, so changing it later
        // changes both the constant name and the text.
        this.code = code;
    }

    /** Constructor */
    public MinetraExceptionBase(final int code, final Object parameter) {
        this(code);
        // The value is wrapped so that MessageFormat receives it as {0}.
        Object[] params = { parameter };
        parameters = params;
    }

    /** Constructor */
    public MinetraExceptionBase(final int code, final Object[] parameters) {
        this(code);
        this.parameters = parameters;
    }

    /** Constructor */
    public MinetraExceptionBase(final int code, final Throwable wrappedException) {
        this(code);
        // The this(code) chain never sets a cause, so this is the single initCause call Throwable
        // allows.
        initCause(wrappedException);
    }

    /** Constructor */
    public MinetraExceptionBase(final int code, final Throwable wrappedException, final Object parameter) {
        this(code, wrappedException);
        Object[] params = { parameter };
        parameters = params;
    }

    /** Constructor */
    public MinetraExceptionBase(final int code, final Throwable wrappedException, final Object[] parameters) {
        this(code, wrappedException);
        this.parameters = parameters;
    }

    /** Retrieve a formatted message for this exception.
     * @return The string if it was found in the resource bundle associated with this exception class.
     * If the resource bundle lookup fails, or the key is not found in the
     * resource file, a <code>null</code> string is returned. */
    public String getSimpleMessage() {
        String message = null;
        try {
            // The key is the decimal form of code, matching MinetraExceptionResourceBundle.asString.
            message = getResourceBundle().getString(String.valueOf(code));
        } catch(MissingResourceException mre) {
            //ignore
            return null;
        }

        if(message == null) {
            return null;
        } else {
            // Formatting happens only when parameters exist. For example, code 100 with parameter
            // "name" replaces {0} with name.
            return (parameters != null) ? MessageFormat.format(message, parameters) : message;
        }
    } //public String getSimpleMessage()

    /**
     * Get the detailed message of this exception
     * @see java.lang.Throwable#getMessage()
     */
    @Override
    public String getMessage() {
        // The result reads CONSTANT: text, Original message: cause text. If no constant matches
        // the code, StringBuilder appends "null".
        StringBuilder messageBuffer = new StringBuilder();

        //Add the message constant and the message (if any)
        messageBuffer.append(getMessageConstant());
        String message = getSimpleMessage();
        if(message != null) {
            messageBuffer.append(": ");
            messageBuffer.append(message);
        }

        //Append the messages of the whole cause chain
        Throwable wrappedException = getCause();
        while(wrappedException != null) {
            String wrappedMessage;
            // Wrapped Minetra exceptions contribute only their simple message. Their constant and
            // causes are left out, because this loop already walks the rest of the chain.
            if(wrappedException instanceof MinetraExceptionBase) {
                MinetraExceptionBase wrappedMinetraException = (MinetraExceptionBase) wrappedException;
                wrappedMessage = wrappedMinetraException.getSimpleMessage();
            } else {
                wrappedMessage = wrappedException.getMessage();
            }
            if(wrappedMessage != null) {
                messageBuffer.append(", Original message: ");
                messageBuffer.append(wrappedMessage);
            }
            wrappedException = wrappedException.getCause();
        }

        return messageBuffer.toString();
    }

    /** Get the error code. */
    public int getErrorCode() {
        return code;
    } //public int getErrorCode()

    /** Get the identifier for this exception message. */
    public String getMessageConstant() {
        // getFields includes inherited public fields, so code 0 resolves to NO_MESSAGE_AVAILABLE.
        Field[] fields = getClass().getFields();

        try {
            for(int i = 0; i < fields.length; ++i) {
                Field field = fields[i];
                String fieldName = field.getName();

                // Message tags are uppercase and static:
                if(fieldName.equals(fieldName.toUpperCase(Locale.ENGLISH))) {
                    int modifiers = field.getModifiers();
                    // Only public static final int fields are compared. getInt(null) is valid
                    // because the field is static.
                    if(Modifier.isStatic(modifiers)
                       && Modifier.isFinal(modifiers)
                       && Modifier.isPublic(modifiers)
                       && field.getType().equals(Integer.TYPE) && field.getInt(null) == code) {
                        return field.getName();
                    }
                }
            }
        } catch(IllegalAccessException ex) {
        } //ignore and return null.

        // This is reached when no constant has this code, or when reflection access fails.
        return null;
    } //public String getMessageConstant()

} //public abstract class MinetraExceptionBase extends RuntimeException
