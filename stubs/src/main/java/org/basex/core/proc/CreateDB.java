// Stand-in for the early BaseX embedded API (org.basex.core.proc and friends), which no registry
// serves (only later, incompatible versions are). Builds a database from an XML file and opens it.
package org.basex.core.proc;

import java.io.File;
import java.io.IOException;

import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.WhitespaceStrippingPolicy;

import org.basex.core.Context;
import org.basex.io.PrintOutput;

public class CreateDB {

	private final String file;
	private final String name;

	public CreateDB(String file, String name) {
		this.file = file;
		this.name = name;
	}

	public boolean execute(Context context, PrintOutput out) throws IOException {
		DocumentBuilder builder = context.saxon.newDocumentBuilder();
		if (Boolean.TRUE.equals(context.options.get("chop"))) {
			builder.setWhitespaceStrippingPolicy(WhitespaceStrippingPolicy.ALL);
		}
		try {
			context.current = builder.build(new File(file));
		} catch (SaxonApiException e) {
			throw new IOException("Database '" + name + "' not created: " + e.getMessage(), e);
		}
		context.databases.put(name, context.current);
		return true;
	}
}
