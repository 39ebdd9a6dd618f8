/*
 * Prints one XQuery value to standard output, or to standard error when a second argument reads
 * "stderr", with the prefix "XQuery debug: ", and returns null. Nodes print through their
 * persistent-node string form and other values through their string value.
 */
package minetra.engine;

import java.io.PrintStream;

public class DebugFunction extends FunctionBase {

  private final static SequenceType signature[] = { SequenceType.create((short)507,null, (short)0,(short)0x03), SequenceType.ofAtomicType((short)318) };

  public boolean checkNargs(int nargs) {
      return (nargs == 1) || (nargs == 2);
  }

  @Override
  public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue args[]) {
      XQueryValue arg = args[0];
      String text;
      if (arg.isNode()) {
	text = args[0].asPersistentNode().toString();
      } else {
	text = args[0].asString();
      }
      PrintStream outputStream = System.out;
      if (args.length == 2) {
	// Any other second argument keeps System.out.
	if ("stderr".equals(args[1].asString())) {
	  outputStream = System.err;
	}
      }
      outputStream.println("XQuery debug: "+text);
      return null;
  }

  public SequenceType getType() {
      return SequenceType.ITEM_STAR;
  }

  @Override
  public SequenceType[] getTypes(int argc) {
      return signature;
  }

}
