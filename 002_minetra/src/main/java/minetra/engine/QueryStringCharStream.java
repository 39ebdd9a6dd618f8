/*
 * Declares a character source that reads characters one at a time, steps back by a given count,
 * reports the begin and end line and column of the current token, and returns that token's text.
 */
package minetra.engine;

import java.io.IOException;

public interface QueryStringCharStream
{

	public char readChar() throws IOException;

	public int getEndColumn();

	public int getEndLine();

	public int getBeginColumn();

	public int getBeginLine();

	public void backup(int amount);

	public char BeginToken() throws IOException;

	public String GetImage();

}
