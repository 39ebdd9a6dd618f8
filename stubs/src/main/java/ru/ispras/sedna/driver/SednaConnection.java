// Stand-in for the Sedna XML database's Java driver (ru.ispras.sedna.driver), which no registry
// serves. A connection to one database, a folder of the documents loaded into it (see
// DatabaseManager). Documents loaded in a transaction are stored when it commits. Queries are
// XQuery run by Saxon: document("name") and doc("name") give a stored document, and the context
// item is the whole database, a document node holding all of them, so //fact searches every one.
package ru.ispras.sedna.driver;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;

import net.sf.saxon.s9api.ExtensionFunction;
import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.OccurrenceIndicator;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SaxonApiUncheckedException;
import net.sf.saxon.s9api.SequenceType;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XQueryExecutable;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

public class SednaConnection {

	private final File db;
	/** Files loaded in the current transaction, by document name. */
	private final Map<String, File> loaded = new LinkedHashMap<String, File>();

	SednaConnection(File db) {
		this.db = db;
	}

	public void begin() throws DriverException {
		loaded.clear();
	}

	public void commit() throws DriverException {
		db.mkdirs();
		try {
			for (Map.Entry<String, File> doc : loaded.entrySet()) {
				Files.copy(doc.getValue().toPath(), stored(doc.getKey()).toPath());
			}
		} catch (IOException e) {
			throw new DriverException("SEDNA Message: ERROR: cannot store the document: " + e);
		}
		loaded.clear();
	}

	/**
	 * Closes the connection; what was loaded and not committed is dropped.
	 */
	public void close() throws DriverException {
		loaded.clear();
	}

	public SednaStatement createStatement() throws DriverException {
		return new SednaStatement(this);
	}

	void load(String file, String name) throws DriverException {
		if (loaded.containsKey(name) || stored(name).exists()) {
			throw new DriverException("SEDNA Message: ERROR: document '" + name + "' already exists in database '" + db.getName() + "'");
		}
		try {
			new Processor(false).newDocumentBuilder().build(new File(file));
		} catch (SaxonApiException e) {
			throw new DriverException("SEDNA Message: ERROR: cannot load " + file + ": " + e.getMessage());
		}
		loaded.put(name, new File(file));
	}

	List<String> query(String xquery) throws DriverException {
		final Processor saxon = new Processor(false);
		final Map<String, XdmNode> docs = new HashMap<String, XdmNode>();
		saxon.registerExtensionFunction(new ExtensionFunction() {
			public QName getName() {
				return new QName("http://www.w3.org/2005/xpath-functions", "document");
			}
			public SequenceType getResultType() {
				return SequenceType.makeSequenceType(ItemType.DOCUMENT_NODE, OccurrenceIndicator.ONE);
			}
			public SequenceType[] getArgumentTypes() {
				return new SequenceType[] { SequenceType.makeSequenceType(ItemType.STRING, OccurrenceIndicator.ONE) };
			}
			public XdmValue call(XdmValue[] args) throws SaxonApiException {
				return doc(saxon, docs, args[0].itemAt(0).getStringValue());
			}
		});
		try {
			XQueryCompiler compiler = saxon.newXQueryCompiler();
			compiler.setBaseURI(db.toURI());
			XQueryExecutable query = compiler.compile(xquery);
			XQueryEvaluator eval = query.load();
			eval.setURIResolver((href, base) -> {
				try {
					return doc(saxon, docs, href).getUnderlyingNode();
				} catch (SaxonApiException e) {
					throw new TransformerException(e.getMessage());
				}
			});
			if (query.getUnderlyingCompiledQuery().usesContextItem()) {
				List<XdmNode> all = new ArrayList<XdmNode>();
				String[] files = db.list();
				for (int i = 0; files != null && i < files.length; i++) {
					all.add(doc(saxon, docs, URLDecoder.decode(files[i], StandardCharsets.UTF_8)));
				}
				for (String name : loaded.keySet()) {
					all.add(doc(saxon, docs, name));
				}
				XQueryEvaluator whole = compiler.compile("declare variable $docs external; document { $docs/node() }").load();
				whole.setExternalVariable(new QName("docs"), new XdmValue(all));
				eval.setContextItem(whole.evaluateSingle());
			}
			List<String> items = new ArrayList<String>();
			for (XdmItem item : eval) {
				items.add(item.toString());
			}
			return items;
		} catch (SaxonApiException | SaxonApiUncheckedException e) {
			throw new DriverException("SEDNA Message: ERROR: " + e.getMessage());
		}
	}

	private XdmNode doc(Processor saxon, Map<String, XdmNode> docs, String name) throws SaxonApiException {
		XdmNode doc = docs.get(name);
		if (doc == null) {
			File file = loaded.containsKey(name) ? loaded.get(name) : stored(name);
			if (!file.exists()) {
				throw new SaxonApiException("document '" + name + "' does not exist in database '" + db.getName() + "'");
			}
			doc = saxon.newDocumentBuilder().build(file);
			docs.put(name, doc);
		}
		return doc;
	}

	private File stored(String name) {
		return new File(db, URLEncoder.encode(name, StandardCharsets.UTF_8));
	}
}
