package com.minetra.dom.interfaces;

import org.w3c.dom.Node;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSParser;

/* 
 * <em>Experimental interface</em> representing the standard DOM LSParser
 * interface extended with X-Hive-specific methods.
 */
public interface MinetraLSParserIf extends LSParser {
    
	/**
	 * Parse a URI (uniform resource specifier) and return the resulting DocumentIf
	 * node.
	 * 
	 * @param uri
	 *            The URI for the document.
	 * @return A MinetraDocumentIf node as described in DOM Level 3 LS.
	 */
	MinetraDocumentIf parseURI(String uri);

	
    /**
     * <em>Experimental interface</em>. Parse a document at a given node in the
     * document.
     * 
     * @param input
     *            The input to parse from.
     * @param contextNode
     *            The context node.
     * @param action
     *            The action to take to make the parsed content a
     *            child of contextNode.
     * 
     * @return The parsed node.
     * 
     */
    MinetraNodeIf parseWithContext(LSInput input, Node contextNode, short action);
    

	/**
	 * Parse a document with a given LSInput.
	 * 
	 * @param input
	 *            The object to parse from.
	 * @return A MinetraDocument node as described in DOM Level 3 LS.
	 */
	MinetraDocumentIf parse(LSInput input);

}
