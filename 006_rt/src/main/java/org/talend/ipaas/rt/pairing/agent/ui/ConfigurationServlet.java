/*
 * Serves the agent's pairing web pages and performs pairing from a submitted form. A GET returns a
 * configure page, or a conflict page once the agent reports it is paired. A POST hands the two
 * form parameters to the pairing agent and returns a success page, or an error page showing the
 * escaped failure message.
 */
package org.talend.ipaas.rt.pairing.agent.ui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.cxf.helpers.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.rt.pairing.agent.impl.PairingAgent;

public class ConfigurationServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * Form parameter names that doPost reads and passes to pairEngine, key first and then service
     * URL.
     */
    static final String PARAM_KEY = "preAuthorizedKey";

    static final String PARAM_URL = "pairingServiceUrl";

    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationServlet.class);

    private PairingAgent agent;

    /**
     * Must be set before any request arrives, because both doGet and doPost call the agent
     * directly.
     */
    public void setAgent(PairingAgent agent) {
        this.agent = agent;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if (!agent.isPaired()) {
            prepareResponse(resp, "/webapp/configure.html");
        } else {
            prepareResponse(resp, "/webapp/conflict.html");
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Any exception from pairing, or one raised while writing the success page, is logged and
        // turned into the error page.
        try {
            agent.pairEngine(req.getParameter(PARAM_KEY), req.getParameter(PARAM_URL));
            prepareResponse(resp, "/webapp/paired.html");
        } catch (Exception e) {
            LOG.error("Error during configuring remote agent.", e);
            prepareErrResponse(resp, "/webapp/error.html", e.getMessage());
        }
    }

    private void prepareResponse(HttpServletResponse resp, String pageUrl) throws IOException {
        // The copy streams the classpath page unchanged, and both streams are closed when it ends.
        try (InputStream is = getClass().getResourceAsStream(pageUrl); OutputStream os = resp.getOutputStream()) {
            IOUtils.copy(is, os);
        }
    }

    private void prepareErrResponse(HttpServletResponse resp, String pageUrl, String errMsg) throws IOException {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream(pageUrl)));
                PrintWriter pw = resp.getWriter()) {

            String line;
            // readLine strips line endings and none are written back. A line ending in the
            // placeholder is replaced whole: for example, "a<b" becomes "a&lt;b, ". A null message
            // leaves the line as it is.
            while ((line = br.readLine()) != null) {
                // a line ending with the placeholder is replaced by the error message
                if (line.endsWith("{errMsg}") && errMsg != null) {
                    pw.write(escapeHtml(errMsg) + ", ");
                } else {
                    pw.write(line);
                }
            }
        }

    }

    /**
     * Replaces the five HTML-special characters with entities so the message shows as text; "x &
     * 'y'" becomes "x &amp; &#39;y&#39;".
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '&':
                sb.append("&amp;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

}
