package com.minetra.dom.xlink.interfaces;

/**
 * Interface to interact with all xlink elements.<br>
 * XLink elements share some common attributes/behaviour.
 */
public interface MinetraXLinkIf {
    /** Namespace for XLink elements and attributes */
    public static final String XLINK_URI = "http://www.w3.org/1999/xlink";

    /** Namespace for extended links in a linkbase */
    public static final String XLINKBASE_URI = "http://www.w3.org/1999/xlinkbase";

    /** xlink:type="simple" */
    public static final String SIMPLE_TYPE = "simple";
    /** xlink:type="extended" */
    public static final String EXTENDED_TYPE = "extended";
    /** xlink:type="arc" */
    public static final String ARC_TYPE = "arc";
    /** xlink:type="locator" */
    public static final String LOCATOR_TYPE = "locator";
    /** xlink:type="resource" */
    public static final String RESOURCE_TYPE = "resource";
    /** xlink:type="title" */
    public static final String TITLE_TYPE = "title";

    /** xlink:type */
    public static final String TYPE = "type";
    /** xlink:show */
    public static final String SHOW = "show";
    /** xlink:actuate */
    public static final String ACTUATE = "actuate";
    /** xlink:href */
    public static final String HREF = "href";
    /** xlink:title */
    public static final String TITLE = "title";
    /** xlink:role */
    public static final String ROLE = "role";
    /** xlink:arcrole */
    public static final String ARCROLE = "arcrole";
    /** xlink:from */
    public static final String FROM = "from";
    /** xlink:to */
    public static final String TO = "to";
    /** xlink:label */
    public static final String LABEL = "label";

    /** Show value: embed*/
    public static final String SHOW_EMBED = "embed";
    /** Show value: replace*/
    public static final String SHOW_REPLACE = "replace";
    /** Show value: other*/
    public static final String SHOW_OTHER = "other";
    /** Show value: none*/
    public static final String SHOW_NONE = "none";

    /** Actuate value: onLoad */
    public static final String ACTUATE_ON_LOAD = "onLoad";
    /** Actuate value: onRequest */
    public static final String ACTUATE_ON_REQUEST = "onRequest";
    /** Actuate value: other */
    public static final String ACTUATE_OTHER = "other";

    /**
     * The title human readable description of the link.<br>
     * This element allows for description of the resource used at the
     * other end of the link. The default applications can use this title
     * for generating a menu choice for traversing the link, for example.
     * @return The title human readable description of the link.
     */
    public String getTitle();
}
