package com.minetra.anttasks;

import com.minetra.messages.MinetraAntResourceBundle;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * base of all MineTra Ant tasks. every MineTra ant task should descend of this one
 */
public abstract class MinetraBaseTask extends Task
{
    /**
     * Loaded once per task instance, in the constructor.
     */
    private ResourceBundle bundle;

    /* Flag to indicate if this task should not output most of the messages.  */
    private boolean        quiet;

    /**
     * Creates the task and loads its resource bundle.
     */
    public MinetraBaseTask()
    {
        super();

        this.bundle = MinetraAntResourceBundle.getBundle(MinetraAntResourceBundle.class.getName());
    }

    /**
     * Sets the 'quiet' flag, which indicates that task superfluous output
     * should not be generated.
     *
     * @param quiet true when no output should be generated, otherwise false.
     */
    public void setQuiet(boolean quiet)
    {
        this.quiet = quiet;
    }

    /**
     * get flag which indicates that superfluous output should not be generated.
     *
     * @return true when no output is generated, otherwise false.
     */
    public boolean isQuiet()
    {
        return this.quiet;
    }

    /**
     * Logs the message unless the task is quiet.
     *
     * @param message
     *                 the message that will be logged
     */
    @Override
    public void log(String message)
    {
        // quiet silences every message routed through this method, including logResource,
        // logWithParam and logWithParams. Ant's other log overloads are not affected.
        if(!this.isQuiet())
        super.log(message);
    }

    /**
     * log a resourcestring with the given message number
     *
     * @param messageNr
     *                 \int: the messagenumber defined in
     *                 MinetraAntResourceBundle.*
     */
    public void logResource(int messageNr)
    {
        this.log(this.getResourceString(messageNr));
    }

    /**
     * log a resourcestring with the given message number
     *
     * @param messageNr
     *                 \int: the messagenumber defined in
     *                 MinetraAntResourceBundle.*
     * @param argument :
     *                 \String: the argument
     */
    public void logWithParam(int messageNr, String argument)
    {
        this.log(this.formatMessage(messageNr, new String[]
        { argument }));
    }

    /**
     * log a resourcestring with the given message number
     *
     * @param messageNr \int: the messagenumber defined in
     *                 MinetraAntResourceBundle.*
     * @param arguments : the arguments
     */
    public void logWithParams(int messageNr, Object[] arguments)
    {
        this.log(this.formatMessage(messageNr, arguments));
    }

    /**
     * Return the text with resource <tag>
     *
     * @param tag the name of the resourcetext
     * @return the resource text
     */
    public String getText(String tag)
    {
        return this.bundle.getString(tag);
    }

    /**
     * Return the text with resource identified with 'messagenumber'.
     *
     * @param messageNr the number of the resource text
     * @return the resource text
     */
    public String getResourceString(int messageNr)
    {
        // Message numbers are turned into bundle keys. ResourceBundle.getString throws
        // MissingResourceException when the key is absent.
        String key = MinetraAntResourceBundle.asString(messageNr);
        return this.bundle.getString(key);
    }

    /**
     * Gets the text of the resource identified with parameter 'messageNr' and
     * format this with the parameter list 'arguments'.
     *
     * @param messageNr the message index/number as defined in the
     *                 MinetraAntResourceBundle.
     * @param arguments the list of arguments to use when formatting the message text.
     * @return String: the formatted message from the resource bundle.
     */
    public String formatMessage(int messageNr, Object[] arguments)
    {
        // Get the String output from the resource bundle
        String myMsg = this.getResourceString(messageNr);
        // Fill in the parameters
        return MessageFormat.format(myMsg, arguments);
    }

    /**
     * Returns a boolean based on the passed value
     *
     * @param s
     *                 can take the value "true", "on", "yes", ignoring case.
     * @return true if the string is "true", "on" or "yes", false otherwise.
     *
     */
    public boolean getBoolean(String s)
    {
        // A null s throws NullPointerException. Any other value, such as "1" or "enabled", yields
        // false.
        if(s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on"))
            return true;
        return false;
    }

    /**
     * Require parameters
     */
    public void require(Object attribute, String name)
    {
        // Only null is rejected. An empty string passes.
        if(attribute == null)
        {
            throw new BuildException(this.formatMessage(20000, new String[]
            { name }));
        }
    }

}
