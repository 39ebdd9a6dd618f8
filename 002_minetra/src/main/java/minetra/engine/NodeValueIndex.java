package minetra.engine;

import com.minetra.error.MinetraException;

/**
 * The value index: keys are the values of the named attribute or, without an attribute name, the
 * text of the named element, converted to the value type in the options; each key maps to the page
 * of the element. An indexed element may hold at most one child, a text or CDATA node.
 */
public class NodeValueIndex extends ValueIndexRecord {

    public NodeValueIndex(Page page, int slot) {
        super(page, slot);
    }

    public static NodeValueIndex create(ContainerNode library, String name, int options, String elementURI, String elementName,
            String attributeURI, String attributeName) {
        // This overload takes the names before the URIs, so the arguments are reordered here. The
        // new index is attached to the library before it is returned.
        NodeValueIndex index = create(library, 0, name, options, elementName, attributeName, elementURI, attributeURI);
        index.attachTo(library);
        return index;
    }

    // ---- value types ----

    /**
     * Maps a value type (a TYPE_ code of MinetraIndexIf) to the key type of the KeyIndex.
     */
    public static int toKeyType(int valueType) {
        // The key codes do not follow the value-type order: yearMonthDuration maps to 11 but
        // dayTimeDuration maps to 10. Any other code throws.
        switch (valueType) {
            case 0x0000: return 0;  // string
            case 0x0100: return 1;  // int
            case 0x0200: return 2;  // long
            case 0x0300: return 3;  // float
            case 0x0400: return 4;  // double
            case 0x0500: return 7;  // dateTime
            case 0x0600: return 8;  // date
            case 0x0700: return 9;  // time
            case 0x0d00: return 11; // yearMonthDuration
            case 0x0e00: return 10; // dayTimeDuration
            default:
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown value type " + valueType);
        }
    }

    /**
     * The name of a value type as written in index specifications, the TYPE_ constant without its
     * prefix.
     */
    public static String typeToString(int valueType) {
        switch (valueType) {
            case 0x0000: return "STRING";
            case 0x0100: return "INT";
            case 0x0200: return "LONG";
            case 0x0300: return "FLOAT";
            case 0x0400: return "DOUBLE";
            case 0x0500: return "DATE_TIME";
            case 0x0600: return "DATE";
            case 0x0700: return "TIME";
            case 0x0d00: return "YEAR_MONTH_DURATION";
            case 0x0e00: return "DAY_TIME_DURATION";
            default:
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown value type " + valueType);
        }
    }

    /**
     * Converts a value to a key of the value type. Returns null for a null value and for a value
     * that is not a number of a numeric type; such values are not indexed. Date, time and duration
     * keys stay strings, which the KeyIndex encodes.
     */
    public static Object castValue(String value, int valueType) {
        if (value == null) {
            return null;
        }
        // String keys keep the value exactly, including surrounding whitespace. Only the other
        // types are trimmed.
        if (valueType == 0x0000) {
            return value;
        }
        // Numbers are parsed after trimming, so " 42 " under INT yields 42. Date, time and
        // duration strings are returned trimmed as well.
        String trimmed = value.trim();
        try {
            switch (valueType) {
                case 0x0100: return Integer.valueOf(trimmed);
                case 0x0200: return Long.valueOf(trimmed);
                case 0x0300: return Float.valueOf(trimmed);
                case 0x0400: return Double.valueOf(trimmed);
                case 0x0500:
                case 0x0600:
                case 0x0700:
                case 0x0d00:
                case 0x0e00:
                    return trimmed;
                default:
                    throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown value type " + valueType);
            }
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The value of an indexed element: the value of its only child, which must be a text or CDATA
     * node; an empty element has the empty value.
     */
    public static String extractValue(ElementNode elem, IndexBase index) {
        return valueSkipping(elem, null, index);
    }

    /**
     * With skip set, that child is ignored, which gives the value the element has without it. A
     * null skip ignores nothing. An element with no counted children yields the empty string.
     */
    private static String valueSkipping(ElementNode elem, PersistentNode skip, IndexBase index) {
        String value = "";
        int count = 0;
        for (PersistentNode child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.equals(skip)) {
                continue;
            }
            // The second counted child throws even if both are text, so an indexed element never
            // holds two text nodes.
            if (++count > 1) {
                throw new MinetraException(MinetraException.ELEMENT_CHILD_NUMBER_ERROR, index.getName());
            }
            int type = child.getNodeType();
            // Types 3 and 4 are the DOM codes for text and CDATA nodes. Any other child, such as
            // an element or a comment, throws.
            if (type != 3 && type != 4) {
                throw new MinetraException(MinetraException.ELEMENT_CHILD_TYPE_ERROR);
            }
            value = child.getNodeValue();
        }
        return value;
    }

    // ---- index description ----

    public int getKeyTypeCode() {
        // The value type sits in bits 8 to 15 of the options. For options 0x0412 the code is
        // 0x0400, a double key.
        return getOptions() & 0xff00;
    }

    @Override
    public int getKeyType() {
        return toKeyType(getKeyTypeCode());
    }

    public boolean isLeadingWildcardEnabled() {
        return false;
    }

    public String getIndexName() {
        return "Value index";
    }

    @Override
    public int getType() {
        return 4;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getIndexName());
        sb.append(" [");
        appendQuoted(sb, getElementURI());
        sb.append(", ");
        appendQuoted(sb, getElementName());
        sb.append(", ");
        appendQuoted(sb, getAttributeURI());
        sb.append(", ");
        appendQuoted(sb, getAttributeName());
        sb.append(']');
        return sb.toString();
    }

    // ---- what is indexed ----

    /**
     * How an element's own value is indexed: 0 not at all (an attribute index), 1 from its direct
     * text, 2 from all text below it. A change below an indexed element then updates that element.
     */
    public int getElementTextMode() {
        // An attribute index never reads element text. An element index reads only direct text and
        // never returns mode 2.
        return getAttributeName() == null ? 1 : 0;
    }

    /**
     * Whether attribute text is part of an element's value, with the same codes as
     * getElementTextMode.
     */
    public int getAttributeTextMode() {
        return 0;
    }

    private boolean elementMatches(ElementNode elem) {
        return namesMatch(getElementURI(), getElementName(), elem);
    }

    private boolean attributeMatches(AttributeNode attr) {
        return namesMatch(getAttributeURI(), getAttributeName(), attr);
    }

    /**
     * A null name matches any node. Without a namespace URI the name is compared with the
     * qualified name, which may carry a prefix.
     */
    private static boolean namesMatch(String uri, String name, PersistentNode node) {
        if (name == null) {
            return true;
        }
        if (uri == null) {
            return name.equals(node.getNodeName());
        }
        return name.equals(node.getLocalName()) && uri.equals(node.getNamespaceURI());
    }

    private void store(Object key, ElementNode elem, boolean add) {
        // A null key was never indexed, so it is neither stored nor removed.
        if (key != null) {
            storeEntry(key, NodeIndexPage.getPageNumber(elem), add);
        }
    }

    /**
     * A descendant of the element is added or about to be removed: the value it had before the
     * change leaves the index and the value after it enters.
     */
    public void updateIndex(ElementNode elem, PersistentNode desc, boolean add) {
        // On add the node is already in the tree, so the old value skips it. On removal it is
        // still there, so the new value skips it.
        int type = getKeyTypeCode();
        // The old key leaves before the new key is stored, so when the two keys are equal the last
        // operation is a store.
        store(castValue(valueSkipping(elem, add ? desc : null, this), type), elem, false);
        store(castValue(valueSkipping(elem, add ? null : desc, this), type), elem, true);
    }

    public void updateElement(ElementNode elem, boolean add) {
        store(castValue(extractValue(elem, this), getKeyTypeCode()), elem, add);
    }

    public void updateAttribute(ElementNode elem, AttributeNode attr, boolean add) {
        store(castValue(attr.getNodeValue(), getKeyTypeCode()), elem, add);
    }

    /**
     * Bulk path: the key goes to the cache client rather than into the index. Null keys are
     * dropped, as in store.
     */
    public void insertElement(CacheClient creator, ElementNode elem) {
        Object key = castValue(extractValue(elem, this), getKeyTypeCode());
        if (key != null) {
            creator.put(key, NodeIndexPage.getPageNumber(elem));
        }
    }

    public void insertAttribute(CacheClient creator, ElementNode elem, AttributeNode attr) {
        Object key = castValue(attr.getNodeValue(), getKeyTypeCode());
        if (key != null) {
            creator.put(key, NodeIndexPage.getPageNumber(elem));
        }
    }

    // ---- tree walks ----

    /**
     * Visits the matching elements and attributes of a walk; the subclass decides whether they are
     * updated in place or bulk inserted.
     */
    private abstract class Walker extends TreeWalkHandler {
        private final PersistentNode top;

        Walker(PersistentNode top, boolean add) {
            super(add);
            this.top = top;
        }

        abstract void element(ElementNode elem);

        abstract void attribute(ElementNode elem, AttributeNode attr);

        @Override
        public int getFlags(boolean attribute) {
            // Tells the walk which text feeds a value, for attributes and for elements separately.
            return attribute ? getAttributeTextMode() : getElementTextMode();
        }

        /**
         * An ancestor of the changed node: its value changes when it is the parent, or at any
         * depth when all text below it counts.
         */
        @Override
        public void visitElementStart(ElementNode elem, int uricode, int localcode, boolean isParent) {
            int mode = getElementTextMode();
            // Only an update walk has a changed node. The bulk walk passes null as top and never
            // reindexes ancestors here.
            if (top != null && mode > 0 && (isParent || mode > 1) && elementMatches(elem)) {
                updateIndex(elem, top, active);
            }
        }

        @Override
        public void visitElement(ElementNode elem, int uricode, int localcode, boolean sidebranch) {
            // Only elements outside side branches are indexed, and only by an element index.
            if (!sidebranch && getElementTextMode() > 0 && elementMatches(elem)) {
                element(elem);
            }
        }

        @Override
        public boolean isTextAllowed() {
            return getAttributeName() != null;
        }

        @Override
        public void visitAttribute(ElementNode elem, int elemuricode, int elemlocalcode, AttributeNode attr, int attruricode,
                int attrlocalcode, boolean sidebranch) {
            // A null element name accepts the attribute on any element.
            if (!sidebranch && getAttributeName() != null && elementMatches(elem) && attributeMatches(attr)) {
                attribute(elem, attr);
            }
        }
    }

    @Override
    public TreeWalkHandler lookupNode(PersistentNode top, final boolean add) {
        // Update walk: each matching node is added to or removed from the index in place.
        return new Walker(top, add) {
            @Override
            void element(ElementNode elem) {
                updateElement(elem, active);
            }

            @Override
            void attribute(ElementNode elem, AttributeNode attr) {
                updateAttribute(elem, attr, active);
            }
        };
    }

    @Override
    public TreeWalkHandler lookupEntry(ByteBudgetFlusher cache) {
        // One cursor serves the whole walk. The walk has no changed node and always adds.
        final CacheClient creator = openCursor(cache);
        return new Walker(null, true) {
            @Override
            void element(ElementNode elem) {
                insertElement(creator, elem);
            }

            @Override
            void attribute(ElementNode elem, AttributeNode attr) {
                insertAttribute(creator, elem, attr);
            }
        };
    }
}
