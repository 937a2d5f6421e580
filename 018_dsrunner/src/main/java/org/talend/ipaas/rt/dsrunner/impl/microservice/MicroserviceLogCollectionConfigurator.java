/*
 * configureMicroservice loads a log4j2 XML document and finds or creates its Appenders, Loggers
 * and Root elements. It replaces any Socket named RemoteEngineLogCollector and any matching
 * AppenderRef with fresh ones, then writes the document to log4j2Path. Removing before adding
 * means repeated runs leave one collector appender and one reference. Nothing is read or written
 * when log collection is disabled.
 */
package org.talend.ipaas.rt.dsrunner.impl.microservice;

import java.io.File;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.rt.dsrunner.internal.MicroserviceConfigHolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Points the microservice's log4j2 configuration at the engine's log collector: a socket appender
 * on the root logger that sends each event as JSON, with the task's MDC as "--mdc--" fields.
 */
public class MicroserviceLogCollectionConfigurator {

    /**
     * Shared by the appender's name and the root's AppenderRef, and used by removeNamed to find
     * copies left by earlier runs.
     */
    static final String APPENDER_NAME = "RemoteEngineLogCollector";

    private static final Logger LOG = LoggerFactory.getLogger(MicroserviceLogCollectionConfigurator.class);

    /**
     * Prefixed to every KeyValuePair key, the task id included, so a key tenant becomes
     * --mdc--tenant.
     */
    private static final String MDC_PREFIX = "--mdc--";

    /**
     * Rewrites the log4j2 file in place; when the microservice has none, the default
     * configuration file (when set) is the base, else an empty configuration.
     */
    public void configureMicroservice(String log4j2Path, MicroserviceConfigHolder config, String taskExecutionId,
            Map<String, String> mdc) throws Exception {
        if (!config.isMsLogCollectionEnabled()) {
            return;
        }
        File log4j2File = new File(log4j2Path);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Rejects any DOCTYPE, so a log4j2 file that declares one fails to parse and the method
        // throws.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc;
        if (log4j2File.exists()) {
            doc = factory.newDocumentBuilder().parse(log4j2File);
        } else if (StringUtils.isNotBlank(config.getDefaultLog4j2ConfPath())) {
            // Only read: the result is written to log4j2Path below, and the default file stays
            // unchanged.
            doc = factory.newDocumentBuilder().parse(new File(config.getDefaultLog4j2ConfPath()));
        } else {
            doc = factory.newDocumentBuilder().newDocument();
            doc.appendChild(doc.createElement("Configuration"));
        }
        Element configuration = doc.getDocumentElement();

        // child creates the element when it is missing, so an empty Configuration still gets
        // Appenders.
        Element appenders = child(configuration, "Appenders");
        removeNamed(appenders, "Socket", "name");
        Element socket = doc.createElement("Socket");
        socket.setAttribute("name", APPENDER_NAME);
        socket.setAttribute("host", config.getMsLogCollectionHost());
        socket.setAttribute("port", String.valueOf(config.getMsLogCollectionPort()));
        socket.setAttribute("protocol", "TCP");
        socket.setAttribute("reconnectionDelayMillis", String.valueOf(config.getMsLogCollectionReconnectionDelay()));
        socket.setAttribute("immediateFail", "false");
        Element layout = doc.createElement("JsonLayout");
        layout.setAttribute("compact", "true");
        // Ends each JSON event with a line break, so the collector receives one event per line.
        layout.setAttribute("eventEol", "true");
        layout.setAttribute("properties", "true");
        // Added first; addField skips it when taskExecutionId is null.
        addField(layout, "taskExecutionId", taskExecutionId);
        // A null mdc adds only the task id field; null values inside it are skipped by addField.
        if (mdc != null) {
            mdc.forEach((key, value) -> addField(layout, key, value));
        }
        socket.appendChild(layout);
        appenders.appendChild(socket);

        Element root = child(child(configuration, "Loggers"), "Root");
        // An existing level is kept; only a Root without one gets INFO.
        if (!root.hasAttribute("level")) {
            root.setAttribute("level", "INFO");
        }
        removeNamed(root, "AppenderRef", "ref");
        Element ref = doc.createElement("AppenderRef");
        ref.setAttribute("ref", APPENDER_NAME);
        root.appendChild(ref);

        // The default Transformer copies the DOM unchanged, overwriting the original file or
        // creating it when absent.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.transform(new DOMSource(doc), new StreamResult(log4j2File));
        LOG.debug("Log collection configured in {} for {}", log4j2File, taskExecutionId);
    }

    private static void addField(Element layout, String key, String value) {
        if (value == null) {
            return;
        }
        Element pair = layout.getOwnerDocument().createElement("KeyValuePair");
        pair.setAttribute("key", MDC_PREFIX + key);
        pair.setAttribute("value", value);
        layout.appendChild(pair);
    }

    /** The first child element of that name, added when there is none. */
    private static Element child(Element parent, String name) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node instanceof Element && name.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        // appendChild returns the node it added, so the new empty element goes back to the caller
        // to fill.
        return (Element) parent.appendChild(parent.getOwnerDocument().createElement(name));
    }

    /** Drops what an earlier run added. */
    private static void removeNamed(Element parent, String elementName, String attribute) {
        // Matches descendants at any depth, not only direct children.
        NodeList children = parent.getElementsByTagName(elementName);
        // The list is live, so removing an element shifts later indexes; walking from the end
        // keeps the remaining indexes valid.
        for (int i = children.getLength() - 1; i >= 0; i--) {
            Element element = (Element) children.item(i);
            // Elements with any other name or ref, the microservice's own, are left in place.
            if (APPENDER_NAME.equals(element.getAttribute(attribute))) {
                element.getParentNode().removeChild(element);
            }
        }
    }
}
