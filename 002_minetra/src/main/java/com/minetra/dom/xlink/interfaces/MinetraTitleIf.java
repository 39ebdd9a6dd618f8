package com.minetra.dom.xlink.interfaces;

import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Element;

/**
 * Interface to interact with xlink:title elements.<br>
 * This element describes additional information using human readable data.
 * It can be used in all xlink constructs.
 */
public interface MinetraTitleIf extends Element, MinetraNodeIf {
}
