package com.norteto.cms.plugin.hikvision.xml;

import com.norteto.util.xml.XmlStreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * This class contains the necessary methods for generation of xml with parameters
 * for HTTP request and extraction of xml response from the server
 *
 */
public class HikvisionXmlUtil {

	private static final Logger log = LoggerFactory.getLogger(HikvisionXmlUtil.class);

	/**
	 * Function to convert org.w3c.dom.Document to String
	 * 
	 * @param doc Document to convert
	 * @return String xml 
	 * @throws TransformerConfigurationException
	 * @throws TransformerException
	 */
	public static String ConvertXMLToString(Document doc) throws TransformerConfigurationException, TransformerException {
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		StringWriter buffer = new StringWriter();
		StreamResult result = new StreamResult(buffer);
		DOMSource domSource = new DOMSource(doc);
		// Uses the default transformer, so the document is copied unchanged into the string.
		transformer.transform(domSource, result);
		return buffer.toString();
	}
	
	/**
	 * Read the HTTP method response expecting to extract XML segments
	 * 
	 * @param response HTTP response to be read
	 * @return org.w3c.dom.Document Object containing a parsed message response
	 * @throws IOException
	 */
	public static Document readResponse(HttpResponse response) throws IOException {
		// Stays null when reading fails, because the IOException is only logged.
		Document doc = null;
		HttpEntity httpResponseEntity = response.getEntity();
		try {
			InputStream instream = httpResponseEntity.getContent();
			ReadableByteChannel rbc = Channels.newChannel(instream);
			XmlStreamReader xmlReader = new XmlStreamReader(rbc);
			doc = xmlReader.readNextXml();
		} catch (IOException e) {
			log.warn("error reading response", e);			
		} finally {
			// The finally block always consumes the entity, even after an error, so the connection
			// is released.
			consumeContent(httpResponseEntity);
		}
		return doc;
	}
	
	/**
	 * Consume the response stream releasing the connection for other uses
	 * 
	 * @param entity The HttpEntity to release
	 */
	public static void consumeContent(HttpEntity entity) {
		// Null is a no-op, so callers need no check of their own.
		if (entity == null)
			return;
		try {
			entity.consumeContent();
		} catch (IOException e) {
			// Logged and not rethrown, so releasing the connection never fails the caller.
			log.error("error consuming response content", e);
		}
	}
	
	/**
	 * Consume the response stream releasing the connection for other uses
	 * 
	 * @param response HttpResponse to consume
	 */
	public static void consumeContent(HttpResponse response) {
		if (response == null)
			return;
		consumeContent(response.getEntity());
	}
	
	/**
	 * The class has only static methods, so it is never instantiated.
	 */
	private HikvisionXmlUtil() {}
}
