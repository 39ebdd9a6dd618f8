package minetra.engine;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The library function <code>lang</code>, testing the xml:lang of a node
 * or its ancestors against a language.
 */
public class XQueryLangFunction extends FunctionBase
{


  /**
   * The argument order matters: params[0] is the language of atomic type 318 with occurrence 3,
   * and params[1] is exactly one node.
   */
  private static final SequenceType[] signature = new SequenceType[]{
          SequenceType.ofAtomicType( (short) 318, (short) 3 ),
          SequenceType.NODE_ONE};


  public XQueryLangFunction()
  {
  }


  /**
   * Exactly two arguments are accepted, matching the two entries of signature.
   */
  public boolean checkNargs( int nargs )
  {
    return nargs == 2;
  }


  @Override
  public XQueryValue evaluateArgs( SourceInfo errorinfo, QueryContext context, XQueryValue[] params )
  {

    // An absent language is compared as the empty string.
    String lang = ( params[0] != null ) ? params[0].asString() : "";

    // params[1] is declared as exactly one node, so it is read without a null check.
    Node contextElement = params[1].asPersistentNode();

    // Nodes from the given node up to, but not including, the document node are examined until the
    // nearest xml:lang is found. Only element nodes are checked for xml:lang.
    while( contextElement != null && ( contextElement.getNodeType() != Node.DOCUMENT_NODE ) )
    {
      if( contextElement.getNodeType() == Node.ELEMENT_NODE )
      {
        // The attribute is looked up by its qualified name, xml:lang.
        Attr idAttr = ( (Element)contextElement ).getAttributeNode( "xml:lang" );

        if( idAttr != null )
        {
          // Example: attribute "EN-gb" with lang "en" fails the exact test, but its part "EN"
          // matches, giving true. Only the attribute is shortened, so "en-GB" against attribute
          // "en" gives false.
          String attrLang = idAttr.getValue();

          // Matching ignores case. A value such as "en-US" also matches "en" through the part
          // before its first hyphen.
          if( attrLang.equalsIgnoreCase( lang ) )
          {
            return AtomicBooleanValue.valueOf( true );
          }

          // no match, try chopping off part following the dash
          final int hyphen = attrLang.indexOf( '-' );

          if( hyphen != -1 )
          {
            // Only the first hyphen counts, so "en-US-x" is cut to "en".
            attrLang = attrLang.substring( 0, hyphen );
            if( attrLang.equalsIgnoreCase( lang ) )
            {
              return AtomicBooleanValue.valueOf( true );
            }
          }

          // the nearest xml:lang decides
          return AtomicBooleanValue.valueOf( false );
        }
      }
      // An attribute node has no parent in DOM, so a walk that starts from one ends here with
      // false.
      contextElement = contextElement.getParentNode();
    }

    // Reaching the document node or a null parent without finding any xml:lang gives false.
    return AtomicBooleanValue.valueOf( false );
  }


  @Override
  public boolean acceptsNullArgs()
  {
    return false;
  }


  public SequenceType getType()
  {
    return SequenceType.ofAtomicType( (short) 301 );
  }


  @Override
  public SequenceType[] getTypes( int argc )
  {
    return signature;
  }
}
