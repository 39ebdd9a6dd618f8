package com.minetra.dom.xlink.interfaces;

/**
 * The behaviour of a link is determined by it's actuate and show
 * attributes. These attributes are found in both extended and simple links
 * and describe how traversal of a link should be handled:
 * when it should happen, and how the new content should be shown.
 * Note that not every combination of show and actuate settings is allowed.<br>
 */
public interface MinetraLinkBehaviourIf {
    /** Show value: new */
    public static final String SHOW_NEW = "new";
    /** Show value: replace */
    public static final String SHOW_REPLACE = "replace";
    /** Show value: other */
    public static final String SHOW_OTHER = "other";
    /** Show value: none */
    public static final String SHOW_NONE = "none";

    /** Actuate value: onLoad */
    public static final String ACTUATE_ON_LOAD = "onLoad";
    /** Actuate value: onRequest */
    public static final String ACTUATE_ON_REQUEST = "onRequest";
    /** Actuate value: other */
    public static final String ACTUATE_OTHER = "other";
    /** Actuate value: none */
    public static final String ACTUATE_NONE = "none";

    /**
     * Either one of (xlink:show): <br>
     * <code>new</code>, <code>replace</code>, <code>other</code>, <code>none</code><br>
     * This is not allowed on an extended or locator link.<br>
     * @return The xlink:show
     */
    public String getShow();

    /**
     * Either one of (xlink:actuate): <br>
     * <code>onLoad</code>, <code>onRequest</code>,
     * <code>other</code>, <code>none</code><br>
     * This is not allowed on a locator link, but it is allowed
     * on a extended link.<br>
     *
     * @return The xlink:actuate
     */
    public String getActuate();

}
