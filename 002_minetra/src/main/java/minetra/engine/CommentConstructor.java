/*
 * Builds an XML comment node, either from fixed literal text or by atomizing a content expression,
 * and returns it as a one-item constant result. The node is created by the context's collection
 * registry document.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class CommentConstructor extends Expression {
	private final Expression contentExpr;
	private final String literalContent;

	public CommentConstructor(SourceInfo info,Expression contentExpr) {
		super(info);
		this.contentExpr = contentExpr;
		this.literalContent=null;
	}
	public CommentConstructor(SourceInfo info,String contents) {
		super(info);
		this.contentExpr = null;
		this.literalContent=contents;
	}
	
	@Override
	public ResultSequence createResult(
		QueryContext context,
		boolean ordered)
        {
            return new ConstantValueResult(
		info,
		createComment(context,ordered),
		true
            );
	}

	public XQueryValue createComment(QueryContext context,boolean ordered)
	{
            String resContent=null;
            // Literal text is used as given, without the hyphen checks applied to computed
            // content.
            if (literalContent!=null) {
			resContent=literalContent;
            }
            else {
			ResultSequence result=contentExpr.createResult(context,true).atomize();
			XQueryValue value=result.getNext();
			StringBuilder s = new StringBuilder();
			while (value!=null) {
				// Joins atomized items with single spaces, e.g. items "a" and "b" give "a b" once
				// the trailing space is dropped.
				s.append(value.asString()).append(" ");
				value=result.getNext();
			}
			// remove last space if necessary
			if (s.length() > 0) {
				s=s.deleteCharAt(s.length() - 1);
			}
			// The trailing separator must be removed first, or this check would see a space
			// instead of a final hyphen.
			if(
					(s.length()>=1) && (s.charAt(s.length()-1)=='-')
			) {
				throw new MinetraXQueryErrorException(
					info,	
					"XQDY0072",
					"Constructed XML comment "
					+"contains a hyphen ('-') as the last character."
				);
			}
			// Items "a-" and "-b" join to "a- -b", which passes, since the separator splits the
			// hyphens.
			if(s.indexOf("--")!=-1) {
				throw new MinetraXQueryErrorException(
					info,	
					"XQDY0072",
					"Constructed XML comment contains two adjacent hyphens ('--')."
				);
			}
			resContent=s.toString();
		}
		Document document=context.getCollectionRegistry();
		Comment comment=document.createComment(resContent);

		return (XQueryValue)comment;
	}

	@Override
	public SequenceType getType() {
		return SequenceType.ofNodeType(
			Node.COMMENT_NODE,
			(short) 0
		);
	}
}
