package com.wm.utils;

import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers used to read TestConfig.xml, DefaultTransferConfig.xml and the user property files.
 */
public class XMLUtils {

    private XMLUtils() {
    }

    /**
     * Returns the value of the attribute, or null when the node or the attribute is absent.
     */
    public static String getAttributeValue(Node node, String attributeName) {
        if (null == node || null == node.getAttributes()) {
            return null;
        }
        Node attribute = node.getAttributes().getNamedItem(attributeName);
        return null == attribute ? null : attribute.getNodeValue();
    }

    /**
     * Returns the first child element with the given name, or null.
     */
    public static Node getChildNodeByName(Node node, String name) {
        ArrayList children = getChildElementsByTagName(node, name);
        return children.isEmpty() ? null : (Node) children.get(0);
    }

    /**
     * Returns the direct child elements with the given name, in document order.
     */
    public static ArrayList getChildElementsByTagName(Node node, String name) {
        ArrayList result = new ArrayList();
        if (null == node) {
            return result;
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name)) {
                result.add(child);
            }
        }
        return result;
    }

    /**
     * Returns the node itself as XML text.
     */
    public static String getNodeAsString(Node node) throws TransformerException {
        StringWriter writer = new StringWriter();
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.transform(new DOMSource(node), new StreamResult(writer));
        return writer.toString();
    }

    /**
     * Returns the children of the node as XML text, without the node's own tags.
     */
    public static String getChildContentAsString(Node node) throws TransformerException {
        StringBuilder content = new StringBuilder();
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            content.append(getNodeAsString(children.item(i)));
        }
        return content.toString();
    }

    public static void setAttributeValue(Node node, String attributeName, String value) {
        ((Element) node).setAttribute(attributeName, value);
    }

    public static void addAttributeToNode(Node node, String attributeName, String value) {
        setAttributeValue(node, attributeName, value);
    }
}
