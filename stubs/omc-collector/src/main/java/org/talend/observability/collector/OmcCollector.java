/*
 * Stand-in for the observability platform's REST collector that the OMC features add to the engine
 * (not served): it takes the metrics clients' pushes on the engine's web server, at /omc, and sends
 * them on to the cloud's OMC endpoint, the URL of the framework property omc.cloud.url.
 */
package org.talend.observability.collector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.logging.Logger;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class OmcCollector extends HttpServlet implements BundleActivator {

    private static final long serialVersionUID = 1L;

    private static final Logger LOG = Logger.getLogger(OmcCollector.class.getName());

    private String cloudUrl;

    private ServiceRegistration<Servlet> registration;

    @Override
    public void start(BundleContext context) {
        cloudUrl = context.getProperty("omc.cloud.url");
        Hashtable<String, Object> properties = new Hashtable<>();
        properties.put("osgi.http.whiteboard.servlet.pattern", "/omc");
        properties.put("osgi.http.whiteboard.servlet.name", "omc-collector");
        registration = context.registerService(Servlet.class, this, properties);
    }

    @Override
    public void stop(BundleContext context) {
        registration.unregister();
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (null == cloudUrl) {
            LOG.warning("No omc.cloud.url: metrics push dropped");
            response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(cloudUrl).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", request.getContentType());
        try (InputStream in = request.getInputStream(); OutputStream out = connection.getOutputStream()) {
            in.transferTo(out);
        }
        response.setStatus(connection.getResponseCode());
        connection.disconnect();
    }
}
