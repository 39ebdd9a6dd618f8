package minetra.engine;

import com.minetra.dom.interfaces.MinetraNodeIf;
import org.w3c.dom.Node;

public class DocumentUriFunction extends FunctionBase {
  /**
   * Describes the signature of the function
   */
  private static final SequenceType[] signature = new SequenceType[]{
    SequenceType.ofNodeType ((short) 502, (short) 3)
  };

  public DocumentUriFunction() {
    super();
  }

  public boolean checkNargs (int nargs) {
    return nargs == 1;
  }

  @Override
  public XQueryValue evaluateArgs (SourceInfo sourceInfo, QueryContext queryContext, XQueryValue[] args) {
    // Only a document node (type 9) gets a URI; any other node returns null. The cast to DocumentNode
    // relies on this check.
    MinetraNodeIf node = args[0].asPersistentNode();
    if (node.getNodeType() != Node.DOCUMENT_NODE) { // 9: document node
      return null;
    }
    DocumentNode domDoc = (DocumentNode) node;
    String uri = domDoc.getFullPath();
    return new AnyUriValue (uri);
  }

  public SequenceType getType() {
    return SequenceType.ofAtomicType ((short) 331);
  }

  @Override
  public SequenceType[] getTypes (int nargs) {
    return signature;
  }
 
}
