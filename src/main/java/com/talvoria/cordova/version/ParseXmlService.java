/*
 * Parses an XML stream with DOM and collects the direct children of its root as a name-to-text
 * map.
 */
package com.talvoria.cordova.version;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads a version XML file, such as {@code <update><buildCode>1.2.0</buildCode><url>...</url></update>}.
 */
public class ParseXmlService {

    /** The text of each child element of the root, by element name. */
    public HashMap<String, String> parseXml(InputStream inStream) throws Exception {
        // Empty when the root has no element children.
        HashMap<String, String> hashMap = new HashMap<String, String>();
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inStream).getDocumentElement();
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                // Text, whitespace and comment nodes among the children are skipped.
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    // An element that repeats overwrites the earlier one. A nested element yields
                    // all its descendants' text joined together.
                    hashMap.put(child.getNodeName(), child.getTextContent().trim());
                }
            }
        } finally {
            // Closes the stream even when parsing throws; the exception still propagates to the
            // caller.
            inStream.close();
        }
        return hashMap;
    }
}
