package minetra.engine;

import org.apache.xmlbeans.XmlOptions;

/**
 * Options shared by the code that writes XMLBeans configuration documents.
 */
public final class XmlOptionsUtil {

    private XmlOptionsUtil() {
    }

    /**
     * @return options that save a document pretty-printed, as the bootstrap file is saved.
     */
    public static XmlOptions getSaveOptions() {
        // A new instance on every call, so a caller that adds options changes no other caller's
        // options.
        XmlOptions options = new XmlOptions();
        options.setSavePrettyPrint();
        return options;
    }
}
