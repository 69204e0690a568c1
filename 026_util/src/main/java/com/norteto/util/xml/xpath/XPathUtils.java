package com.norteto.util.xml.xpath;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/** XPath reads that never return null. */
public final class XPathUtils {

    private XPathUtils() {
    }

    /** Text of the first match; "" for no match, a null document or a bad expression. */
    public static String evaluateXPath(String xpath, Document doc) {
        String[] r = evaluateXPathArray(xpath, doc);
        return r.length > 0 ? r[0] : "";
    }

    /** Text of every match; empty for no match, a null document or a bad expression. */
    public static String[] evaluateXPathArray(String xpath, Document doc) {
        return evaluateXPathArray(xpath, doc, new String[0]);
    }

    /** Text of every match; {@code dflt} for a null document or a bad expression. */
    public static String[] evaluateXPathArray(String xpath, Document doc, String[] dflt) {
        if (doc == null) return dflt;
        try {
            NodeList nl = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.NODESET);
            String[] ret = new String[nl.getLength()];
            for (int i = 0; i < ret.length; i++) {
                ret[i] = nl.item(i).getTextContent();
            }
            return ret;
        } catch (XPathExpressionException ex) {
            return dflt;
        }
    }
}
