package Outils;

import java.io.Writer;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Writer of the fact document: set records the children of the current fact (its dimension
 * references and its measures) by position, and printXWeb writes them and forgets them. Fact_gen
 * may give the same writer as pw_d and pw_m, so everything lands in order inside <fact>.
 */
public class PrintWriterXWeb extends PrintWriter {

	private ArrayList<String> elements = new ArrayList<String>();

	public PrintWriterXWeb(Writer out) {
		super(out);
	}

	/**
	 * Records, as the i-th child of the current fact, a reference to the instance of the dimension
	 * dim whose id is value.
	 */
	public void set(int i, String dim, String value) {
		set(i, "<dimension dim-id='" + dim + "' value='" + value + "'/>");
	}

	/**
	 * Records, as the i-th child of the current fact, an element already written out.
	 */
	public void set(int i, String element) {
		while (elements.size() <= i) {
			elements.add(null);
		}
		elements.set(i, element);
	}

	/**
	 * Writes the recorded children in position order, then starts afresh for the next ones.
	 */
	public void printXWeb() {
		for (String element : elements) {
			if (element != null) {
				println(element);
			}
		}
		elements.clear();
	}
}
