/*
 * Parser-side configuration that adds parser-specific boolean features to the base set and can
 * push its settings onto a document configuration. The feature map is built once in the static
 * initializer, and getFeatures returns that same map for every instance. The LSParserFilter is
 * held per instance.
 */
package minetra.engine;

import java.util.Map;

import org.w3c.dom.ls.LSParserFilter;

public class DomParserConfiguration extends BaseConfiguration {
    public final static Map<String, DomConfig.Feature> FEATURES;
    private LSParserFilter filter;

    static {
        FEATURES = buildDefaultFeatures();
    }

    /**
     * Starts from the base class defaults, and each addFeature call registers one named feature in
     * that map.
     */
    private static Map<String, DomConfig.Feature> buildDefaultFeatures() {
        final Map<String, DomConfig.Feature> defaults = getDefaultFeatures();

        addFeature(defaults, "element-content-whitespace", false, true, 0);
        addFeature(defaults, "charset-overrides-xml-encoding", true, true, 0);
        addFeature(defaults, "disallow-doctype", false, true, 0);
        addFeature(defaults, "supported-media-types-only", false, true, 0);
        addFeature(defaults, "minetra-parameter-entities", false, true, 0);
        addFeature(defaults, "minetra-store-schema-only-internal-subset", false, true, 0);
        addFeature(defaults, "minetra-sync-features", false, true, 0);

        return defaults;
    }

    public DomParserConfiguration(CatalogDOMImplementation domImpl) {
        super(domImpl);
    }

    @Override
    public Map<String, DomConfig.Feature> getFeatures() {
        return FEATURES;
    }

    public LSParserFilter getFilter() {
        return filter;
    }

    public void setFilter(LSParserFilter filter) {
        this.filter = filter;
    }

    /**
     * All current settings are copied onto docConfig only when minetra-sync-features is set, and
     * minetra-store-schema is then forced to false. The schema location is passed on in every
     * case.
     */
    public void configure(DocumentConfiguration docConfig) {
        if (getBoolean("minetra-sync-features")) {
            Object errorHandler = docConfig.getParameter("error-handler");
            Object resourceResolver = docConfig.getParameter("resource-resolver");
            docConfig.applySettings(getConfigurationSettings());

            docConfig.setParameter("minetra-store-schema", false);
            // The handler and resolver are set back to the values they had before the settings
            // were applied.
            docConfig.setParameter("error-handler", errorHandler);
            docConfig.setParameter("resource-resolver", resourceResolver);
        }
        docConfig.setSchemaLocation(getSchemaLocation());
    }
}
