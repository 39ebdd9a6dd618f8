/*
 * Runtime exception carrying a numeric code, a message and an optional argument, all three joined
 * by getMessage; without an argument, the text ends in a trailing colon and space.
 */
package minetra.engine;

public class XPathException extends java.lang.RuntimeException 
{
	public int code;
	public String message;
	public String argument;
	
	public XPathException(int code, String msg)
	{
		this.code = code;
		this.message = msg;
		this.argument = "";
	}

	public XPathException(int code, String msg, String arg)
	{
		this.code = code;
		this.message = msg;
		this.argument = arg;
	}

	@Override
	public String getMessage()
	{
		return "XPath Exception Number: "+this.code+": "+this.message+": "+this.argument;
	}
}
