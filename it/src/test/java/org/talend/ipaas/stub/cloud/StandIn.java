/*
 * Starts one CloudStub per test class before its tests and closes it after them, on two unused
 * ports that it sets, with an empty watch.queues, as system properties before building Settings;
 * tests read the resulting HTTP and broker URLs.
 */
package org.talend.ipaas.stub.cloud;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Runs the cloud stand-in in-process, on free ports of 127.0.0.1, for the tests of one class.
 */
abstract class StandIn {

    static String baseUrl;

    static String brokerUrl;

    static CloudStub stub;

    @BeforeAll
    static void startStandIn() throws Exception {
        int httpPort = freePort();
        int brokerPort = freePort();
        System.setProperty("http.port", String.valueOf(httpPort));
        System.setProperty("broker.port", String.valueOf(brokerPort));
        System.setProperty("watch.queues", "");
        stub = new CloudStub();
        stub.start(new Settings());
        baseUrl = "http://127.0.0.1:" + httpPort;
        brokerUrl = "tcp://127.0.0.1:" + brokerPort;
    }

    @AfterAll
    static void stopStandIn() {
        stub.close();
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system choose an unused port, which is released again when the socket
        // closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
