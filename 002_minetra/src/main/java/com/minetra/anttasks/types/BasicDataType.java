package com.minetra.anttasks.types;

import com.minetra.messages.MinetraAntResourceBundle;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.DataType;

/**
 * The base class for all X-Hive/DB specific Ant data types.
 *
 */
public class BasicDataType extends DataType {

    /**
     * Loaded once in the constructor; every message lookup in this class and its subclasses goes
     * through it.
     */
    private ResourceBundle bundle;


/**
 * Get the actual value associated with an id in the resource bundle.
 *
 * @param id the id of the actual resource
 * @return the actual string value found in the resource bundle
 * @exception MissingResourceException When the resource associated with id is not found in the resource bundle
 */
    public String getResourceString(int id) {
        // The numeric id becomes the bundle key through MinetraAntResourceBundle.asString. A key
        // missing from the bundle raises MissingResourceException.
        return bundle.getString(MinetraAntResourceBundle.asString(id));
    }

/**
 * Formats internationalised messages with MessageFormat
 *
 * @param id the id of the resource in the resourcebundle
 * @param args the message formatter arguments.
 * @return the formatted message
 */
    public String formatMessage(int id, Object [] args) {
        String format = getResourceString(id);
        return MessageFormat.format(format, args);
    }

/**
 * Require a certain Ant type-specific attribute to be present.
 *
 * @param obj the object that can be name, password etc
 * @param message the attribute name used in the error message
 * @exception BuildException when a required attribute is missing.
 */
    public void require(Object obj, String message) throws BuildException {
        if (obj == null) {
            // Message 20000 takes the attribute name as its only argument, so the build failure
            // names the missing attribute.
            throw new BuildException(formatMessage(20000, new String[]{message}));
        }
    }

    public BasicDataType() {
        // The bundle is loaded at construction, so it is in place before any getter calls require.
        bundle = MinetraAntResourceBundle.getBundle(MinetraAntResourceBundle.class.getName());
    }
}
