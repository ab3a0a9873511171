/*
 * Parses JNLP XML text into the properties the updater needs. Values are found by tag name
 * anywhere in the document: the first five argument elements by position, the heap sizes from the
 * first j2se element, and every property element, which becomes either the cache location or a -D
 * option. A JNLP with fewer than five arguments throws instead of returning partial properties.
 */
package com.talralia.aerobahn.util.aerobahnLauncher.util;

import com.talralia.aerobahn.util.aerobahnLauncher.alp.GetdownJnlpProperties;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the JNLP that the login portal returns for a site.
 */
public class JnlpParsingUtility {

    private static final String CACHE_LOCATION_PROPERTY = "aerobahnCacheLocation";

    private JnlpParsingUtility() {
    }

    /**
     * The application arguments are, in order, the user id, username, real name, session id and
     * Aerobahn URL. Heap sizes left out of the JNLP keep the launcher's defaults.
     */
    public static GetdownJnlpProperties parseJnlpValuesToGetdownProperties(String jnlpText) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Any DOCTYPE makes parsing fail, so the text cannot declare entities or pull in external
        // ones.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(jnlpText)));

        GetdownJnlpProperties properties = new GetdownJnlpProperties();

        NodeList arguments = document.getElementsByTagName("argument");
        // Checked before reading, so item(0) through item(4) are all present; arguments after the
        // fifth are ignored.
        if (arguments.getLength() < 5) {
            throw new IllegalArgumentException("The JNLP holds " + arguments.getLength() + " arguments, 5 are needed");
        }
        properties.setUserId(arguments.item(0).getTextContent().trim());
        properties.setUsername(arguments.item(1).getTextContent().trim());
        properties.setUserRealName(arguments.item(2).getTextContent().trim());
        properties.setSessionId(arguments.item(3).getTextContent().trim());
        properties.setAerobahnUrl(arguments.item(4).getTextContent().trim());

        NodeList j2seElements = document.getElementsByTagName("j2se");
        if (j2seElements.getLength() > 0) {
            Element j2se = (Element) j2seElements.item(0);
            // A missing or empty attribute keeps the default; for example,
            // initial-heap-size="512m" becomes -Xms512m.
            if (!j2se.getAttribute("initial-heap-size").isEmpty()) {
                properties.setMinMemory("-Xms" + j2se.getAttribute("initial-heap-size"));
            }
            if (!j2se.getAttribute("max-heap-size").isEmpty()) {
                properties.setMaxMemory("-Xmx" + j2se.getAttribute("max-heap-size"));
            }
        }

        NodeList propertyElements = document.getElementsByTagName("property");
        for (int i = 0; i < propertyElements.getLength(); i++) {
            Element property = (Element) propertyElements.item(i);
            String name = property.getAttribute("name");
            // Each property is routed by its name; for example, name="foo" value="1" becomes
            // -Dfoo=1. A repeated cache location property overwrites the earlier value, while
            // other duplicates are each added.
            if (CACHE_LOCATION_PROPERTY.equals(name)) {
                properties.setAerobahnCacheLocation(property.getAttribute("value"));
            } else {
                properties.getAdditionalParameters().add("-D" + name + "=" + property.getAttribute("value"));
            }
        }
        return properties;
    }
}
