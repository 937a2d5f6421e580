package org.talend.ipaas.rt.flow.token.box.processor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.camel.component.box.BoxComponent;
import org.apache.camel.component.box.BoxConfiguration;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.talend.ipaas.rt.flow.controller.ConnectionProcessor;

public class BoxConnectionProcessor implements ConnectionProcessor {

    private static final String PARAM_CLIENT_KEY = "client_key";

    private static final String PARAM_CLIENT_SECRET = "client_secret";

    private static final String PARAM_TOKEN_REFRESH = "refresh_token";

    private static final String PARAM_TOKEN_ACCESS = "access_token";

    private static final String PARAM_EMAIL = "account_username";

    private static final String PARAM_PSWD = "account_password";

    @Override
    public Map<String, String> process(Map<String, String> params) {
        try {
            // The copy is mutable, so the client key and secret can be added next to the two
            // tokens. This gives four entries: access_token, refresh_token, client_key and
            // client_secret.
            Map<String, String> result = new HashMap<>(getToken( //
                    params.get(PARAM_CLIENT_KEY), //
                    params.get(PARAM_CLIENT_SECRET), //
                    params.get(PARAM_EMAIL), //
                    params.get(PARAM_PSWD)));

            result.put(PARAM_CLIENT_KEY, params.get(PARAM_CLIENT_KEY));
            result.put(PARAM_CLIENT_SECRET, params.get(PARAM_CLIENT_SECRET));

            return result;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A method to generate the oauth token based on Client key + secret + email + password
     *
     * @param clientKey Client key/Application id to access Box
     * @param clientSecret Client secret for specified Client key
     * @param email User name of Box user to be used to generate oauth token
     * @param password Password of Box user to be used to generate oauth token
     * @return a map containing the access token and the refresh token
     * @throws Exception, on failure
     */
    private Map<String, String> getToken(String clientKey, String clientSecret, String email, String password) throws Exception {

        // All four values are checked before any component is built, so missing input fails fast
        // with IllegalArgumentException.
        checkNotNull(email, "Email");
        checkNotNull(password, "Password");
        checkNotNull(clientKey, "Client Key");
        checkNotNull(clientSecret, "Client secret");

        // Box camel component configuration : can be completed with proxy configuration
        try (BoxComponent boxComponent = new BoxComponent(new DefaultCamelContext())) {

            BoxConfiguration configuration = new BoxConfiguration();
            // Authenticates Box client using the STANDARD_AUTHENTICATION type
            configuration.setAuthenticationType("STANDARD_AUTHENTICATION");
            configuration.setClientId(clientKey); // box client Id configuration
            configuration.setClientSecret(clientSecret); // box client secret configuration
            configuration.setUserName(email); // box user name configuration
            configuration.setUserPassword(password); // box user password configuration

            String proxyHost = System.getProperty("https.proxyHost");
            String proxyPort = System.getProperty("https.proxyPort");
            // The https proxy is tried first; the http settings are read only when no https host
            // is set, and the port is always taken from the same scheme as the host.
            if (null == proxyHost) {
                proxyHost = System.getProperty("http.proxyHost");
                proxyPort = System.getProperty("http.proxyPort");
            }
            // An empty host means no proxy. When a host is set, its port property must also be set
            // to a number, or parseInt throws NumberFormatException, which process wraps in a
            // RuntimeException.
            if (proxyHost != null && !proxyHost.isEmpty()) {
                // proxy host and port
                configuration.setHttpParams(Collections //
                        .singletonMap(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(proxyHost, Integer.parseInt(proxyPort))));
            }

            boxComponent.setConfiguration(configuration);
            try {
                boxComponent.start();
                Map<String, String> result = new HashMap<>();
                result.put(PARAM_TOKEN_ACCESS, boxComponent.getBoxConnection().getAccessToken());
                result.put(PARAM_TOKEN_REFRESH, boxComponent.getBoxConnection().getRefreshToken());
                return result;
            } finally {
                // The component is stopped even when start or token retrieval fails, so no
                // connection is left running. The enclosing try-with-resources then closes it.
                boxComponent.stop();
            }
        }
    }

    private static void checkNotNull(final Object param, final String name) {
        // Both null and empty values are rejected. The message says "can not be null" in either
        // case.
        if (param == null || param.toString().isEmpty()) {
            throw new IllegalArgumentException(name + " can not be null");
        }
    }

}
