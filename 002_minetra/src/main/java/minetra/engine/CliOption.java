/*
 * Describes one command-line entry: whether it is written with a leading dash, whether it takes a
 * value, whether the tool exits after it runs, its help text, and the class its value must convert
 * to. print writes one aligned help line. validateValue checks a raw string by calling that
 * class's static valueOf(String) through reflection.
 */
package minetra.engine;

import com.minetra.tools.MinetraToolException;

import java.io.PrintStream;
import java.lang.reflect.Method;

public class CliOption {
    private boolean isOption;
    private boolean takesValue;
    private boolean exits;
    private String name;
    private String description;
    private Class<?> clazz;

    public CliOption(boolean isOption, boolean takesValue, String name,
            String description, boolean exits, Class<?> clazz) {
        this.isOption = isOption;
        this.takesValue = takesValue;
        this.name = name;
        this.description = description;
        this.exits = exits;
        this.clazz = clazz;
    }

    public String getName() {
        return name;
    }

    /**
     * @return true if this option exits the tool after invocation
     */
    public boolean exits() {
        return exits;
    }

    /**
     * @return true if the option takes a value
     */
    public boolean hasValue() {
        return takesValue;
    }

    /**
     * The max parameter is not read, and the column width is fixed at 25. Width counts the name, 1
     * for the dash, and 9 for " [value] ". For example, the option "out" with a value gives
     * 3+1+9=13, which leaves 12 spaces. A width of 25 or more gives no padding.
     */
    public String padding(int max) {
        int width = name.length() + (isOption ? 1 : 0)
                + ((takesValue && isOption) ? " [value] ".length() : 0);
        String result = "";
        for (int i = 0; i < 25 - width; i++)
            result += " ";
        return result;
    }

    public void print(PrintStream ps) {
        ps.println("  " + (isOption ? "-" : "") + name
                + ((takesValue && isOption) ? " [value] " : "") + padding(1)
                + description);
    }

    public void validateValue(String value) throws MinetraToolException {
        // String values are accepted as they are. Any other class must have a static
        // valueOf(String), because invoke is called with a null target.
        if (clazz != String.class)
            try {
                Method m = clazz.getMethod("valueOf", String.class);
                try {
                    m.invoke(null, value);
                } catch (Throwable t) {
                    throw new MinetraToolException("Value " + value + " for "
                            + name + " is not valid for type " + clazz.getName());
                }
            } catch (NoSuchMethodException nsme) {
                // A missing valueOf method means the option was declared with an unusable class,
                // so this is reported as an internal error and not as bad user input.
                throw new MinetraToolException("INTERNAL ERROR : "
                        + clazz.getName() + " does not have a valueOf(String value) method");
            }
    }
}
