/*
 * Supplies a DOM configuration whose feature table is built once, statically, from the default
 * features plus three boolean features and "canonical-form". Eight named boolean features are then
 * wrapped, so setting any of them also sets "canonical-form" to false. Setting "canonical-form" to
 * true pushes fixed values into those same eight. Every instance shares the one FEATURES map and
 * gets a DomErrorThrower as its "error-handler".
 */
package minetra.engine;

import java.util.Map;

public class DomConfiguration extends BaseConfiguration {
  // ------------------------------------------
  // FEATURE map
  // ------------------------------------------

  public static final Map<String,DomConfig.Feature> FEATURES = createFeatures();

  private static Map<String,DomConfig.Feature> createFeatures() {
    Map<String,DomConfig.Feature> features = getDefaultFeatures();
    addBooleanFeature(features, "discard-default-content", true, true, 0);
    addBooleanFeature(features, "format-pretty-print", false, true, 0);
    addBooleanFeature(features, "xml-declaration", true, true, 0);
    addFeature(features, "canonical-form", new FeatureCanonicalForm());
    // setting any of these parameters turns 'canonical-form' off:
    addCanonicalFeature(features, "entities");
    addCanonicalFeature(features, "cdata-sections");
    addCanonicalFeature(features, "format-pretty-print");
    addCanonicalFeature(features, "discard-default-content");
    addCanonicalFeature(features, "xml-declaration");
    addCanonicalFeature(features, "namespaces");
    addCanonicalFeature(features, "namespace-declarations");
    addCanonicalFeature(features, "element-content-whitespace");
    return features;
  }

  /**
   * Replaces the entry under name with a wrapper around the feature already stored there, so the
   * name must be present as a BooleanFeature beforehand. The three features added above are added
   * before they are wrapped for this reason. A missing name would pass null to the
   * CanonicalFeature constructor, which then fails on getName.
   */
  private static void addCanonicalFeature(Map<String,DomConfig.Feature> features, String name) {
    addFeature(features, name, new CanonicalFeature((DomConfig.BooleanFeature)features.get(name)));
  }

  // ------------------------------------------
  // CONSTRUCTORS
  // ------------------------------------------

  public DomConfiguration() {
    super(null);
    setParameter("error-handler", new DomErrorThrower());
  }

  @Override
  public Map<String,DomConfig.Feature> getFeatures() {
    return FEATURES;
  }

  // ------------------------------------------
  // INNER CLASSES
  // ------------------------------------------

  private final static class FeatureCanonicalForm extends DomConfig.TransientBooleanFeature {

    public FeatureCanonicalForm() {
      super("canonical-form", false, true);
    }

    @Override
    public void applyCanonicalForm(DomConfig config, Object value) {
      // Only a true value forces the eight parameters; a false value just reaches the super call.
      if ((Boolean)value) {
        config.setParameter("entities", Boolean.FALSE);
        config.setParameter("cdata-sections", Boolean.FALSE);
        config.setParameter("format-pretty-print", Boolean.FALSE);
        config.setParameter("discard-default-content", Boolean.FALSE);
        config.setParameter("xml-declaration", Boolean.FALSE);
        config.setParameter("namespaces", Boolean.TRUE);
        config.setParameter("namespace-declarations", Boolean.TRUE);
        config.setParameter("element-content-whitespace", Boolean.TRUE);
      }
      super.applyCanonicalForm(config, value);
    }
  }

  private final static class CanonicalFeature extends DomConfig.BooleanFeature {

    /**
     * The wrapped original feature; every query and update is forwarded to it.
     */
    public DomConfig.BooleanFeature delegate;

    public CanonicalFeature(DomConfig.BooleanFeature feature) {
      super(feature.getName(), feature.isSettable());
      delegate = feature;
    }

    @Override // according to delegate
    public boolean isSupported(DomConfig config, Object value) {
      return delegate.isSupported(config, value);
    }

    @Override // according to delegate
    public Object getValue(DomConfig config) {
      return delegate.getValue(config);
    }

    @Override // according to delegate, except that setting has side-effects on 'canonical-form'
    public void setValue(DomConfig config, Object value) {
      // The delegate is updated first, and clearing "canonical-form" afterwards marks the
      // configuration as no longer canonical whenever a wrapped parameter changes.
      delegate.setValue(config, value);
      config.setParameter("canonical-form", Boolean.FALSE);
    }

    @Override // returns default value of wrapped feature
    public int getDefaultValue() {
      return delegate.getDefaultValue();
    }
  }
}
