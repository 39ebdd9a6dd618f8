package minetra.engine;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.interfaces.MinetraTransformerIf;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This class applies an XSL stylesheet to a node hierarchy.
 * <P>
 * URIs starting with "minetra:" are resolved with a custom <CODE>URIResolver</CODE>.
 * The resolve method of URIResolver has two arguments. The first
 * is the URI to be resolved, the second is the base URI. The <B>output</B>
 * of the resolve method is a <CODE>javax.xml.transform.Source</CODE> instance.
 * <p>
 * Following instances of Source are currently supported:
 * <ul>
 * <li> <CODE>StreamSource</CODE>, the contents of an <CODE>MinetraBlobNode</CODE>.
 * <li> <CODE>StreamSource</CODE>, the string value of a query result.
 * <li> <CODE>DOMSource</CODE>, A DOM of a document, an XQuery Result node.
 * </ul>
 */
public class XslTransformer implements MinetraTransformerIf
{
    /**
     * This method can be used to apply an XSL stylesheet to XML data that is
     * represented by a DOM.
     * The result is supplied as a DOM.
     */
    public Document transformToDocument(
        DOMImplementation docCreator,
        Node xmlSource,
        Document xslSource)
    {
        // createDocument needs a root element name, so a placeholder root is created and removed
        // at once, leaving an empty document for the transformer to fill.
        Document result = docCreator.createDocument("", "Result", null);
        Node rootElem = result.getDocumentElement();
        result.removeChild(rootElem);
        transform(xmlSource, xslSource, new DOMResult(result));
        return result;
    }

    /**
     * This method can be used to apply an XSL stylesheet to XML data that is
     * represented by a DOM.
     * The result is supplied as a stream.
     */
    public void transformToStream(
        Node xmlSource,
        Document xslSource,
        Writer writer)
    {
        transform(xmlSource, xslSource, new StreamResult(writer));
    }

    /**
     * This method can be used to apply an XSL stylesheet to XML data that is
     * represented by a DOM.
     * The result is supplied as a String.
     */
    public String transformToString(Node xmlSource, Document xslSource)
    {
        StringWriter result = new StringWriter();
        transformToStream(xmlSource, xslSource, result);
        return result.toString();
    }

    /**
     * This method uses a DOMSource for both the input XML and the XSLT stylesheet.
     */
    public static void transform(
        Node xmlSource,
        Document xslSource,
        Result result)
    {
        try
        {
            URIResolver myResolver;
            try
            {
                // The custom resolver needs a session, which only PersistentNode inputs supply; if getting
                // it fails, transformation goes on with default resolving.
                if (xmlSource instanceof PersistentNode)
                {
                    BaseSession session = ((PersistentNode) xmlSource).getSession();
                    myResolver = new MinetraURIResolver(session);
                }
                else
                {
                    myResolver = null;
                }
            }
            catch (Exception e)
            {
                myResolver = null;
            }

            TransformerFactory tFactory = TransformerFactory.newInstance();

            if (myResolver != null)
            {
                // The resolver is set on the factory for imports and includes in the stylesheet,
                // and on the transformer for document() calls made at run time.
                tFactory.setURIResolver(myResolver);
            }

            Transformer transformer;
            // With no stylesheet the identity transform is used, which copies the input to the
            // result.
            if (xslSource == null)
            {
                transformer = tFactory.newTransformer();
            }
            else
            {
                transformer = tFactory.newTransformer(new DOMSource(xslSource));
            }

            if (myResolver != null)
            {
                transformer.setURIResolver(myResolver);
            }

            /* takes care of throwing on errors and ignoring warnings */
            transformer.setErrorListener(new MinetraXalanErrorListener());
            transformer.transform(new DOMSource(xmlSource), result);
        }
        catch (Exception e)
        {
            // Every failure, including errors raised by the error listener, is wrapped in one
            // MinetraException with code 2100.
            throw new MinetraException(MinetraException.TRANSFORM_EXCEPTION, e);
        }
    }

    private static class MinetraURIResolver implements URIResolver
    {
        private MinetraSessionIf session;

        public MinetraURIResolver(MinetraSessionIf session)
        {
            this.session = session;
        }

        public Source resolve(String href, String base)
                throws TransformerException
        {
            // Relative hrefs count as minetra URIs when the base is one; an absolute minetra href
            // overrides the base.
            if ((base != null && base.startsWith("minetra:"))
                    || href.startsWith("minetra:"))
            {
                // we have a MineTra URI..
                String absolute = href.startsWith("minetra:") ? href : base.substring(0,
                    Math.max(base.lastIndexOf('/'), "minetra:".length() - 1) + 1) + href;

                String suffix = absolute.substring("minetra:".length());
                // A leading slash is added so that, for example, "minetra:lib/doc" and
                // "minetra:/lib/doc" resolve to the same path.
                String pathQuery = suffix.startsWith("/") ? suffix : "/" + suffix;

                // may be pointer or simple path.
                String path;
                String query;
                // Everything after the first "#" is treated as a query run against the node found
                // at the path.
                if (pathQuery.indexOf("#") != -1)
                {
                    path = pathQuery.substring(0, pathQuery.indexOf("#"));
                    query = pathQuery.substring(pathQuery.indexOf("#") + 1);
                }
                else
                {
                    path = pathQuery;
                    query = null;
                }

                MinetraLibraryChildIf contextNode = 
                    session.getDatabase().getRoot().getByPath(path);
                if (contextNode == null)
                {
                    throw new TransformerException(
                        "MinetraXalanTransformer: Could not resolve " + href);
                }

                // The system id drops the "#" part, so relative lookups made from the result use
                // the path only.
                String systemId = "minetra:" + path;
                if (query == null)
                {
                    /* now try MinetraDocument first */
                    if (contextNode instanceof MinetraDocumentIf)
                    {
                        return new DOMSource(contextNode, systemId);
                    }

                    if (contextNode instanceof MinetraBlobNodeIf)
                    {
                        return new StreamSource(
                            ((MinetraBlobNodeIf) contextNode).getContents(),
                            systemId);
                    }

                    throw new TransformerException(
                        "MinetraXalanTransformer: " + href + " is not a document");
                }

                /* there is a pointer part, resolve it as a query */
                return resolveQuery(contextNode, query, href, systemId);
            }

            /* return null to indicate default resolving */
            return null;
        }

        private Source resolveQuery(
            MinetraLibraryChildIf contextNode,
            String query,
            String href,
            String systemId)
                throws TransformerException
        {
            // An xpointer(...) wrapper is removed and its body run as XQuery; any other fragment
            // is run unchanged.
            if (query.startsWith("xpointer(") && query.endsWith(")"))
            {
                query =
                    query.substring(
                        "xpointer(".length(),
                        query.length() - 1);
            }

            Iterator<? extends MinetraXQueryValueIf> queryResult = null;

            try
            {
                queryResult = contextNode.executeXQuery(query);

            }
            catch (MinetraException e)
            {
                throw new TransformerException(
                    "MinetraXalanTransformer: Problem with query "
                        + href
                        + ": "
                        + e.getMessage(),
                    e);
            }
            // Only the first query result is used; a node becomes a DOMSource, and anything else
            // is streamed as its string value.
            if (queryResult.hasNext())
            {
                MinetraXQueryValueIf queryValue = queryResult.next();
                try
                {
                    return new DOMSource(queryValue.asNode(), systemId);

                }
                catch (MinetraException e)
                {
                    // not a node assume string value..
                    return new StreamSource(
                        new StringReader(queryValue.asString()),
                        systemId);
                }
            }

            throw new TransformerException(
                "MinetraXalanTransformer: Query "
                    + href
                    + ": "
                    + " has no results");
        }
    }

    private static class MinetraXalanErrorListener implements ErrorListener
    {
        public void warning(TransformerException exception)
            throws TransformerException
        {
            // ignore warnings
        }

        /**
         * Errors are thrown instead of being reported, so the transform stops at the first one.
         */
        public void error(TransformerException exception)
            throws TransformerException
        {
            throw exception;
        }

        public void fatalError(TransformerException exception)
            throws TransformerException
        {
            throw exception;
        }
    }
}
