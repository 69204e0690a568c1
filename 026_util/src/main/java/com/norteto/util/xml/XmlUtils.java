/*
 * Parses an XML stream into a DOM with external entities, external DTD loading and XInclude
 * switched off, and provides helpers to walk the direct child elements of a parent, filter them by
 * tag name, and move attributes between elements and maps. firstChild builds on children, which
 * builds on allChildren, so a null parent gives an empty list or null through all three.
 */
package com.norteto.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/** Small DOM helpers. */
public final class XmlUtils {

    private XmlUtils() {
    }

    public static Document xmlDocument(InputStream is) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            f.setXIncludeAware(false);
            return f.newDocumentBuilder().parse(is);
        } catch (ParserConfigurationException | SAXException ex) {
            // Parser setup and parse errors both reach the caller as one checked IOException, with
            // the original as its cause.
            throw new IOException(ex);
        }
    }

    /** First child element named {@code tag}, or null. */
    public static Element firstChild(Element parent, String tag) {
        // Quoting makes the tag match literally, so "a.b" does not also match "axb"; the first
        // match in document order is returned.
        List<Element> l = children(parent, Pattern.quote(tag));
        return l.isEmpty() ? null : l.get(0);
    }

    /** Child elements whose name matches {@code tagRegex}, e.g. {@code "device|server"}. */
    public static List<Element> children(Element parent, String tagRegex) {
        Pattern p = Pattern.compile(tagRegex);
        List<Element> ret = new ArrayList<>();
        for (Element e : allChildren(parent)) {
            // matches() needs the whole tag name to fit the pattern, so "device" does not match
            // "devices"; the name compared is the qualified one, prefix included.
            if (p.matcher(e.getTagName()).matches()) ret.add(e);
        }
        return ret;
    }

    public static List<Element> allChildren(Element parent) {
        List<Element> ret = new ArrayList<>();
        if (parent == null) return ret;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Only direct children that are elements are kept; text, comments and processing
            // instructions are skipped and grandchildren are never visited.
            if (n instanceof Element) ret.add((Element) n);
        }
        return ret;
    }

    /** The element's attributes; empty for null. */
    public static Map<String, String> attributesMap(Element el) {
        Map<String, String> ret = new HashMap<>();
        if (el == null) return ret;
        NamedNodeMap attrs = el.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            // Keys are qualified attribute names; the HashMap keeps no attribute order.
            ret.put(a.getNodeName(), a.getNodeValue());
        }
        return ret;
    }

    /** New element {@code tag} with one attribute per map entry; null values are skipped. */
    public static Element createElement(Map<String, String> attributes, String tag, Document doc) {
        Element ret = doc.createElement(tag);
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            // A null value leaves the attribute out; the new element belongs to doc but is not
            // attached to any parent.
            if (e.getValue() != null) ret.setAttribute(e.getKey(), e.getValue());
        }
        return ret;
    }
}
