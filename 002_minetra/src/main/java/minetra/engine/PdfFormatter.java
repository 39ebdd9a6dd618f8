package minetra.engine;

import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.MinetraFormatterIf;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.Result;
import javax.xml.transform.sax.SAXResult;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * PDF formatter for generating a PDF document out of an XSL-FO document.
 */
public class PdfFormatter implements MinetraFormatterIf
{
    private final FopFactory factory = createFactory();

    /**
     * Strict validation is off, so FO input that breaks the rules is still formatted when
     * possible.
     */
    private static FopFactory createFactory() {
        FopFactory factory = FopFactory.newInstance();
        factory.setStrictValidation(false);
        return factory;
    }

	public void formatAsPDFToStream(Node foSource, OutputStream stream)
	{
		formatAsPDFToStream(foSource, null, stream);
	}

	/**
	 * Formats the supplied XSL-FO to PDF.
	 * The PDF document is produced and returned as a string.
	 *
	 * @param foSource the XSL-FO document to format.
	 * @return the produced PDF data.
	 */
	@Deprecated
	public String formatAsPDF(Document foSource)
	{
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		formatAsPDFToStream(foSource,  result);
		// Maps each PDF byte to one character with ISO-8859-1, so the original bytes can be
		// recovered.
		return new String(result.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	/**
	 * Transforms the XML source with the stylesheet and formats the result to PDF.
	 * The PDF document is produced and returned as a string.
	 *
	 * @param docCreator the DOMImplementation used to create the DOM.
	 * @param xmlSource  XML source document
	 * @param xslSource  XSL stylesheet
	 * @return the produced PDF data.
	 */
	@Deprecated
	public String formatAsPDF(DOMImplementation docCreator, Document xmlSource, Document xslSource)
	{
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		formatAsPDFToStream(docCreator, xmlSource, xslSource, result);
		return new String(result.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	/**
	 * Transforms the XML source with the stylesheet and formats the result to PDF
	 * on the specified output stream.
	 *
	 * @param docCreator the DOMImplementation used to create the DOM.
	 * @param xmlSource  XML source
	 * @param xslSource  XSL stylesheet
	 * @param out        output stream for the PDF data
	 */
	@Deprecated
	public void formatAsPDFToStream(DOMImplementation docCreator, Node xmlSource, Document xslSource, OutputStream out)
	{
		// The DOMImplementation is not used; the call goes straight to the stream overload.
		formatAsPDFToStream(xmlSource, xslSource, out);
	}

	public void formatAsPDFToStream(Node xmlSource, Document xslSource, OutputStream out)
	{
		try
		{
    		// A new user agent is made for each call, while the factory is shared by all calls on
    		// this formatter.
    		final FOUserAgent userAgent = factory.newFOUserAgent();
    		userAgent.setProducer("X-Hive/DB 8.1.2");
		    final Fop fop = factory.newFop("application/pdf", userAgent, out);
		    // The transform output goes as SAX events into FOP, which writes the PDF to out.
		    final Result result = new SAXResult(fop.getDefaultHandler());
			XslTransformer.transform(xmlSource, xslSource, result);
        } catch (final SAXException e) {
            // Only SAX errors are mapped to error 3200; other exceptions pass up.
            throw new MinetraException(MinetraException.FORMAT_EXCEPTION, e);
        }
	}
}
