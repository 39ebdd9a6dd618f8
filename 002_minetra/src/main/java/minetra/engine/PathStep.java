/*
 * Final path-step node type whose child and sibling links are themselves PathStep nodes. Instances
 * come only from FACTORY, which generic code in the superclass uses, or from parse, which hands an
 * index specification to IndexSpecParser.
 */
package minetra.engine;

/**
 * Concrete AbstractPathStep whose children and siblings are PathStep nodes. It is built only through
 * FACTORY.
 */
public final class PathStep
        extends AbstractPathStep<PathStep> {

    /**
     * Lets generic parsing code in AbstractPathStep construct this subtype.
     */
    public static final NodeFactory<PathStep> FACTORY = new NodeFactory<PathStep>() {

        // Forwards every argument unchanged to the private constructor.
        @Override
        public PathStep create(boolean descendant, boolean selfaxis, boolean attribute, boolean metadata, PathStep firstChildValue, PathStep nextSiblingValue, PathStep firstChildStep, PathStep nextSiblingStep, int type, String uri, String localname, int cardinality, FtSpecBase fullTextInfo) {
            return new PathStep(descendant, selfaxis, attribute, metadata, firstChildValue, nextSiblingValue, firstChildStep, nextSiblingStep, type, uri, localname, cardinality, fullTextInfo);
        }

    };

    /**
     * Private, so FACTORY and parse are the only ways to build one.
     */
    private PathStep(boolean descendant, boolean selfaxis,
                     boolean attribute, boolean metadata, PathStep firstChildValue, PathStep nextSiblingValue,
                     PathStep firstChildStep, PathStep nextSiblingStep, int type, String uri,
                     String localname, int cardinality, FtSpecBase fullTextInfo) {
        super(descendant, selfaxis, attribute, metadata, firstChildValue, nextSiblingValue, firstChildStep, nextSiblingStep,
                type, uri, localname, cardinality, fullTextInfo);
    }

    /**
     * Returns the root step that IndexSpecParser builds from the given path text.
     */
    public static PathStep parse(String xpath) {
        return new IndexSpecParser(xpath).parse();
    }

}
